package com.zalnoren.mbs.services.useradmin;

import org.osgi.service.useradmin.Authorization;

/**
 * Signs users in with a name and a password.
 */
public interface SimpleLogin {

	/**
	 * @return the user's Authorization, or null if the name or the password is
	 *         wrong
	 */
	Authorization login(String user, String password);
}
