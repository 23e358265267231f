/*
 * Checks debug logging: with mbs.debug set to true and the measurements threshold set to 3, three
 * calls should write their request and response data and exactly one measurements line. Log writes
 * to System.out, so standard output is sent into an in-memory buffer before Felix starts.
 */
package com.zalnoren.mbs.impl.services.remote.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With mbs.debug the data of each call is logged, and the measurements
 * every measurementsThreshold requests.
 */
public class DebugLogIT extends FelixTestCase {

	static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@BeforeClass
	public static void start() throws Exception {
		// Set as a system property before Felix and the bundle start.
		System.setProperty(
				"com.zalnoren.mbs.services.remote.json.measurementsThreshold", "3");
		System.setOut(new PrintStream(out, true));
		startFelix("mbs.debug", "true");
		export(new Calc(), "calc");
	}

	@Test
	public void logsDataAndMeasurements() throws Exception {
		// Clears output written during startup so only these calls are checked.
		out.reset();
		for (int i = 0; i < 3; i++) {
			call("calc.add", i, 3);
		}
		final String log = out.toString();
		// The last call, with i equal to 2, is the one whose request text is looked for.
		assertTrue(log, log.contains("JSON Request Data: "
				+ request("calc.add", 2, 3)));
		assertTrue(log, log.contains("JSON Response Data: {\"result\":5,"));
		// Splitting gives two pieces when the text occurs once and not at the very end, so three
		// calls with a threshold of 3 should log one measurement.
		assertEquals(log, 2, log.split("Measurements: used heap").length);
	}
}
