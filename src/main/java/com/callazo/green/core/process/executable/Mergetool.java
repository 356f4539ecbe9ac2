/*
 * Developer command that exports the current session's system to a clipping file or merges a
 * clipping back in. A merge runs either in one step (import) or in two: nodes first, trends later.
 * builtinMain picks the operation from the first argument, runs it, and prints the elapsed
 * minutes; an unknown or missing command prints help. Export, import and nodes all pass their file
 * argument through getLibraryFile, which resolves it against the system directory. The nodes step
 * stores its importer in the user session under "importer", and the trends step needs that entry.
 * The two inner classes print conflicts and progress to the command's stdout.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.proxy.PasteException;
import com.callazo.green.core.proxy.ProxyAopenExportFileDoesNotExistException;
import com.callazo.green.core.proxy.ProxyAopenImporter;
import com.callazo.green.core.proxy.ProxyAopenMerger;
import com.callazo.green.core.proxy.ProxyAopenMergerBadNetworkException;
import com.callazo.green.core.proxy.ProxyAopenMergerBadSiteException;
import com.callazo.green.core.proxy.ProxyConflict;
import com.callazo.green.core.proxy.ProxyConflictConstant;
import com.callazo.green.core.proxy.library.LibraryInvalidException;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;

import org.jetbrains.annotations.NotNull;

/**
 * This tool is used to do system merging.
 */
public class Mergetool extends CoreBuiltinBase {
	private static final CJTrace trace = new CJTrace(Mergetool.class);

	public static final CoreProcInfo info = new CoreProcInfo();

	static {
		info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
		info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
		info.description = "Perform merge related operations on an iVu system: export, merge, veriport, preview.";
		// The registered usage text uses the normal-user variant. performHelp chooses the variant
		// for each user at run time.
		info.usage = getMergetoolHelp(CoreProcInfo.USERTYPE_NORMAL);
	}
	
	public static final CoreProcInfo getProcInfo() {
	    return info;
	}
	
	/**
	 * The type argument only decides whether the developer branch runs after the shared text is
	 * built.
	 */
	static String getMergetoolHelp(CoreProcInfo.UserType type) {
		StringBuffer buf = new StringBuffer();
		
		buf.append("mergetool export [<export file>] ...... exports system as a clipping with all root level fragments.\r\n");
		buf.append("mergetool import <clipping file> ............ merges the clipping contents into the current system.\r\n");
		buf.append("mergetool nodes <clipping file> . imports nodes as an initial step. There can be no pending import.\r\n");
		buf.append("mergetool trends ... imports trends as a separate step, but only if there is a pending node import.\r\n");
		buf.append("\r\n");
		buf.append("    The export file is resolved relative to the system directory,\r\n");
		buf.append("    If no export file is given the file is defaulted to fullsys.clipping\r\n");

		if (type == CoreProcInfo.USERTYPE_DEVELOPER) {
			buf.append("");
		}

		return buf.toString();
	}

	public int builtinMain() {
		try {
			long startTime = System.currentTimeMillis(); // for diagnostics
			
			// Without an argument, command is null. equalsIgnoreCase returns false for null, so
			// the call falls through to performHelp. Command names match in any case.
			String command = nextStringArg(null);

			// export passes a default of fullsys.clipping. import and nodes pass null, which
			// getLibraryFile also turns into fullsys.clipping.
			if ("export".equalsIgnoreCase(command))
				performExport(
						nextStringArg("fullsys.clipping"));
			else if ("import".equalsIgnoreCase(command))
				performImport(nextStringArg(null));
			else if ("nodes".equalsIgnoreCase(command))
				performNodeImport(nextStringArg(null));
			else if ("trends".equalsIgnoreCase(command))
				performTrendImport();
			else 
				performHelp();
			
			long endTime = System.currentTimeMillis(); // for diagnostics
			// Elapsed milliseconds divided by 60000 give minutes. For example, 90000 ms prints
			// "1.5 (min).". The timing line is printed for help as well.
			float minutes = ((float) (endTime - startTime) / 60000);

			stdout.println(new DecimalFormat("0.##").format(minutes) + " (min)."); // for diagnostics
		} catch (Exception e) {
			if (trace.general) {
				trace.error("Invoke failed.", e);
			}
			stderr.println("Invoke failed: " + e);
		}

		return 0;
	}
	

