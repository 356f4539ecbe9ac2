/*
 * Resolves a command name to a runnable script file or Java class and carries its help and
 * permission settings. findProcInfoFor drives the lookup, passing a found file to
 * getInfoForScript, which parses header lines, and a found class to getInfoForClass, which calls
 * its static getProcInfo. Both set resolvedType, which isExecutable and isExecutableBy check
 * before a session may run the command. HelpType, UserType and ProcType are closed sets of
 * constants compared by identity, with reflective name lookups, and toMultilineString and
 * getCliUsage render help text.
 */
package com.callazo.green.core.process;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.UserSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

/**
 * This class provides information about Green CORE processes
 */
public class CoreProcInfo {
	private static final CJTrace trace = new CJTrace(CoreProcInfo.class);

	/**
	 * The private constructor means the only instances are the static fields below, so identity
	 * comparison, as in isHelpType, is enough.
	 */
	public static class HelpType {
		private String name;
		public String toString() { return name; }
		private HelpType(String name) {	this.name = name; }
	}
	public static final HelpType HELPTYPE_UNKNOWN   = new HelpType("HELPTYPE_UNKNOWN");
	public static final HelpType HELPTYPE_COMMON    = new HelpType("HELPTYPE_COMMON");
	public static final HelpType HELPTYPE_UNCOMMON  = new HelpType("HELPTYPE_UNCOMMON");
	public static final HelpType HELPTYPE_INTRINSIC = new HelpType("HELPTYPE_INTRINSIC");
	public static final HelpType HELPTYPE_DEVELOPER = new HelpType("HELPTYPE_DEVELOPER");
	public static final HelpType HELPTYPE_HIDDEN    = new HelpType("HELPTYPE_HIDDEN");
	/**
	 * The name must be a whole field name of this class in any case: "helptype_common" gives
	 * HELPTYPE_COMMON, while "common" finds no field and yields HELPTYPE_UNKNOWN.
	 */
	public static HelpType getHelpTypeByName(String name) {
		try {
			return (HelpType)CoreProcInfo.class.getField(name.toUpperCase()).get(null);
		} catch (NoSuchFieldException e) {
			return CoreProcInfo.HELPTYPE_UNKNOWN;
		} catch (IllegalAccessException e) {
			return CoreProcInfo.HELPTYPE_UNKNOWN;
		}
	}

	// common shortcuts hack
	private static Map<String,String> aliasMap = new HashMap<String,String>();
	static {
		// Aliases are consulted only after every other lookup in findProcInfoFor fails, and their
		// targets are tried only as classes, never as scripts.
		aliasMap.put("tm", "timemachine");
		aliasMap.put("ss", "systemstats");
		aliasMap.put("ab", "about");
		aliasMap.put("ts", "trendutils");
	}
	
	public static class UserType {
		private String name;
		public String toString() { return name; }
		private UserType(String name) {	this.name = name; }
	}
	public static final UserType USERTYPE_UNKNOWN   = new UserType("USERTYPE_UNKNOWN");
	public static final UserType USERTYPE_NORMAL    = new UserType("USERTYPE_NORMAL");
	public static final UserType USERTYPE_DEVELOPER = new UserType("USERTYPE_DEVELOPER");
	public static final UserType USERTYPE_SYSTEM    = new UserType("USERTYPE_SYSTEM");
	/**
	 * Same whole-name rule as getHelpTypeByName: "usertype_normal" maps to USERTYPE_NORMAL.
	 */
	public static UserType getUserTypeByName(String name) {
		try {
			return (UserType)CoreProcInfo.class.getField(name.toUpperCase()).get(null);
		} catch (NoSuchFieldException e) {
			return CoreProcInfo.USERTYPE_UNKNOWN;
		} catch (IllegalAccessException e) {
			return CoreProcInfo.USERTYPE_UNKNOWN;
		}
	}

	public static class ProcType {
		private String name;
		public String toString() { return name; }
		private ProcType(String name) {	this.name = name; }
	}
	public static final ProcType PROCTYPE_UNKNOWN = new ProcType("PROCTYPE_UNKNOWN");
	public static final ProcType PROCTYPE_CLASS   = new ProcType("PROCTYPE_CLASS");
	public static final ProcType PROCTYPE_SCRIPT  = new ProcType("PROCTYPE_SCRIPT");

