package com.garvefen.babypaint;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

/**
 * The content server stand-in (stubs/server) on a free port of this machine, serving a data
 * folder the test fills; babypaint.server points the app at it. A test rule, or started by hand.
 */
class Server extends ExternalResource implements AutoCloseable {

	File data;
	String base;
	private Process process;

	@Override
	protected void before() throws Exception {
		start();
	}

	@Override
	protected void after() {
		close();
	}

	Server start() throws Exception {
		data = Files.createTempDirectory("data").toFile();
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		base = "http://127.0.0.1:" + port;
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/server/ContentServer.java", "" + port, data.getPath())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end || !process.isAlive()) {
					throw e;
				}
			}
		}
		System.setProperty("babypaint.server", base);
		return this;
	}

	/** A picture file in the data folder, e.g. "seals/01.png". */
	File put(String path, int size, int color) throws IOException {
		return Host.writePicture(new File(data, path).getPath(), size, size, color);
	}

	@Override
	public void close() {
		// babypaint.server keeps this machine's closed port, so nothing left running reaches the
		// app's default address.
		process.destroy();
		process.onExit().join();
		com.garvefen.utils.FileUtil.RecursionDeleteFile(data);
	}
}
