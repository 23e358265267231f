package com.zalnoren.mbs.impl.services.remote.main;

import com.zalnoren.mbs.impl.services.remote.secure.CSRFAuthenticator;
import com.zalnoren.mbs.impl.services.remote.secure.CallCustomAuthenticator;
import com.zalnoren.mbs.impl.services.remote.secure.HttpsOnlyAuthenticator;
import com.zalnoren.mbs.impl.services.remote.secure.IPFilterAuthenticator;
import com.zalnoren.mbs.impl.services.remote.secure.RoleAuthenticator;
import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.io.IOException;
import java.io.Reader;
import java.util.Dictionary;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpContext;

/**
 * Servlet that handles HTTP requests from clients of the JSON-RPC distribution
 * provider bundle.
 */
public class Servlet extends HttpServlet implements RemoteServiceConstants, PrivilegedDispatcher {

	private final Log log;

	// authentication filters
	private final HttpContext httpContext;
	private final RemoteAuthenticator httpsFilter;
	private final RemoteAuthenticator ipFilter;
	private final RemoteAuthenticator customFilters;
	private final RemoteAuthenticator csrf;
	private final RoleAuthenticator roleFilter;

	Dictionary configuration = null;
	/**
	 * Measurements are printed every measurementsThreshold requests (default 50, or the system
	 * property), when the count of requests reaches a multiple of it.
	 */
	private final int measurementsThreshold = Integer
			.getInteger(
					"com.zalnoren.mbs.services.remote.json.measurementsThreshold",
					50);
	private final AtomicInteger measurementsCount = new AtomicInteger();

	private final MsgHandler msgHandler;

