package com.pelnolor.songxia;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/** Runs the server stand-in (stubs/server, shost.SHost) in its own JVM for the tests and the start. */
public final class ServerStandIn implements AutoCloseable {
	private final Process process;

	public ServerStandIn() throws Exception {
		this("stubs/shost-data.json");
	}

	/** With another data file, e.g. a copy whose app version is newer. */
	public ServerStandIn(String dataFile) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "shost.SHost",
				dataFile, "src/main/assets/Panasonic.zip").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		String line;
		while ((line = out.readLine()) != null && !line.contains("SHost ready")) {
			System.out.println(line);
		}
		if (line == null) {
			throw new IllegalStateException("the server stand-in did not start");
		}
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (Exception ignored) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor(10, TimeUnit.SECONDS);
	}
}