	/**
	 * Receives conflicts and problems from the merge workers. Each one is printed with its code,
	 * the node path (or <null> when there is no node), and the old and new values or the message.
	 */
	private class ManualCommandProxyConflictCollector implements ProxyConflict {
		public void conflictFound(ProxyConflictConstant code, CoreNode node,
				String oldValue, String newValue) {
			stdout.println("Conflict found: code=[" + code + "] path=["
					+ (node == null ? "<null>" : node.getPath())
					+ "] oldValue=[" + oldValue + "] newValue=[" + newValue
					+ "]");
		}

		public void problemFound(ProxyConflictConstant code, CoreNode node,
				String message) {
			stdout.println("Problem found: code=[" + code + "] path=["
					+ (node == null ? "<null>" : node.getPath()) + "] msg=["
					+ message + "]");
		}
	}

	/**
	 * Progress reporter handed to the workers. addSteps adds to the total and resets remaining to
	 * the new total. stepComplete lowers remaining by one and prints the share done. hasCancelled
	 * returns false, so no cancel request comes from here.
	 */
	private class ManualCommandLongOperationInteractionInterface implements LongOperationInteractionInterface {
		double totalSteps = 0, remainingSteps = 0;		
		
		public void addSteps(int numberOfSteps) {
			totalSteps += (double) numberOfSteps;
			remainingSteps = totalSteps;
		}

		public void stepComplete() {
			remainingSteps--;
			// The percentage is (1 - remaining/total) * 100, shown with three integer digits and
			// two decimals. For example, total 8 and remaining 6 give "025.00%".
			String pctComplete = MessageFormat.format("{0,number,000.00}%", (1.0 - remainingSteps/totalSteps) * 100.0d);
			stdout.println("Percent complete: " + pctComplete);
		}

		public boolean hasCancelled() {
			return false;
		}

		public void operationHasBeenCanceled() {

		}

		public void endingOperation() {
			double remaining = remainingSteps;
		}
	}

	private void performExport(String filename) {
		CoreDataSession session = getCurrentNode().getSession();
		
		// When the session has uncommitted changes, export stops with a message and nothing is
		// written.
		if(session.hasModifiedNode()){
			stdout.println(("Pending changes detected. " +
					"Commit the current session before exporting."));
			return;
		}
			
		try {
			File libraryFile = getLibraryFile(filename);
			
			// Declared outside the inner try so the finally can close the merger whenever its
			// constructor succeeded, even if performExport throws.
			ProxyAopenMerger exportForMergeWorker = null;
			try {
				exportForMergeWorker = new ProxyAopenMerger(session, true, libraryFile,
						new ManualCommandProxyConflictCollector(),
						new ManualCommandLongOperationInteractionInterface(), false);
				exportForMergeWorker.performExport();
			} finally {
				if(exportForMergeWorker != null){
					exportForMergeWorker.close();
				}
			}
		} catch (ProxyAopenMergerBadNetworkException e) {
			stdout.println(e.getMessage());
		} catch (ProxyAopenMergerBadSiteException  e) {
			stdout.println(e.getMessage());
		} catch (CJException e) {
			stdout.println(e.getMessage());
		}
	}

