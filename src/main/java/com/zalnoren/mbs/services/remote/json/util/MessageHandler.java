package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.util.ref.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Runs JSON-RPC 2.0 calls on the services that other bundles export, i.e.
 * those registered with the property "service.exported.interfaces". A call's
 * method is "&lt;service.pid&gt;.&lt;method name&gt;".
 */
public abstract class MessageHandler implements RemoteServiceConstants {

	/** Tracker of the exported services */
	private final ServiceTracker tracker;

	/** The platform state service, null if none was registered */
	private final PlatformState platformState;

	private final Log log;

	/**
	 * Creates the handler and starts tracking the exported services.
	 * 
	 * @param security
	 *            whether a security manager runs; the calls need nothing of it
	 * @param platformState
	 *            the platform state service, may be null
	 */
	public MessageHandler(final BundleContext context, final boolean security,
			final PlatformState platformState, final Log log) {
		this.platformState = platformState;
		this.log = log;
		try {
			this.tracker = new ServiceTracker(context,
					context.createFilter('(' + SERVICE_EXPORTED_INTERFACES
							+ "=*)"), null);
		} catch (final InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
		// All services, whichever class space their interfaces come from: they
		// are called by reflection.
		this.tracker.open(true);
	}

	/**
	 * Stops tracking the exported services.
	 */
	public void close() {
		this.tracker.close();
	}

	/**
	 * Checks whether a call may run.
	 * 
	 * @param pid
	 *            the service.pid of the called service
	 * @param method
	 *            the name of the called method
	 */
	public abstract boolean handleSecurity(HttpServletRequest req,
			HttpServletResponse resp, String pid, String method);

	public void log(final int level, final String message, final Throwable t) {
		this.log.log(level, message, t);
	}

	/**
	 * @return true if the request body is a batch, i.e. a JSON array
	 */
	public boolean isMultiple(final String data) {
		return data.startsWith("[");
	}

	/**
	 * Runs the calls of a request body.
	 * 
	 * @return one response object for each call, in order
	 */
	public JSONArray processJSONRequest(final String data,
			final boolean multiple, final HttpServletRequest req,
			final HttpServletResponse resp, final Object unused) {
		final JSONArray responses = new JSONArray();
		final JSONArray calls;
		try {
			calls = multiple ? new JSONArray(data) : new JSONArray().put(
					new JSONObject(data));
		} catch (final JSONException e) {
			return responses.put(error(null, PARSE_ERROR, e.getMessage()));
		}
		if (calls.length() == 0) {
			responses.put(error(null, INVALID_REQUEST, "Empty batch"));
		}
		for (int i = 0; i < calls.length(); i++) {
			responses.put(call(calls.get(i), req, resp));
		}
		return responses;
	}

	/**
	 * @return the first response object that carries "http.status", or null
	 */
	public JSONObject getHttpResponse(final JSONArray rpcCall) {
		for (int i = 0; i < rpcCall.length(); i++) {
			final JSONObject response = rpcCall.optJSONObject(i);
			if (null != response && response.has(HTTP_STATUS)) {
				return response;
			}
		}
		return null;
	}

	private JSONObject call(final Object request, final HttpServletRequest req,
			final HttpServletResponse resp) {
		final JSONObject call = request instanceof JSONObject ? (JSONObject) request
				: null;
		final Object id = null == call ? null : call.opt("id");
		final String name = null == call ? null : call.optString("method", null);
		if (null == name) {
			return error(id, INVALID_REQUEST, "Invalid Request");
		}
		if (null != this.platformState && !this.platformState.isActive()) {
			return error(id, INTERNAL_ERROR, "Platform is not active").put(
					HTTP_STATUS, HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		}
		final JSONArray params = call.has("params") ? call.optJSONArray("params")
				: new JSONArray();
		final int dot = name.lastIndexOf('.');
		final String pid = name.substring(0, Math.max(dot, 0));
		final String methodName = name.substring(dot + 1);
		final ServiceReference ref = find(pid);
		final Object service = null == ref ? null : this.tracker.getService(ref);
		if (null == service) {
			return error(id, METHOD_NOT_FOUND, "No such service: " + pid);
		}
		req.setAttribute(REMOTE_CONFIG_SERVICE, ref.getProperties());
		if (!handleSecurity(req, resp, pid, methodName)) {
			return error(id, ACCESS_DENIED, "Access denied");
		}
		if (null == params) {
			return error(id, INVALID_PARAMS, "params is not an array");
		}
		int code = METHOD_NOT_FOUND;
		final Method[] methods = service.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (!methods[i].getName().equals(methodName)) {
				continue;
			}
			final Class[] types = methods[i].getParameterTypes();
			if (types.length != params.length()) {
				code = INVALID_PARAMS;
				continue;
			}
			final Object[] args = new Object[types.length];
			try {
				for (int j = 0; j < types.length; j++) {
					args[j] = convert(params, j, types[j]);
				}
			} catch (final RuntimeException e) {
				code = INVALID_PARAMS;
				continue;
			}
			try {
				return response(id).put("result",
						JSONObject.wrap(methods[i].invoke(service, args)));
			} catch (final InvocationTargetException e) {
				return error(id, INTERNAL_ERROR, String.valueOf(e.getCause()
						.getMessage()));
			} catch (final Exception e) {
				return error(id, INTERNAL_ERROR, String.valueOf(e.getMessage()));
			}
		}
		return error(id, code, (code == INVALID_PARAMS ? "Invalid params for "
				: "No such method: ") + name);
	}

	/**
	 * @return the exported service with the given service.pid, or null
	 */
	private ServiceReference find(final String pid) {
		final ServiceReference[] refs = this.tracker.getServiceReferences();
		for (int i = 0; null != refs && i < refs.length; i++) {
			if (pid.equals(refs[i].getProperty(Constants.SERVICE_PID))) {
				return refs[i];
			}
		}
		return null;
	}

	/**
	 * Converts the JSON value at index i to the given parameter type.
	 * 
	 * @throws RuntimeException
	 *             if it does not fit
	 */
	private static Object convert(final JSONArray params, final int i,
			final Class type) {
		if (params.isNull(i) && !type.isPrimitive()) {
			return null;
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(params.getInt(i));
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(params.getLong(i));
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(params.getDouble(i));
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(params.getFloat(i));
		} else if (type == short.class || type == Short.class) {
			return Short.valueOf((short) params.getInt(i));
		} else if (type == byte.class || type == Byte.class) {
			return Byte.valueOf((byte) params.getInt(i));
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(params.getBoolean(i));
		} else if ((type == char.class || type == Character.class)
				&& params.getString(i).length() == 1) {
			return Character.valueOf(params.getString(i).charAt(0));
		} else if (type.isInstance(params.get(i))) {
			// String, JSONObject, JSONArray and Object
			return params.get(i);
		}
		throw new IllegalArgumentException(type.getName());
	}

	private static JSONObject response(final Object id) {
		return new JSONObject().put("jsonrpc", "2.0").put("id",
				null == id ? JSONObject.NULL : id);
	}

	private static JSONObject error(final Object id, final int code,
			final String message) {
		return response(id).put("error",
				new JSONObject().put("code", code).put("message", message));
	}
}
