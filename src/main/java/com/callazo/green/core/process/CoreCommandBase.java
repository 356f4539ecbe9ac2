package com.callazo.green.core.process;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;

/** common management of ungetable argument tokens */
public abstract class CoreCommandBase extends CoreProcess {

	/**
	 * Read cursor into args; the unget slot below holds at most one token, so only one step of
	 * lookahead can be undone.
	 */
	private int iArgIndex = 1; // args[0] is the command/builtin itself
	private String ungottenCommandToken; // the "ungettable" part
	private String lastCommandToken;    // ... we get from the argv array

	public abstract int commandMain();
	
	/** derived commands should usually override commandMain rather than main,
	 * so that we get default commandline arg handling ("-?", etc) */
	public final int main() {
		if(checkDefaultOptions()) return 0;
		return commandMain();
	}
	
	/**
	 * Help is caught only when it is the sole argument, so "cmd -? x" still goes through to
	 * commandMain.
	 */
	protected boolean checkDefaultOptions() {
		if ((args.length == 2) && (args[1].equals("-?") || args[1].equals("--help"))) {
			CoreProcInfo info = CoreProcInfo.getInfoForClass(this.getClass());
			stdout.println(info.toMultilineString(false));
			return true;
			
		} else {
			return false;
			
		}
	}
	

	public int usageError() {
		stderr.println("Usage error: can't interpret command line option(s).");
		stderr.println("Type 'help <commandname>' or '<comandname> --help' to get usage info.");
		return 1;
	}

	protected boolean areYouSure() {
		if(isInteractive()) {
			stdout.print("Are you sure? ");
			return getYesNo();
		} else {
			return true;
		}
	}
	
	/**
	 * When not interactive the answer is always yes, so scripted confirmations never block.
	 */
	public boolean getYesNo() {
		if(isInteractive()) {
			return stdin.readLine().toLowerCase().startsWith("y");
		} else {
			return true;
		}
	}
	
	// sign-extends n and pads the high bits with f's, then keeps the last fieldwidth hex digits
	protected String toHex(int n, int fieldwidth) { 
		// Setting the high 32 bits forces a 16-digit result, so substring never runs short; for
		// example n=255, width 4 gives "00ff", and n=-1 gives "ffff". fieldwidth must be between 0
		// and 16.
		return (Long.toHexString(n | 0xffffffff00000000L)).substring(16-fieldwidth);
	}

	protected CoreNode nextNodeArg() { return nextNodeArg(getCurrentNode(), getCurrentNode()); }

	protected CoreNode nextNodeArg(CoreNode defaultValue) { return nextNodeArg(getCurrentNode(), defaultValue); }

	protected CoreNode nextNodeArg(CoreNode relativeTo, CoreNode defaultValue) {
		String path = nextStringArg(null);
		if(path==null) return defaultValue;
		if(path.length()==0) return defaultValue; // or relativeTo?
		// Returns the current node, not relativeTo, even when a different base was passed in.
		if(path.equals(".")) return getCurrentNode(); // or relativeTo?
		if(path.equals("..")) return relativeTo.getParent();
		try {
			return relativeTo.evalToNode(path);
		} catch (Exception e) {
			stderr.println("error evaluating " + path + " relative to " + relativeTo.getFullPath());
			return defaultValue;
		}
	}

	/**
	 * Same rules as the overload above, but the path comes from the caller and does not consume an
	 * argument.
	 */
	protected CoreNode nextNodeArg(String path, CoreNode defaultValue) {
		CoreNode relativeTo = getCurrentNode();
		if(path==null) return defaultValue;
		if(path.length()==0) return defaultValue; // or relativeTo?
		if(path.equals(".")) return relativeTo;
		if(path.equals("..")) return relativeTo.getParent();
		try {
			return relativeTo.evalToNode(path);
		} catch (Exception e) {
			stderr.println("error evaluating " + path + " relative to " + relativeTo.getFullPath());
			return defaultValue;
		}
	}

