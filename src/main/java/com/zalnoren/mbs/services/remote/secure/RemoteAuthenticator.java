package com.zalnoren.mbs.services.remote.secure;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Decides whether a remote call may run. Services registered under this
 * interface are named by their service.pid in "service.secure.custom".
 */
public interface RemoteAuthenticator {

	/**
	 * @param request
	 *            the HTTP request of the call
	 * @param response
	 *            the HTTP response, where a denial may set its status or headers
	 * @param pid
	 *            the service.pid of the called service
	 * @param method
	 *            the name of the called method
	 * @return true if the call may run
	 */
	boolean handleSecurity(HttpServletRequest request,
			HttpServletResponse response, String pid, String method)
			throws IOException;
}
