/*
 * Builds the one shared UpdateManager when the class is first loaded and hands it out through a
 * static getter. Before creating it, the builder registers five anonymous adapters on the
 * WrapperManager singleton for file handling, JDOM element editing, process launching and logging,
 * product information, and XML parsing. Each adapter method forwards straight to a static helper
 * in the common package. The concrete manager class is then loaded by name and created through its
 * no-argument constructor, so this class never refers to that type directly.
 */
package com.callazo.green.update;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.common.ZipUtils;
import com.callazo.green.common.launcher.MonitoredLauncher;
import com.callazo.green.update.wrapper.CJProductWrapper;
import com.callazo.green.update.wrapper.FileHelperWrapper;
import com.callazo.green.update.wrapper.JDomHelperWrapper;
import com.callazo.green.update.wrapper.MonitoredLauncherWrapper;
import com.callazo.green.update.wrapper.WrapperManager;
import com.callazo.green.update.wrapper.XMLHelperWrapper;
import com.callazo.launcher.LaunchException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;

/**
 * Provides a way to get the singleton instance of the UpdateManager
 */
public class UpdateManagerFactory {

    /**
     * Private so the class is used only through its static methods.
     */
    private UpdateManagerFactory() {
    }

    /**
     * Set once during static initialisation, so every caller gets the same instance; if building
     * it throws, class initialisation fails and the class cannot be used.
     */
    private static final UpdateManager MANAGER = makeSingletonInstance();

    @NotNull
    public static UpdateManager getSingletonInstance() {
        // Never null: a failed build stops class loading before this can run.
        return MANAGER;
    }

    /**
     * Create a new instance of the {@link com.callazo.green.update.UpdateManager} using reflection
     * and pass to it the necessary wrappers around {@link com.callazo.green.common.CJProduct},
     * {@link com.callazo.green.common.launcher.MonitoredLauncher}, etc.
     */
    @NotNull
    private static UpdateManager makeSingletonInstance() {
        try {
            // All wrappers are registered on this shared manager before the implementation class
            // is loaded by name below.
            final WrapperManager manager = WrapperManager.getInstance();
            manager.setFileHelperWrapper(new FileHelperWrapper() {
                public void deleteDirectory(File directory) {
                    CJFileUtils.deleteDirectory(directory);
                }

                public void fileCopy(File from, File to, boolean preserveLowerFileTimes, boolean preserveFileTimes) throws IOException {
                    CJFileUtils.fileCopy(from, to, preserveLowerFileTimes, preserveFileTimes);
                }

                public boolean extractEntryToFile(String jarPath, InputStream jarInputStream, File workingDirectory, boolean overallProcessingSuccess) {
                    return ZipUtils.extractEntryToFile(jarPath, jarInputStream, workingDirectory, overallProcessingSuccess);
                }

                public void closeQuiet(Closeable target) {
                    IOUtils.closeQuietly(target);
                }

                public void delete(File target) throws IOException {
                    CJFileUtils.delete(target);
                }

                public InputStream getStreamFromFile(File file) throws IOException {
                    return CJIoUtils.getStreamFromFile(file);
                }
            });
            manager.setjDomHelperWrapper(new JDomHelperWrapper() {
                public Element addChild(Element parent, String childName) {
                    return JDomHelper.addChild(parent, childName);
                }

                public Element addChildWithText(Element parent, String childName, String node) {
                    return JDomHelper.addChildWithText(parent, childName, node);
                }

                public Element replaceChildWithText(Element parent, String childName, String text) {
                    return JDomHelper.replaceChildWithText(parent, childName, text);
                }
            });
            manager.setMonitoredLauncherWrapper(new MonitoredLauncherWrapper() {
                // The helper's LaunchException is converted to an IOException with the original as
                // its cause, so callers only see the exception types this method declares.
                public int execVMForJar(String programName, String vmArgs, String programArgs, StringBuffer errorMessage, StringBuffer standardError) throws IOException, InterruptedException {
                    try {
                        return MonitoredLauncher.execVMForJar(programName, vmArgs, programArgs, errorMessage, standardError);
                    } catch (LaunchException e) {
                        throw new IOException(e);
                    }
                }

                public void logError(String message) {
                    MonitoredLauncher.logError(message);
                }

                public void logError(String message, Throwable throwable) {
                    MonitoredLauncher.logError(message, throwable);
                }
            });
            // The directory getters forward to CJProductDirectories; the other methods forward to
            // CJProduct.
            manager.setProductWrapper(new CJProductWrapper() {
                public void logFault(String message, Throwable throwable) {
                    CJProduct.logFault(message, throwable);
                }

                public String getBuildVersion() {
                    return CJProduct.getBuildVersion();
                }

                public String getDistInstallPair() {
                    return CJProduct.getDistInstallPair();
                }

                public File getBaseDir() {
                    return CJProductDirectories.getBaseDir();
                }

                public boolean isDeveloperIgnoreOverride() {
                    return CJProduct.isDeveloperIgnoreOverride();
                }

                public File getBinDir() {
                    return CJProductDirectories.getBinDir();
                }

                public int getServerRevision() {
                    return CJProduct.getServerRevision();
                }

                public File getPropertiesDir() {
                    return CJProductDirectories.getPropertiesDir();
                }
            });
            manager.setXmlHelperWrapper(new XMLHelperWrapper() {
                public String getSaxParser() {
                    // Returns a fixed parser class name instead of looking one up at runtime.
                    return "org.apache.xerces.parsers.SAXParser";
                }

                public Document JDOMParse(InputStream inputStream) throws JDOMException, IOException {
                    return XMLHelper.JDOMParse(inputStream);
                }
            });
            // Reflection loads the class by its full name, calls its public no-argument
            // constructor and casts the result, so a missing class, a missing constructor or a
            // type that is not an UpdateManager all fail here.
            return (UpdateManager) Class.forName("com.callazo.green.update.UpdateManagerImpl").newInstance();
        } catch (Exception e) {
            // Keeps the original exception as the cause; the message may be null if the cause had
            // none.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
