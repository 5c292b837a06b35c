/*
 * Maps the stored int client id to a constant through mValue; findByIntValue never fails on
 * unknown input.
 */
package com.meldelix.sdk.mobileads;

/**
 * The kind of client the SDK runs in, as the int client id of AdConfiguration.
 */
public enum ClientId {
    Unknown(0),
    AndroidPhone(1),
    AndroidTablet(2);

    private final int mValue;

    ClientId(int value) {
        mValue = value;
    }

    /**
     * The constant with that int value; Unknown for any other value, so the result is never null.
     */
    public static ClientId findByIntValue(int value) {
        // A linear search over the three constants: 2 gives AndroidTablet, while 7 or -1 fall
        // through to Unknown.
        for (ClientId clientId : values()) {
            if (clientId.mValue == value) {
                return clientId;
            }
        }
        return Unknown;
    }
}
