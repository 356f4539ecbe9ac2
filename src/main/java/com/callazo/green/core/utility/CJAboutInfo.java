/*
 * Produces a plain-text system report, info.txt in the system directory, from a CoreAboutBean
 * created with the system locale's language. writeSummary rewrites that file with sections in a
 * fixed order (product and license, registration, database history, updates), each under a
 * 50-character header line, and ends with a timestamp line. snapshot copies the current info.txt
 * into info_history under a time-stamped name, so calling it before writeSummary keeps the
 * previous report. Several section writers are public and take any PrintWriter.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.CoreDB;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.update.UpdateManager;
import com.callazo.green.update.UpdateManagerFactory;
import com.callazo.green.update.UpdateType;
import com.callazo.green.update.entries.UpdateInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Writes information about the system to info.txt in the system directory.
 */
public class CJAboutInfo {

    private final CoreAboutBean about;


    public CJAboutInfo() {
        Locale systemLocale = LanguageManager.getSystemLocale();
        about = new CoreAboutBean();
        about.setLanguage(systemLocale.toString());
    }

    /* Copies the current info file, if any, into the info_history directory
     * under a time-stamped name.
     */
    public void snapshot() {
        File infoFile = getInfoFile();
        if (infoFile.exists()) {
            try {
                // overWrite true replaces a snapshot of the same name, and move false leaves
                // info.txt in place.
                CJFileUtils.fileCopy(infoFile, getSnapshotFile(), /*overWrite*/ true, /*move*/ false);
            } catch (IOException ex) {
                CJProduct.logFault("CJAboutInfo.snapshot failed: " + ex.getMessage(), ex);
            }
        }
    }

    /*
     * this writes out all of the info gathered from the system with no parameters
     */
    public void writeSummary() {
        // Any failure while writing the file is logged
        try {
            // PrintWriter does not throw IOException on write errors, so the catch below handles
            // failure to open the file and exceptions thrown by the section writers, such as
            // writeUpdateInfo.
            PrintWriter out = new PrintWriter(new FileOutputStream(getInfoFile()));
            // If a section throws, the finally still closes the file, leaving the sections written
            // so far and no "Info Generated" footer.
            try {
                writeHeader(out, "Product / License");
                writeLicenseAndProductInfo(out);
                writeUse(out);
                writeDbHistory(out);
                writeUpdateInfo(out);
                writeHeader(out, "Info Generated");
                out.println("System last opened on " + new Date());
            } finally {
                out.close();
            }
        } catch (Exception ex) {
            CJProduct.logFault("CJAboutInfo.writeSummary failed: " + ex.getMessage(), ex);
        }
    }


    @NotNull
    private File getInfoFile() {
        return new File(Core.getSystemDirectory(), "info.txt");
    }

    @NotNull
    private File getSnapshotFile() {
        String snapId = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss").format(new Date());
        File infoHistoryDir = new File(Core.getSystemDirectory(), "info_history");
        // the format for file uses dash instead of colon
        return new File(infoHistoryDir, "info_" + snapId + ".txt");
    }

    private String label(String label) {
        // label("") is used for continuation lines so they begin with the same formatted prefix as
        // labelled lines.
        return CJIO.formatToLength(label, 20, false);
    }

