package com.zalnoren.mbs.services.platform;

/**
 * The state of the platform.
 */
public interface PlatformState {

	/**
	 * @return true if the platform is active and serves calls
	 */
	boolean isActive();
}
