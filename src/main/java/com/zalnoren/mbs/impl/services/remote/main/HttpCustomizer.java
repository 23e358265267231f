package com.zalnoren.mbs.impl.services.remote.main;

import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * A customizer of the Http service that registers/unregisters the servlet
 * handling JSON clients requests.
 */
class HttpCustomizer implements ServiceTrackerCustomizer {

	/**
	 * Bundle activator.
	 */
	final Activator activator;

	/**
	 * Creates a customizer given a bundle activator to get the registered
	 * services map from and to put the newly registered servlet in.
	 * 
	 * @param activator
	 *            the bundle activator
	 */
	public HttpCustomizer(final Activator activator) {
		this.activator = activator;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.util.tracker.ServiceTrackerCustomizer#addingService(org.osgi
	 * .framework.ServiceReference)
	 */
	public Object addingService(final ServiceReference reference) {
		final HttpService http = (HttpService) Activator.context
				.getService(reference);
		// On failure the service is released and null is returned, so the tracker does not track
		// this reference.
		if (this.activator.addHttp(reference, http)) {
			return http;
		}
		Activator.context.ungetService(reference);
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.util.tracker.ServiceTrackerCustomizer#modifiedService(org.osgi
	 * .framework.ServiceReference, java.lang.Object)
	 */
	public void modifiedService(final ServiceReference reference,
			final Object service) {
		// A property change rebuilds everything: the old servlet is unregistered, and a new
		// Servlet is created and registered. The new one picks up the current
		// Activator.configuration.
		this.activator.removeHttp(reference);
		addingService(reference);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.util.tracker.ServiceTrackerCustomizer#removedService(org.osgi
	 * .framework.ServiceReference, java.lang.Object)
	 */
	public void removedService(final ServiceReference reference,
			final Object service) {
		this.activator.removeHttp(reference);
	}

}
