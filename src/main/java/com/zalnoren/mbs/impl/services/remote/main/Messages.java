package com.zalnoren.mbs.impl.services.remote.main;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Localized descriptive messages of the bundle.
 */
public final class Messages extends NLS {

	/**
	 * The name of the message bundle containing the messages
	 */
	public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.services.remote.main.messages";

	/**
	 * Default locale of the resource bundle
	 */
	public static final String LOCALE = "";

	public static final String Secure_ERR_CIDR_PART = "cidrPart";
	/**
	 * Default texts. {0}, {1} and {2} are positional arguments filled by NLS.fmt. For DATA_TX they
	 * are the response body, the call count and the elapsed milliseconds, in that order.
	 */
	public static final String DATA_TX = "JSON Response Data: {0} in response for {1} method call(s). Time for processing: {2} milliseconds.";
	public static final String DATA_RX = "JSON Request Data: {0}";
	public static final String FAIL_UNREG_JSONRPC = "Unable to unregister JSON-RPC Distribution Provider Servlet";
	public static final String ERR_JSON = "JSON Error";
	public static final String FAIL_REG_JSONRPC = "Unable to register JSON-RPC Distribution Provider Servlet";
	public static final String Secure_REALM = "ZalnoRen JSON-RPC Distribution Provider";

	private Messages() {
		// Do nothing. This is only to prevent this class from being
		// instantiated.
	}

}
