package com.lanveto.licensingUsage.client;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Runs the URT application's jobs as main starts them.
 */
public class URTApplicationTest {

	/**
	 * Runs the job and returns what it printed.
	 */
	private static String printed(Runnable job) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			job.run();
		}
		finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void helpPrintsBuildNumberAndErrorCodes() {
		String help = printed(() -> URTApplication.main(new String[] {"-H"}));
		assertTrue(help, help.startsWith(URTApplication.URT_BUILD_NUMBER));
		assertTrue(help, help.contains("100\t\tZip Location Error"));
		assertTrue(help, help.contains("110\t\tURT Folder Config Error"));
	}
}
