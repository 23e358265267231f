package com.zalnoren.mbs.impl.services.remote.secure;

import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * supply basic protection from Cross-Site Request Forgery by checking HTTP Header "CSRF" to be equal
 * to a preset value in the user's session
 * 
 */

public class CSRFAuthenticator implements RemoteAuthenticator {
	public boolean handleSecurity(HttpServletRequest request,
			HttpServletResponse response, String servicePid, String method) {
		
		HttpSession session = request.getSession();
		String sentCSRF = (String) session.getAttribute("CSRF");
		
		if (sentCSRF != null) {	
			//the request header must carry the token stored in the session
			String receivedCSRF = request.getHeader("CSRF");
			System.out.println("[JSON CSRF] token check");

			if (!sentCSRF.equals(receivedCSRF)) {
				return false;
			}
		}
	
		return true;
	}
}