	//keep attributes of script in structure
	public String description = "no description";
	public String usage = "no usage info";
	/**
	 * A script whose header omits a directive keeps these defaults.
	 */
	public HelpType helpType = CoreProcInfo.HELPTYPE_HIDDEN;     // intentionally hidden at first... 
	public UserType userType = CoreProcInfo.USERTYPE_DEVELOPER; // non-developers aren't even told they might see errors
	public int userPriv = 212;  // so give non-developers no privilege to use these either
	public boolean allowNotLoggedIn = false;
	/**
	 * Stays PROCTYPE_UNKNOWN after a failed lookup, which makes isExecutable false; toString and
	 * toMultilineString check that first.
	 */
	public ProcType resolvedType = CoreProcInfo.PROCTYPE_UNKNOWN;
	public Class resolvedClass = null;
	public File resolvedFile = null;
	/**
	 * When set, toMultilineString renders help through commons-cli instead of description and
	 * usage.
	 */
	public Options cliOptions = null;
    public final CommandLineParser parser = new PosixParser();
	/**
	 * Used as the command-line syntax in getCliUsage.
	 */
	public String commandNames = "No name";

	public boolean isScript()                    { return resolvedType==PROCTYPE_SCRIPT; }
	public boolean isClass()                     { return resolvedType==PROCTYPE_CLASS; }
	public boolean isExecutable()                { return resolvedType!=PROCTYPE_UNKNOWN; }
	public boolean isProcType(ProcType proctype) { return resolvedType==proctype; }
	public boolean isUserType(UserType usertype) { return userType==usertype; }
	public boolean isHelpType(HelpType helptype) { return helpType==helptype; }
	
	// returns true ONLY if both the command is type "executable" and the user has privileges
	public boolean isExecutableBy(CoreProcess process) {
		return isExecutableBy(process.getOperator(),process.getUser());
	}

	public boolean isExecutableBy(UserSession session) {
		return isExecutableBy(session.getOperator(),session);
	}
	
    // For users with NORMAL execution, this checks both prerequisites
	public boolean isExecutableBy(Operator oper, UserSession user) {
		// UNKNOWN user type always yields false. NORMAL passes if the operator holds functional
		// privilege userPriv or the session is a developer; SYSTEM needs the root operator itself,
		// by identity, and developer status does not help there.
		boolean isDeveloper = CoreProduct.isDeveloper(user);
		if(userType==USERTYPE_DEVELOPER)
	        { return isExecutable() &&   isDeveloper; }
	    else if(userType==USERTYPE_NORMAL)
	        { return isExecutable() && ( oper.hasFunctionalPrivilege(userPriv) || isDeveloper); }
		else if(userType==USERTYPE_SYSTEM)
			{ return isExecutable() && ( oper==Operator.getRootOperator() ); }
	    else
	        { return false; }
	}

	/**
	 * Search order: file relative to the process, each directory in process.path.file, the name as
	 * a fully qualified class, each package in process.path.class, then the alias table; the first
	 * hit wins.
	 */
	public static CoreProcInfo findProcInfoFor(String commandName, CoreProcess process) {
		String filePath;
		String classPath;
		File file = null;
		Class cls = null;
		
		// try the script file for this command relative to the process
		file = process.getRelativeFile(commandName);
		// An existing file ends the search even without a script header; the returned info is then
		// not executable and classes are never tried.
		if(file.exists() && file.isFile()) return getInfoForScript(file);

		// get standard scriptfile for this command sequence, semicolon delimited
		filePath = process.getStringVar("process.path.file", "");
		file = CoreProcInfo.findScriptOnPath(commandName, filePath);
		if(file!=null) return getInfoForScript(file);
		
		// try fully qualified classname
        cls = loadClass(commandName);
        if(cls!=null) return CoreProcInfo.getInfoForClass(cls);

		// try the class path packages, semicolon delimited
		classPath = process.getStringVar("process.path.class","");
		cls = findClassOnPath(commandName, classPath);
		if(cls!=null) return CoreProcInfo.getInfoForClass(cls);

        // hack for common shorthands only
        if(CoreProcInfo.aliasMap.containsKey(commandName)) {
			String commandNameFromAlias = CoreProcInfo.aliasMap.get(commandName);
	        cls = loadClass(commandNameFromAlias);
		    if(cls!=null) return CoreProcInfo.getInfoForClass(cls);
			cls = findClassOnPath(commandNameFromAlias, classPath);
			if(cls!=null) return CoreProcInfo.getInfoForClass(cls);
        }

		// desperate
		return new CoreProcInfo();
	}

