/*
 * Gathers the data for an about view: sorted JVM system properties and version text, heap and
 * processor figures, and licence details. SystemResourceCalculator is stateful.
 * calculateResourceUsages or calculateUptime refreshes the current figures, and each getter
 * records the value it returns as the last one shown. The diff methods compare the current figure
 * against that record, so a caller can redraw only what changed. LicenseInfo reads every licence
 * value once in its constructor and formats them as text, HTML or label and value rows.
 */
package com.callazo.green.common;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class CJAboutHelper {

    public static class JvmInfo {
        public Object[][] getOrderedJavaProperties() {
            final Properties p = System.getProperties();
            // Copying the keys into a TreeSet sorts them, so rows come out in key order.
            final Set<Object> keySet = new TreeSet<Object>(p.keySet());
            return propertiesToArrayByKeys(p, keySet);
        }
    
        private static Object[][] propertiesToArrayByKeys(final Properties p, final Set keySet) {
            // One row per key, with the key in column 0 and its value in column 1; each key is
            // cast to String for the lookup.
            final Object[][] rowData = new Object[keySet.size()][2];
            int i = 0;
            for (final Object key : keySet) {
                rowData[i][0] = key;
                rowData[i++][1] = p.getProperty((String) key);
            }
            return rowData;
        }
    
        public String getJvmInfoText() {
            return "Java VM Information:  " + System.getProperty("java.vendor") + " " + System.getProperty("java.vm.name") + " " + System.getProperty("java.version");
        }

        public String getJvmInfoHTML() {
            return "Java VM Information: <BR>" + System.getProperty("java.vendor") + "<BR>" + System.getProperty("java.vm.name") + " " + System.getProperty("java.version");
        }
    }

    public static class SystemResourceCalculator {
        private final Runtime myRuntime;
        private static final double MEGABYTE = 1024 * 1024 * 1.0;

        /**
         * A change of at least 0.1 MB counts, the same resolution as the one-digit text; the last
         * values start at 0, so after the first calculation any nonzero figure reports a change.
         */
        public boolean diffTotalM() {
            return Math.abs(totalM - lastTotalM) >= .1;
        }

        public boolean diffUsedM() {
            return Math.abs(usedM - lastUsedM) >= .1;
        }

        public boolean diffMaxM() {
            return Math.abs(maxM - lastMaxM) >= .1;
        }

        public boolean diffNumProcs() {
            return numProcs != lastNumProcs;
        }

        /**
         * Unlike the other diff methods, this one also stores the given uptime as current, doing
         * the work of calculateUptime.
         */
        public boolean diffUptime(final long locUptime) {
            uptime = locUptime;
            return uptime != lastUptime;
        }

        /**
         * Last-shown values, updated only by the getters below and never by the calculate methods.
         */
        private double lastTotalM = 0;
        private double lastUsedM = 0;
        private double lastMaxM = 0;

        private int lastNumProcs = 0;
        private long lastUptime = 0;

        private double totalM = 0;
        private double usedM = 0;
        private double maxM = 0;

        private int numProcs = 0;
        private long uptime = 0;
        private long max = 0;

        public SystemResourceCalculator() {
            myRuntime = Runtime.getRuntime();
            // nf is set by an instance field initializer, which runs before this body even though
            // it is declared further down, so it is not null here.
            nf.setMaximumFractionDigits(1);
            nf.setMinimumFractionDigits(1);
        }

        // Estimates the non-heap memory overhead as a fixed fraction of the
        // reported maximum heap, capped at 13369344 bytes.
        private long determineOverhead(final long reportedMax) {
            // A 64 MiB maximum (67108864 bytes) gives about 7424191 bytes of overhead, while 256
            // MiB gives about 29.7 million and is cut to 13369344.
            final double factor = 0.11062906724511931;

            return Math.min((long) (reportedMax * factor), 13369344);
        }

        public void calculateResourceUsages() {
            final long reportedMax = myRuntime.maxMemory();
            final long overhead = determineOverhead(reportedMax);

            // Adding the overhead to total also raises used, since used is total minus free; max
            // gets the same overhead.
            final long total = myRuntime.totalMemory() + overhead;
            final long used = total - myRuntime.freeMemory();
            max = reportedMax + overhead;

            // Dividing by 1048576 converts bytes to megabytes, so 134217728 bytes becomes 128.0.
            totalM = (double) (total) / MEGABYTE;
            usedM = (double) used / MEGABYTE;
            maxM = (double) max / MEGABYTE;
            numProcs = myRuntime.availableProcessors();
        }

        public void calculateUptime(final long locUptime) {
            uptime = locUptime;
        }

        /**
         * These getters, all but getMax, record their value as the last one shown, so reading a
         * figure makes its diff method false until a later calculation moves it.
         */
        public double getTotalM() {
            lastTotalM = totalM;
            return totalM;
        }

        public double getUsedM() {
            lastUsedM = usedM;
            return usedM;
        }

        public double getMaxM() {
            lastMaxM = maxM;
            return maxM;
        }

        public int getNumProcs() {
            lastNumProcs = numProcs;
            return numProcs;
        }

        public long getUptime() {
            lastUptime = uptime;
            return uptime;
        }

        public long getMax() {
            return max;
        }


        final NumberFormat nf = NumberFormat.getNumberInstance();

        public String getUsedMText() {
            return nf.format(getUsedM()) + " MB used";
        }

        public String getTotalMText() {
            return nf.format(getTotalM()) + " MB allocated";
        }

        public String getMaxMText() {
            return getMax() == Long.MAX_VALUE ? "<no maximum limit>" : nf.format(getMaxM()) + " MB maximum";
        }

        public String getNumProcsText() {
            return String.valueOf(getNumProcs());
        }

        public String getUptimeText() {
            return CJIO.buildUptimeText(getUptime(), TimeUnit.MILLISECONDS);
        }
    }

    public static class LicenseInfo {

        Date expirationDate;
        String ownerName;
        String ownerAffil;
        String locationName;
        String locationAddr1;
        String locationAddr2;
        String locationAddr3;
        int maxDevices;
        int totalPoints;
        String enabledFeatures;
        String availFeatures;
        String serialNumber;
        PropertyResource langResource;

        /**
         * All values are read once here for the system locale, so the texts and rows reflect the
         * licence as it stood at construction.
         */
        public LicenseInfo() {
            final Locale systemLocale = LanguageManager.getSystemLocale();
            final String language = systemLocale.toString();
            langResource = new PropertyResource(systemLocale, "main");
            expirationDate = CJProduct.getExpirationDate();
            ownerName = CJProduct.getOwnerName(language);
            ownerAffil = CJProduct.getOwnerAffiliation(language);
            locationName = CJProduct.getLocationName(language);
            locationAddr1 = CJProduct.getLocationAddress1(language);
            locationAddr2 = CJProduct.getLocationAddress2(language);
            locationAddr3 = CJProduct.getLocationAddress3(language);
            maxDevices = CJProduct.getMaxHWDevices();
            totalPoints = CJProduct.getPointLimit();
            enabledFeatures = CJProduct.getEnabledFeatures(language);
            availFeatures = CJProduct.getAvailableFeatures(language);
            serialNumber = CJProduct.getSerialNumber();
        }

        public String getOwnerText() {
            // The affiliation is appended, after a space, only when it is non-empty.
            return langResource.lookup("Licensed_to") + ": " + ownerName + (ownerAffil.length() > 0 ? " " + ownerAffil : "");
        }

        public String getOwnerHTML() {
            return langResource.lookup("Licensed_to") + ":<BR>" + ownerName + (ownerAffil.length() > 0 ? "<BR>" + ownerAffil : "");
        }

        public String getVersionAndDesc() {
            return CJProduct.getBuildVersion() + " " + CJProduct.getBuildDescription();
        }

        public String getVersionAndDescText() {
            return "Version: " + getVersionAndDesc();
        }

        public String getVersionAndDescHTML() {
            return "Version:<BR>" + getVersionAndDesc();
        }

        public List<Object[]> getLicenseProperties() {
            final List<Object[]> propList = new ArrayList<Object[]>();
            final StringBuilder locationSB = new StringBuilder();
            // The location name and the non-empty address lines are joined with newlines into one
            // value.
            locationSB.append(locationName);
            if (locationAddr1.length() > 0) locationSB.append('\n').append(locationAddr1);
            if (locationAddr2.length() > 0) locationSB.append('\n').append(locationAddr2);
            if (locationAddr3.length() > 0) locationSB.append('\n').append(locationAddr3);
            propList.add(new Object[]{langResource.lookup("for_use_at_caption"), locationSB.toString()});
            // Rows of {"\n", ""} separate the groups, and each optional group adds its own
            // separator together with its row.
            propList.add(new Object[]{"\n", ""});
            // The expiry row is left out when there is no expiration date, and the device row when
            // the limit is zero or below.
            if (expirationDate != null) {
                propList.add(new Object[]{langResource.lookup("Expires"), SimpleDateFormat.getDateInstance().format(expirationDate)});
                propList.add(new Object[]{"\n", ""});
            }
            if (maxDevices > 0) {
                propList.add(new Object[]{langResource.lookup("Max_Device_Limit"), Integer.toString(maxDevices)});
                propList.add(new Object[]{"\n", ""});
            }
            // -1 means no point limit and is shown as "unlimited"; any other value is printed as a
            // number.
            propList.add(new Object[]{langResource.lookup("Total_Points"), totalPoints == -1 ? "unlimited" : Integer.toString(totalPoints)});
            propList.add(new Object[]{"\n", ""});
            if (Feature.AboutFeatures.isSupported()) {
                // The comma-separated feature lists become one feature per line.
                propList.add(new Object[]{langResource.lookup("Enabled_Features"), enabledFeatures.replace( ',', '\n' )});
                propList.add(new Object[]{"\n", ""});
                propList.add(new Object[]{langResource.lookup("Available_Features"), availFeatures.replace( ',', '\n' )});
                propList.add(new Object[]{"\n", ""});
            }
            propList.add(new Object[]{langResource.lookup("Serial_Number"), serialNumber});
            return propList;
        }

        public Object[][] getLicenseObjectArray() {
            final List<Object[]> propList = getLicenseProperties();
            // toArray copies the list's own two-element rows into the array, replacing the inner
            // arrays allocated here.
            return propList.toArray(new Object[propList.size()][2]);
        }
    }
}
