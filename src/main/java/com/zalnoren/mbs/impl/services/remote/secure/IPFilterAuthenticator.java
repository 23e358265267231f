package com.zalnoren.mbs.impl.services.remote.secure;

import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 *	restrict access by IP address, using the "service.secure.ipfilter" configuration property
 */
public final class IPFilterAuthenticator implements RemoteAuthenticator, RemoteServiceConstants {
	
	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response, String pid, String method)
			throws IOException {
		//check filter attribute
		String ipFilter = (String) getConfigurationProperty(request, method, "service.secure.ipfilter");
		if (null == ipFilter || ipFilter.trim().length() == 0) {
			//no FILTER - allow all
			return true;
		}

		// obtain the ipAddress of the remote client
		InetAddress addr = InetAddress.getByName(request.getRemoteAddr());

		if (!match(addr, ipFilter)) {
			//IP do not pass filter
			return false;
		}
		
		//request not blocked
		return true;
	}

	static final Object getConfigurationProperty(HttpServletRequest request, String method, String propName) {
		//obtain property from the service configuration, then from the global one
		Object filter = null;
		Dictionary dict = (Dictionary) request.getAttribute("remote.config.service");
		if (dict != null) {
			//allow simple or method-specific property
			filter = dict.get(propName + '.' + method);
			if (filter == null) {
				filter = dict.get(propName);
			}
		}
		
		if (filter == null) {
			dict = (Dictionary) request.getAttribute("remote.config.global");
			if (dict != null) {
				filter = dict.get(propName);
			}
		}
		
		return filter;
	}
	
	private static final boolean match(InetAddress addr, String ipFilterSpec) {
		//loop and match
		StringTokenizer tokens = new StringTokenizer(ipFilterSpec, " \t\n\r\f,;");
		
		while (tokens.hasMoreTokens()) {
			try {
				String ipOrCidr = tokens.nextToken().trim();
				
				//single address or not
				boolean match = matchSingle(addr, ipOrCidr);
				if (match) {	
					//request passed
					return true;
				}
			} catch (Throwable t) {
				// continue
			}
		}
		
		//request not passed
		return false;
	}
	
	private static final boolean matchSingle(InetAddress addr, String ipOrCidr) throws UnknownHostException {
		int slash = ipOrCidr.indexOf('/');
		int dash = ipOrCidr.indexOf('-');
	
		//no slash - single IP addr
		if (-1 == slash) {
			//IP range?
			if (-1 == dash) {
				return InetAddress.getByName(ipOrCidr).equals(addr);
			} else {
				//check address is in range
				int intAddr = addr.hashCode();
				int beginAddr = InetAddress.getByName(ipOrCidr.substring(0, dash)).hashCode();
				int endAddr = InetAddress.getByName(ipOrCidr.substring(dash + 1)).hashCode();
				
				return Integer.compareUnsigned(intAddr, beginAddr) >= 0 && Integer.compareUnsigned(intAddr, endAddr) <= 0;
			}
		}
		
		int intAddr = InetAddress.getByName(ipOrCidr.substring(0, slash)).hashCode();
		int cidrPart = Integer.parseInt(ipOrCidr.substring(slash + 1));
		
		if (cidrPart < 0 || cidrPart > 32) {
			throw new IllegalArgumentException("cidrPart");
		}
		
		//obtain network mask
		int netmask = 0;
		for (int i = 0; i < cidrPart; i++) {
			netmask |= (1 << (31 - i));
		}

		//expand address to minimum
		int minAddr = intAddr & netmask;
		
		//broadcast address
		int maxAddr = minAddr | ~netmask;
		
		//exclude network and broadcast IP, which /31 and /32 do not have
		if (cidrPart < 31) {
			minAddr++;
			maxAddr--;
		}
		
		//compare
		intAddr = addr.hashCode();
		return Integer.compareUnsigned(intAddr, minAddr) >= 0 && Integer.compareUnsigned(intAddr, maxAddr) <= 0;
	}
}
