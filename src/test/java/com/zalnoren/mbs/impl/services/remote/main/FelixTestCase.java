package com.zalnoren.mbs.impl.services.remote.main;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.felix.framework.FrameworkFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * Starts Felix with the bundles that "mvn package" lays out in target/bundle,
 * and calls the servlet over HTTP on 127.0.0.1.
 */
public abstract class FelixTestCase {

	/**
	 * The port matches the org.osgi.service.http.port set in startFelix.
	 */
	static final String BASE = "http://127.0.0.1:18080";
	static final String ALIAS = "/remote/json-rpc";

	static Framework felix;
	/** The folder File Install watches */
	static File load;

	static void startFelix(final String... props) throws Exception {
		// Each start gets a new temporary folder, so configuration files from an earlier class are
		// not picked up.
		load = Files.createTempDirectory("load").toFile();
		final Map<String, String> config = new HashMap<>();
		config.put("org.osgi.framework.storage", "target/felix-test-cache");
		// The bundle cache is cleaned on first init, so bundles installed by an earlier run are
		// not reused.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("org.osgi.service.http.port", "18080");
		config.put("org.apache.felix.http.host", "127.0.0.1");
		config.put("felix.fileinstall.dir", load.getPath());
		config.put("felix.fileinstall.poll", "100");
		// Pairs of key and value; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < props.length; i += 2) {
			config.put(props[i], props[i + 1]);
		}
		felix = new FrameworkFactory().newFramework(config);
		felix.start();
		final File[] jars = new File("target/bundle").listFiles();
		// Sorting gives a fixed install order; listFiles answers null if the folder is missing,
		// and the sort then throws.
		Arrays.sort(jars);
		for (final File jar : jars) {
			context().installBundle(jar.toURI().toString());
		}
		// This starts every installed bundle, the already active system bundle included.
		for (final Bundle bundle : context().getBundles()) {
			bundle.start();
		}
		// "{}" parses but names no method, so the servlet answers with an error response; a 200
		// shows the servlet is registered.
		await(() -> post(ALIAS, "{}").getResponseCode() == 200);
	}

	@AfterClass
	public static void stopFelix() throws Exception {
		felix.stop();
		// Waits up to 10000 ms for the framework to stop.
		felix.waitForStop(10000);
	}

	static BundleContext context() {
		return felix.getBundleContext();
	}

	static Bundle bundle(final String symbolicName) {
		for (final Bundle bundle : context().getBundles()) {
			if (symbolicName.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		// Thrown if no installed bundle has this symbolic name.
		throw new IllegalArgumentException(symbolicName);
	}

	/** Exports a service as another bundle would. */
	static ServiceRegistration export(final Object service, final String pid,
			final String... props) {
		final Hashtable<String, Object> dict = new Hashtable<>();
		// "*" satisfies the "(service.exported.interfaces=*)" filter of the handler's tracker, and
		// registering under Object needs no interface, since calls are made by reflection on the
		// object's class.
		dict.put("service.exported.interfaces", "*");
		dict.put("service.pid", pid);
		for (int i = 0; i < props.length; i += 2) {
			dict.put(props[i], props[i + 1]);
		}
		return context().registerService(Object.class.getName(), service, dict);
	}

	/** Registers a service of an interface of this bundle's API. */
	static ServiceRegistration register(final String iface, final String pid,
			final InvocationHandler handler) throws Exception {
		// The interface is loaded through the bundle, so the proxy implements the same Class the
		// bundle looks the service up by.
		final Class<?> type = bundle("com.zalnoren.mbs.remote-json-rpc").loadClass(iface);
		final Hashtable<String, Object> dict = new Hashtable<>();
		dict.put("service.pid", pid);
		return context().registerService(iface, Proxy.newProxyInstance(
				type.getClassLoader(), new Class<?>[] { type }, handler), dict);
	}

	static HttpURLConnection post(final String path, final String body,
			final String... headers) throws Exception {
		// An absolute URL reaches other ports; a path is appended to BASE.
		final HttpURLConnection conn = (HttpURLConnection) new URL(path.startsWith("http") ? path
				: BASE + path)
				.openConnection();
		// Redirects are not followed, so a 302 and its Location header stay visible.
		conn.setInstanceFollowRedirects(false);
		conn.setDoOutput(true);
		for (int i = 0; i < headers.length; i += 2) {
			conn.setRequestProperty(headers[i], headers[i + 1]);
		}
		conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		// Reading the code sends the request and waits for the answer before the connection is
		// returned.
		conn.getResponseCode();
		return conn;
	}

	static String body(final HttpURLConnection conn) throws Exception {
		// At 400 and above getInputStream throws, so the body is read from the error stream.
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream()
				: conn.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Calls a method of an exported service and answers the response object. */
	static JSONObject call(final String method, final Object... params)
			throws Exception {
		return new JSONObject(body(post(ALIAS, request(method, params).toString())));
	}

	static JSONObject request(final String method, final Object... params) {
		// Every request uses id 1, and the varargs become the positional params array.
		return new JSONObject().put("jsonrpc", "2.0").put("id", 1)
				.put("method", method).put("params", new JSONArray(params));
	}

	/** Writes a configuration file into the folder File Install watches. */
	static void configure(final String file, final String content) throws Exception {
		// File Install polls the folder every 100 ms, and writeString replaces an earlier file of
		// the same name.
		Files.writeString(new File(load, file).toPath(), content);
	}

	static void await(final Callable<Boolean> condition) throws Exception {
		// 100 tries 100 ms apart give about 10 s; an exception from the condition counts as not
		// yet true.
		for (int i = 0; i < 100; i++) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (final Exception e) {
				// not there yet
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/** A service that other bundles export. */
	public static class Calc {
		public int add(final int a, final int b) {
			return a + b;
		}

		/**
		 * Throwing makes the call answer -32603 with this message.
		 */
		public String fail(final String message) {
			throw new IllegalStateException(message);
		}

		/**
		 * True when the call runs under PrivilegedRunner.doPrivileged, found by looking for it in
		 * the current stack trace.
		 */
		public boolean privileged() {
			return Arrays.toString(new Throwable().getStackTrace()).contains(
					"PrivilegedRunner.doPrivileged");
		}
	}
}
