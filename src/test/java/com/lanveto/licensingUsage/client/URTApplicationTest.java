/*
 * Runs the URT application's jobs in-process against URTServerStub on loopback, with every path
 * kept under a per-test temporary folder. configure writes a properties file that points the
 * server URLs at m_port and each ALUS folder at a subfolder, then hands it over through system
 * properties. Calling startServer before configure makes the settings name the stub's port.
 * Calling configure alone picks a port where nothing listens, and a later startServer binds that
 * same port. After a run, the helpers read back what the stub stored, the folder listings, the
 * newest log and any files left open.
 */
package com.lanveto.licensingUsage.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.URTServerStub;

/**
 * Runs the URT application's jobs as main starts them, against the URT server stand-in.
 */
public class URTApplicationTest {

	/**
	 * A fresh root per test, deleted afterwards, so no folder, report or log carries over between
	 * tests.
	 */
	@Rule
	public TemporaryFolder m_root = new TemporaryFolder();

	/** The URT server stand-in, when one runs. */
	private HttpServer m_server;

	/**
	 * Zero until startServer or configure picks a port; kept so the stub and the settings always
	 * agree on one port.
	 */
	private int m_port;

	/**
	 * Stopping with a delay of 0 frees the port at once; tests that never start a server leave
	 * m_server null.
	 */
	@After
	public void stopServer() {
		if (m_server != null) {
			m_server.stop(0);
		}
	}

	/**
	 * Starts the stand-in on a free port, or on the port of an earlier run.
	 */
	private void startServer() throws IOException {
		// With m_port still 0 the stub takes a free port; otherwise it binds the port configure
		// already wrote into the settings.
		m_server = URTServerStub.start(m_port, folder("server"));
		m_port = m_server.getAddress().getPort();
	}

	/**
	 * Writes the settings for a URT server on m_port, or on a free port where nothing listens.
	 */
	private void configure() throws IOException {
		// Opening and closing a ServerSocket on port 0 reserves nothing. The closed port stays
		// silent, so connections fail until startServer binds it.
		if (m_port == 0) {
			try (ServerSocket socket = new ServerSocket(0)) {
				m_port = socket.getLocalPort();
			}
		}
		String settings = "ALUS_ALAS_URL=http://localhost:" + m_port + "/URTServer\n"
				+ "ALUS_WSDL_URL=http://localhost:" + m_port + "/URTServer/services/GWUsageBean\n"
				+ "ALUS_UNDELIVERABLE_DB_FILE_PATH=" + folder("undeliverable.db") + "\n"
				+ "REPORT_CONFIRMATION_EMAIL=admin@localhost\n";
		// Each name gives a key and a lowercased subfolder, e.g. "SCRATCH" gives
		// ALUS_SCRATCH_DIRECTORY=<root>/scratch. The folders are not created here.
		for (String name : new String[] {"PENDING", "SENT", "INVALID", "UNDELIVERABLE", "SCRATCH", "MANUAL", "LOGGER"}) {
			settings += "ALUS_" + name + "_DIRECTORY=" + folder(name.toLowerCase()) + "\n";
		}
		File file = folder("urt.properties");
		Files.write(file.toPath(), settings.getBytes());
		// These system properties stay set for the whole JVM; each test's configure overwrites
		// them with its own root.
		System.setProperty("urt.properties.file.path", file.getPath());
		System.setProperty("urt.home", m_root.getRoot().getPath());
	}

	private File folder(String name) {
		return new File(m_root.getRoot(), name);
	}

	/**
	 * Writes a report file into the folder, which the run creates when it does not exist yet.
	 */
	private void report(String folderName, String name, String text) throws IOException {
		folder(folderName).mkdirs();
		Files.write(new File(folder(folderName), name).toPath(), text.getBytes());
	}

	private String[] names(String folderName) {
		// File.list order is unspecified, so sorting makes the assertions order-independent. The
		// folder must exist, since list returns null otherwise.
		String[] names = folder(folderName).list();
		Arrays.sort(names);
		return names;
	}

