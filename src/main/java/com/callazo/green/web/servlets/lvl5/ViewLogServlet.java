/*
 * Streams log directories to a privileged browser user as one zip download. A request passes the
 * session check, a privilege 5 check and a pattern check on the "path" parameter. Every
 * subdirectory of the logs directory whose name contains that text is then walked recursively.
 * Each file in it becomes a zip entry named relative to that subdirectory. On non-Windows hosts,
 * .txt files are read through an inner filter stream that turns bare LF and bare CR line endings
 * into CR LF. The header and footer hooks stay empty because the response body is binary.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.builderutils.foundation.serialize.ZipStreamDataOutputter;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.servlets.AbstractServletBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.filefilter.SuffixFileFilter;

public class ViewLogServlet extends AbstractServletBase {

	/**
	 * Rewrites line endings to CR LF while reading. A lone LF gets a CR put before it, and a CR
	 * followed by anything but LF gets an LF put after it. Bytes waiting to be returned sit in
	 * buffer in FIFO order. previousCR remembers a CR whose next byte has not been seen yet, so a
	 * CR LF pair split across two reads is not doubled. A CR that ends the stream gets no LF.
	 */
	public class LinuxToDosTextFileInputStream extends FilterInputStream {

		public static final byte CR = 0x0d;
		public static final byte LF = 0x0a;

		List<Byte> buffer;
		boolean previousCR = false;

		protected LinuxToDosTextFileInputStream(InputStream in) {
			super(in);
			buffer = new ArrayList<Byte>();
		}

		/**
		 * Queues the source byte along with any inserted byte and returns the head of the queue.
		 * At end of source it keeps draining the queue and returns -1 once the queue is empty.
		 */
		public int read() throws IOException {
			return readInByte(super.read());
		}

		private byte readInByte(int value) {
			if (value != -1) {
				bufferByte(value);
			}
			return writeOutByte();
		}

		private void bufferByte(int value) {
			byte newByte = (byte) value;
			// The flag names are crossed: addLF is set for a CR, whose LF depends on the next
			// byte, and addCR is set for an LF, which needs a CR unless one came just before.
			boolean addLF = newByte == CR;
			boolean addCR = newByte == LF;
			if (addLF) {
				previousCR = true;
			} else if (addCR) {
				if (!previousCR) {
					buffer.add(CR);
				}
				previousCR = false;
			} else if (previousCR) {
				buffer.add(LF);
				previousCR = false;
			}
			// The byte itself is always queued after any inserted byte; for example, input "a\nb"
			// queues a, CR, LF, b.
			buffer.add(newByte);
		}

		private byte writeOutByte() {
			byte retVal = -1;
			if (!buffer.isEmpty()) {
				retVal = buffer.get(0);
				buffer.remove(0);
			}
			return retVal;
		}

		/**
		 * Drains queued bytes into b first, then reads up to the remaining room from the source.
		 * Each source byte is converted through readInByte, and extra queued bytes are copied
		 * while room is left. Source bytes that no longer fit are queued for the next call.
		 * Returns -1 only when the source is at end and nothing was copied.
		 */
		public int read(byte b[], int off, int len) throws IOException {

			int bytesRead = 0; // Assume the worst

			// Check if we need to extract buffers.
			if (!buffer.isEmpty()) {
				// Read output until output is full. or until buffer is empty.
				for (int i = 0; i < len; i++) {
					b[off + i] = writeOutByte();
					bytesRead++;
					if (buffer.isEmpty()) {
						break;
					}
				}
			}

			if (bytesRead < len) {

				// Suck out the input stream into an array of correct size.
				byte[] incoming = new byte[len - bytesRead];
				int inBytesRead = super.read(incoming, 0, len - bytesRead);

				if (inBytesRead >= 0) {
					// Fill output buffer first, then input buffer.
					int i = 0;
					// With len 3 and source "a\nb": a goes to b[0], \n puts CR at b[1] and the
					// queued LF is copied to b[2], then the loop below queues b.
					for (; bytesRead < len && i < inBytesRead; bytesRead++) {
						b[off + bytesRead] = readInByte(incoming[i++]);
						// copy left-over out
						while (!buffer.isEmpty() && bytesRead + 1 < len) {
							b[off + ++bytesRead] = writeOutByte();
						}
					}
					// Buffer the rest.
					for (; i < inBytesRead; i++) {
						bufferByte(incoming[i]);
					}
				} else {
					// Only if we have no entries, we need to set EOF.
					if (bytesRead == 0) {
						// Now be sure to tell that we're at the end.
						bytesRead = -1;
					}
				}
			}
			return bytesRead;
		}

		/**
		 * Counts queued bytes plus what the source reports, not the CRs or LFs that later bytes
		 * will add.
		 */
		public int available() throws IOException {
			return buffer.size() + super.available();
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * Returns with no body when the session check fails and with 401 when the operator lacks
	 * privilege 5.
	 */
	private void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		WebBrowserSession wbs;
		try {
			wbs = WebBrowserSession.verifySession(request);
		} catch (CJInvalidSessionException e) {
			return;
		}
		// check pre-requisites to viewing logs
		if (!wbs.getOperator().hasFunctionalPrivilege(5)) {
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		
		// get path argument 
		final String relativePath = request.getParameter("path");
		// A bad value throws IOException here, so no zip headers are set and nothing is streamed.
		validatePath(relativePath);
		stdContent(request, response, wbs, relativePath);
	}

	/**
	 * Accepts one or more hyphens, spaces and word characters only, so slashes and dots cannot
	 * appear; "web 01" passes and "../x" is rejected.
	 */
	private void validatePath(final String relativePath) throws IOException {
		// Limit path argument to "-", space and word characters [a-zA-Z_0-9]
		if (!relativePath.matches("[- \\w]+")) {
			throw new IOException("invalid log path argument");
		}
	}

	@Override
	protected void stdHeader(PrintWriter out, UserSession us) {
	}

	protected void stdHeader(PrintWriter out, UserSession us, String path) {
	}

	@Override
	protected void stdFooter(PrintWriter out) {
	}

	@Override
	protected void stdContent(HttpServletRequest req, HttpServletResponse resp, UserSession us, String path) throws IOException {
		setupResponse(resp, path);
		final ZipOutputStream ostream = new ZipOutputStream(resp.getOutputStream());
		final ZipStreamDataOutputter outputter = new ZipStreamDataOutputter(ostream);

		final File[] directoryFiles = CJProductDirectories.getLogsDir().listFiles();
		for (File entry : directoryFiles) {
			String name = entry.getName();
			// Matching is a substring test on the directory name, so path "web" selects both "web"
			// and "webtrace".
			if (entry.isDirectory() && name.contains(path)) {
				File[] logFiles = entry.listFiles();
				for (File logFile : logFiles) {
					addFileToZip(entry, logFile, outputter);
				}
			}
		}

		outputter.close();
	}

	private void setupResponse(HttpServletResponse resp, String path) {
		resp.setContentType("application/zip");
		resp.setHeader("Content-Encoding", "x-compress");
		// The checked path also names the download, for example logfiles-web.zip.
		resp.setHeader("Content-Disposition", "attachment; filename=logfiles-" + path + ".zip");
	}

	/**
	 * Recurses into subdirectories with baseDir fixed, so entry names stay relative to the matched
	 * log directory. Each file is opened, converted when it is a .txt file on a non-Windows host,
	 * and written with its on-disk length as the size argument. Any failure while writing is
	 * rethrown as IOException with the same message, and the stream is closed in the finally
	 * block.
	 */
	private void addFileToZip(File baseDir, File logFile, ZipStreamDataOutputter outputter) throws IOException {

		if (logFile.isDirectory()) {
			final File[] files = logFile.listFiles();
			if (files != null) {
				for (File file : files) {
					addFileToZip(baseDir, file, outputter);
				}
			}
			return;
		}

		InputStream istream = null;

		SuffixFileFilter filter = new SuffixFileFilter(".txt");

		try {
			istream = (!CJProduct.isOsWindows() && filter.accept(logFile)) ? new LinuxToDosTextFileInputStream(new FileInputStream(logFile)) : new FileInputStream(logFile);

			try {
				String logFilename = CJFileUtils.getRelativePath(baseDir, logFile);
				outputter.writeEntry(logFilename, istream, (int) logFile.length());
			} catch (Exception e) {
				throw new IOException(e.getMessage());
			}
		} finally {
			if (istream != null) {
				istream.close();
			}
		}
	}
}
