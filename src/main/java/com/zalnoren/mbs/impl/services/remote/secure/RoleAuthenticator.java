package com.zalnoren.mbs.impl.services.remote.secure;

import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;
import com.zalnoren.mbs.services.useradmin.SimpleLogin;
import com.zalnoren.util.encode.Base64;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.osgi.framework.BundleContext;
import org.osgi.service.useradmin.Authorization;
import org.osgi.util.tracker.ServiceTracker;

/**
 * restrict access by role
 */
public final class RoleAuthenticator implements RemoteAuthenticator, RemoteServiceConstants {
	//realm's name
	private static final String REALM = "ZalnoRen JSON-RPC Distribution Provider";

	//Service tracker for SimpleLogin service
	final ServiceTracker tracker;
	
	public RoleAuthenticator(BundleContext bc) {
		tracker = new ServiceTracker(bc, SimpleLogin.class.getName(), null);
		tracker.open();
	}

	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response, String pid, String method) {
		//check filter attribute
		String rolesFilter = (String) IPFilterAuthenticator.getConfigurationProperty(request, method, "service.secure.rolefilter");
		if (null == rolesFilter || rolesFilter.trim().length() == 0) {
			//no FILTER - allow all
			return true;
		}

		//obtain authorization from the request or session attribute
		Authorization auth = null;
		
		Object obj = request.getAttribute("org.osgi.service.useradmin.authorization");
		if (obj instanceof Authorization) {
			auth = (Authorization) obj;
		}
		
		if (null == auth) {		
			HttpSession httpSession = request.getSession();
			
			obj = httpSession.getAttribute("org.osgi.service.useradmin.authorization");
			if (obj instanceof Authorization) {
				auth = (Authorization) obj;
			}
		}
		
		if (null == auth) {	
			//no authorization yet - try HTTP Basic authentication
			auth = authenticate(request);
			
			if (null == auth) {
				//authentication required
				response.setHeader("WWW-Authenticate", "Basic realm=\""+REALM+"\"");
				response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return false;								
			}
		}

		//role check
		StringTokenizer toks = new StringTokenizer(rolesFilter, " \t\n\r\f,;");
		
		//all listed roles must be held by the Authorization object
		while (toks.hasMoreTokens()) {
			String role = toks.nextToken().trim();
			
			if (!auth.hasRole(role)) {
				//no such role - block this username
				return false;					
			}					
		}
		
		//request not blocked
		return true;
	}
	
	public void close() {
		tracker.close();
	}
	

	/**
	 * LOGIN support via HTTP Basic credentials and the SimpleLogin service
	 * @param request the HTTP request
	 * @return the Authorization, or <code>null</code> if login is not possible
	 */
	private final Authorization authenticate(HttpServletRequest request) {
		SimpleLogin sl = (SimpleLogin) tracker.getService();
		if (null == sl) {
			//not available
			return null;
		}
		
		//obtain username and password
		Authorization auth = null;
		try {
			String authData = getAuthData(request);
			if (null != authData) {
				int colonIx = authData.indexOf(':');
				String username = authData.substring(0, colonIx);
				String password = authData.substring(colonIx + 1);
				
				auth = sl.login(username, password);
				
				//update request
				request.setAttribute("org.osgi.service.http.authentication.type", "Basic");
				request.setAttribute("org.osgi.service.useradmin.authorization", auth);
				request.setAttribute("org.osgi.service.http.authentication.remote.user", username);
			}
		} catch (Throwable t) {
			// return what was obtained so far
		}
		
		return auth;
	}
	
	/**
	 * Function decodes the client authorization data.
	 * 
	 * @param request
	 * @return The function returns a string containing the decoded user name and password separated by a colon.
	 *         If an HTTP request does not contain "Authorization: Basic ..." heading the function returns <code>null</code>.
	 * @throws Exception
	 */
	static final String getAuthData(HttpServletRequest request) throws Exception {
		String authData = request.getHeader("Authorization");
		if (authData != null) {
			/*
			 * The Java Servlet API does not provide an interface for retrieving HTTP BASIC credentials,
			 * so decode them manually
			 */
			int basicIx = authData.indexOf("Basic ");
			if (basicIx != -1 && basicIx + 6 < authData.length()) {
				byte b[] = authData.substring(basicIx + 6).getBytes();
				return new String(Base64.decode(b));
			}
		}
		return null;
	}

}
