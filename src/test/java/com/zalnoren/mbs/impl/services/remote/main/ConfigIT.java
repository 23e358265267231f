/*
 * Checks that configuration files written into the File Install folder change the servlet's alias,
 * force HTTPS, apply a global IP filter, chain custom authenticators and switch off the default
 * context check. Three RemoteAuthenticator proxies are registered once: auth.yes allows, auth.no
 * denies, and auth.csrf stores a CSRF token in the session. After each test the files are deleted
 * and the default alias is polled until it serves again, so every test starts from the default
 * configuration.
 */
package com.zalnoren.mbs.impl.services.remote.main;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Configuration files in the folder File Install watches reach the servlet
 * and its filters.
 */
public class ConfigIT extends FelixTestCase {

	/**
	 * File Install takes the configuration pid from the file name before ".cfg".
	 */
	static final String CFG = "mbs.remote.json-rpc.cfg";

	@BeforeClass
	public static void start() throws Exception {
		startFelix();
		export(new Calc(), "calc");
		// Each proxy answers its fixed value to any method, handleSecurity included.
		register("com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator",
				"auth.yes", (proxy, method, args) -> Boolean.TRUE);
		register("com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator",
				"auth.no", (proxy, method, args) -> Boolean.FALSE);
		// puts a CSRF token into the session, as the platform's sign-in would
		final ClassLoader api = bundle("com.zalnoren.mbs.remote-json-rpc")
				.loadClass("javax.servlet.http.HttpSession").getClassLoader();
		// The proxy's arguments come from the bundle's class space, so getSession and setAttribute
		// are called by reflection on classes loaded through the bundle rather than on this test's
		// own servlet classes.
		register("com.zalnoren.mbs.services.remote.secure.RemoteAuthenticator",
				"auth.csrf", (proxy, method, args) -> {
					final Object session = api.loadClass("javax.servlet.http.HttpServletRequest")
							.getMethod("getSession").invoke(args[0]);
					api.loadClass("javax.servlet.http.HttpSession")
							.getMethod("setAttribute", String.class, Object.class)
							.invoke(session, "CSRF", "token");
					return Boolean.TRUE;
				});
		// The exported service names auth.csrf, by its pid, as its custom authenticator.
		export(new Calc(), "csrf", "service.secure.custom", "auth.csrf");
	}

	@After
	public void removeConfiguration() throws Exception {
		// Deleting the files removes their configurations, and await waits until the servlet
		// answers at the default alias again.
		for (final File file : load.listFiles()) {
			file.delete();
		}
		await(() -> result(post(ALIAS, add())) == 5);
	}

	@Test
	public void aliasMovesServlet() throws Exception {
		configure(CFG, "alias=/rpc");
		await(() -> result(post("/rpc", add())) == 5);
		assertEquals(404, post(ALIAS, add()).getResponseCode());
	}

	@Test
	public void httpsOnlyRedirects() throws Exception {
		// The ".config" format carries a typed value, here the Boolean true.
		configure("mbs.remote.json-rpc.config", "service.secure.https=B\"true\"");
		// The redirect is asserted as a 302 whose Location is the https form of the URL, without a
		// port and with the query string kept.
		await(() -> post(ALIAS, add()).getResponseCode() == 302);
		assertEquals("https://127.0.0.1" + ALIAS + "?a=1&b=2",
				post(ALIAS + "?a=1&b=2", add()).getHeaderField("Location"));
	}

	@Test
	public void globalIpFilterDenies() throws Exception {
		configure(CFG, "service.secure.ipfilter=10.0.0.0/8");
		await(() -> error(post(ALIAS, add())) == -32000);
	}

	@Test
	public void customAuthenticatorsMustAllAgree() throws Exception {
		// Every named authenticator has to allow the call: one denial, or a pid with no registered
		// authenticator such as auth.none, denies it.
		configure(CFG, "service.secure.custom=auth.yes auth.no");
		await(() -> error(post(ALIAS, add())) == -32000);
		configure(CFG, "service.secure.custom=auth.yes");
		await(() -> result(post(ALIAS, add())) == 5);
		configure(CFG, "service.secure.custom=auth.none");
		await(() -> error(post(ALIAS, add())) == -32000);
	}

	@Test
	public void csrfHeaderMustMatchSession() throws Exception {
		// The call passes only when the CSRF request header equals the token auth.csrf stores; a
		// missing or different header gives -32000.
		final String call = request("csrf.add", 2, 3).toString();
		assertEquals(-32000, error(post(ALIAS, call)));
		assertEquals(-32000, error(post(ALIAS, call, "CSRF", "other")));
		assertEquals(5, result(post(ALIAS, call, "CSRF", "token")));
	}

	@Test
	public void defaultContextCheckSwitchedOff() throws Exception {
		// The properties are separated by a newline; moving the alias lets await tell when the new
		// configuration is in effect.
		configure(CFG, "service.secure.defaultcontext=false\nalias=/off");
		await(() -> result(post("/off", add())) == 5);
	}

	private static String add() {
		return request("calc.add", 2, 3).toString();
	}

	private static int result(final HttpURLConnection conn) throws Exception {
		return new JSONObject(body(conn)).getInt("result");
	}

	private static int error(final HttpURLConnection conn) throws Exception {
		return new JSONObject(body(conn)).getJSONObject("error").getInt("code");
	}
}
