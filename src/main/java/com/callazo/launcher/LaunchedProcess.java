package com.callazo.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;

/**
 * A started child process whose standard output and standard error are pumped into message
 * buffers (and copied to an optional log) while it runs, so the child never blocks on a full pipe.
 */
public class LaunchedProcess {
	private final Process process;
	private final Thread outputPump;
	private final Thread errorPump;

	public LaunchedProcess(Process process, PrintWriter log, MessageBuffer outputMessageBuffer, MessageBuffer errorMessageBuffer) {
		this.process = process;
		// Both streams are drained from the start. Reading only one could leave the child blocked
		// writing to the other.
		outputPump = startPump("stdout", process.getInputStream(), log, outputMessageBuffer);
		errorPump = startPump("stderr", process.getErrorStream(), log, errorMessageBuffer);
	}

	public Process getProcess() {
		return process;
	}

	/**
	 * Waits for the process to end and for all its output to be pumped, then gives its exit value.
	 */
	public int waitFor() throws InterruptedException {
		// Joins the pumps after the process ends, so output still in the pipes reaches the buffers
		// before this returns.
		int exitValue = process.waitFor();
		outputPump.join();
		errorPump.join();
		return exitValue;
	}

	private static Thread startPump(String streamName, InputStream stream, PrintWriter log, MessageBuffer buffer) {
		Thread pump = new Thread(() -> pump(stream, log, buffer), "LaunchedProcess " + streamName);
		// Daemon, so a pump still blocked on a stream cannot keep the JVM alive.
		pump.setDaemon(true);
		pump.start();
		return pump;
	}

	private static void pump(InputStream stream, PrintWriter log, MessageBuffer buffer) {
		// Decodes with the platform default charset.
		try (Reader reader = new InputStreamReader(stream)) {
			int c;
			while ((c = reader.read()) != -1) {
				if (buffer != null) {
					buffer.append((char) c);
				}
				if (log != null) {
					// Both pumps share one log, so each write is under its lock. Lines from the
					// two streams can still interleave.
					synchronized (log) {
						log.write(c);
						if (c == '\n') {
							log.flush();
						}
					}
				}
			}
		}
		catch (IOException ignored) {
			// The stream closes when the process ends.
		}
		// Flushes a last line that had no trailing newline.
		if (log != null) {
			log.flush();
		}
	}
}
