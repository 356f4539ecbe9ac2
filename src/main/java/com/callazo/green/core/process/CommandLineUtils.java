/*
 * Static helpers that treat a command line as an argv-style string array: dropping leading
 * entries, splitting on whitespace, rejoining with single spaces, and rewriting ".." path
 * segments.
 */
package com.callazo.green.core.process;

import java.util.StringTokenizer;

public class CommandLineUtils 
{
	public static String[] leftShiftArgs(String[] args, int numShifts) 
	{
		// numShifts must lie in 0..args.length or array creation throws; shifting ["cd","a","b"]
		// by 1 gives ["a","b"].
		String[] newArgs = new String[args.length-numShifts];
		System.arraycopy(args, numShifts, newArgs, 0, args.length-numShifts); 
		return newArgs;
	}
	
	public static String[] splitArgs(String line) {
		/* helper function/utility method for quick sloppy parsing cmdlines into emulated "argv" style */
		StringTokenizer st = new StringTokenizer(line," \t\n\r");
		String[] emulatedArgv = new String[st.countTokens()];
		for(int i=0; i<emulatedArgv.length; i++) {
			emulatedArgv[i] = st.nextToken(); 
		}
		return emulatedArgv;
	}

	public static String unsplitArgs(String[] args, int startAtWhichArg) {
		StringBuffer buf = new StringBuffer();
		for(int i=startAtWhichArg; i<args.length; i++) {
			buf.append(args[i]);
			if(i<args.length-1) buf.append(" ");
		}
		return buf.toString();
	}

	public static String convertDotDots(String in) {
		StringBuffer out = new StringBuffer(in);
		int idx = out.toString().indexOf("..");
		while(idx!=-1) {
			out.delete(idx,idx+2); 
			out.insert(idx,"~parent");
			// Searching resumes past the inserted text, so "a/../b" becomes "a/~parent/b" in one
			// pass.
			idx = out.toString().indexOf("..",idx+1);
		}
		return out.toString();
	}
	
}
