/*
 * Starts Felix under a Java security manager, exports a Calc as "calc", and expects
 * calc.privileged to return a true result.
 */
package com.zalnoren.mbs.impl.services.remote.main;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Under a security manager each request runs through PrivilegedRunner.
 */
public class SecurityManagerIT extends FelixTestCase {

	@BeforeClass
	public static void start() throws Exception {
		// A leading "=" makes this file replace the default policy files, and it must be set
		// before the manager is installed.
		System.setProperty("java.security.policy", "=conf/all.policy");
		System.setSecurityManager(new SecurityManager());
		startFelix();
		export(new Calc(), "calc");
	}

	@Test
	public void callsRunPrivileged() throws Exception {
		assertTrue(call("calc.privileged").getBoolean("result"));
	}
}
