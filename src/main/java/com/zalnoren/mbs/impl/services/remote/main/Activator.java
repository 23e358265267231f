/*
 * Publishes a JSON-RPC servlet on every HttpService that appears and keeps it set up through
 * ConfigurationAdmin. start opens a ServiceTracker whose HttpCustomizer calls addHttp and
 * removeHttp. Each HttpService gets its own Servlet at the current alias, and the pair is stored
 * in the static https map, guarded by synch together with the closed flag. The activator also
 * registers itself as a ManagedService under PID. updated pushes each new configuration into every
 * live servlet. When the alias changes, updated reopens the tracker so each servlet is registered
 * again under the new path.
 */
package com.zalnoren.mbs.impl.services.remote.main;

import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.mbs.services.remote.json.util.Util;
import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * A bundle activator class used as the activator of the JSON-RPC bundle. It
 * creates the Servlet that handles client requests, and registers a managed
 * service to dynamically update the servlet properties via ConfigurationAdmin.
 */
public class Activator implements BundleActivator, Constants,
		ManagedService, RemoteServiceConstants {

	/** Session config pid */
	private static final String PID = "mbs.remote.json-rpc";

	/**
	 * Key read from the configuration and echoed in the registration properties.
	 */
	private static final String ALIAS_KEY = "alias";
	private static final String DEFAULT_ALIAS = "/remote/json-rpc";

	/** index of the http service in the entries of the https map */
	private static final int SERVICE = 0;
	/** index of the servlet in the entries of the https map */
	private static final int SERVLET = 1;

	/**
	 * Maps each HttpService ServiceReference to Object[]{HttpService, Servlet}, indexed by SERVICE
	 * and SERVLET; read and written only under synch.
	 */
	static final HashMap https = new HashMap(5);
	static final Object synch = new Object();
	/**
	 * Set under synch in stop and checked under synch in addHttp, so a registration that races
	 * with stop is undone.
	 */
	static boolean closed = false;

	/**
	 * Bundle log.
	 */
	public static Log log;

	/**
	 * Tracker for the http service.
	 */
	private ServiceTracker httpTracker;

	/**
	 * Bundle context.
	 */
	static BundleContext context;

	/**
	 * Registration properties.
	 */
	final Hashtable regProperties = new Hashtable(5);
	/**
	 * Registration handle.
	 */
	private ServiceRegistration reg;

	/**
	 * Alias to register servlet at.
	 */
	static String alias = DEFAULT_ALIAS;

	/** Servlet configurations */
	static Dictionary configuration;

	/** The platform state service */
	static PlatformState platformState;

	/**
	 * determines whether security is running
	 */
	public static boolean security;

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext
	 * )
	 */
	public void start(final BundleContext context) throws Exception {
		Activator.context = context;
		log = new Log(context);
		// Read once here; MsgHandler and Servlet.service use it to decide whether to run under
		// PrivilegedRunner.
		security = (System.getSecurityManager() != null);
		final ServiceReference platformStateRef = context
				.getServiceReference(PlatformState.class.getName());
		if (platformStateRef != null)
			platformState = (PlatformState) context.getService(platformStateRef);

		// Reset because the static flag keeps the value stop gave it.
		closed = false;
		// Opening the tracker calls addingService for HttpServices that already exist, so the
		// alias and configuration must be set before this.
		httpTracker = new ServiceTracker(context, HttpService.class.getName(),
				new HttpCustomizer(this));
		httpTracker.open();

		// SERVICE_PID lets ConfigurationAdmin route the mbs.remote.json-rpc configuration to
		// updated.
		this.regProperties.put(Constants.SERVICE_PID, PID);
		this.regProperties.put("remote.configs.supported", Util.CONFIGS);
		this.regProperties.put("remote.intents.supported", Util.INTENTS);
		this.regProperties.put(ALIAS_KEY, alias);
		this.reg = context.registerService(ManagedService.class.getName(),
				this, this.regProperties);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(final BundleContext context) throws Exception {
		synchronized (synch) {
			closed = true;
		}
		if (null != httpTracker) {
			// Closing the tracker calls removedService for each tracked service, which unregisters
			// its servlet through removeHttp.
			httpTracker.close();
			httpTracker = null;
		}
		if (null != this.reg) {
			this.reg.unregister();
			this.reg = null;
		}
		platformState = null;
		Log log = Activator.log;
		if (null != log) {
			log.close();
			log = null;
		}
	}

	/**
	 * Returns true only if the servlet was registered and recorded. On false, HttpCustomizer
	 * ungets the service and stops tracking it.
	 */
	boolean addHttp(final ServiceReference reference, final HttpService http) {
		final HttpContext httpContext = http.createDefaultHttpContext();
		final Servlet servlet = new Servlet(context, httpContext, log);
		servlet.configuration = configuration;
		final Hashtable initParams = new Hashtable(3);
		initParams.put("mbs.http.ignorePlatformState", "true");
		try {
			http.registerServlet(alias, servlet, initParams,
					new EmptyHttpContext());
		} catch (final Throwable t) {
			log.error(Messages.FAIL_REG_JSONRPC, t);
			return false;
		}
		// If stop ran during registration, the servlet is unregistered again and false is
		// returned.
		synchronized (synch) {
			if (!closed) {
				https.put(reference, new Object[] { http, servlet });
				return true;
			}
		}
		try {
			http.unregister(alias);
		} catch (final Throwable ignore) {
		}
		return false;
	}

	void removeHttp(final ServiceReference reference) {
		synchronized (synch) {
			final Object[] httpArr = (Object[]) https.remove(reference);
			if (null != httpArr) {
				try {
					((HttpService) httpArr[SERVICE]).unregister(alias);
				} catch (final Throwable t) {
					log.warning(Messages.FAIL_UNREG_JSONRPC, t);
				}
			}
		}
		// Runs even when no entry was found, balancing the getService done in addingService.
		context.ungetService(reference);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Configuration
	// ///////////////////////////////////////////////////////////////////////////

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.osgi.service.cm.ManagedService#updated(java.util.Dictionary)
	 */
	public void updated(final Dictionary configuration) {
		// Stored statically so servlets built later by addHttp start with it.
		Activator.configuration = configuration;
		synchronized (synch) {
			if (https.size() > 0) {
				for (final Iterator keys = https.keySet().iterator(); keys
						.hasNext();) {
					final Object[] httpData = (Object[]) https.get(keys.next());
					if (null != httpData[SERVLET]) {
						((Servlet) httpData[SERVLET]).configuration = configuration;
					}
				}
			}
		}
		// A deleted configuration (null) or a missing key falls back to DEFAULT_ALIAS. For
		// example, alias "/rpc" differs from "/remote/json-rpc", so re-registration follows.
		String newAlias = (null == configuration) ? null : (String) configuration
				.get(ALIAS_KEY);
		if (null == newAlias) {
			newAlias = DEFAULT_ALIAS;
		}
		if (!newAlias.equals(alias)) {
			// Closing before the alias changes matters because removeHttp unregisters by the
			// current alias, so servlets leave the old path. Reopening then registers them at the
			// new one.
			httpTracker.close();
			alias = newAlias;
			httpTracker.open();
			this.regProperties.put(ALIAS_KEY, alias);
			this.reg.setProperties(this.regProperties);
		}
	}

}
