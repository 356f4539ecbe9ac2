/*
 * Backs a manifest with a JDOM document whose UPDATE-INFO root carries a format version attribute
 * and holds one child element per field. Single values are read as trimmed child text with a
 * default and are written by replacing the child. List fields are stored as repeated children
 * sharing one tag and are rewritten as a whole. validate checks the version range, that the
 * required elements exist and that the created date parses; subclasses supply applyUpdate.
 */
package com.callazo.green.update.manifest;

import com.callazo.green.update.UpdateType;
import com.callazo.green.update.information.UpdateInfoFile;
import com.callazo.green.update.wrapper.WrapperManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ManifestAbstract implements Manifest
{
    /**
     * Holds all manifest state; every accessor reads and writes this document's root element, so
     * the document must have a root before any getter is called.
     */
    @NotNull protected Document doc;
    protected UpdateInfoFile updateInfoFile;

    protected static final String ROOT_ELEMENT_TAG = "UPDATE-INFO";
    protected static final String VERSION_ATTR = "version";
    protected static final String TYPE_TAG = "TYPE";
    protected static final String CREATED_DATE_TAG = "CREATED-DATE";
    protected static final String NOTES_TAG = "NOTES";
    protected static final String FILENAME_TAG = "FILE-NAME";
    protected static final String BUILD_SUPPORTED_TAG = "BUILD-SUPPORTED";
    protected static final String DIST_INSTALL_SUPPORTED_TAG = "DIST-INSTALL-SUPPORTED";

    protected static final String OBSOLETES_UPDATE_TAG = "OBSOLETES-UPDATE";
    protected static final String DELETE = "DELETE";

    /**
     * Starts from an empty document and adds a root marked with LATEST_VERSION, so new manifests
     * are written in the newest format.
     */
    public ManifestAbstract() {
        this(new Document());
        doc.setRootElement(createRootElement(LATEST_VERSION));
    }

    public ManifestAbstract(@NotNull Document doc) {
        this.doc = doc;
        updateInfoFile = UpdateInfoFile.getInstance();
    }

    /**
     * Swaps only the backing document; updateInfoFile keeps the value set by the constructor.
     */
    public void init(@NotNull Document doc) {
        this.doc = doc;
    }

    private static Element createRootElement(int version) {
        Element rootElement = new Element(ROOT_ELEMENT_TAG);
        rootElement.setAttribute(VERSION_ATTR, String.valueOf(version));
        return rootElement;
    }

    /**
     * Checks run in a fixed order and the first failure is thrown: version, dist/install pairs,
     * builds, created date presence, then date format. A missing or non-numeric version attribute
     * reads as -1 and fails as invalid. Only an absent element fails; an empty BUILD-SUPPORTED or
     * DIST-INSTALL-SUPPORTED element passes.
     */
    protected void validate() throws ManifestException {
        int version = getVersion();

        if (version <= 0) throw new ManifestException("Invalid version");
        if (version > LATEST_VERSION) throw new ManifestException("Version not supported");

        if (getText(DIST_INSTALL_SUPPORTED_TAG) == null) {
            throw new ManifestException("Supported Dist/Install Pairs missing");
        }

        if (getText(BUILD_SUPPORTED_TAG) == null) {
            throw new ManifestException("Supported Builds missing");
        }

        String dateString = getText(CREATED_DATE_TAG);
        if (dateString == null) {
            throw new ManifestException("Created Date missing");
        }

        try {
            UpdateInfoFile.parseCreatedDate(dateString);
        }
        catch (ParseException e) {
            throw new ManifestException("Invalid format for Created Date", e);
        }
    }

    @NotNull
    protected Element root() {
        return doc.getRootElement();
    }

    @NotNull
    public UpdateType getType() {
        String typeText = getText(TYPE_TAG, "");
        return UpdateType.valueOf(typeText);
    }

    public void setType(@NotNull UpdateType updateType) {
        setText(TYPE_TAG, updateType.toString());
    }

    /**
     * Returns the attribute describing the version of the manifest format, <b>NOT</b> the version of the update.
     *
     * @return the version
     */
    public int getVersion() {
        // parseInt throws NumberFormatException for a null or non-numeric value, so a missing
        // attribute yields -1.
        String versionStr = root().getAttributeValue(VERSION_ATTR);
        try	{
            return Integer.parseInt(versionStr);
        }
        catch (NumberFormatException e)	{
            return -1;
        }
    }

    @NotNull
    public Date getCreatedDate() {
        try	{
            String date = getText(CREATED_DATE_TAG, "");
            return UpdateInfoFile.parseCreatedDate(date);
        }
        catch (ParseException e) {
            // A date that cannot be parsed reads as the epoch, which puts the update first when
            // Updater sorts candidates by date.
            return new Date(0);
        }
    }

    public void setCreatedDate(@NotNull Date date) {
        setText(CREATED_DATE_TAG, UpdateInfoFile.PRECISE_CREATED_DATE_FORMAT.format(date));
    }

    @NotNull
    public String getNotes() {
        return getText(NOTES_TAG, "Update notes missing.");
    }

    public void setNotes(@NotNull String notes) {
        setText(NOTES_TAG, notes);
    }

    @NotNull
    public String getFileName() {
        return getText(FILENAME_TAG, "Update file name missing");
    }

    public void setFileName(@NotNull String filename) {
        setText(FILENAME_TAG, filename);
    }

    @NotNull
    public List<String> getBuildsSupported() {
        return getList(BUILD_SUPPORTED_TAG);
    }

    public void setBuildsSupported(@NotNull List<String> builds) {
        setList(BUILD_SUPPORTED_TAG, builds);
    }

    public boolean isBuildSupported(@NotNull String build) {
        for(String supportedBuild : getBuildsSupported()) {
            // A trailing * turns the entry into a prefix match: "5.2.*" matches build "5.2.17"
            // through the prefix "5.2.", and a bare "*" matches every build; without it the build
            // must be equal.
            if (supportedBuild.endsWith("*")) {
                if (build.startsWith(supportedBuild.substring(0, supportedBuild.length() - 1))) return true;
            }
            else {
                if (build.equals(supportedBuild)) return true;
            }
        }
        return false;
    }

    @NotNull
    public List<String> getDistInstallPairsSupported() {
        return getList(DIST_INSTALL_SUPPORTED_TAG);
    }

    public boolean isDistInstallPairSupported(String pair) {
        for(String nextSupportedPair : getDistInstallPairsSupported()) {
            // Exact, case-sensitive match; a null pair never matches because equals(null) is
            // false.
            if (nextSupportedPair.equals(pair)) return true;
        }
        return false;
    }

    public void setDistInstallPairsSupported(@NotNull List<String> pairs) {
        setList(DIST_INSTALL_SUPPORTED_TAG, pairs);
    }

    @NotNull
    public List<String> getObsoleteUpdateDescriptions() {
        return getList(OBSOLETES_UPDATE_TAG);
    }

    public void setObsoleteUpdateDescriptions(@NotNull List<String> descriptions) {
        setList(OBSOLETES_UPDATE_TAG, descriptions);
    }

    @Nullable
    protected String getText(@NotNull String tag) {
        // getChildTextTrim returns null only when no child with this tag exists; with several such
        // children, the first one's text is used.
        return root().getChildTextTrim(tag);
    }

    @NotNull
    protected String getText(@NotNull String tag, @NotNull String defaultValue) {
        String text = getText(tag);
        return text == null ? defaultValue : text;
    }

    protected void setText(@NotNull String tag, @NotNull String text) {
        WrapperManager.getInstance().getjDomHelperWrapper().replaceChildWithText(root(), tag, text);
    }

    @NotNull
    private List<String> getList(@NotNull String tag) {
        // Collects the trimmed text of every direct child with this tag in document order, giving
        // an empty list when there are none.
        List<Element> elements = root().getChildren(tag);
        List<String> results = new ArrayList<String>(elements.size());
        for (Element element : elements)
            results.add(element.getTextTrim());
        return results;
    }

    protected void setList(@NotNull String tag, @NotNull List<String> list) {
        // Existing children with this tag are removed first, so the list replaces rather than
        // extends; an empty list removes them all, after which validate fails for the builds or
        // pairs tags.
        root().removeChildren(tag);
        for (String item : list) {
            WrapperManager.getInstance().getjDomHelperWrapper().addChildWithText(root(), tag, item);
        }
    }

    public String toString() {
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        return outputter.outputString(doc);
    }

    @NotNull
    public List<String> getItemsToDelete() {
        return getList(DELETE);
    }

    @NotNull
    public void setItemsToDelete(List<String> itemsToDelete) {
        setList(DELETE, itemsToDelete);
    }

}
