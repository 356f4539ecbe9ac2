package com.callazo.green.builder.foundation.serialization;

import com.callazo.green.builder.common.BuilderConstants;
import com.callazo.green.builder.common.PropertyHelper;
import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.ViewBuilderInputterInteraction;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.toolscommon.serialization.foundation.XmlAttributeHelper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;
import org.jdom.Namespace;

public class CJVSerializer {

    /**
     * These are public non-final statics, so any caller can reassign them.
     */
    public static String CJV20_TRANSLATION = "cjv2.0";
    public static String ERROR_ENTRY = "errors.txt";
    public static String WARNING_ENTRY = "warnings.txt";

    // static helpers for referring to resources inside a CJV
    public static String VIEW_FILE_RESOURCES_DIRECTORY = "resources";
/**
 * The name of the CJV entry containing the preview image.
 */
    public static String PREVIEW_ENTRY = CJVSerializerNamespace.getPREVIEW_ENTRY();

/**
 * The xml namespace for the CJV file
 */
    public static Namespace XMLNS = CJVSerializerNamespace.getXMLNS();


    /**
     * An old xml namespace for the NextStage file (for backwards compatibility).
     */
    public static Namespace VIEW_BUILDER_10_NS = Namespace.getNamespace("http://www.callazo.com/cjv1.0");

    /**
     * An old xml namespace for the BacView file (for backwards compatibility).
     */
    public static Namespace BACVIEW_NS = Namespace.getNamespace("http://www.callazo.com/bacview1.0");

    private static XmlAttributeHelper attributeHelper = new XmlAttributeHelper();

