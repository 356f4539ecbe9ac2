/*
 * Creates a system database named by DBNAME, installs one equipment file into it and prints the
 * access report for an equipment node that uses that file. main checks for exactly one argument,
 * initialises trace and product, verifies license and OS, then runs createDb, copyEqFile and
 * createEq in that order. createEq works in a data session on the database that createDb opened. A
 * failure in those steps is printed, the database is closed if it is open, and the process still
 * exits with status 0. Only argument errors exit with 1.
 */
package com.callazo.green.config;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.gcp.MpxAccessTestReporter;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class ReportAccessApp {
    public static final String DBNAME = "reportaccess";

    public static void main(String[] args) {
        if (args.length != 1) {
            fatalError("must pass exactly one argument: equipment file path");
        }

        final File eqFile = new File(args[0]);
        final String eqName = eqFile.getName();
        // The definition name is the file name up to its first dot, so "ahu.v2.eq" gives "ahu". A
        // name with no dot (pos -1) or one that starts with a dot (pos 0) is rejected.
        final int pos = eqName.indexOf(".");

        if (pos <= 0) {
            fatalError("no '.' in name \"" + eqFile + "\"");
        }

        final String eqDefName = eqName.substring(0, pos);

        try {
            CJTrace.init();
            CJProduct.init("webserver", true);

            CJProduct.verifyLicense(); // require license
            CJProduct.verifySupportedOS();

            createDb();
            copyEqFile(eqFile);
            createEq(eqDefName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the database even if creation or reporting failed part way (none is open when
            // the product check failed).
            if (CoreDatabaseServer.isDatabaseAvailable())
                CoreDatabaseServer.close(); // in case it's not already closed
        }

        System.out.println();

        System.exit(0);
    }

    private static void fatalError(final String msg) {
        System.err.println(msg);
        System.exit(1);
    }

    private static void createEq(final String eqDef) throws CJException {
        // Clones the master equipment node under the geographic tree with the name "eq", points it
        // at the definition taken from the file name and reports on it, all inside one data
        // session that the try block closes.
        try (CoreDataSession session = CoreDataSession.open(1)) { // open a transaction
            final String cloneSrc = "/defs/master/bacnet/new_equipment";
            final CoreNode parent = session.getExpectedNode("/trees/geographic");
            final CoreNode master = session.getExpectedNode(cloneSrc);
            final CoreEquipmentNode eqNode = (CoreEquipmentNode) master.clone(parent, "eq");

            eqNode.setDefinition(eqDef);

            doWork(new PrintWriter(System.out), eqNode);
        }
    }

    private static void copyEqFile(final File srcFile) throws IOException {
        final File destFile = new File(Core.getSystemDirectory(), "programs/" + srcFile.getName());

        CJFileUtils.fileCopy(srcFile, destFile, true, false);
    }

    private static void createDb() throws CoreDatabaseException {
        String newType = CoreDatabaseServer.getTurnkeyDatabaseType();
        DBInfo.Set dbSet = DatabaseProperties.createDBInfoSet(newType);
        // Creates the DBNAME system from the renewdb.xml template in the turnkey database type,
        // then opens it in tools mode for the session used by createEq.
        CoreDatabaseServer.createSystem(DBNAME, new File(CJProductDirectories.getXmlfilesDir(), "renewdb.xml"), true, dbSet, null);
        CoreDatabaseServer.open(DBNAME, true, true, CoreDatabaseServer.TOOLS_MODE);
    }

    /**
     *  Outputs the allowed access for the given node to the writer passed in.
     *
     * @param stdout writer for writing out the report
     * @param node is usually the equipment node that is initialized from the program
     * @throws CJException if the access report cannot be produced
     */
    public static void doWork(final PrintWriter stdout, final CoreNode node) throws CJException {
        final List accessObjects = new MpxAccessTestReporter().reportAccessWithObjects(node);
        dumpListObject(stdout, accessObjects);
        // The flush is needed because the writer built in createEq wraps System.out without
        // auto-flush, so its buffered lines would otherwise be lost at System.exit.
        stdout.flush();
    }

    private static void dumpListObject(final PrintWriter stdout, List<MpxAccessTestReporter.AccessTestObject> list) {
        // Prints a header for each run of objects with the same type, starting with the header for
        // type 0 even when the list is empty or begins with another type. Types 0, 0, 2, 1 print
        // header 0, two rows, header 2, one row, header 1, one row. A type that comes back later
        // in the list gets a second header.
        int currType = 0;
        stdout.println(MpxAccessTestReporter.AccessTestObject.getStringType(currType));
        for (MpxAccessTestReporter.AccessTestObject ato : list) {
            if (currType != ato.getType()) {
                currType = ato.getType();
                stdout.println(MpxAccessTestReporter.AccessTestObject.getStringType(currType));
            }
            stdout.println("  " + ato.getOffset() + " " + ato.getPath() + " " + ato.getDataType() + " " + ato.getEncoding());
        }
    }
    /**
     * Prints the title, then each element's toString on its own line.
     */
    private static void dumpList(final PrintWriter stdout, List list, String title) {
        stdout.println(title);
        for (int i = 0; i < list.size(); i++) {
            stdout.println(list.get(i).toString());
        }
    }

}
