/*
 * Passes the request through further RemoteAuthenticator services, looked up in the OSGi registry
 * by the service.pid values listed in the "service.secure.custom" setting, which is read from the
 * service settings and then the global ones. Every listed authenticator must accept, in list
 * order, and the first refusal denies the request. A missing or blank setting accepts the request.
 */
package com.zalnoren.mbs.impl.services.remote.secure;

import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class CallCustomAuthenticator implements RemoteAuthenticator, Constants, RemoteServiceConstants {
	private static final String CLASS = RemoteAuthenticator.class.getName();
	private BundleContext bundleContext;
	
	public CallCustomAuthenticator(BundleContext bundleContext) {
		this.bundleContext = bundleContext;
	}

	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response, String pid,
			String method) throws IOException {
		String customAuthRef = (String) IPFilterAuthenticator.getConfigurationProperty(request, method, "service.secure.custom");
		if (null != customAuthRef && customAuthRef.trim().length() > 0 ) {
			//custom authenticator PID (service.pid)
			StringTokenizer toks = new StringTokenizer(customAuthRef, " \t\n\r\f,;");
			
			while (toks.hasMoreTokens()) {
				String authPID = toks.nextToken().trim();
				
				ServiceReference[] srs = null;
				try {
					// The filter reads (service.pid=X). If X breaks the filter syntax, the
					// exception is swallowed and srs stays null, so that PID counts as a failure.
					srs = bundleContext.getServiceReferences(CLASS, '(' + SERVICE_PID + '=' + authPID + ')');
				} catch (InvalidSyntaxException ise) {
					//no matching authenticator
				}
				
				// Only the first matching reference is called, even if several services share the
				// PID.
				RemoteAuthenticator auth = (null == srs || 0 == srs.length? null : (RemoteAuthenticator) bundleContext.getService(srs[0]));
				
				boolean success = false;
				try {
					// A PID with no registered service denies the request rather than being
					// skipped.
					success = (auth != null && auth.handleSecurity(request, response, pid, method));
				} finally {
					//unget service
					for (int i = 0; srs != null && i < srs.length; i++) {
						bundleContext.ungetService(srs[i]);
					}
				}
				
				if (!success) {
					//security check not passed
					return false;					
				}
			}
		}
		
		
		return true;
	}
	
}
