/*
 * Reads lines from a CoreReader without echo or history support, gathering characters until a
 * newline.
 */
package com.callazo.green.core.process;

import com.callazo.green.common.CJTrace;

public class CoreDefaultLineDiscipline implements CoreLineDiscipline {

	private static final CJTrace trace = new CJTrace(CoreDefaultLineDiscipline.class);

	private CoreReader reader;
	
	public CoreDefaultLineDiscipline(CoreReader reader) {
		this.reader = reader;
	}

	public boolean getEcho() { return false;  }     // never needed here

	public boolean setEcho(boolean onOrOff) { return false; }  // ignored

	public String readLine(CoreBufferedReader.HistoryBuffer history) { return readLine(); } // history ignored
	
	public String readLine() {
		StringBuffer line = new StringBuffer(); 
		char c;
		while(true) {
			c = (char)reader.read();
			if(trace.verbose) trace.info(this.toString()+" reader read "+c+"("+Integer.toString(c)+")");
			switch(c) {
				case '\uffff'       : return               "(eof)"; // read() returned -1
				case '\n'           : return line.toString();
				// Carriage returns are skipped, so CRLF and LF both end a line.
				case '\r'           : break;
				default             : line.append(c);
			}
		}
	}
	
}