	/**
	 * Directories are tried in list order and the first existing regular file named commandName is
	 * returned; an empty list gives null.
	 */
	public static File findScriptOnPath(String commandName, String filePath) {
		StringTokenizer pathTokens;
		pathTokens = new StringTokenizer(filePath, ";");
		String path;
		File file;
		while(pathTokens.hasMoreTokens()) {
			path = pathTokens.nextToken();
            // a leading "~" stands for the system directory
			if( path.startsWith("~") && Core.getSystemDirectory()!=null) {
				// With system directory /sys, "~/scripts" becomes "/sys/scripts"; with none, the
				// "~" stays literal.
				path = Core.getSystemDirectory().getAbsolutePath() + path.substring(1);
			}
			file = new File(new File(path), commandName);
			if(trace.verbose) trace.info("trying " + file.getAbsolutePath());
			if(file.exists() && file.isFile()) {
				return file;
			}
		}
		return null;
	}

	public static Class findClassOnPath(String commandName, String classPath) {
		Class theClass = null;
		StringTokenizer pathTokens = new StringTokenizer(classPath, ";");
		while(theClass==null && pathTokens.hasMoreTokens()) {
			String path = pathTokens.nextToken();
			// Each entry is a package prefix: "com.x.cmds" plus "ls" tries "com.x.cmds.ls", and
			// loadClass also tries "com.x.cmds.Ls".
			if(!path.endsWith(".")) path+=".";
			if(trace.verbose) trace.info("trying " + path + commandName);
			theClass = loadClass(path+commandName);
			if(theClass!=null) return theClass;
		}
		if(trace.verbose) trace.info("not found " + commandName);
		return null;
	}
	
	public static CoreProcInfo getInfoForClass(Class cls) {
		try {
			// getProcInfo must be a public no-argument static method, since invoke is given no
			// target; the three caught reflection failures each yield a fresh non-executable info.
			Method method = cls.getMethod("getProcInfo", (Class[])null);
			CoreProcInfo info = (CoreProcInfo)method.invoke(null, (Object[])null);
			// The returned object is stamped in place, making it executable and tied to cls.
			info.resolvedType = PROCTYPE_CLASS;
			info.resolvedClass = cls;
			return info;
		} catch (NoSuchMethodException x) {
			return new CoreProcInfo();
		} catch (InvocationTargetException x) {
			return new CoreProcInfo();
		} catch (IllegalAccessException x) {
			return new CoreProcInfo();
		}
	}