    public void writeLicenseAndProductInfo(PrintWriter out) {

        // Vendor lines appear only for copies that are not end-user copies, and the first match of
        // developer, dealer and OEM wins; a copy that is none of these prints no vendor line.
        if (!about.isEndUser()) {
            if (about.isDeveloper())
                out.println(label("Developer Copy: ") + about.getEnglishVendorName());
            else if (CoreProduct.isDealer())
                out.println(label("Dealer Copy: ") + about.getEnglishVendorName());
            else if (CoreProduct.isOEM())
                out.println(label("OEM Copy: ") + about.getEnglishVendorName());
        }

        // product info
        out.println(label("Version: ") + about.getProductName() + " " + about.getProductVersion());
        out.println(label("Build: ") + about.getBuildVersion() + " " + about.getBuildDescription());
        writeIfNotEmpty(out, label("") + about.getCopyright());

        // Within a registered copy, license lines depend on doesShowLicenseInfo, limits on
        // doesShowPointLimits and feature lists on Feature.AboutFeatures, each checked on its own.
        if (about.isRegistered()) {
            if (CoreProduct.doesShowLicenseInfo()) {
                out.println(label("Licensed to: ") + about.getOwnerName() + " " + about.getOwnerAffliation());
                out.println(label("For use at: ") + about.getLocationName() + " " + about.getLocationAddress1() + " " + about.getLocationAddress2() + " " + about.getLocationAddress3());

                String expirationDate = about.getExpirationDate();
                if (expirationDate != null)
                    out.println(label("Expires: ") + expirationDate);
            }
            // A device limit of 0 or less is omitted, and a point limit of -1 prints as
            // "unlimited" while, say, 500 prints as "500".
            if (CoreProduct.doesShowPointLimits()) {
                if (about.getMaxDeviceLimit() > 0)
                    out.println(label("Max Device Limit: ") + about.getMaxDeviceLimit());
                int pointLimit = about.getPointLimit();
                out.println(label("Total Points: ") + (pointLimit == -1 ? "unlimited" : pointLimit));
            }
            if (Feature.AboutFeatures.isSupported()) {
                out.println(label("Enabled Features: ") + about.getEnabledFeatures());
                out.println(label("Licensed Features: ") + about.getAvailableFeatures());
            }
        } else {
            if (CoreProduct.doesShowLicenseInfo()) {
                out.println("*** Unregistered Copy ***");
            }
        }
        // These lines are written whether or not the copy is registered.
        out.println(label("Serial Number: ") + about.getSerialNumber());
        out.println(label("Issue Number: ") + about.getIssueNumber());
        out.println(label("Java Version: ") + about.getJavaVmVendor() + " " + about.getJavaVmName() + " " + about.getJavaVmVersion());
        out.println(label("Server OS: ") + about.getServerOS());
        out.println(label("Database: ") + about.getDatabaseType());
        out.println();

    }

    private void writeUse(PrintWriter out) {
        // Writes nothing unless license info is shown and the copy is registered; address lines
        // are printed only when not blank.
        if (CoreProduct.doesShowLicenseInfo() && about.isRegistered()) {
            writeHeader(out, "Registration");
            out.println(label("Owner: ") + about.getOwnerName() + " " + about.getOwnerAffliation());
            writeIfNotEmpty(out, label("") + about.getOwnerAddress1());
            writeIfNotEmpty(out, label("") + about.getOwnerAddress2());
            writeIfNotEmpty(out, label("") + about.getOwnerAddress3());
            out.println(label("Location: ") + about.getLocationName());
            writeIfNotEmpty(out, label("") + about.getLocationAddress1());
            writeIfNotEmpty(out, label("") + about.getLocationAddress2());
            writeIfNotEmpty(out, label("") + about.getLocationAddress3());
            out.println(label("Installer: ") + about.getInstallerName());
            writeIfNotEmpty(out, label("") + about.getInstallerAddress1());
            writeIfNotEmpty(out, label("") + about.getInstallerAddress2());
            writeIfNotEmpty(out, label("") + about.getInstallerAddress3());
            out.println(label("Support: ") + about.getSupportName());
            writeIfNotEmpty(out, label("") + about.getSupportAddress1());
            writeIfNotEmpty(out, label("") + about.getSupportAddress2());
            writeIfNotEmpty(out, label("") + about.getSupportAddress3());
        }
    }

    // skips lines that contain only whitespace
    private void writeIfNotEmpty(PrintWriter out, String s) {
        // A null value is concatenated as the text "null", which is not blank and so is printed.
        if (!s.isBlank()) out.println(s);
    }

