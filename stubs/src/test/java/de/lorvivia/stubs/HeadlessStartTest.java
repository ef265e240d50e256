package de.lorvivia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The two headless starts of XTPMain.main, each in a child JVM against the stand-ins here. */
public class HeadlessStartTest {
	@Test
	public void headlessLoginStartsTheApiAcceptor() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Process client = ClientHarness.startChildClient(Files.createTempDirectory("headless").toFile(),
				"java.awt.headless=true", "tbmx.client.username=demo", "tbmx.client.password=demo",
				"tbmx.client.api.port=" + port);
		try {
			Socket[] socket = new Socket[1];
			ClientHarness.waitFor("the API acceptor", () -> {
				try {
					socket[0] = new Socket("127.0.0.1", port);
					return true;
				} catch (IOException e) {
					return false;
				}
			});
			try (Socket s = socket[0]) {
				s.setSoTimeout(20000);
				PrintWriter out = new PrintWriter(s.getOutputStream());
				out.print("CI|REV=2.21|NAME=HeadlessStartTest\r\n");
				out.flush();
				String line = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
				assertTrue(line, line.startsWith("SI|REV=2.21|NAME="));
			}
		} finally {
			client.destroy();
		}
	}

	@Test
	public void chartHackRendersFourCharts() throws Exception {
		File dir = Files.createTempDirectory("charthack").toFile();
		Process client = ClientHarness.startChildClient(dir, "tbmx.client.charthack=true",
				"tbmx.client.username=demo", "tbmx.client.password=demo", "tbmx.client.api.enabled=false");
		try {
			assertTrue("still running", client.waitFor(120, TimeUnit.SECONDS));
			assertEquals(0, client.exitValue());
			// the exit status is 0 after a failed login too; the charts tell the two apart
			for (String chart : new String[] {"DAX.XTR", "TDXP.XTR", "EUR_USD.IX", "$COMPX.IX"})
				assertTrue(chart, new File(dir, "charts/" + chart + ".png").length() > 0);
		} finally {
			client.destroy();
		}
	}
}
