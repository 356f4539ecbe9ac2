/*
 * Copies .gfx library files found under a directory tree into a target folder and extracts .gfx
 * entries from zip files found there, recording each file as a success or failure. main reads the
 * root and optional target, truncates the result files with headers, opens the audit log, runs
 * process, and ends with a final flush that writes totals. process and processDirectoryChildren
 * recurse into each other, sharing the success and failure sets and the counters, and the sets are
 * written out and cleared in batches of about 500 files.
 */
package com.callazo.green.common.pageconversions.graphics.investigationtools;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.ZipUtils;
import com.callazo.green.common.pageconversions.graphics.CJNotFPJSPException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class Jsp2CjvLibraryCopyTool {

	private final DirectoryFileFilter dirFileFilter;
	private final GfxFileFilter gfxFileFilter;
    private final ZipFileFilter zipFileFilter;
	private static String OUTPUT_DIRECTORY = "C:\\WebCTRL3_0\\copytool\\examples\\out";
	private static final String AUDIT_FILE = "C:\\WebCTRL3_0\\copytool\\audit.txt";
	private FileWriter audit = null;
	private BufferedWriter buf = null;

	/**
	 * Hold the entries recorded since the last flush; as TreeSets they write each batch in sorted
	 * order and drop duplicate paths.
	 */
	private TreeSet successes = new TreeSet();
	private TreeSet failures = new TreeSet();

	/**
	 * The flush check runs before this is incremented, so a batch holds 501 files and the 502nd
	 * file triggers the write.
	 */
	private int filesSinceLastOutput = 0;
	private int successFiles = 0;
	private int failedFiles = 0;
	private int notFPFiles = 0;
    private int numFiles = 0;

	private File failuresFile = new File("C:\\WebCTRL3_0\\copytool\\jsp2cjv.failures.txt");
	private File successesFile = new File("C:\\WebCTRL3_0\\copytool\\jsp2cjv.successes.txt");
	private File notFPFile = new File("C:\\WebCTRL3_0\\copytool\\jsp2cjv.notfp.txt");


	private static String COPY_GFX_DIR = new String("\\\\files.example\\rd-analysis\\gfx\\graphicsdept");

	private JspToCjvConverter converter = new JspToCjvConverter();




	Jsp2CjvLibraryCopyTool() {
		dirFileFilter = new DirectoryFileFilter();
		gfxFileFilter = new GfxFileFilter();
        zipFileFilter = new ZipFileFilter();
	}

	/**
	 * Handles child directories first, then this directory's .gfx files and zip files, so deeper
	 * files are recorded earlier.
	 */
	public void process(File root) {
		processDirectoryChildren(root);
		File gfxs[] = root.listFiles(gfxFileFilter);
        File zips[] = root.listFiles(zipFileFilter);

        // listFiles returns null for a plain file, so when process is given a file whose name ends
        // in lowercase ".zip", that file alone becomes the zip list.
        if (root.isFile() && root.getName().endsWith(".zip") && zips == null){
            zips = new File[]{root};
        }

        //COPY GFX LIBRARY FILES
		copyFilesByType(gfxs, COPY_GFX_DIR);

        //COPY FILES FROM GRAPHIC ZIP FILES
        //for each zip file found, read the table of contents, extract gfx entries
        //into the gfx library dir and nested zip entries into a temp dir
        if (zips != null){
            for (int i = 0; i < zips.length; i++) {
                ZipFile zipFile = null;
                File zip = zips[i];
                try {
                    //   Create a ZipFile object for reading.
                    zipFile = new ZipFile(zip.getCanonicalPath());
                    //   Use the entries() method to get a list of the files that are in the zip file.
                    //   Each element of the list is a ZipEntry object that represents one file.
                    Enumeration zEntriesEnum = zipFile.entries();
                    while (zEntriesEnum.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry) zEntriesEnum.nextElement();
                        String entryName = entry.getName();
                        // Only lowercase ".gfx" and ".zip" entry names match here, while the file
                        // filters also accept the uppercase suffixes.
                        if (entryName.endsWith(".gfx")){
                            copyFileByTypeFromZip(entryName, zipFile, entry, zip, COPY_GFX_DIR);
                        }
                        else if (entryName.endsWith(".zip")){
                            // Nested zips are only unpacked under a temp folder, at the outer
                            // zip's path minus its first two characters, so "C:\lib\a.zip" gives
                            // "\lib\a.zip"; they are not opened again here.
                            ZipUtils.extractZipFile(zipFile, entry, new File("c:\\WebCTRL3_0\\temp" + File.separator + zip.getPath().substring(2)));
                        }
                    }
                } catch (Throwable e) {
                    //no entry name is available here, so record the zip file itself
                    failures.add(zip.getAbsolutePath());
                } finally {
                    if (zipFile != null) {
                        try {
                            zipFile.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        //END of COPY FILES FROM GRAPHIC ZIP FILES

	}

    /**
     * Records the entry as a success before extracting it; if extraction throws, the entry is also
     * counted and listed as a failure and extraction is tried once more, and a second throw
     * escapes to the catch in process.
     */
    private void copyFileByTypeFromZip(String entryName, ZipFile zipFile, ZipEntry entry, File zip, String copyDir){

        if (filesSinceLastOutput > 500){
            try {
                outputAuditLogs(false, false);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        numFiles++;
        filesSinceLastOutput++;

        try {
            successFiles++;
            successes.add((zip.getAbsolutePath() + ":" + entryName));

            ZipUtils.extractZipFile(zipFile, entry, new File(copyDir + File.separator + zip.getPath().substring(2)));

        } catch (Throwable e) {

            failedFiles++;
            failures.add(zip.getAbsolutePath() + ":" + entryName + "(" +  e.getMessage() +")");

            //copy the file regardless of the failure
            ZipUtils.extractZipFile(zipFile, entry, new File(copyDir + File.separator + zip.getPath().substring(2)));
        }

    }

	/**
	 * Records each file as a success before copying it; an IOException from the copy is only
	 * printed, so the file stays a success, and the outer catch handles other throwables by
	 * counting a failure and copying again.
	 */
	private void copyFilesByType(File[] files, String copyDir){

		if(files != null){
			for (int i = 0; i < files.length; i++) {

				if (filesSinceLastOutput > 500){
					try {
						outputAuditLogs(false, false);
					} catch (IOException e) {
						System.out.println("error outputting audit logs");
						e.printStackTrace();
					}
				}

				numFiles++;
				filesSinceLastOutput++;

				File jsp = files[i];
				try {

					successFiles++;
					successes.add(jsp.getAbsolutePath());

					try {
						// The target drops the first two characters of the source path, so
						// "C:\lib\a.gfx" under copyDir "D:\out" becomes "D:\out\lib\a.gfx".
						CJFileUtils.fileCopy(jsp, new File(copyDir + File.separator + jsp.getPath().substring(2)), true, false);
					} catch (IOException e1) {
						e1.printStackTrace();
					}

				} catch (Throwable e) {

					failedFiles++;
					failures.add(jsp.getAbsolutePath() + "(" +  e.getMessage() +")");

					//copy the file regardless of the failure
					try {
						CJFileUtils.fileCopy(jsp, new File(copyDir + File.separator + jsp.getPath().substring(2)), true, false);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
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
			if (file.canRead()
					&& file.getName().charAt(0) > "C".charAt(0)) {
				process(file);
			}
		}
	}

	/**
	 * Overwrites the audit file; it must run before the final outputAuditLogs call, which writes
	 * totals through buf and closes the writer.
	 */
	private void startUpAuditLog() throws IOException {
		audit = new FileWriter(AUDIT_FILE);
		buf = new BufferedWriter(audit);
		buf.write("Beginning Jsp to Cjv conversion:  " + new Date().toString());
		buf.newLine();
		buf.newLine();
	}

	/**
	 * With lastTimeThru the batch is appended with a run-wide count and the totals go to the audit
	 * log; otherwise firstTimeThru truncates each result file under a header and later calls
	 * append. Each mode clears both sets and the counter, so no entry is written twice.
	 */
	private void outputAuditLogs(boolean firstTimeThru, boolean lastTimeThru) throws IOException{
		if (lastTimeThru){
			outputInformation(failures, failuresFile, null, failedFiles);
			outputInformation(successes, successesFile, null, successFiles);

			buf.write("Total Files found: " + numFiles);
			buf.newLine();
			buf.write("Files successfully converted: " + successFiles + " -- Files failed: " + failedFiles + " -- Not Front Page files: " + notFPFiles);
			buf.newLine();
			buf.newLine();
			buf.write("End Jsp to Cjv conversion:  " + new Date().toString());
			buf.flush();
			audit.close();
		}
		else {
			if (firstTimeThru){
				outputInformation(failures, failuresFile, "*************************** Files Failed To Convert ******************************");
				outputInformation(successes, successesFile, "************************* Files Successfully Converted ***************************");
			}
			else	{
				outputInformation(failures, failuresFile, null);
				outputInformation(successes, successesFile, null);
			}
		}
		successes.clear();
		failures.clear();

		//reset counter of files scanned
		filesSinceLastOutput = 0;
	}

	public static void main(String argv[]) {
		String rootDirStr = "\\\\files.example\\Services\\Aefiles";
		if (argv.length != 0) {
			rootDirStr = argv[0];
			if (argv.length >= 2){
				COPY_GFX_DIR = argv[1];
			}
		}
		File rootDir = new File(rootDirStr);
		try {
			if (rootDir.exists() && rootDir.canRead()) {

				Jsp2CjvLibraryCopyTool rt = new Jsp2CjvLibraryCopyTool();

				// Called while both sets are empty, so it only creates or truncates the result
				// files and writes their headers.
				rt.outputAuditLogs(true, false);

				//turn off converter debug mode
				rt.converter.debug = false;

				//start up an audit log that records the start,
				//the totals and the end of the run

				rt.startUpAuditLog();

				rt.process(rootDir);

				//final memory flush to the audit and failure
				//and success files.
				rt.outputAuditLogs(false, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void outputInformation(TreeSet set, File file, String header){
		outputInformation(set, file, header,-1);
	}

	/**
	 * A non-null header truncates the file and a null one appends to it; after an IOException
	 * nothing more is written, yet the caller still clears the sets.
	 */
	private void outputInformation(TreeSet set, File file, String header, int numEntries){
		PrintWriter pw = null;

		try {
			if (header != null){
				pw = new PrintWriter(new FileWriter(file));
			}
			else {
				pw = new PrintWriter(new FileWriter(file, true));
			}
			if (header != null){
				pw.println(header);
			}

			for (Iterator iter = set.iterator(); iter.hasNext();) {
				String entry = (String)iter.next();
				pw.println(entry);
			}
			if (numEntries != -1){
				pw.println();
				pw.println("Number of files  = " + numEntries);
				pw.println();			}
		}
		catch(IOException e){
			return;
		}
		finally{
			if (pw != null){
				pw.close();
			}
		}

	}

	/**
	 * Throws CJNotFPJSPException when the document has no div whose id is WorkspaceLayer, and
	 * otherwise returns without changing it.
	 */
	public void performInfoRetrieval(Document doc, String fileName) throws JDOMException, CJException {

		Element workSpaceDiv = (Element)XPath.selectSingleNode(doc,"//div[@id='WorkspaceLayer']");
		if (workSpaceDiv == null){
			throw new CJNotFPJSPException();
		}

	}

	/**
	 * Skips _vti_cnf folders in any letter case; the suffix filters below accept only
	 * all-lowercase or all-uppercase extensions, so ".Gfx" is not matched.
	 */
	class DirectoryFileFilter implements FileFilter {
		public boolean accept(File file) {
			return file.isDirectory()
					&& !file.getName().equalsIgnoreCase("_vti_cnf");
		}
	}

	class JspFileFilter implements FileFilter {
		public boolean accept(File file) {
			return file.getName().endsWith(".jsp")
					|| file.getName().endsWith(".JSP");
		}
	}

	class GfxFileFilter implements FileFilter {
		public boolean accept(File file) {
			return file.getName().endsWith(".gfx")
					|| file.getName().endsWith(".GFX");
		}
	}

    class ZipFileFilter implements FileFilter {
		public boolean accept(File file) {
			return file.getName().endsWith(".zip")
					|| file.getName().endsWith(".ZIP");
		}
	}
}
