package com.lannotra.sisoft.format;

import android.content.Context;

/**
 * Called once from each main activity's onCreate. Neither caller passes anything to register
 * nor reads anything back, and nothing in the app names a place to register with, so registering
 * leaves the device and the app's settings as they are.
 */
public class DeviceRegistrar {

	/**
	 * The body is empty, so calling this has no effect, whatever context is passed.
	 */
	public static void register(Context context) {
	}
}
