/*
 * Renaming a constant changes the providerId string it matches.
 */
package com.meldelix.sdk.mobileads.mediator;

/**
 * The mediation platforms. A constant's name is also the providerId of its third-party line items.
 */
public enum MediatorType
{
	GAM,
	MOPUB,
	HELIUM
}
