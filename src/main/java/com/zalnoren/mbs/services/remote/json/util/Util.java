package com.zalnoren.mbs.services.remote.json.util;

/**
 * Values the JSON-RPC distribution provider advertises.
 */
public final class Util {

	/** Value of "remote.configs.supported" */
	public static final String[] CONFIGS = { "mbs.json-rpc" };

	/** Value of "remote.intents.supported" */
	public static final String[] INTENTS = { "passByValue" };

	private Util() {
	}
}
