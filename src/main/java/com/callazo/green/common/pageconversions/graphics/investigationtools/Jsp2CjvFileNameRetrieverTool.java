/*
 * Walks a directory tree and writes the absolute path of each .gfx or .GFX file to an audit text
 * file, one per line. main takes the root from its first argument or a default share, opens the
 * PrintWriter into pw and calls process, which recurses through processDirectoryChildren into
 * every subdirectory except _vti_cnf ones. pw must be set before process runs, because process
 * prints through it with no null check.
 */
package com.callazo.green.common.pageconversions.graphics.investigationtools;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.PrintWriter;

public class Jsp2CjvFileNameRetrieverTool {

	private final DirectoryFileFilter dirFileFilter;
	private final GfxFileFilter gfxFileFilter;
	private static String AUDIT_DIR = new String("c:\\webctrl3_0\\gfxaudit.txt");
	private PrintWriter pw = null;



	Jsp2CjvFileNameRetrieverTool() {
		dirFileFilter = new DirectoryFileFilter();
		gfxFileFilter = new GfxFileFilter();

	}

	/**
	 * Subdirectories are handled before this directory's own files, so deeper paths are printed
	 * first.
	 */
	public void process(File root) {
		processDirectoryChildren(root);
		File gfxs[] = root.listFiles(gfxFileFilter);

		if (gfxs != null){
			for (int i = 0; i < gfxs.length; i++) {
				File gfx = gfxs[i];
				pw.println(gfx.getAbsolutePath());
			}
		}
	}

	private void processDirectoryChildren(File parent) {
		File[] files = parent.listFiles(dirFileFilter);
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			process(file);
		}
	}

	public static void main(String argv[]) {
		String rootDirStr = "\\\\files.example\\rd-analysis\\gfx";
		if (argv.length != 0) {
			rootDirStr = argv[0];
		}
		File rootDir = new File(rootDirStr);
		try {
			if (rootDir.exists() && rootDir.canRead()) {

				Jsp2CjvFileNameRetrieverTool rt = new Jsp2CjvFileNameRetrieverTool();

				// FileWriter overwrites any earlier audit file rather than appending to it.
				rt.pw = new PrintWriter(new FileWriter(new File(AUDIT_DIR)));

				rt.process(rootDir);

				if (rt.pw != null)
					rt.pw.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	class DirectoryFileFilter implements FileFilter {
		public boolean accept(File file) {
			return file.isDirectory()
					&& !file.getName().equalsIgnoreCase("_vti_cnf");
		}
	}

	class GfxFileFilter implements FileFilter {
		public boolean accept(File file) {
			return file.getName().endsWith(".gfx")
					|| file.getName().endsWith(".GFX");
		}
	}

}
