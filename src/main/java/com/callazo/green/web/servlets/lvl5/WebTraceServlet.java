/*
 * Lets a browser session watch and filter the product's trace output. A WebTraceSession, stored in
 * the user session under "webtrace", registers as a trace listener and queues each trace entry;
 * makeWebTraceSession must have run before GET reads it. GET drains the queue as a bracketed,
 * comma-separated list of each entry's script form, answers 204 when the queue is empty, or stops
 * listening when a close parameter is present. POST checks the class-name filter, scroll position
 * and level, applies the filter and timer choice to the global trace settings, and redirects back
 * to the filter page. The session stops listening by itself when its user session closes.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.util.TraceEntry;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebTraceServlet extends HttpServlet {
	private static final String SESSION_KEY = "webtrace";

	/**
	 * traceList is shared between threads that produce traces and request threads; every change to
	 * it happens under its own monitor. handleTrace does not notify, so a thread in waitForTrace
	 * sees those entries only at its next 500 ms wakeup, while addTrace wakes waiters at once.
	 */
	public static class WebTraceSession implements CJTrace.Listener, UserSession.Listener {
		private boolean active = true;
		private UserSession us;
		private final ArrayList<TraceEntry> traceList = new ArrayList<TraceEntry>(25);

		WebTraceSession(final UserSession session) {
			us = session;
			// Registers for session events at creation so sessionClosed can stop this object;
			// trace listening begins only in start().
			UserSession.addListener(this);
		}

		public void handleTrace(final CJTrace traceFor, final Date time, final boolean isError, final String msg, final Throwable t) {
			synchronized (traceList) {
				traceList.add(new TraceEntry(traceFor, time, isError, msg, t));
			}
		}

		public void addTrace(final TraceEntry newEntry) {
			synchronized (traceList) {
				traceList.add(newEntry);
				traceList.notifyAll();
			}
		}

		public boolean hasTraces() {
			return !traceList.isEmpty();
		}

		/**
		 * Removes and returns the oldest entry, or null when the queue is empty, for example when
		 * another thread took the last entry after hasTraces.
		 */
		public TraceEntry getTrace() {
			TraceEntry result = null;
			synchronized (traceList) {
				if (!traceList.isEmpty()) {
					result = traceList.remove(0);
				}
			}
			return result;
		}

		/**
		 * Blocks until an entry is queued, checking every 500 ms. Once stop() has cleared active,
		 * it throws InterruptedException so the waiting thread can leave.
		 */
		public void waitForTrace() throws InterruptedException {
			if (hasTraces()) {   // exit quickly;
				return;
			}
			synchronized (traceList) {
				while (!hasTraces()) {
					traceList.wait(500);
					if (!active) {
						throw new InterruptedException("WebTraceSession stopped");
					}
				}
			}
		}

		public void start() {
			CJTrace.addListener(this);
		}

		/**
		 * Unregisters from both listener lists and clears active. A GET with a close parameter and
		 * the closing of the owning user session both lead here.
		 */
		public void stop() {
			CJTrace.removeListener(this);
			active = false;
			UserSession.removeListener(this);
		}

		public void sessionActivated(UserSession session) {
		}

		public void sessionClosed(UserSession session) {
			if (session == us)
				stop();
		}

		public void sessionNavigated(UserSession session) {
		}
	}

	/**
	 * Returns null if makeWebTraceSession has not run for this user session.
	 */
	public static WebTraceSession getWebTraceSession(final UserSession session) {
		return (WebTraceSession) session.get(SESSION_KEY);
	}

	public static WebTraceSession makeWebTraceSession(final UserSession session) {
		final WebTraceSession wts = new WebTraceSession(session);
		wts.start();
		session.put(SESSION_KEY, wts);
		return wts;
	}

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		WebBrowserSession wbs;
		try {
			wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
		} catch (CJInvalidSessionException e) {
			return;
		}
		response.setHeader("Cache-Control", "no-cache");
		Writer writer = response.getWriter();

		final WebTraceSession wts = getWebTraceSession(wbs);

		if (request.getParameter("close") != null) {
			wts.stop();
		} else if (wts.hasTraces()) {
			writer.write("[");
			// A comma is written only while another entry remains, so two entries give "[e1,e2]".
			// The null check ends the loop if the queue empties between hasTraces and getTrace.
			while (wts.hasTraces()) {
				final TraceEntry nextTrace = wts.getTrace();
				if (nextTrace == null) {
					break;
				}
				writer.write(nextTrace.toJavascript());
				if (wts.hasTraces()) {
					writer.write(",");
				}
			}
			writer.write("]");
			writer.flush();
		} else {
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		}
	}

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

		WebBrowserSession wbs;
		try {
			wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
		} catch (CJInvalidSessionException e) {
			return;
		}
		final String level = request.getParameter("radio");
		final String className = request.getParameter("className");
		final String msec = request.getParameter("msec");
		final String scroll = request.getParameter("scroll");
		long scrollPos = 0;

		// limit what will be accepted in class name filter; This code could accept unicode letters
		// such as Cyrillic, Greek, Arabic, Hebrew.  These are not likely to appear in class names unless heavily obfuscated.

		String error = null;
		// Only '*', '.' and Java identifier characters are allowed, so "web.util.*" passes and
		// "a/b" sets INVALID FILTER.
		if (className != null) {
			for (int i=0; i<className.length(); i++) {
				char c = className.charAt(i);
				if (c != '*' && c != '.' && !Character.isJavaIdentifierPart(c)) {
					// filter out unknown characters
					error = "INVALID FILTER";
					break;
				}
			}
		}

		// A missing or non-numeric scroll sets an error and leaves scrollPos at 0; this error
		// overwrites an earlier filter error.
		try {
			scrollPos = Long.parseLong(scroll);
		} catch (NumberFormatException ignored) {
			error = "invalid scroll";
		} catch (NullPointerException ignored) {
			error = "invalid scroll";
		}

		// The filter is applied only when no earlier error was found and a non-empty class name
		// was given. An IllegalArgumentException from the level lookup or the filter becomes
		// "invalid level".
		if (error == null && className != null && className.length() > 0) {
			try {
				if (!CJTrace.applyFilter(className, CJTrace.findLevelByName(level))) {
					error = "cannot apply filter";
				}
			} catch (IllegalArgumentException e) {
				error = "invalid level";
			}
		}

		// msec equal to "true", case ignored, turns the slow timer off; any other non-empty value,
		// or an absent or empty one, leaves it on.
		boolean useSlow = true;
		if (msec != null && msec.length()>0)
			useSlow = !Boolean.parseBoolean(msec);

		// The timer choice is applied even when an error was recorded above.
		CJTrace.setUseSlowTimer(useSlow);

		// The error is URL-encoded into the query, and scroll is always sent, as 0 when it was not
		// parsed.
		response.sendRedirect("/_common/lvl5/debug/tracefilter.jsp?wbs=" + wbs.getId() + (error!=null?"&error=" + CJIO.urlQuery(error):"") + "&scroll=" + scrollPos);
	}
}