	protected String nextStringArg(String defaultValue) {
		return nextCommandToken(defaultValue);
	}

	/** Extract the remaining argument strings from argv and concatenate them
	 * with spaces between for arguments that represent an "expression" or string.
	 * Usually you should call this only for the last command argument after
	 * pulling out some others.  Otherwise, the expression may have embedded spaces
	 * that are NOT retained in the expression because of our argv[] handling.
	 */
	protected String nextArgs() {
		StringBuffer buf = new StringBuffer();
		String arg = nextCommandToken(null);
		while(arg!=null) {
			buf.append(arg);
			buf.append(' ');
			arg = nextCommandToken(null);
		}
		return buf.toString();
	}

	/** Attempt to evaluate next string argument as a specific possible token
	 * and consumes it if it matches.  If you're checking for multiple 
	 * choices, use a switch () on nextStringArg(null) instead. You must
	 * use "nextStringArgStartsWith()" to check for POSIX style grouped flags! 
	 */
	protected boolean nextStringArgIs(String possibleResult) {
		String thisArg = nextCommandToken(null);
		if(thisArg!=null && thisArg.equalsIgnoreCase(possibleResult)) {
			return true;
		} else {
			// Also done when no token is left, which puts the default from the last read back into
			// the unget slot.
			ungetCommandToken(); // ... since it isn't a match
			return false;
		}
	}

	/** Checks whether the next string argument starts with the desired
	 * prefix instead of exactly matching it.  The argument is never consumed,
	 * so the next call still returns it.
	 */
	protected boolean nextStringArgStartsWith(String possibleResult) {
		String thisArg = nextCommandToken(null); // see if there is another token in argv
		if(thisArg!=null) ungetCommandToken();    // and preserve it
		return thisArg!=null && thisArg.startsWith(possibleResult);
	}

	protected int nextIntArg(int defaultValue) {
		String token = nextCommandToken(null);
		try {
			// When arguments run out, null is returned and fails to parse, so the default comes back
			// and nothing is consumed; a non-numeric token is put back for the next read.
			return Integer.parseInt(token);
		} catch (NumberFormatException ignored) {
			if(token!=null) ungetCommandToken();
		}
		return defaultValue;
	}

	protected long nextLongArg(long defaultValue) {
		String token = nextCommandToken(null);
		try {
			return Long.parseLong(token);
		} catch (NumberFormatException ignored) {
			if(token!=null) ungetCommandToken();
		}
		return defaultValue;
	}
	
	protected boolean hasMoreArgs() {
		return (ungottenCommandToken!=null || iArgIndex < args.length);
	}
	           
	/**
	 * Exactly at the end the caller's default comes back; past the end null does; the unget slot
	 * always takes priority.
	 */
	private String nextCommandToken(String defaultValue) {
		if(ungottenCommandToken!=null) {
			lastCommandToken = ungottenCommandToken;
			ungottenCommandToken = null;
		} else {
			if(iArgIndex==args.length) { /* already used last arg */
				lastCommandToken = defaultValue; 
			} else if(iArgIndex < args.length) {  /* nope, there's more */
				lastCommandToken = args[iArgIndex++];
			} else { 
				lastCommandToken = null;
			}
		}
		return lastCommandToken;
	}
	
	private void ungetCommandToken() {
		ungottenCommandToken = lastCommandToken;
	}

	/**
	 * shows an exception to the user
	 * <br>
	 * by default, puts the classname, and the message.  only shows the stack trace for developer accounts.
	 *
	 * @param x the exception to show
	 *
	 * @see com.callazo.green.core.main.CoreProduct#isDeveloper(com.callazo.green.core.ui.UserSession)
	 */
	protected void showException(final Throwable x) {
		stderr.print(getClass().getSimpleName());
		stderr.print(": ");
		if (CoreProduct.isDeveloper(getUser())) {
			x.printStackTrace(stderr);
		} else {
			stderr.println(x.getMessage());
		}
	}

}