	/**
	 * Entry names sorted and comma-joined, e.g. entries a2.dat then a1.dat give "a1.dat,a2.dat".
	 */
	private static String entries(File zip) throws IOException {
		List<String> names = new ArrayList<String>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (ZipEntry entry : Collections.list(zipFile.entries())) {
				names.add(entry.getName());
			}
		}
		Collections.sort(names);
		return String.join(",", names);
	}

	/**
	 * What the stand-in stored, one "customer:entries" item per zip, sorted.
	 */
	private List<String> received() throws IOException {
		List<String> received = new ArrayList<String>();
		for (File zip : folder("server").listFiles()) {
			// The stub names each zip <customer>_<session>.zip, so the text before the first '_'
			// is the customer, e.g. "CUSTA:a1.dat,a2.dat".
			received.add(zip.getName().substring(0, zip.getName().indexOf('_')) + ":" + entries(zip));
		}
		Collections.sort(received);
		return received;
	}

	/**
	 * The newest log file's lines.
	 */
	private List<String> log() throws IOException {
		// Takes the log file name that sorts last as the newest.
		String[] logs = names("logger");
		return Files.readAllLines(new File(folder("logger"), logs[logs.length - 1]).toPath());
	}

	/**
	 * The files under the test folder that this process still holds open.
	 */
	private String openFiles() throws IOException {
		String open = "";
		// On Linux each entry of /proc/self/fd is a link to what the descriptor holds open.
		// Comparing canonical paths lets a symlinked temp root still match.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			String target = fd.getCanonicalPath();
			if (target.startsWith(m_root.getRoot().getCanonicalPath())) {
				open += target + " ";
			}
		}
		return open;
	}

	private String lastLogLine() throws IOException {
		List<String> lines = log();
		return lines.get(lines.size() - 1);
	}

	/**
	 * Runs the job and returns what it printed.
	 */
	private static String printed(Runnable job) {
		// The finally block restores the real System.out even when the job throws; autoflush
		// pushes every println into the buffer.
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

	@Test
	public void connectionTestValidatesServerAndRunsDiagnosticsWhenNoneListens() throws IOException {
		startServer();
		configure();
		// A value holds every '=' after the first.
		Files.write(folder("urt.properties").toPath(), ("ALUS_ALAS_URL=http://localhost:" + m_port + "/URTServer?site=1\n").getBytes(), StandardOpenOption.APPEND);
		// The appended ALUS_ALAS_URL line comes after the first one. The expected log names the
		// "?site=1" value, so the later line takes effect.
		URTApplication.main(new String[] {"-T"});
		assertTrue(String.join("\n", log()).contains("Connection to http://localhost:" + m_port + "/URTServer?site=1 validated."));

		// The same port now refuses connections, so the second -T run must report code 107 and run
		// diagnostics.
		m_server.stop(0);
		URTApplication.main(new String[] {"-T"});
		String log = String.join("\n", log());
		assertTrue(log, log.contains("CODE: 107 Connection to http://localhost:" + m_port + "/URTServer?site=1 failed."));
		assertTrue(log, log.contains("Running connection diagnostics"));
		assertTrue(log, log.contains("localhost resolves to: 127.0.0.1"));
	}

	@Test
	public void unattendedRunSendsEachCustomersReportsUnderItsOwnSession() throws IOException {
		startServer();
		configure();
		report("pending", "a1.dat", "License Id:     , CUSTA\nusage\n");
		// The id line is not the first line here and lists CUSTA before CUSTX. The expected result
		// batches this file with a1.dat under CUSTA.
		report("pending", "a2.dat", "header\nLicense Id(s)   , CUSTA,CUSTX\nusage\n");
		report("pending", "b1.dat", "License Id:     , CUSTB\nusage\n");
		report("pending", "noid.dat", "usage without an id\n");
		report("pending", "empty.dat", "");
		report("pending", "notes.txt", "not a report\n");

		// 0 is the exit status of a fully delivered run. noid.dat and empty.dat carry no id and
		// are expected in invalid, while notes.txt is expected to stay in pending untouched.
		assertEquals(0, new URTApplication().phoneHome(true, false));
		assertEquals(Arrays.asList("CUSTA:a1.dat,a2.dat", "CUSTB:b1.dat"), received());
		assertEquals(Arrays.asList("notes.txt"), Arrays.asList(names("pending")));
		assertEquals(Arrays.asList("empty.dat", "noid.dat"), Arrays.asList(names("invalid")));
		assertTrue(names("sent")[0].endsWith(".zip"));
		assertTrue(lastLogLine().endsWith("URT transmission successful"));
		// Empty means the run closed every stream it opened under the root.
		assertEquals("", openFiles());
	}

	/**
	 * Without a log file the run goes on, with its messages on the console only.
	 */
	@Test
	public void unattendedRunSendsWhenNoLogFileCanBeWritten() throws IOException {
		startServer();
		configure();
		// A plain file where the logger folder should be leaves no place to create a log file.
		Files.write(folder("logger").toPath(), new byte[0]);
		report("pending", "a1.dat", "License Id:     , CUSTA\n");

		assertEquals(0, new URTApplication().phoneHome(true, false));
		assertEquals(Arrays.asList("CUSTA:a1.dat"), received());
	}

	/**
	 * A folder in the way makes both copy methods fail; the report stays where it was.
	 */
	@Test
	public void reportThatCannotBeMovedIsKept() throws IOException {
		configure();
		report("undeliverable", "a1.dat", "License Id:     , CUSTA\n");
		// A directory with the destination's name blocks the copy, so the file must survive in its
		// source folder.
		folder("pending/a1.dat").mkdirs();
		report("pending", "noid.dat", "usage without an id\n");
		folder("invalid/noid.dat").mkdirs();

		new URTApplication().phoneHome(true, false);
		assertEquals(Arrays.asList("a1.dat"), Arrays.asList(names("undeliverable")));
		assertEquals(Arrays.asList("a1.dat", "noid.dat"), Arrays.asList(names("pending")));
	}

	@Test
	public void unattendedRunWithoutServerKeepsReportsForTheNextRun() throws IOException {
		configure();
		report("pending", "a1.dat", "License Id:     , CUSTA\nusage\n");

		// Status 1 with nothing listening; the report waits in undeliverable for a retry.
		assertEquals(1, new URTApplication().phoneHome(true, false));
		assertEquals(Arrays.asList("a1.dat"), Arrays.asList(names("undeliverable")));
		assertTrue(String.join("\n", log()).contains("CODE: 109 Transmission of pending files failed."));

		// startServer binds the port the settings already name, so the retry reaches the stub.
		startServer();
		assertEquals(0, new URTApplication().phoneHome(true, false));
		assertEquals(Arrays.asList("CUSTA:a1.dat"), received());
		assertEquals(0, names("undeliverable").length + names("pending").length);
	}

	/**
	 * Whatever order the files are listed in, the last file validated belongs to another
	 * customer than the batch.
	 */
	@Test
	public void eachBatchIsSentUnderItsOwnCustomer() throws IOException {
		startServer();
		configure();
		for (String customer : new String[] {"A", "B", "C"}) {
			report("pending", customer + ".dat", "License Id:     , " + customer + "\n");
		}
		assertEquals(0, new URTApplication().phoneHome(true, false));
		assertEquals(Arrays.asList("A:A.dat", "B:B.dat", "C:C.dat"), received());
	}

	@Test
	public void manualModeZipsEachCustomerIntoTheManualFolder() throws IOException {
		configure();
		report("pending", "a1.dat", "License Id:     , CUSTA\nusage\n");
		report("pending", "a2.dat", "License Id:     , CUSTA\nusage\n");
		report("pending", "b1.dat", "License Id:     , CUSTB\nusage\n");
		report("undeliverable", "a3.dat", "License Id:     , CUSTA\nusage\n");

		assertEquals(0, new URTApplication().phoneHome(false, false));
		String[] zips = names("manual");
		assertEquals(2, zips.length);
		// Manual zips are named with 14 digits, then '_' and an index starting at 0.
		assertTrue(zips[0], zips[0].matches("\\d{14}_0\\.zip"));
		// Both zips share the digits and differ only in the index, so _0 sorts before _1.
		assertEquals(zips[0].replace("_0", "_1"), zips[1]);
		List<String> zipped = Arrays.asList(entries(new File(folder("manual"), zips[0])), entries(new File(folder("manual"), zips[1])));
		Collections.sort(zipped);
		assertEquals(Arrays.asList("a1.dat,a2.dat,a3.dat", "b1.dat"), zipped);
		assertEquals(0, names("pending").length + names("undeliverable").length);
		// Manual mode must not test the connection, since no server runs here.
		assertFalse(String.join("\n", log()).contains("Testing connection"));
		assertTrue(lastLogLine().endsWith("URT transmission successful"));
	}

	@Test
	public void batchHoldsAtMostFiftyFiles() throws IOException {
		configure();
		// 51 files of one customer are expected to split into 50 in the _0 zip and 1 in the _1
		// zip.
		for (int i = 0; i < 51; i++) {
			report("pending", "a" + i + ".dat", "License Id:     , CUSTA\n");
		}
		new URTApplication().phoneHome(false, false);
		String[] zips = names("manual");
		assertEquals(50, entries(new File(folder("manual"), zips[0])).split(",").length);
		assertEquals(1, entries(new File(folder("manual"), zips[1])).split(",").length);
	}

	/**
	 * A scratch folder removed after the start makes every zip fail; the run must still end. The
	 * undeliverable folder, removed too, is made again for the failed batch.
	 */
	@Test(timeout = 20000)
	public void failedZipMovesBatchToUndeliverableAndRunEnds() throws IOException {
		configure();
		report("pending", "a1.dat", "License Id:     , CUSTA\n");
		report("pending", "b1.dat", "License Id:     , CUSTB\n");
		URTApplication application = new URTApplication();
		// Files.delete throws unless the folder exists, so these folders exist once the
		// application is constructed. The timeout fails the test if the run loops instead of
		// ending.
		Files.delete(folder("scratch").toPath());
		Files.delete(folder("undeliverable").toPath());

		application.phoneHome(false, false);
		assertEquals(Arrays.asList("a1.dat", "b1.dat"), Arrays.asList(names("undeliverable")));
		assertTrue(String.join("\n", log()).contains("CODE: 103"));
	}
}
