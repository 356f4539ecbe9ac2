package com.callazo.launcher;

/**
 * Receives the output of a launched process one character at a time.
 */
public interface MessageBuffer {
	/**
	 * LaunchedProcess calls this from its pump threads, one per stream.
	 */
	void append(char c);
}
