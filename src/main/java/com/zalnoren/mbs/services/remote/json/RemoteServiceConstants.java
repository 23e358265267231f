package com.zalnoren.mbs.services.remote.json;

/**
 * Constants of the JSON-RPC distribution provider.
 */
public interface RemoteServiceConstants {

	/** The standard property of the services that other bundles export */
	String SERVICE_EXPORTED_INTERFACES = "service.exported.interfaces";

	/** Request attribute holding the called service's properties */
	String REMOTE_CONFIG_SERVICE = "remote.config.service";

	/** Response key of the HTTP status an answer must get */
	String HTTP_STATUS = "http.status";

	/** JSON-RPC 2.0 error codes */
	int PARSE_ERROR = -32700;
	int INVALID_REQUEST = -32600;
	int METHOD_NOT_FOUND = -32601;
	int INVALID_PARAMS = -32602;
	int INTERNAL_ERROR = -32603;
	/** Server error: the call was denied by handleSecurity */
	int ACCESS_DENIED = -32000;
}
