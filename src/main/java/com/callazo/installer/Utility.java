package com.callazo.installer;

import com.install4j.api.Util;
import com.install4j.api.context.Context;
import com.install4j.api.context.ProgressInterface;

import java.awt.Component;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Shared helpers of the installer actions and screens: the options document that configures
 * them ("installer-options.xml" on the installer's class path), messages, file copies and
 * installer/compiler variables.
 */
public class Utility
{
    public static final String OPTIONS_RESOURCE = "installer-options.xml";
    public static final String BANNER_RESOURCE = "installer-banner.png";

    private static Document optionsDocument;
    private static boolean optionsRead = false;

    private Utility()
    {
    }

    /**
     * The options document, read once. Null (and a logged error) when the resource is missing or
     * malformed; callers report "Did not find options" themselves.
     */
    public static synchronized Document getOptionsDocument()
    {
        if (!optionsRead)
        {
            optionsRead = true;
            InputStream in = Utility.class.getClassLoader().getResourceAsStream(OPTIONS_RESOURCE);
            if (in == null)
            {
                Util.logError(null, "Installer options resource " + OPTIONS_RESOURCE + " not found");
                return null;
            }
            try
            {
                optionsDocument = parse(in);
            }
            catch (Exception e)
            {
                Util.logError(null, "Cannot read installer options: " + e.getMessage());
                optionsDocument = null;
            }
            finally
            {
                closeQuietly(in);
            }
        }
        return optionsDocument;
    }

    static Document parse(InputStream in) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(in);
    }

    /**
     * Logs the message and shows it to the user (in unattended or console mode install4j prints
     * it instead).
     */
    public static void reportMessage(Context context, String message)
    {
        Util.logError(null, message);
        Util.showErrorMessage(message);
    }

    /**
     * @return false (after reporting the message) when the value is null or blank
     */
    public static boolean validateNonBlankString(Context context, String value, String message)
    {
        if (value == null || value.trim().length() == 0)
        {
            reportMessage(context, message);
            return false;
        }
        return true;
    }

    /**
     * The file at a path relative to the installation directory; null (after reporting the
     * message) when the path is blank.
     */
    public static File convertToRequiredDestinationFile(Context context, String relativePath, String errorMessage)
    {
        if (!validateNonBlankString(context, relativePath, errorMessage))
            return null;
        return new File(context.getInstallationDirectory(), relativePath);
    }

    /**
     * A path relative to the directory the installer runs from (installer variable
     * sys.installerDir), or else to the installation directory. Absolute paths stay as given.
     */
    public static File getRelativeFile(Context context, String path, boolean relativeToInstaller)
    {
        File file = new File(path);
        if (file.isAbsolute())
            return file;
        if (relativeToInstaller)
        {
            Object installerDir = context.getVariable("sys.installerDir");
            return new File(installerDir == null ? new File(".") : new File(installerDir.toString()), path);
        }
        return new File(context.getInstallationDirectory(), path);
    }

    public static void copySingleFile(Context context, String description, File source, File destination) throws IOException
    {
        status(context, description);
        File parent = destination.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Cannot create directory " + parent);
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Copies a stream (e.g. an embedded resource) to a file and closes it. A null stream or a
     * failed copy is reported rather than thrown.
     */
    public static void copyStream(Context context, String description, InputStream in, File destination)
    {
        if (in == null)
        {
            reportMessage(context, description + ": source not found");
            return;
        }
        status(context, description);
        try
        {
            File parent = destination.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs())
                throw new IOException("Cannot create directory " + parent);
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            reportMessage(context, description + " failed: " + e.getMessage());
        }
        finally
        {
            closeQuietly(in);
        }
    }

    public static String getApplicationName(Context context)
    {
        return context.getCompilerVariable("sys.fullName");
    }

    public static String getApplicationVersion(Context context)
    {
        return context.getCompilerVariable("sys.version");
    }

    /**
     * Build time stamp the installer project defines as compiler variable "buildTime"; null when
     * it defines none.
     */
    public static String getBuildTime(Context context)
    {
        String buildTime = context.getCompilerVariable("buildTime");
        return buildTime == null || buildTime.trim().length() == 0 ? null : buildTime.trim();
    }

    /**
     * The program group chosen so far, else the application name.
     */
    public static String getProgramGroup(Context context)
    {
        Object group = context.getVariable("sys.programGroupDir");
        if (group != null && group.toString().length() > 0)
            return group.toString();
        return getApplicationName(context);
    }

    /**
     * Spaces in install paths are only allowed on Windows; elsewhere they break the shell scripts
     * that start the product.
     */
    public static boolean canPathContainSpaces(Context context)
    {
        return Util.isWindows();
    }

    /**
     * The installer banner image, or an empty label when the installer carries none.
     */
    public static Component getBannerImage(Context context)
    {
        URL url = Utility.class.getClassLoader().getResource(BANNER_RESOURCE);
        return url == null ? new JLabel() : new JLabel(new ImageIcon(url));
    }

    /**
     * Wraps a component so that box layouts place it on the left.
     */
    public static JComponent leftJustifyComponent(Component component)
    {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        panel.add(component);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        return panel;
    }

    private static void status(Context context, String message)
    {
        ProgressInterface progress = context == null ? null : context.getProgressInterface();
        if (progress != null)
            progress.setStatusMessage(message);
        Util.logInfo(null, message);
    }

    private static void closeQuietly(InputStream in)
    {
        try
        {
            if (in != null)
                in.close();
        }
        catch (IOException ignored)
        {
        }
    }
}
