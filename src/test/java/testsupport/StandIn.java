/*
 * Starts stubs/qis/QisStandIn.java as a separate Java process on a free local port and waits until
 * its first output line says it is listening. specifier gives the tcp address that
 * QISIOServer.connect takes. send opens a new socket for each command and reads up to the ">"
 * prompt. close ends the process, so callers use try-with-resources or call close themselves.
 */
package testsupport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/**
 * Runs the instrument-server stand-in from stubs/qis as a process on a free port.
 */
public class StandIn implements AutoCloseable {

	public final int port;
	private final Process process;

	public StandIn() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed again so the child process
		// can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The source path is resolved from the basedir system property, or from "../.." when that
		// property is not set.
		String source = Paths.get(System.getProperty("basedir", "../.."), "stubs", "qis", "QisStandIn.java").toString();
		process = new ProcessBuilder("java", source, Integer.toString(port)).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.US_ASCII));
		// Blocks until the process prints a line, and gives null if the process ends first.
		String line = out.readLine();
		if (line == null || !line.contains("listening")) {
			throw new IllegalStateException("stand-in did not start: " + line);
		}
	}

	public String specifier() {
		return "tcp::127.0.0.1:" + port;
	}

	/** Sends one command on a connection of its own and returns the reply text. */
	public String send(String command) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			OutputStream o = s.getOutputStream();
			o.write((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
			o.flush();
			StringBuilder sb = new StringBuilder();
			int c;
			// Bytes are read one at a time, ending at the ">" that closes every reply or when the
			// server closes the connection.
			while ((c = s.getInputStream().read()) >= 0) {
				sb.append((char) c);
				if (c == '>') break;
			}
			return sb.toString();
		}
	}

	@Override
	public void close() {
		process.destroy();
	}
}
