/*
 * Prints server, JVM and third-party library version text, plus product and driver details for
 * each database, to a PrintWriter. Each entry in the static VersionedComponent list knows how to
 * find one library's version: by reflection on a named class member, from a package's
 * implementation version, or by custom code for Ant and Axis. printVersionedComponents sorts that
 * list by name and aligns the rows. A failed version lookup prints as "???" instead of ending the
 * report. appendDatabaseInfoAndVersion passes four CoreDatabaseServer databases through
 * printDbVersion.
 */
package com.callazo.green.core.main.diagnostics;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.VendorIdentifier;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.BaseDB;
import com.callazo.green.core.database.DatabaseException;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.axis.Version;
import org.apache.tools.ant.Main;

public class VersionInformation {

    /**
     * Xerces is read from a static field and Xalan from a static method;
     * SimpleReflectionVersionedComponent tries a method first, then a field.
     */
    private static final List<VersionedComponent> versionedComponents = Arrays.asList(
            new SimpleReflectionVersionedComponent("Xerces", "org.apache.xerces.impl.Version", "fVersion"),
            new SimpleReflectionVersionedComponent("Xalan", "org.apache.xalan.Version", "getVersion"),
            new VersionedComponent("Ant") {
                @Override
                String getVersion() {
                    return getAntVersion();
                }
            },
            new VersionedComponent("Axis") {
                @Override
                String getVersion() {
                    return Version.getVersionText();
                }
            },
            new PackageImplementationVersionedComponent("Trove", "gnu.trove"));

    public static void appendServerInfoAndVersion(PrintWriter out) {
        // The vendor name is looked up for the system locale, and the vendor identifier is found
        // from the product family.
        out.println("Server vendor : " + CJProduct.getVendorName(LanguageManager.getSystemLocale().toString()) + " (" + VendorIdentifier.findByFamily(CJProduct.getFamily()) + ")");
        out.println("Server version: " + CJProduct.getVersion() + " " + CJProduct.getBuildDescription());
        out.println("Server build  : " + CJProduct.getBuildVersion());
        out.println();
        out.println("Java VM vendor : " + System.getProperty("java.vm.vendor"));
        out.println("Java VM version: " + System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"));
        out.println();
        printVersionedComponents(out);
    }

    public static void appendDatabaseInfoAndVersion(PrintWriter out) throws DatabaseException {
        // The order is core, event, trend, audit. A DatabaseException from any one stops the rest,
        // because the method passes it straight on.
        printDbVersion(out, CoreDatabaseServer.getCoreDB());
        out.println();
        printDbVersion(out, CoreDatabaseServer.getEventDB());
        out.println();
        printDbVersion(out, CoreDatabaseServer.getTrendDB());
        out.println();
        printDbVersion(out, CoreDatabaseServer.getAuditDB());
    }

    private static void printVersionedComponents(PrintWriter out) {
        int longestName = 0;
        for (VersionedComponent vc : versionedComponents) {
            longestName = Math.max(longestName, vc.getName().length());
        }

        // Sorts the shared static list in place by name, giving Ant, Axis, Trove, Xalan, Xerces.
        // Arrays.asList allows this because it permits setting elements.
        Collections.sort(versionedComponents);

        // Adds 8 for the length of " version", so the longest name "Xerces" gives 14 and every
        // label pads to "Xerces version" width before the colon.
        longestName += 8;
        for (VersionedComponent vc : versionedComponents) {
            String version;
            try {
                version = vc.getVersion();
            } catch (Throwable e) {
                version = "???";
            }

            out.print(CJIO.formatToLength(vc.getName() + " version", longestName, true));
            out.print(": ");
            out.println(version);
        }
    }

    private static abstract class VersionedComponent implements Comparable<VersionedComponent> {
        private String name;

        VersionedComponent(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }

        abstract String getVersion();

        /**
         * Ordering is by plain case-sensitive String comparison of names.
         */
        public int compareTo(VersionedComponent vc) {
            return name.compareTo(vc.name);
        }
    }

    private static class SimpleReflectionVersionedComponent extends VersionedComponent {

        private String className;
        private String methodName;

        SimpleReflectionVersionedComponent(String name, String className, String methodName) {
            super(name);
            this.className = className;
            this.methodName = methodName;
        }

        String getVersion() {
            try {
                Class<?> clazz = Class.forName(className);
                try {
                    Method method = clazz.getMethod(methodName);
                    // Both branches pass null as the target, so the member must be public and
                    // static, and its value is cast to String.
                    return (String) method.invoke(null);
                } catch (NoSuchMethodException e) {
                    // Runs only when there is no public no-arg method by that name; the same name
                    // is then read as a public static field.
                    Field field = clazz.getField(methodName);
                    return (String) field.get(null);
                }
            } catch (Throwable e) {
                return "???";
            }
        }
    }

    private static class PackageImplementationVersionedComponent extends VersionedComponent {

        private String pkgName;

        PackageImplementationVersionedComponent(String name, String pkgName) {
            super(name);
            this.pkgName = pkgName;
        }

        String getVersion() {
            final Package pkg = Package.getPackage(pkgName);
            // A package is null if no class from it has been loaded, and its implementation
            // version is null if the jar manifest lacks it. Both cases print "???".
            if (pkg == null || pkg.getImplementationVersion() == null)
                return "???";
            return pkg.getImplementationVersion();
        }
    }

    private static String getAntVersion() {
        Properties props = new Properties();
        try {
            // Reads the version properties that Ant ships beside its Main class on the classpath.
            props.load(Main.class.getResourceAsStream("/org/apache/tools/ant/version.txt"));
        } catch (IOException ex) {
            return "???";
        }
        String version = props.getProperty("VERSION", "???");
        String date = props.getProperty("DATE", null);
        // With VERSION and DATE both present this gives "<version> released on <date>". If DATE is
        // absent, only the version is shown.
        return version + (date == null ? "" : " released on " + date);
    }

    /**
     * Print the database information and version.
     * @param out target for printed version info
     * @param db the database
     * @throws com.callazo.green.core.database.DatabaseException on db access error
     */
    private static void printDbVersion(PrintWriter out, BaseDB db) throws DatabaseException {
        // Info is fetched before anything is printed, so a DatabaseException leaves no partial
        // header for this database.
        BaseDB.DatabaseInfo dbInfo = db.getInfo();

        out.println(db.getName() + " Database:");
        out.println("   Version     : " + db.getProductName() + " " + db.getProductVersion() + " (" + db.getProductKey() + " " + db.getVersion() + ")");
        out.println("   DB Product  : " + dbInfo.databaseProductName + " version " + dbInfo.databaseProductVersion);
        out.println("   DB Driver   : " + dbInfo.driverName + " version " + dbInfo.driverVersion);
        out.println("   JDBC Version: " + dbInfo.jdbcVersion);
    }

}
