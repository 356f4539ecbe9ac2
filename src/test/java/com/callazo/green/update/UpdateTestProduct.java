/*
 * Sets up a throwaway product install for update tests and writes update archives for it. The
 * constructor writes family.properties (build, dist, inst) under baseDir/resources/properties.
 * install() then gives the WrapperManager singleton test versions of its file, JDOM, launcher,
 * product and XML helpers, all bound to this instance's directories. Those helpers share the
 * errors list, which gathers what they log so tests can read it. The static writeUpdate and
 * patchManifest methods build the zip and manifest text that a test drops where updates are looked
 * for.
 */
package com.callazo.green.update;

import com.callazo.green.update.wrapper.CJProductWrapper;
import com.callazo.green.update.wrapper.FileHelperWrapper;
import com.callazo.green.update.wrapper.JDomHelperWrapper;
import com.callazo.green.update.wrapper.MonitoredLauncherWrapper;
import com.callazo.green.update.wrapper.WrapperManager;
import com.callazo.green.update.wrapper.XMLHelperWrapper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Test fixture: a product installed in a temporary directory, wired into WrapperManager in place
 * of the common product classes, plus a writer of update files.
 */
public class UpdateTestProduct
{
    /**
     * Root of the fake product; getBaseDir returns it and getBinDir resolves bin under it.
     */
    public final File baseDir;
    /**
     * Always baseDir/resources/properties, made by the constructor and returned by
     * getPropertiesDir.
     */
    public final File propertiesDir;
    /**
     * Collects, in call order, every message passed to the installed logError and logFault
     * methods.
     */
    public final List<String> errors = new ArrayList<>();

    /**
     * Nothing is written under baseDir except the properties directory and family.properties;
     * build, dist and inst are stored under product.build, family.dist and family.inst.
     */
    public UpdateTestProduct(File baseDir, String build, String dist, String inst) throws IOException
    {
        this.baseDir = baseDir;
        this.propertiesDir = new File(baseDir, "resources/properties");
        // Directories already there are fine; if they cannot be made, the newOutputStream call
        // below fails with an IOException.
        propertiesDir.mkdirs();
        Properties family = new Properties();
        family.setProperty("product.build", build);
        family.setProperty("family.dist", dist);
        family.setProperty("family.inst", inst);
        // The stream is closed by try-with-resources even when store throws; a null comment leaves
        // out the comment line but Properties.store still writes its timestamp line.
        try (java.io.OutputStream out = Files.newOutputStream(new File(propertiesDir, "family.properties").toPath()))
        {
            family.store(out, null);
        }
    }