    /**
     * Returns null on a null file, any failure, a missing preview, or when the file has encrypted
     * entries and edit permission is denied.
     */
    public static BufferedImage extractPreview(File cjvFile) {
        if (cjvFile == null) return null;

        boolean isPermitted = true;

        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(cjvFile))) {
            SecureSignedZipStreamDataInputter dud = new SecureSignedZipStreamDataInputter(zipIn,new ViewBuilderInputterInteraction());
            try {
                if (dud.hasEncryptedEntries()) {
                    isPermitted = Manager.isPermitted(PermissionsType.PermitEdit, cjvFile,
                            ProcessIdentity.Views);
                }

                if (isPermitted) {
                    EntryInputStreamInfo in = dud.getInputStream(PREVIEW_ENTRY);

                    try (InputStream inputStream = in.inputStream) {
                        return ImageIO.read(inputStream);
                    }
                }
            } finally {
                // Closes the inputter even when the read returns early or throws; the zip stream
                // is closed separately afterwards by try-with-resources.
                dud.close();
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

/**Creates a relative path from a File
 * tries to create a path underneath certain special locations, i.e. into #system#\linked_resources or _common
 *
 * @param fileToLink the file
 * @return a string describing the file
 */
    public static String convertFileToLinkedCJVPath(File fileToLink) {
        String result = null;
        String path = fileToLink.getPath();

        // Paths already in relative CJV form are kept unchanged.
        if (path.startsWith("resources") || path.startsWith(BuilderConstants.UP_TO_COMMON) || path.startsWith("linked_resources")){
            result = path;
        } else if (CJFileUtils.isDescendantOfFile(new File(PropertyHelper.getWebroot(), "_common"), fileToLink)){
            result = BuilderConstants.UP_TO_COMMON + File.separator + getRelativePathUnderneathDirectory(new File(PropertyHelper.getWebroot(), "_common"), fileToLink);
        } else {
            // Files outside _common and outside a system's linked_resources give null.
            File systemFile = getSystemDirectoryOfLinkedResource(fileToLink);
            if (systemFile != null){
                result = getRelativePathUnderneathDirectory(systemFile, fileToLink);
            }
        }

        if (result != null){
            // Stored paths always use forward slashes, whatever the platform separator.
            result = result.replace('\\', '/');
        }
        return result;
    }

    /**
     * Returns the relative path from startingDirectory to endingFile
     * @param startingDirectory a directory to start from
     * @param endingFile a file inside startingDirectory
     * @return the relative path from startingDirectory to endingFile
     */
    private static String getRelativePathUnderneathDirectory(File startingDirectory, File endingFile) {
        try {
            String startPath = startingDirectory.getCanonicalPath();
            String endPath = endingFile.getCanonicalPath();

            // The +1 skips the separator after the start directory; for example, start
            // "/w/_common" and end "/w/_common/a.png" give "a.png". This assumes endingFile really
            // lies under startingDirectory.
            return endPath.substring(startPath.length() + 1, endPath.length());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

/**
 * @param linkedPath the path shown in the CJV
 * @return An absolute path which a file can be loaded from, or the path itself if it was embedded
 */
    public static String convertLinkedCJVPathToAbsolutePath(String linkedPath) {
        if (linkedPath == null || ResourceDirector.isEmbeddedPath(linkedPath)){
            return linkedPath;
        }
        // The existence check uses the path before %20 is unescaped.
        File file = new File(linkedPath);

        linkedPath = unescapeCJVPath(linkedPath);
        String swappedSeparatorPath = linkedPath.replace('/', File.separatorChar);
        if (!file.exists()) {
            if (swappedSeparatorPath.startsWith(BuilderConstants.UP_TO_COMMON)){
                // Strips the UP_TO_COMMON prefix and resolves the remainder under the webroot's
                // _common directory.
                linkedPath = swappedSeparatorPath.substring(BuilderConstants.UP_TO_COMMON.length());
                linkedPath = new File(PropertyHelper.getWebroot(), "_common" + File.separator + linkedPath).getAbsolutePath();
            } else if (!swappedSeparatorPath.startsWith(PropertyHelper.getWebroot().getPath())){
                linkedPath = PropertyHelper.getWebroot() + File.separator + swappedSeparatorPath;
            }
        }

        return linkedPath;
    }

    public static String escapeCJVPath(String s){
        if (s != null) {
            // Only spaces are escaped; this is the exact inverse of unescapeCJVPath.
            s = s.replace(" ", "%20");
        }
        return s;
    }

    public static String unescapeCJVPath(String s){
        if (s != null) {
            s = s.replace("%20", " ");
        }
        return s;
    }

    /**
     * Writes the path to elemToPopulate in a way that follows the spec for CJV
     * @param elemToPopulate an XML element to add attributes to
     * @param embeddedPath the embedded path for the in-memory object. So just the name of the image (if it's in the CJV) or the absolute path of the image (if it's linked to some random directory)
     */
    public static void serializeOutImagePath(Element elemToPopulate, String embeddedPath) {
        // When embeddedPath is null or empty, "path" is written as "" and no "bundled" attribute
        // is set.
        String path = "";
        setAttributeValue(elemToPopulate, "embedded-path", embeddedPath);
        
        if(embeddedPath != null && embeddedPath.length() > 0){
            // A resource with a linked location is stored by that linked path and marked not
            // bundled.
            String linkedPath = ResourceDirector.getLinkedImagePath(embeddedPath);
            if (linkedPath != null) {
                path = escapeCJVPath(linkedPath);
                setAttributeValue(elemToPopulate, "bundled", "false");
            } else {
                path = escapeCJVPath(embeddedPath);
                setAttributeValue(elemToPopulate, "bundled", "true");
            }
        }
        setAttributeValue(elemToPopulate, "path", path);
    }

    /**
     * Holds the result of reading an image path: the path in embedded form plus the bundled flag.
     */
    public static class InImagePathInteraction {

        private String path;

        public boolean isBundled() {
            return isBundled;
        }

        private boolean isBundled = true;

        public String getPath() {
            return path;
        }

        InImagePathInteraction(String embeddedPath, boolean isBundled) {
            this.path = embeddedPath;
            this.isBundled = isBundled;
        }
    }

    /**
     * Retrieves an image path from an element from a CJV. All image paths are assured to be in embedded format, with the "bundled" flag set as to whether to actually go to the disk or not
     * @param elemToRead the XML element holding the image path attributes
     * @return the image path and whether it is bundled
     */
    public static InImagePathInteraction serializeInImagePath(Element elemToRead){
        boolean isBundled = true;
        String embeddedPath = elemToRead.getAttributeValue("embedded-path");
        // Only files without an "embedded-path" attribute fall back to the "path" attribute. If
        // neither attribute exists, the path is null and bundled stays true.
        if (embeddedPath == null){
            String path = elemToRead.getAttributeValue("path");
            if (path != null){
                //for backwards compat
                isBundled = ResourceDirector.isEmbeddedPath(path);
                if (!isBundled){
                    embeddedPath = convertLinkedCJVPathToAbsolutePath(path);
                } else {
                    embeddedPath = path;
                }
            }
        } else {
            isBundled = !"false".equals(elemToRead.getAttributeValue("bundled"));
        }
        return new InImagePathInteraction(embeddedPath, isBundled);
    }


    /**
     * Finds the directory representing the system within which a linked resource is stored
     * (the parent of its linked_resources directory) and returns it.
 * @param fileToLink a file path (which may be nonexistant)
 * @return the DIRECTORY (not the path) of its surrounding system
 */
    public static File getSystemDirectoryOfLinkedResource(File fileToLink) {
        File linkedDirectory = fileToLink.getParentFile();
        while ((linkedDirectory != null) && !linkedDirectory.getName().equals("linked_resources")) {
            linkedDirectory = linkedDirectory.getParentFile();
        }
        if (linkedDirectory == null) {
            return null;
        }

        File wouldBeSystemFile = linkedDirectory.getParentFile();
        if (wouldBeSystemFile == null) {
            return null;
        }
        if (!DatabaseProperties.doesFileRepresentSystem(wouldBeSystemFile)) {
            return null;
        }

        return wouldBeSystemFile;
    }

    /**
     * Applies the CJV namespace to the element and all of its descendants.
     */
    public static void setNamespaceRecursively(Element e){
        e.setNamespace(CJVSerializer.XMLNS);
        for (Object childAsObj : e.getChildren()){
            setNamespaceRecursively((Element)childAsObj);
        }
    }

    public static void setAttributeValue(Element el, String attr, String value){
        attributeHelper.setAttributeValue(el,attr,value);
    }

    public static void setAttributeValue(Element el, String attr, int value){
        attributeHelper.setAttributeValue(el,attr,value);
    }

    public static void setAttributeValue(Element el, String attr, double value){
        attributeHelper.setAttributeValue(el,attr,value);
    }

    public static void setAttributeValue(Element el, String attr, boolean value){
        attributeHelper.setAttributeValue(el,attr,value);
    }

    public static void setAttributeColor(Element el, String attr, Color value) {
        attributeHelper.setAttributeValue(el,attr,Style.convertColorToString(value));
    }

    /**
     * Both a missing attribute and an empty one yield defaultColor.
     */
    public static Color getAttributeColor(Element el, String s, Color defaultColor) {
        Color returnColor = defaultColor;
        String colorStr = attributeHelper.getAttributeValue(el, s);
        if (!StringUtils.isEmpty(colorStr)){
            returnColor = Style.convertStringToColor(colorStr);
        }

        return returnColor;
    }

    public static Color getAttributeColor(Element el, String s) {
        return getAttributeColor(el, s, null);
    }

    public static String getAttributeValue(Element el, String attr){
        return attributeHelper.getAttributeValue(el,attr);
    }

    public static String getAttributeValue(Element el, String attr, String def){
        return attributeHelper.getAttributeValue(el,attr,def);
    }

    public static int getAttributeValue(Element el, String attr, int def){
        return attributeHelper.getAttributeValue(el,attr,def);
    }

    public static double getAttributeValue(Element el, String attr, double def){

        return attributeHelper.getAttributeValue(el, attr, def);
    }

    public static boolean getAttributeValue(Element el, String attr, boolean def) {
        return attributeHelper.getAttributeValue(el, attr, def);
    }

    /**
     * A null element gives "" rather than null.
     */
    public static String getText(Element el) {
        String s = "";
        if (el != null) {s = el.getText();}
        return s;
    }
}