    public void writeDbHistory(PrintWriter out) {
        writeHeader(out, "Database History");

        List<CoreDB.HistoryEntry> entries = null;
        try {
            entries = CoreDatabaseServer.getCoreDB().selectAllHistoryEntries();
        } catch (DatabaseException e) {
            // The query failure is written into the report and the method returns, so the sections
            // after it still run.
            out.println("Exception executing query: " + e.getMessage());
            return;
        }

        // DateFormat.getInstance gives a SHORT date and time format for the default locale.
        DateFormat df = DateFormat.getInstance();

        for (CoreDB.HistoryEntry entry : entries) {
            // date padded to 17, build padded to 24, then operation; text on the next line
            out.print(CJIO.formatToLength(df.format(entry.date), 17, true));
            out.print("   ");
            out.print(CJIO.formatToLength(entry.build, 24, true));
            out.print("   ");
            out.println(entry.operation);
            out.println(entry.text);
            out.println();
        }
    }

    public void writeUpdateInfo(PrintWriter out) throws Exception {

        UpdateManager updMgr = UpdateManagerFactory.getSingletonInstance();
        if (!updMgr.haveAnyUpdatesBeenApplied()) {
            writeHeader(out, "Updates");
            out.println("No updates have been applied");
            return;
        }
        // Service packs are skipped.
        for (UpdateType updateType : UpdateType.values()) {
            if (updateType != UpdateType.ServicePack) {

                // Types are visited in UpdateType declaration order, and any exception from the
                // update manager propagates to writeSummary.
                List<UpdateInfo> updatesByType = updMgr.getUpdateInfo().getSortedUpdateInfoOfType(updateType);

                String name = updateType.name();
                if (updateType == UpdateType.Patch) {
                    // The suffix "umulative.update" matches both "Cumulative.update" and
                    // "cumulative.update"; those patches get their own "Cumulative" section ahead
                    // of the remaining patches.
                    List<UpdateInfo> cumulativeUpdates = updatesByType.stream()
                            .filter(updateInfo -> updateInfo.getFileName().endsWith("umulative.update"))
                            .collect(Collectors.toList());
                    List<UpdateInfo> patchUpdates = updatesByType.stream()
                            .filter(updateInfo -> !updateInfo.getFileName().endsWith("umulative.update"))
                            .collect(Collectors.toList());
                    writeUpdatesForType(out, cumulativeUpdates, "Cumulative");
                    writeUpdatesForType(out, patchUpdates, "Patch");
                } else {
                    writeUpdatesForType(out, updatesByType, name);
                }
            }
        }
    }

    private void writeUpdatesForType(PrintWriter out, List<UpdateInfo> updatesByType, String name) {
        // An empty list writes nothing, not even a header, so update types with no entries leave
        // no trace in the report.
        if (updatesByType.size() > 0) {
            writeHeader(out, "Updates of type: " + name);
            out.println();
            for (UpdateInfo nextUpdInfo : updatesByType) {
                String notesText = nextUpdInfo.getNotes();
                // Notes stored as the literal text "null", in any letter case, are replaced with a
                // readable message.
                if ("null".equalsIgnoreCase(notesText))
                    notesText = "No notes available.";
                out.println("Update : " + nextUpdInfo.getFileName());
                out.println("Created: " + nextUpdInfo.getCreatedDate());
                out.println("Applied: " + nextUpdInfo.getDateApplied());
                out.println("Notes  : " + notesText);
                out.println();
            }
        }
    }

    private void writeHeader(PrintWriter out, String text) {
        // Centers the text between runs of '=' in a 50-character line: "Updates" (7 characters)
        // gives extra 41, left 20 and right 21, so 20 + 9 + 21 = 50. Text longer than 48
        // characters makes extra negative, and no '=' is printed.
        int extra = 50 - (text.length() + 2);
        int left = extra / 2;
        int right = extra - left;
        while (left-- > 0) out.print('=');
        out.print(' ');
        out.print(text);
        out.print(' ');
        while (right-- > 0) out.print('=');
        out.println();
    }
}
