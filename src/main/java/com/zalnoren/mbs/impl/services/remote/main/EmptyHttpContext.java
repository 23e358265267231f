package com.zalnoren.mbs.impl.services.remote.main;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpContext;

/**
 * The HttpContext the servlet is registered with. Security is done inside
 * Servlet, so every request passes; it serves no resources and no mime types.
 */
final class EmptyHttpContext implements HttpContext {

	public boolean handleSecurity(final HttpServletRequest request,
			final HttpServletResponse response) {
		return true;
	}

	public URL getResource(final String name) {
		return null;
	}

	public String getMimeType(final String name) {
		return null;
	}
}