	public static CoreProcInfo getInfoForScript(File file) {
		CoreProcInfo info = new CoreProcInfo();   // to hold memos
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
	        // check for 1st line shebang, else fail quickly for unscripted files
	        line = reader.readLine();
			// A file whose first line lacks a "#!" or "//!" prefix comes back with resolvedType
			// UNKNOWN, so it is reported as not found.
			if(line==null || !( line.startsWith("#!") || line.startsWith("//!") ) ) {
	            return info;
	        }
			StringBuffer usage = new StringBuffer();
			line = reader.readLine(); // start with 2nd line for loop, since we read 1st already
			// Parsing stops at the first line without a "#!" or "//!" prefix, so later directives
			// are ignored; each value is everything after the first space, and a directive with no
			// space is skipped.
			while(line!=null && (line.startsWith("#!") || line.startsWith("//!"))) {
				if(line.startsWith("#!description") || line.startsWith("//!description")) {
					int i = line.indexOf(' ');
					if(i!=-1) info.description = line.substring(i+1);
                } else if(line.startsWith("#!helptype") || line.startsWith("//!helptype")) {
					int i = line.indexOf(' ');
					if(i!=-1) info.helpType = CoreProcInfo.getHelpTypeByName(line.substring(i+1).trim());
				} else if(line.startsWith("#!usertype") || line.startsWith("//!usertype")) {
					int i = line.indexOf(' ');
					if(i!=-1) info.userType = CoreProcInfo.getUserTypeByName(line.substring(i+1).trim());
				} else if(line.startsWith("#!userpriv") || line.startsWith("//!userpriv")) {
					int i = line.indexOf(' ');
					if(i!=-1) info.userPriv = PrivilegeSet.getNumberFromMemberName(line.substring(i+1).trim());
				} else if(line.startsWith("#!usage") || line.startsWith("//!usage")) {
					int i = line.indexOf(' ');
					// Each usage line is kept with CRLF, so "#!usage ls [path]" and "#!usage ls
					// -l" give two lines of usage text.
					if(i!=-1) usage.append(line.substring(i+1)+"\r\n");
				}
				line = reader.readLine();
			} // loop may exit on 1st failure to match script header lines
			if(usage.length()!=0) info.usage = usage.toString();
			reader.close();
			// Set only after the whole header is read, so an IOException midway leaves the info
			// non-executable even if some fields were filled.
			info.resolvedType = PROCTYPE_SCRIPT;
			info.resolvedFile = file;
		} catch (FileNotFoundException x) {
            try { 
                if(reader!=null) reader.close(); 
            } catch (IOException ignored) { }
	    } catch (IOException x) {
            try {
                if(reader!=null) reader.close();
            } catch (IOException ignored) { }
		} finally {
            try {
                if(reader!=null) reader.close();
            } catch (IOException ignored) { }
		}
		return info;
	}
	
	/**
	 * Load a class and return the class object, retrying with the simple name capitalized
	 * and with the name reported by a NoClassDefFoundError.
	 */
	private static Class loadClass(String fqCommandName) {
		Class theClass = null;
		
		// can't start or end with a dot
		if(fqCommandName.startsWith(".") || fqCommandName.endsWith(".")) return theClass;
		
		// try as is first
		try {
			theClass = Class.forName(fqCommandName); 

		} catch (ClassNotFoundException | NoClassDefFoundError x) {
			int i;

			// try with one letter uppercased
			i = fqCommandName.lastIndexOf('.')+1;
			StringBuffer realClassName = new StringBuffer(fqCommandName);
			realClassName.setCharAt(i, Character.toUpperCase(realClassName.charAt(i)));
			try {
				theClass = Class.forName(realClassName.toString());

			} catch (ClassNotFoundException xx) {
				// maybe it isn't a java class at all
				return null;

			} catch (NoClassDefFoundError xxx) {
				// the error message names the real class inside parentheses
				String errmsg = xxx.getMessage();
				// The name is taken from 13 characters past the opening parenthesis up to the
				// closing one, with slashes turned into dots; without both parentheses the lookup
				// gives up.
				int lparen = errmsg.indexOf("(");
				int rparen = errmsg.indexOf(")");
				if(lparen==-1 || rparen==-1) return null;
				realClassName = new StringBuffer(errmsg.substring(lparen+13,rparen));
				// now flatten the path to the class down to a java package name
				for(i=0; i<realClassName.length(); i++) {
					if(realClassName.charAt(i)=='/') {
						realClassName.setCharAt(i,'.');
					}
				}
				try {
					theClass = Class.forName(realClassName.toString());
				} catch (ClassNotFoundException xxxx) {
					return null;
				} catch (NoClassDefFoundError xxxx) {
					return null;
				}

			} // end custom NoClassDefFoundError catcher

		} // end custom ClassNotFoundException catcher

		return theClass;
	}
	
	public String toMultilineString(boolean verbose) {
		// --help output uses verbose false; the verbose form adds the resolved type, location, and
		// raw help, user and privilege settings.
		if(!isExecutable()) return "Command not found or not executable";
		StringBuffer buff = new StringBuffer();
		if(verbose) { 
			buff.append("Type: "+resolvedType);
			if(resolvedFile!=null) buff.append(", "+resolvedFile.getAbsolutePath()); 
			if(resolvedClass!=null) buff.append(", " + resolvedClass.getName()); 
			buff.append("\r\nHelp: "+helpType+", User: "+userType+", Priv: "+PrivilegeSet.getMemberNameFromNumber(userPriv)+"("+userPriv+"), Run w/o Login: "+allowNotLoggedIn+"\r\n"); 
		}
		if (cliOptions == null) {
			buff.append("Description: ");
			buff.append(description);
			buff.append("\r\nUsage:\r\n");
			buff.append(usage);
		}
		else {
		    buff.append(getCliUsage());
		}
		buff.append("\r\nPrivilege Required:\r\n");
		buff.append(PrivilegeSet.getPrivilegeDisplayName(userPriv));
		buff.append("\r\n");
		return buff.toString();
	}

	public String getCliUsage() {
		StringWriter helpStringWriter = new StringWriter();
		PrintWriter helpString = new PrintWriter(helpStringWriter);
		HelpFormatter formatter = new HelpFormatter();
		formatter.setSyntaxPrefix("Usage: ");

		// Width 80, left pad 3, description pad 1, empty footer, and autoUsage true, so
		// commons-cli builds the usage line from cliOptions after commandNames.
		formatter.printHelp( helpString,
				80,
				commandNames,
				"Description: "+description,
				cliOptions,
				3,
				1,
				"",
				true );
		return helpStringWriter.toString();
	}

	/**
	 * One-line form of the verbose settings, for trace output.
	 */
	public String toString() {
		if(!isExecutable()) return "command not found or not executable";
		StringBuffer buff = new StringBuffer();
		buff.append("type="+resolvedType);
		if(resolvedFile!=null) buff.append(",file="+resolvedFile.getAbsolutePath());
		if(resolvedClass!=null) buff.append(",class="+resolvedClass);
		buff.append(",help="+helpType+",user="+userType+",priv="+PrivilegeSet.getMemberNameFromNumber(userPriv)+"("+userPriv+"),nologin="+allowNotLoggedIn);
		return buff.toString();
	}
	

	
}
