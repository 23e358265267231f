/*
 * Sends plain-HTTP requests to the HTTPS form of the same URL when the "service.secure.https"
 * setting is true, and lets secure requests or unset settings through.
 */
package com.zalnoren.mbs.impl.services.remote.secure;

import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * redirect non-HTTPS requests to HTTPS when configured
 */
public final class HttpsOnlyAuthenticator implements RemoteAuthenticator, RemoteServiceConstants {
		
	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response, String pid, String method)
			throws IOException {
		if (request.isSecure()) {
			return true;
		}

		// The value is cast to Boolean, so the setting must be stored as a Boolean.
		Boolean httpsOnly = (Boolean) IPFilterAuthenticator.getConfigurationProperty(request, method, "service.secure.https");
		if (httpsOnly != null && httpsOnly) {
			StringBuffer buf = new StringBuffer();
			buf.append("https://");
			buf.append(request.getServerName());
			buf.append(request.getRequestURI());
			if (request.getQueryString() != null) {
				buf.append('?').append(request.getQueryString());
			}
			response.sendRedirect(buf.toString());	
			return false;
		}

		return true;
	}
	
}