    /**
     * Each wrapper is an anonymous class that closes over this instance, so a second fixture's
     * install sends later calls to that fixture's directories and errors list.
     */
    public void install()
    {
        WrapperManager manager = WrapperManager.getInstance();
        manager.setFileHelperWrapper(new FileHelperWrapper()
        {
            public void deleteDirectory(File directory)
            {
                FileUtils.deleteQuietly(directory);
            }

            public void fileCopy(File from, File to, boolean preserveLowerFileTimes, boolean preserveFileTimes) throws IOException
            {
                // A directory is copied as a whole tree. A single file needs its parent made first
                // because Files.copy does not create directories. Both preserve flags are ignored.
                if (from.isDirectory())
                    FileUtils.copyDirectory(from, to);
                else
                {
                    to.getParentFile().mkdirs();
                    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }

            // The entry's stream is copied to workingDirectory/jarPath, overwriting any file
            // there. The method returns true on success and false on IOException, ignores the ok
            // argument and leaves the stream open.
            public boolean extractEntryToFile(String jarPath, InputStream in, File workingDirectory, boolean ok)
            {
                File target = new File(workingDirectory, jarPath);
                target.getParentFile().mkdirs();
                try
                {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return true;
                }
                catch (IOException e)
                {
                    return false;
                }
            }

            public void closeQuiet(Closeable target)
            {
                try
                {
                    // A null target is skipped and a failing close is swallowed.
                    if (target != null) target.close();
                }
                catch (IOException ignored)
                {
                }
            }

            public void delete(File target) throws IOException
            {
                // Unlike deleteDirectory above, FileUtils.forceDelete throws when the target is
                // missing or cannot be deleted.
                FileUtils.forceDelete(target);
            }

            public InputStream getStreamFromFile(File file) throws IOException
            {
                return Files.newInputStream(file.toPath());
            }
        });
        manager.setjDomHelperWrapper(new JDomHelperWrapper()
        {
            public Element addChild(Element parent, String childName)
            {
                Element child = new Element(childName);
                parent.addContent(child);
                return child;
            }

            public Element addChildWithText(Element parent, String childName, String text)
            {
                return addChild(parent, childName).setText(text);
            }

            // Removes every child with that name, then appends a single new one at the end of the
            // parent's content, so its position among siblings can change.
            public Element replaceChildWithText(Element parent, String childName, String text)
            {
                parent.removeChildren(childName);
                return addChildWithText(parent, childName, text);
            }
        });
        manager.setMonitoredLauncherWrapper(new MonitoredLauncherWrapper()
        {
            public int execVMForJar(String programName, String vmArgs, String programArgs, StringBuffer errorMessage, StringBuffer standardError)
            {
                // Anything in an update run that launches a JVM fails here with this exception.
                throw new UnsupportedOperationException();
            }

            public void logError(String message)
            {
                errors.add(message);
            }

            public void logError(String message, Throwable throwable)
            {
                errors.add(message + ": " + throwable);
            }
        });
        manager.setProductWrapper(new CJProductWrapper()
        {
            public void logFault(String message, Throwable throwable)
            {
                errors.add(message);
            }

            public String getBuildVersion()
            {
                // Build version and dist-install pair are empty strings here, whatever
                // family.properties holds.
                return "";
            }

            public String getDistInstallPair()
            {
                return "";
            }

            public File getBaseDir()
            {
                return baseDir;
            }

            public boolean isDeveloperIgnoreOverride()
            {
                return false;
            }

            public File getBinDir()
            {
                return new File(baseDir, "bin");
            }

            public int getServerRevision()
            {
                // Server revision is fixed at 0 and the developer override is off.
                return 0;
            }

            public File getPropertiesDir()
            {
                return propertiesDir;
            }
        });
        manager.setXmlHelperWrapper(new XMLHelperWrapper()
        {
            public String getSaxParser()
            {
                // No parser class is named; JDOMParse below uses a default SAXBuilder.
                return null;
            }

            public Document JDOMParse(InputStream inputStream) throws org.jdom.JDOMException, IOException
            {
                return new SAXBuilder().build(inputStream);
            }
        });
    }

    /**
     * Writes an update archive: META-INF/manifest.xml (when manifestXml is not null) plus the
     * given product files (name, content pairs).
     */
    public static File writeUpdate(File file, String manifestXml, String... nameContentPairs) throws IOException
    {
        // The archive's parent directory is created first; the file is overwritten if it exists.
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file.toPath())))
        {
            if (manifestXml != null)
            {
                // The manifest, when given, is the first entry, so the zip is laid out as manifest
                // then product files.
                out.putNextEntry(new ZipEntry(UpdateManager.MANIFEST_ENTRY));
                out.write(manifestXml.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
            // Even indexes are entry names and odd indexes their UTF-8 contents:
            // ("webroot/fixed.txt", "new") gives one 3-byte entry. An odd-length array throws
            // ArrayIndexOutOfBoundsException on its last name.
            for (int i = 0; i < nameContentPairs.length; i += 2)
            {
                out.putNextEntry(new ZipEntry(nameContentPairs[i]));
                out.write(nameContentPairs[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * Values are pasted into the version-2 Patch manifest without XML escaping, so builds such as
     * "8.0*" and pairs such as "A:B" land verbatim in BUILD-SUPPORTED and DIST-INSTALL-SUPPORTED,
     * and a value holding < or & yields malformed XML.
     */
    public static String patchManifest(String fileName, String builds, String distInstall)
    {
        return "<UPDATE-INFO version=\"2\"><TYPE>Patch</TYPE><CREATED-DATE>2024-05-01 10:00:00</CREATED-DATE>"
               + "<NOTES>Fixes the thing</NOTES><FILE-NAME>" + fileName + "</FILE-NAME><DESCRIPTION>Fix one</DESCRIPTION>"
               + "<BUILD-SUPPORTED>" + builds + "</BUILD-SUPPORTED><DIST-INSTALL-SUPPORTED>" + distInstall + "</DIST-INSTALL-SUPPORTED>"
               + "</UPDATE-INFO>";
    }
}