	public Servlet(final BundleContext bundleContext,
			final HttpContext httpContext, final Log log) {
		this.httpContext = httpContext;
		this.log = log;
		this.httpsFilter = new HttpsOnlyAuthenticator();
		this.ipFilter = new IPFilterAuthenticator();
		this.roleFilter = new RoleAuthenticator(bundleContext);
		this.csrf = new CSRFAuthenticator();
		this.customFilters = new CallCustomAuthenticator(bundleContext);
		this.msgHandler = new MsgHandler(bundleContext, log, this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.servlet.GenericServlet#destroy()
	 */
	public void destroy() {
		super.destroy();
		if (null != this.msgHandler) {
			this.msgHandler.close();
		}
		if (this.roleFilter != null)
			this.roleFilter.close();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest
	 * , javax.servlet.http.HttpServletResponse)
	 */
	protected void service(final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {

		// run in security context
		if (Activator.security) {
			try {
				// Runs service0 through dispatchPrivileged. ServletException and IOException pass
				// through unchanged; any other Throwable is wrapped in a ServletException.
				PrivilegedRunner.doPrivileged(null, this, 0, req, resp, null,
						null);
			} catch (final ServletException e) {
				throw e;
			} catch (final IOException e) {
				throw e;
			} catch (final Throwable e) {
				throw new ServletException(e);
			}
		} else {
			service0(req, resp);
		}
	}

	void service0(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {

		JSONObject httpResponse = null;
		long now= System.currentTimeMillis();
		
		// Passes the global configuration to the message handler through the request attribute
		// "remote.config.global".
		if (configuration != null) {
			req.setAttribute("remote.config.global",
					configuration);
		}

		// The whole body is read into memory and trimmed before parsing; read() closes the reader.
		final String data = read(req.getReader()).trim();
		if (this.log.getDebug()) {
			// 4 is the debug log level
			this.msgHandler.log(4, NLS.fmt(Messages.DATA_RX, data), null);
		}

		// determine whether single or multiple request, check parameters and
		// version - if any. Handle the request
		final boolean multiple = this.msgHandler.isMultiple(data);
		final JSONArray rpcCall = this.msgHandler.processJSONRequest(data,
				multiple, req, resp,
				null);
		httpResponse = this.msgHandler
				.getHttpResponse(rpcCall);

		// now becomes the processing time in milliseconds. Writing the response is not included.
		now =  System.currentTimeMillis()- now;
		if (0 == measurementsCount.incrementAndGet() % measurementsThreshold) {
			log.printMeasurements();
		}
		
		// prepare response
		try {
			String sData = null;
			// Disable browser caching
			resp.addHeader("Cache-Control",
					"no-cache, no-store, must-revalidate, max-age=0");
			resp.addHeader("Pragma", "no-cache");

			if (httpResponse == null) {
				sData = prepareJSONBody(multiple, rpcCall, resp);
			} else {
				// getInt throws JSONException when "http.status" is absent, and this surfaces as a
				// ServletException. If "http.body" is empty, the normal JSON body is sent with
				// that status.
				resp.setStatus(httpResponse.getInt("http.status"));
				sData = httpResponse.optString("http.body");

				if (sData == null || sData.length() == 0) {
					httpResponse.remove("http.status");
					sData = prepareJSONBody(multiple, rpcCall, resp);
				} else {
					resp.setContentType(httpResponse.optString("http.contentType",
							 "text/html;charset=utf-8"));
				}
			}

			if (this.log.getDebug()) {
				this.msgHandler.log(4, NLS.fmt(Messages.DATA_TX, sData, String.valueOf(rpcCall.length()),String.valueOf(now) ),
						null);
			}
			resp.getWriter().println(sData);
			resp.flushBuffer();
		} catch (final JSONException e) {
			throw new ServletException(Messages.ERR_JSON, e);
		}
	}

	private String prepareJSONBody(boolean multiple, JSONArray rpcCall,
			HttpServletResponse resp) throws JSONException {
		// A single call is answered with the first element alone, not an array, so rpcCall must
		// hold at least one element here.
		final Object data = multiple ? rpcCall : rpcCall
				.getJSONObject(0);

		final String sData = (data instanceof JSONArray) ? ((JSONArray) data)
				.toString(0) : (data instanceof JSONObject ? ((JSONObject) data)
				.toString(0) : data.toString());
		resp.setContentType("application/json;charset=utf-8");
		return sData;
	}

	public boolean handleSecurity(final HttpServletRequest req,
			final HttpServletResponse resp, final String intent,
			final String method) {
		try {
			// Filters run in this order and stop at the first one that returns false. An
			// IOException from any of them denies the call.
			return this.httpsFilter.handleSecurity(req, resp, intent, method)
					&& this.ipFilter.handleSecurity(req, resp, intent, method)
					&& this.customFilters.handleSecurity(req, resp, intent,
							method)
					&& this.roleFilter.handleSecurity(req, resp, intent,
							method)
					&& this.csrf.handleSecurity(req, resp, intent, method)
					&& checkDefaultHttpContext(req, resp);
		} catch (final IOException e) {
			return false;
		}
	}

	/**
	 * Reads all characters from the reader into a string until it reports end
	 * of file. After reaching end of file closes the reader.
	 * 
	 * @param in
	 *            the reader to read from.
	 * @return the read data as a string.
	 * @throws IOException
	 *             if any I/O error occurs during the read.
	 */
	private static final String read(final Reader in) throws IOException {
		// Reads one char at a time until -1. The reader is closed in every case, and errors from
		// close are ignored.
		final StringBuffer sb = new StringBuffer(200);
		int ch;
		synchronized (sb) {
			try {
				while ((ch = in.read()) != -1) {
					sb.append((char) ch);
				}
			} finally {
				try {
					in.close();
				} catch (final Throwable e) {
				}
			}
		}

		return sb.toString();
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Configuration support
	// /////////////////////////////////////////////////////////////////////////////////
	private final Object sync = new Object();
	private Wrapper wrapper;

	/**
	 * Returns the given configuration value. If it is a boolean value then its
	 * is returned as is. If it is a string then is is evaluated accoding to the
	 * OSGi spec. If its missing the given default value is returned
	 * 
	 * @param conf
	 *            the configuration, may be null
	 * @param key
	 *            the property key
	 * @param def
	 *            the default value
	 * @return the boolean value of the property
	 */
	private static final boolean getBool(final Dictionary conf,
			final String key, final boolean def) {
		// A non-Boolean value is parsed from its string form: only "true", in any case, gives
		// true. For example, "yes" gives false even when def is true.
		boolean ret = def;
		if (null != conf) {
			final Object prop = conf.get(key);
			if (prop instanceof Boolean) {
				ret = ((Boolean) prop).booleanValue();
			} else if (null != prop) {
				ret = new Boolean(prop.toString()).booleanValue();
			}
		}
		return ret;
	}

	private final boolean checkDefaultHttpContext(
			final HttpServletRequest req, final HttpServletResponse resp)
			throws IOException {
		// Defaults to true, so the HttpContext check runs unless the configuration sets the key to
		// false.
		final boolean useDefaultContext = getBool(configuration,
				"service.secure.defaultcontext",
				true);
		if (!useDefaultContext) {
			return true;
		}
		// One Wrapper is reused for all requests, and its wrapped response is swapped each time.
		// handleSecurity must therefore run inside this lock. Body output goes to the wrapper's
		// discarding stream, while status and headers reach the real response.
		synchronized (sync) {
			if (null == wrapper) {
				wrapper = new Wrapper(resp);
			} else {
				wrapper.setResponse(resp);
			}
			return httpContext.handleSecurity(req, wrapper);
		}
	}

	/**
	 * Entry point from PrivilegedRunner; only req and resp are used.
	 */
	public Object dispatchPrivileged(int type, Object req, Object resp,
			Object unused3, Object unused4) throws Exception {
		service0((HttpServletRequest) req, (HttpServletResponse) resp);
		return null;
	}
}
