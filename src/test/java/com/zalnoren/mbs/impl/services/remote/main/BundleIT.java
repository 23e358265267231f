/*
 * Checks that the JSON-RPC servlet comes and goes with its own bundle and with the Jetty HTTP
 * bundle, follows a port change of the HttpService, and that the bundle advertises its supported
 * configs and intents on its ManagedService. One shared Felix instance runs for the class, with a
 * Calc exported under pid "calc" once before the tests.
 */
package com.zalnoren.mbs.impl.services.remote.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
 * The servlet follows this bundle and the HttpService.
 */
public class BundleIT extends FelixTestCase {

	@BeforeClass
	public static void start() throws Exception {
		startFelix();
		export(new Calc(), "calc");
	}

	@Test
	public void advertisesManagedService() throws Exception {
		// getAllServiceReferences answers null when nothing matches, so indexing [0] fails the
		// test with an exception if no ManagedService with this pid is registered.
		final ServiceReference ref = context().getAllServiceReferences(
				"org.osgi.service.cm.ManagedService",
				"(service.pid=mbs.remote.json-rpc)")[0];
		// The expected arrays are the values of Util.CONFIGS and Util.INTENTS.
		assertArrayEquals(new String[] { "mbs.json-rpc" },
				(String[]) ref.getProperty("remote.configs.supported"));
		assertArrayEquals(new String[] { "passByValue" },
				(String[]) ref.getProperty("remote.intents.supported"));
		assertEquals(ALIAS, ref.getProperty("alias"));
	}

	@Test
	public void servletFollowsBundleAndHttpService() throws Exception {
		assertEquals(5, call("calc.add", 2, 3).getInt("result"));
		final Bundle self = bundle("com.zalnoren.mbs.remote-json-rpc");
		self.stop();
		// While the bundle is stopped the alias answers 404, so the servlet has to be
		// unregistered; the call right after start() is made without await.
		assertEquals(404, post(ALIAS, "{}").getResponseCode());
		self.start();
		assertEquals(5, call("calc.add", 2, 3).getInt("result"));

		final Bundle jetty = bundle("org.apache.felix.http.jetty");
		jetty.stop();
		jetty.start();
		// After Jetty restarts, the call throws until the HttpService is back, and await treats
		// those exceptions as not ready yet.
		await(() -> call("calc.add", 2, 3).getInt("result") == 5);

		// a changed HttpService: Jetty moves to another port
		configure("org.apache.felix.http.cfg", "org.osgi.service.http.port=18081");
		// The file name gives the configuration pid of the HTTP bundle, and await polls the new
		// port until it answers 200.
		await(() -> post("http://127.0.0.1:18081" + ALIAS,
				request("calc.add", 2, 3).toString()).getResponseCode() == 200);
	}
}