	private void performImport(String filename) {
		CoreDataSession session = getCurrentNode().getSession();
		
		if(session.hasModifiedNode()){
			stdout.println(("Pending changes detected. " +
					"Commit the current session before importing."));
			return;
		}
		
		try {
			File libraryFile = getLibraryFile(filename);

			// A one-step import: a single performImport call runs the whole merge from the
			// clipping. A missing export file and other CJExceptions only print their message.
			ProxyAopenImporter importForMergeWorker = new ProxyAopenImporter(
					session,
					libraryFile, new ManualCommandProxyConflictCollector(),
					new ManualCommandLongOperationInteractionInterface());
			importForMergeWorker.performImport();
		} catch (ProxyAopenExportFileDoesNotExistException e) {
			stdout.println(e.getMessage());
		} catch (CJException e) {
			stdout.println(e.getMessage());
		}
	}

	/**
	 * A null name becomes fullsys.clipping. A relative path is resolved under
	 * Core.getSystemDirectory(); for example, "a/b.clipping" becomes <system dir>/a/b.clipping.
	 * Absolute paths are kept as given. The result is passed to assertDescendencyAndExtension with
	 * the system directory and ".clipping" before being returned.
	 */
	@NotNull
	private File getLibraryFile(String filename) {
		File libraryFile;
		if(filename == null) {
			libraryFile = new File("fullsys.clipping");
		} else {
			libraryFile = new File(filename);
		}
		if(!libraryFile.isAbsolute()) {
			libraryFile = new File(Core.getSystemDirectory(), libraryFile.getPath());
		}

		assertDescendencyAndExtension(Core.getSystemDirectory(), ".clipping", libraryFile);
		return libraryFile;
	}

	private void performNodeImport(String filename) {
		CoreDataSession session = getCurrentNode().getSession();

		if(session.hasModifiedNode()){
			stdout.println("Pending changes detected. Commit the current session before importing nodes.");
			return;
		}

		try {
			File libraryFile = getLibraryFile(filename);

			ProxyAopenImporter importForMergeWorker = new ProxyAopenImporter(
					session, libraryFile,
					new ManualCommandProxyConflictCollector(), new ManualCommandLongOperationInteractionInterface());

			// Runs only the node step, using the context built by initializeContext. The importer
			// is then stored so a later trends step can reuse its paste context. A second nodes
			// run replaces the stored importer.
			importForMergeWorker.performNodeImport(importForMergeWorker.initializeContext());

			// kept for a later "mergetool trends"
			session.getUserSession().put("importer", importForMergeWorker);
		} catch (ProxyAopenExportFileDoesNotExistException e) {
			stdout.println("Export file does not exist.");
		} catch (LibraryInvalidException e) {
			stdout.println("The specified library file is invalid. [" + e.getMessage() + "]");
		} catch (PasteException e) {
			stdout.println("Paste exception on import. [" + e.getMessage() + "]");
		} catch (CoreExpressionException e) {
			stdout.println("Core exception on import. [" + e.getMessage() + "]");
		}
	}

	public void performTrendImport() {
		CoreDataSession session = getCurrentNode().getSession();

		// Fetches the importer saved by the nodes step. This method leaves the entry in the user
		// session.
		ProxyAopenImporter importForMergeWorker = (ProxyAopenImporter) session.getUserSession().get("importer");
		if(importForMergeWorker == null) {
			stdout.println("Must first import node portion of clipping before importing only trends.");
		} else {
			try {
				// The trend step reuses the paste context kept by the same importer from the node
				// step.
				importForMergeWorker.performTrendImport(importForMergeWorker.getPasteContext());
			} catch (PasteException e) {
				stdout.println("Paste exception on trend import. [" + e.getMessage() + "]");
			}
		}
	}

	private void performHelp() {
		CoreProcInfo.UserType type = CoreProcInfo.USERTYPE_NORMAL;
		// Users whom CoreProduct reports as developers get the developer variant of the help text.
		if (CoreProduct.isDeveloper(getUser())) 
			type = CoreProcInfo.USERTYPE_DEVELOPER;
		stdout.println(getMergetoolHelp(type));
	}
	
}
