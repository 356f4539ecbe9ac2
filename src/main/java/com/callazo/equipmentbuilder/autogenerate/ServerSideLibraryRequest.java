/*
 * Builds a library request from the XML text a client sends: loadRequestFromString reads the
 * library-path, locale and override-latest-version properties into a new instance.
 * AddSalLibraryCommand uses the path to find the file and the flag to decide whether to skip its
 * version check.
 */
package com.callazo.equipmentbuilder.autogenerate;

import com.callazo.green.common.LanguageManager;
import com.callazo.salamander.common.Dom4JUtility;

import java.util.Locale;

import org.dom4j.Element;

/**
 * Encapsulates the request sent by the Equipment Builder Client as an XML string.
 */
public class ServerSideLibraryRequest {
    private String libraryPath;
    private boolean overrideLatestVersion;
    private Locale locale;

    public static ServerSideLibraryRequest loadRequestFromString(String requestAsString){
        Element requestElement = Dom4JUtility.loadXMLDocumentFromString(requestAsString);

        ServerSideLibraryRequest request = new ServerSideLibraryRequest();
        request.setLibraryPath(Dom4JUtility.readPropertyAsString(requestElement, "library-path"));
        request.setLocale(LanguageManager.createLocaleFromString(Dom4JUtility.readPropertyAsString(requestElement, "locale")));
        // When true, an installed library is replaced even if it is newer than the requested one.
        request.setOverrideLatestVersion(Dom4JUtility.readPropertyAsBoolean(requestElement, "override-latest-version"));

        return request;
    }

    /**
     * The locale setter is private, so the locale can only come from parsing.
     */
    private void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getLibraryPath() {
        return libraryPath;
    }

    public void setLibraryPath(String libraryPath) {
        this.libraryPath = libraryPath;
    }

    public boolean isOverrideLatestVersion() {
        return overrideLatestVersion;
    }

    public void setOverrideLatestVersion(boolean overrideLatestVersion) {
        this.overrideLatestVersion = overrideLatestVersion;
    }
}
