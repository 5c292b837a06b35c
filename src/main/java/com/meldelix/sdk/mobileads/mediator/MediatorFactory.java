/*
 * Creates a single process-wide Mediator by loading its implementation class by name through
 * reflection. The implementation therefore only has to be present at runtime.
 */
package com.meldelix.sdk.mobileads.mediator;

import com.meldelix.sdk.mobileads.util.AdLog;

public class MediatorFactory
{
	static final String GAM_MEDIATOR_CLASS_NAME = "com.meldelix.sdk.mobileads.GAMMediator";
	static final String HELIUM_MEDIATOR_CLASS_NAME = "com.meldelix.sdk.mobileads.HeliumMediator";
	static final String MOPUB_MEDIATOR_CLASS_NAME = "com.meldelix.sdk.mobileads.MoPubMediator";
	/**
	 * Cached after the first successful create; getMediator returns it, or null before then.
	 */
	private static Mediator mediator;

	private static final String LOG_TAG = MediatorFactory.class.getSimpleName();

	public static Mediator create(MediatorType mediatorType)
	{
		// Once a mediator is set, later calls return the cached one whatever type they pass.
		if (null == mediator)
		{
			String className = getMediatorClass(mediatorType);
			if (null == className)
			{
				AdLog.e(LOG_TAG, "Invalid mediator type: " + mediatorType);
				return null;
			}
			try
			{
				Class<?> loader = Class.forName(className);
				// The loaded class must have a public no-argument constructor.
				mediator = (Mediator)loader.getConstructor().newInstance();
			}
			catch (ClassNotFoundException e)
			{
				// Failures are logged and leave mediator null, so create returns null and a later
				// call tries again.
				AdLog.d(LOG_TAG, className + " class not found!");
			}
			catch (Exception e)
			{
				AdLog.d(LOG_TAG, e.getMessage());
			}
		}
		return mediator;
	}

	public static Mediator getMediator()
	{
		return mediator;
	}

	private static String getMediatorClass(MediatorType mediatorType)
	{
		if (mediatorType == null)
		{
			return null;
		}
		switch (mediatorType)
		{
		case GAM:
			return GAM_MEDIATOR_CLASS_NAME;
		case HELIUM:
			return HELIUM_MEDIATOR_CLASS_NAME;
		case MOPUB:
			return MOPUB_MEDIATOR_CLASS_NAME;
		// Any constant other than these three yields null, which create reports as an invalid
		// type.
		default:
			return null;
		}
	}
}
