/*
 * Runs calls against exported Calc services and checks the results, the JSON-RPC error codes and
 * the IP and role filters a service sets in its own properties. Felix starts with the framework
 * property "stubs.users" naming ann with roles admin and ops and bob with role ops, both with
 * password pw, which the sign-in tests rely on.
 */
package com.zalnoren.mbs.impl.services.remote.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

/**
 * Calls to exported services, their errors and the filters an exported
 * service sets for itself.
 */
public class CallsIT extends FelixTestCase {

	@BeforeClass
	public static void start() throws Exception {
		// startFelix takes key and value pairs, so this sets a single framework property.
		startFelix("stubs.users", "ann:pw:admin,ops bob:pw:ops");
		export(new Calc(), "calc");
	}

	@Test
	public void callAnswersResult() throws Exception {
		final JSONObject response = call("calc.add", 2, 3);
		assertEquals(5, response.getInt("result"));
		assertEquals("2.0", response.getString("jsonrpc"));
		// The id is 1 because request() always sends id 1.
		assertEquals(1, response.getInt("id"));
	}

	@Test
	public void batchAnswersInOrder() throws Exception {
		final JSONArray batch = new JSONArray().put(request("calc.add", 1, 2))
				.put(request("calc.add", 3, 4));
		// A body that starts with "[" is a batch, and the answer is a JSON array with one response
		// per call in the same order.
		final JSONArray responses = new JSONArray(body(post(ALIAS, batch.toString())));
		assertEquals(2, responses.length());
		assertEquals(3, responses.getJSONObject(0).getInt("result"));
		assertEquals(7, responses.getJSONObject(1).getInt("result"));
	}

	@Test
	public void errorsAreAnswered() throws Exception {
		// The body does not parse, so the error carries code -32700 and a null id, since no call
		// could be read.
		final JSONObject parse = new JSONObject(body(post(ALIAS, "not json")));
		assertEquals(-32700, parse.getJSONObject("error").getInt("code"));
		assertTrue(parse.isNull("id"));
		// "nope.add" finds no service with pid "nope"; "calc.nope" finds the service but no method
		// of that name, so code keeps its start value and both answer -32601.
		assertEquals(-32601, code(call("nope.add", 2, 3)));
		assertEquals(-32601, code(call("calc.nope", 2, 3)));
		// "x" cannot be read as an int, convert throws, and a method whose arity matched but whose
		// arguments did not convert gives -32602.
		assertEquals(-32602, code(call("calc.add", "x", 3)));
		// Calc.fail throws IllegalStateException("boom"); invoke wraps it, and the message of the
		// cause becomes the error message with -32603.
		final JSONObject thrown = call("calc.fail", "boom");
		assertEquals(-32603, code(thrown));
		assertEquals("boom", thrown.getJSONObject("error").getString("message"));
		// A last good call shows that the earlier errors leave the service callable.
		assertEquals(5, call("calc.add", 2, 3).getInt("result"));
	}

	@Test
	public void ipFilterOfService() throws Exception {
		// One address, a range, and two CIDR prefixes, all of which should include 127.0.0.1.
		final String[] passing = { "127.0.0.1", "127.0.0.0-127.0.0.9", "127.0.0.0/8", "127.0.0.1/32" };
		for (int i = 0; i < passing.length; i++) {
			// Each filter form gets its own pid, ip0 to ip3, so each call reaches the service
			// carrying that filter.
			export(new Calc(), "ip" + i, "service.secure.ipfilter", passing[i]);
			assertEquals(passing[i], 5, call("ip" + i + ".add", 2, 3).getInt("result"));
		}
		export(new Calc(), "ip.other", "service.secure.ipfilter", "10.0.0.1",
				"service.secure.ipfilter.add", "127.0.0.1");
		assertEquals(5, call("ip.other.add", 2, 3).getInt("result"));
		assertEquals(-32000, code(call("ip.other.fail", "boom")));
	}

	@Test
	public void roleFilterSignsIn() throws Exception {
		// The role filter lists admin and ops; ann holds both, bob only ops.
		export(new Calc(), "locked", "service.secure.rolefilter", "admin ops");
		final String body = request("locked.add", 2, 3).toString();
		final HttpURLConnection anonymous = post(ALIAS, body);
		// Without credentials the answer is an HTTP 401 with a Basic challenge, not a JSON-RPC
		// error.
		assertEquals(401, anonymous.getResponseCode());
		assertTrue(anonymous.getHeaderField("WWW-Authenticate").startsWith("Basic realm="));
		assertEquals(5, new JSONObject(body(post(ALIAS, body, "Authorization",
				basic("ann:pw")))).getInt("result"));
		// bob signs in but lacks admin, so the call is denied with -32000 rather than a 401; a
		// wrong password for ann gets 401 again.
		final HttpURLConnection lacking = post(ALIAS, body, "Authorization", basic("bob:pw"));
		assertEquals(-32000, code(new JSONObject(body(lacking))));
		assertEquals(401, post(ALIAS, body, "Authorization", basic("ann:no"))
				.getResponseCode());
	}

	@Test
	public void inactivePlatformAnswers503() throws Exception {
		// MessageHandler receives the PlatformState in its constructor, so the bundle is stopped
		// before the service is registered and restarted after it, letting the handler pick it up.
		final Bundle self = bundle("com.zalnoren.mbs.remote-json-rpc");
		self.stop();
		// The proxy answers false to every method, so isActive() is false.
		final ServiceRegistration platformState = register(
				"com.zalnoren.mbs.services.platform.PlatformState", "platformState",
				(proxy, method, args) -> Boolean.FALSE);
		self.start();
		final HttpURLConnection conn = post(ALIAS, request("calc.add", 2, 3).toString());
		// An inactive platform gives HTTP 503 with error -32603 in the body.
		assertEquals(503, conn.getResponseCode());
		assertEquals(-32603, code(new JSONObject(body(conn))));
		// Unregistering and restarting builds the handler again without a platform state, so later
		// calls are served.
		platformState.unregister();
		self.stop();
		self.start();
	}

	private static int code(final JSONObject response) {
		return response.getJSONObject("error").getInt("code");
	}

	private static String basic(final String credentials) {
		// Builds the Basic Authorization header value from "name:password".
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
	}
}
