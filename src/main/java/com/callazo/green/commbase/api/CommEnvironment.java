/*
 * Static access point through which communication code logs, reads configuration, checks feature
 * flags and gets device identity. Four pluggable components sit behind it. Each starts as an
 * anonymous implementation that uses only the interfaces' default methods, until init or a setter
 * replaces it. Every other method forwards to the current component. With the defaults, logging
 * goes to standard output, the property getters return the caller's default, and setProperty does
 * nothing.
 */
package com.callazo.green.commbase.api;

import java.io.File;
import java.util.Properties;

public class CommEnvironment {
    /**
     * These are static fields with no null checks, so passing null to init or a setter makes later
     * forwarding calls throw NullPointerException.
     */
    private static ICommLogger commLogger = new ICommLogger() {};
    private static CommConfig commConfig = new CommConfig() {};
    private static CommFeatures commFeatures = new CommFeatures() {};
    private static CommDeviceInfo commDeviceInfo = new CommDeviceInfo() {};

    private CommEnvironment() {}

    /**
     * Replaces all four components at once; use the single setters to swap one while keeping the
     * others.
     */
    public static void init(ICommLogger commLogger, CommConfig commConfig, CommFeatures commFeatures, CommDeviceInfo commDeviceInfo) {
        CommEnvironment.commLogger = commLogger;
        CommEnvironment.commConfig = commConfig;
        CommEnvironment.commFeatures = commFeatures;
        CommEnvironment.commDeviceInfo = commDeviceInfo;
    }

    public static void setCommLogger(ICommLogger commLogger) {
        CommEnvironment.commLogger = commLogger;
    }

    public static void setCommConfig(CommConfig commConfig) {
        CommEnvironment.commConfig = commConfig;
    }

    public static void setCommFeatures(CommFeatures commFeatures) {
        CommEnvironment.commFeatures = commFeatures;
    }

    public static void setCommDeviceInfo(CommDeviceInfo commDeviceInfo) {
        CommEnvironment.commDeviceInfo = commDeviceInfo;
    }

    /**
     * Only the logger is closed; the default logger's close does nothing.
     */
    public static void close() {
        commLogger.close();
    }

    public static void logError(int errorNum, String msg) {
        commLogger.logError(errorNum, msg);
    }

    public static void logInfo(int infoNum, String msg) {
        commLogger.logInfo(infoNum, msg);
    }

    public static void writeBACnetDebugError(String msg, Throwable ex) {
        commLogger.writeBACnetDebugError(msg, ex);
    }

    public static void writeCMnetDebugError(String msg, Throwable ex) {
        commLogger.writeCMnetDebugError(msg, ex);
    }

    public static void writeCcnDebugError(String msg, Throwable ex) {
        commLogger.writeCcnDebugError(msg, ex);
    }

    public static void fatalError(String msg) {
        commLogger.fatalError(msg);
    }

    public static void logFault(String msg, Throwable ex) {
        commLogger.logFault(msg, ex);
    }

    /**
     * Example with the default config: getIntProperty("timeout", 30) returns 30 whatever the key.
     */
    public static int getIntProperty(String key, int defValue) {
        return commConfig.getIntProperty(key, defValue);
    }

    public static String getProperty(String key, String defValue) {
        return commConfig.getProperty(key, defValue);
    }

    public static boolean getBoolProperty(String key, boolean defValue) {
        return commConfig.getBoolProperty(key, defValue);
    }

    public static void setProperty(String key, String value) {
        commConfig.setProperty(key, value);
    }

    /**
     * The default config ignores protocolName and returns defValue; the capture and simulator
     * directories default to the relative path ".".
     */
    public static String getCaptureFileName(String protocolName, String defValue) {
        return commConfig.getCaptureFileName(protocolName, defValue);
    }

    public static File getCaptureDir() {
        return commConfig.getCaptureDir();
    }

    public static File getSimulatorDir() {
        return commConfig.getSimulatorDir();
    }

    public static Properties getStaticBindings() {
        return commConfig.getStaticBindings();
    }

    public static boolean isAOpen() {
        return commFeatures.isAOpen();
    }

    public static boolean doesRnetListening() {
        return commFeatures.doesRnetListening();
    }

    public static boolean doesLocalAccessListening() {
        return commFeatures.doesLocalAccessListening();
    }

    public static boolean doesBACnetProtocol() {
        return commFeatures.doesBACnetProtocol();
    }

    public static boolean doesBACnetEvents() {
        return commFeatures.doesBACnetEvents();
    }

    /**
     * The default device info reports vendor id 0, the name "device" and empty strings for the
     * other text fields.
     */
    public static int getVendorId() {
        return commDeviceInfo.getVendorId();
    }

    public static String getModelName() {
        return commDeviceInfo.getModelName();
    }

    public static String getDeviceName() {
        return commDeviceInfo.getDeviceName();
    }

    public static String getDeviceDescription() {
        return commDeviceInfo.getDeviceDescription();
    }

    public static String getVendorNameInSystemLanguage() {
        return commDeviceInfo.getVendorNameInSystemLanguage();
    }

    public static String getSoftwareVersion() {
        return commDeviceInfo.getSoftwareVersion();
    }
}
