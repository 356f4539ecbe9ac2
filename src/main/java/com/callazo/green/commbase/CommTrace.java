package com.callazo.green.commbase;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

/**
 * Static-only facade over one shared CJTrace, so every caller shares a single trace level.
 */
public class CommTrace {

	private static final CJTrace tracecomm = new CJTrace(CommTrace.class);

	/**
	 * Private so the class is never instantiated.
	 */
	private CommTrace() {
	}

	/**
	 * Set Trace Level
	 * 
	 * @param level
	 */
	public static void setLevel(CJTrace.Level level) {
		// Changes the level for all comm tracing in the process, because the tracer is shared.
		tracecomm.setLevel(level);
	}

	/**
	 * Returns true if llevel is Info or higher
	 * 
	 * @return true if llevel is Info or higher
	 */
	public static boolean isOn() {
		return tracecomm.on;
	}

	/**
	 * Returns true if llevel is Info or higher
	 * 
	 * @return true if llevel is Info or higher
	 */
	public static boolean isGeneral() {
		return tracecomm.general;
	}

	/**
	 * Returns true if llevel is debug or higher
	 * 
	 * @return true if llevel is debug or higher
	 */
	public static boolean isDetail() {
		return tracecomm.detail;
	}

	/**
	 * Returns true if llevel is fine or higher
	 * 
	 * @return true if llevel is fine or higher
	 */
	public static boolean isVerbose() {
		return tracecomm.verbose;
	}

	/**
	 * log information to the log
	 * 
	 * @param msg leading msg preceeding the packet dump
	 * @param p packet with information to log
	 */
	public static void info(String msg, Packet p) {
		// The packet dump is built even when tracing is off, before info() decides whether to log,
		// so callers on hot paths should check isOn() first.
		msg = msg + p.dump(tracecomm);
		tracecomm.info(msg);
	}

	/**
	 * log information to the log
	 * 
	 * @param msg msg preceeding possible byte array
	 * @param data byte array to log
	 */
	public static void info(String msg, byte[] data) {
		// The byte array is formatted only at verbose level; other levels log just the message.
		if (tracecomm.verbose) {
			msg += " <" + CJIO.byteArrayToString(data) + ">";
		}
		tracecomm.info(msg);
	}

}
