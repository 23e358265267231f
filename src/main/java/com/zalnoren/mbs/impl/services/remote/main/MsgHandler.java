package com.zalnoren.mbs.impl.services.remote.main;

import com.zalnoren.mbs.services.remote.json.util.MessageHandler;
import com.zalnoren.util.ref.Log;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;

/**
 * Links MessageHandler's security hook to the filter chain of the owning Servlet.
 */
class MsgHandler extends MessageHandler {

	final Servlet servlet;

	public MsgHandler(final BundleContext context, final Log log,
			final Servlet servlet) {
		// Activator.security and Activator.platformState are read once, here. platformState is
		// null when no PlatformState was registered at start.
		super(context, Activator.security, Activator.platformState, log);
		this.servlet = servlet;
	}

	public boolean handleSecurity(final HttpServletRequest req,
			final HttpServletResponse resp, final String intent,
			final String method) {
		return servlet.handleSecurity(req, resp, intent, method);
	}
}
