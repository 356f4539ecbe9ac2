package com.callazo.green.web.util;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

public class InstallsListGenerator {

    /**
     * Built once by the static initializer and handed out as is by getInstallsFiles, so callers
     * share and can change this one list.
     */
    private static List<InstallsInfo> installsList = new ArrayList<>();
    private static CJProperties availableInstalls = new CJProperties();

    /*
     * static initializer
     */
    static {
        // A missing or unreadable properties file is ignored and leaves the list empty.
        try {
            availableInstalls.load(new File(CJProductDirectories.getWebrootDir(),
                    "/_common/lvl5/downloads/availableinstalls.properties"));
        } catch (IOException e) {
            // no properties file
        }

        List<String> keyList = new ArrayList<>();
        Enumeration keyEnum = availableInstalls.keys();
        while (keyEnum.hasMoreElements()) {
            keyList.add((String) keyEnum.nextElement());
        }
        // Property keys are sorted so the list order follows the key names, not the hashing order
        // of the properties table.
        Collections.sort(keyList);
        for (String key : keyList) {
            addInstall(availableInstalls.getProperty(key));
        }
    }

    /*
     * This class isn't meant to be instantiated
     */
    private InstallsListGenerator() {
    }

    /**
     * get all available install instances
     */
    public static List<InstallsInfo> getInstallsFiles() {
        return installsList;
    }

    /**
     * creates an InstallsInfo instance from provided values and adds it to the installsList
     *
     * @param values - String of url, labelKey, detailKey tokens seperated by ,
     */
    private static void addInstall(String values) {
        // Each value needs at least three comma-separated tokens; fewer throws
        // NoSuchElementException from the static initializer, so the class fails to load. Extra
        // tokens are ignored, and the label and detail fields receive the keys, not resolved text.
        StringTokenizer tokens = new StringTokenizer(values, ",");
        String url = tokens.nextToken();
        String labelKey = tokens.nextToken();
        String detailKey = tokens.nextToken();
        installsList.add(new InstallsInfo(url, labelKey, detailKey));
    }
}
