/*
 * Reads and writes BACview views as a namespaced XML document, and on save packs that document,
 * view info and compiled output into one file. Loading runs in two steps: createView checks the
 * namespace and the version flags, builds the view through the subclass factory and may read its
 * properties, then initializeView reads alarms, conditionals and screens in that order. Saving
 * through serializeOut picks an outputter, writes header data, updates revisions, builds the
 * document with generateCJV, writes the info and the document, compiles, closes the file and may
 * extract s37 or kpd files beside it. The forSnapshot, serializeInInteraction and version fields
 * are not declared in this class; they carry state between these calls, and generateCJV resets the
 * version pair before each write.
 */
package com.callazo.green.builder.foundation.serialization.views.bacview;

import com.callazo.green.builder.common.BuilderUtilities;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.serialization.controls.ControlSerializerLibrarian;
import com.callazo.green.builder.foundation.serialization.controls.bacview.compiler.BacviewControlCompilerLibrarian;
import com.callazo.green.builder.foundation.serialization.views.ViewSerializer;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.BacviewCompiler;
import com.callazo.green.builder.foundation.serialization.views.bacview.conditionals.ConditionalSerializerLibrarian;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.bacview.BacviewAlarm;
import com.callazo.green.builder.foundation.view.bacview.BacviewCellPosition;
import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.builder.foundation.view.bacview.BacviewRow;
import com.callazo.green.builder.foundation.view.bacview.BacviewScreen;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.foundation.view.bacview.Condition;
import com.callazo.green.builder.foundation.view.bacview.conditionals.Conditional;
import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.DataOutputterEx;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.green.common.BuilderVersion;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.foundation.languages.LanguageFontRelation;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.green.toolscommon.revision.Revision;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Abstract because subclasses decide which concrete BacviewView is created through
 * createBacviewView; everything else about reading and writing the format is shared here.
 */
public abstract class BacviewViewSerializer extends ViewSerializer
{
    /**
     * The compiler librarian is built after the super call, because it is only needed by this
     * class's save path.
     */
    public BacviewViewSerializer(ViewLibrarian viewLibrarian, LanguageInfo lookup, LanguageFontRelations languageFontRelations, ActuatorsDirector actuatorsDirector, ControlSerializerLibrarian controlSerializerLibrarian)
    {
        super(viewLibrarian, lookup, languageFontRelations, actuatorsDirector, controlSerializerLibrarian);
        // Field initializers run before the constructor body, so this assignment replaces the null
        // from the field declaration.
        controlCompilerLibrarian = new BacviewControlCompilerLibrarian();
    }

    /**
     * Used only by serializeOut, which passes it to BacviewCompiler.compile for saves that are not
     * internal.
     */
    private BacviewControlCompilerLibrarian controlCompilerLibrarian = null;
    /**
     * Turns each conditional element into a Conditional on read, and each Conditional back into an
     * element on write.
     */
    private ConditionalSerializerLibrarian conditionalSerializerLibrarian = new ConditionalSerializerLibrarian();

    /**
     * Conditionals must be read before screens, because condition elements inside rows look up
     * their Conditional by idref in the conditionals director. moveButtons runs last, once every
     * screen and row exists.
     */
    @Override
    public void initializeView(DataInputter dataInputter, View view, Element serializedView, SerializationDirector.SerializeInInteraction serializeInInteraction, boolean forSnapshot)
    {
        // Kept in fields so later steps can use the interaction and the snapshot flag without
        // passing them on.
        this.serializeInInteraction = serializeInInteraction;
        this.forSnapshot            = forSnapshot;

        readInAlarms(serializedView, view);
        // The conditionals element is optional; when it is absent, the director keeps whatever the
        // newly created view already had.
        readInConditionals(serializedView, view);
        readInScreens(serializedView, view, serializeInInteraction);
        ((BacviewView) view).moveButtons();
    }
    /**
     * Builds the control through the librarian, then records its last known index. A numeric
     * "index" attribute wins, for example index="3" gives 3. Text that is not an integer makes
     * parseInt throw, and the control's current position in the view is kept instead.
     */
    @Override
    public Control readInControl(Element controlElement, View view, Rectangle widgetRegion, boolean setLoaded)
    {
        // A null element gives a null control and no index work.
        if (controlElement == null)
            return null;

        Control newControl = controlSerializerLibrarian.serializeIn(controlElement, widgetRegion, view, this, lookup);

        String lastKnownIndexPositionString = CJVSerializer.getAttributeValue(controlElement, "index");
        // Worked out before parsing, so a failed parse falls back to this value.
        int lastKnownIndexPosition = view.getEntityPosition(newControl); // default is index position in list
        try
        {
            lastKnownIndexPosition = Integer.parseInt(lastKnownIndexPositionString);
        }
        catch (NumberFormatException ignored)
        {
            // Use default index position
        }
        newControl.setLastKnownIndexPosition(lastKnownIndexPosition);

        return newControl;
    }
    /**
     * BACview rows read their controls only through the overload without a parent, from readInRow,
     * so this one always throws a RuntimeException.
     */
    @Override
    public Control readInControl(Element controlElement, Control parent, View view, Rectangle widgetRegion, boolean setLoaded)
    {
        throw new RuntimeException("Method not implemented and not needed for this serializer! Don't use it!");
    }
    /**
     * Three namespaces are handled. The BACview namespace builds a view, the older view-builder
     * namespace is rejected with its own message, and anything else is rejected as invalid. Both
     * rejections return null, which callers must treat as a failed open.
     */
    @Override
    protected View createView(Element serializedView, DataInputter dataInputter, SerializationDirector.SerializeInInteraction serializeInInteraction)
    {
        Namespace ns = serializedView.getNamespace();
        if (ns.equals(CJVSerializer.BACVIEW_NS))
        {
            // Refuse views that need a newer version, warn for views with features this version may lack
            getVersionFlags(serializedView);
            // The version check runs only when getVersionFlags leaves both versions non-null. If
            // the must-have version is newer than the running application, the user is told with
            // code 1 and null is returned. If only the all-features version is newer, code 0 is
            // shown and loading goes on.
            if (mustHaveVersion != null && versionSupportingAllFeatures != null)
            {
                if (mustHaveVersion.isGreaterThan(VersionHelper.getCurrentApplicationVersion()))
                {
                    serializeInInteraction.informUserOfVersionMismatch(1);
                    return null;
                }
                else if (versionSupportingAllFeatures.isGreaterThan(VersionHelper.getCurrentApplicationVersion()))
                {
                    serializeInInteraction.informUserOfVersionMismatch(0);
                }
                // Else has been created in this version, there is no warning
            }

            // The subclass decides the concrete view type; its defaults stay in place for anything
            // the file does not set.
            BacviewView view = createBacviewView();
            // Properties are read only when the interaction asks for attachment info; otherwise
            // the view keeps the factory defaults.
            if (serializeInInteraction.readAttachmentInfo())
                readInViewProperties(serializedView, view);

            // If this view was opened for internal use, then do not enable undo redo
            if (!serializeInInteraction.isForInternalUse())
                view.setUndoRedoEnabled(true);

            return view;
        }
        else if (ns.equals(CJVSerializer.VIEW_BUILDER_10_NS))
        {
            // Views in the older view-builder namespace are refused with a message instead of
            // being converted.
            serializeInInteraction.informUserOfInvalidView("ViewBuilder currently does not open ViewBuilder for WAP views. Please use ViewBuilder for WAP to edit those.");
            return null;
        }
        else
        {
            // Any other root namespace ends up here.
            serializeInInteraction.informUserOfInvalidView("This is not a valid view file");
            return null;
        }
    }

    /**
     * Called once for each createView of a BACview-namespace file, after the version check passes.
     */
    protected abstract BacviewView createBacviewView();

    /**
     * Reads the properties written by writeOutViewProperties. Each default here matches a value
     * that the write side leaves out, so an omitted attribute reads back as the same setting.
     * Revision history is taken from the root element, not from view-properties, which mirrors
     * where the writer puts it.
     */
    private void readInViewProperties(Element serializedView, BacviewView bacviewView)
    {
        // Region bacview element
        Element viewPropertiesElement = serializedView.getChild("view-properties", CJVSerializer.BACVIEW_NS);
        // The portal-mode default is true, so a missing attribute gives view type 0; false gives
        // 1. The writer always stores portal-mode as viewType == 0.
        Element userElement = viewPropertiesElement.getChild("bacview", CJVSerializer.BACVIEW_NS);

        /*
	    <xs:element name="bacview">
			<xs:complexType>
				<xs:attribute name="type" type="xs:int" use="optional"/>
				<xs:attribute name="portal-mode" type="xs:boolean" use="optional"/>
				<xs:attribute name="previous-hotkey" type="xs:int" use="optional"/>
				<xs:attribute name="admin-password" type="xs:int" use="optional"/>
				<xs:attribute name="is-s37-needed" type="xs:boolean" use="optional"/>
				<xs:attribute name="is-kpd-needed" type="xs:boolean" use="optional"/>
				<xs:attribute name="advanced-screens" type="xs:int" use="optional"/>
			</xs:complexType>
		</xs:element>
		*/
        if (CJVSerializer.getAttributeValue(userElement, "portal-mode", true))
            bacviewView.setViewType(0);
        else
            bacviewView.setViewType(1);

        // The writer leaves out a null or NONE previous hotkey, so the NONE default restores it.
        int assignedHotKeyInt = CJVSerializer.getAttributeValue(userElement, "previous-hotkey",
                BacviewConstants.HOT_KEY.NONE.intValue());
        BacviewConstants.HOT_KEY assignedHotKey =
                BacviewConstants.getHotKeyFromInt(assignedHotKeyInt);
        bacviewView.setPreviousHotKey(assignedHotKey);

        // Invalid passwords are not written, so a missing attribute sends -1 to unpackPassword.
        bacviewView.setAdminPassword(BacviewCompiler.unpackPassword(
                CJVSerializer.getAttributeValue(userElement, "admin-password", -1)));

        // is-s37-needed and is-kpd-needed are only written when true, so false is the right
        // default for both.
        bacviewView.setS37Needed(CJVSerializer.getAttributeValue(userElement, "is-s37-needed",
                false));
        bacviewView.setKPDNeeded(CJVSerializer.getAttributeValue(userElement, "is-kpd-needed",
                false));
        // The writer leaves out None, so a missing attribute is read as None's value and mapped
        // back through getAdvancedScreen.
        bacviewView.setAdvancedScreensSetting(
                BacviewView.AdvancedScreensSetting.getAdvancedScreen(
                        CJVSerializer.getAttributeValue(userElement, "advanced-screens",
                                BacviewView.AdvancedScreensSetting.None.getValue())));

        // Region author element
        userElement = viewPropertiesElement.getChild("author", CJVSerializer.BACVIEW_NS);
        // The author and notes elements hold plain text that the writer added as content.
        bacviewView.setAuthor(CJVSerializer.getText(userElement));

        // Region notes element
        userElement = viewPropertiesElement.getChild("notes", CJVSerializer.BACVIEW_NS);
        bacviewView.setNotes(CJVSerializer.getText(userElement));

        // Region revision history element
        Element revisionHistoryElement = serializedView.getChild("revision-history", CJVSerializer.BACVIEW_NS);
        // Looked up under the root view element, where setRevisionHistory writes it.
        bacviewView.setRevisionHistory(getRevisionHistory(revisionHistoryElement));

        // Region ui-target element
        userElement = viewPropertiesElement.getChild("ui-target", CJVSerializer.BACVIEW_NS);
        bacviewView.setUITarget(CJVSerializer.getAttributeValue(userElement, "type"));

        // Region target-resolution element
        userElement = viewPropertiesElement.getChild("target-resolution", CJVSerializer.BACVIEW_NS);

        // Width and height fall back to the size the new view already has. For example, a file
        // with only width="320" keeps the view's current height.
        int width  = CJVSerializer.getAttributeValue(userElement, "width", bacviewView.getSize().width);
        int height = CJVSerializer.getAttributeValue(userElement, "height", bacviewView.getSize().height);
        // Unlike width and height, size has no default: new Integer throws NumberFormatException
        // unless the attribute text is an integer. The writer always sets it.
        Integer predefinedScreenSize = new Integer(CJVSerializer.getAttributeValue(userElement, "size"));

        bacviewView.setSize(new Dimension(width, height));
        bacviewView.setPredefinedScreenSize(predefinedScreenSize);

        // Region supported-locale element
        userElement = viewPropertiesElement.getChild("supported-locale", CJVSerializer.BACVIEW_NS);

        // The writer stores only the language code, for example "fr" for a French-Canadian locale,
        // so the locale is rebuilt from that code and then used to pick the font relation. Without
        // the attribute, English is used.
        String language = CJVSerializer.getAttributeValue(userElement, "lang", Locale.ENGLISH.toString());
		Locale assignedLocale = LanguageManager.createLocaleFromString(language);
		LanguageFontRelation lfr = languageFontRelations.getLanguageFontRelation(assignedLocale);
        bacviewView.setLanguageFontRelation(lfr);
    }

    /**
     * Builds one BacviewAlarm per alarm element, in document order. The id comes from an
     * attribute, the description from the element text, and use-horn defaults to false. The array
     * is sized to the element count, so it has no empty slots.
     */
    private void readInAlarms(Element serializedView, View view)
    {
        BacviewView bacviewView = (BacviewView) view;

        // Region alarms
        Element alarmsElement = serializedView.getChild("alarms", CJVSerializer.BACVIEW_NS);

        List<Element> alarmElements = alarmsElement.getChildren("alarm", CJVSerializer.BACVIEW_NS);
        BacviewAlarm[] alarms = new BacviewAlarm[alarmElements.size()];

        int index = 0;
        for (Element alarmElement : alarmElements)
        {
            String alarmID = CJVSerializer.getAttributeValue(alarmElement, "id");
            String description = alarmElement.getText();
            boolean useHorn = CJVSerializer.getAttributeValue(alarmElement, "use-horn", false);
            alarms[index++] = new BacviewAlarm(alarmID, description, useHorn);
        }
        bacviewView.setAlarms(alarms);
    }
    /**
     * Replaces the director's conditionals with one Conditional per conditional element, in
     * document order. When the conditionals element is missing, nothing is changed.
     */
    private void readInConditionals(Element serializedView, View view)
    {
        BacviewView bacviewView = (BacviewView) view;

        Element conditionalsElement = serializedView.getChild("conditionals", CJVSerializer.BACVIEW_NS);
        if (conditionalsElement != null)
        {
            List<Element> conditionalElements = conditionalsElement.getChildren("conditional", CJVSerializer.BACVIEW_NS);
            ArrayList<Conditional> conditionals = new ArrayList<>();
            for (Element conditionalElement : conditionalElements)
            {
                Conditional conditional = conditionalSerializerLibrarian.serializeIn(conditionalElement);
                conditionals.add(conditional);
            }
            bacviewView.getConditionalsDirector().setConditionals(conditionals);
        }
    }
    /**
     * Works in two passes. The first pass registers every screen id with the view and applies the
     * screen-level attributes, going from the last screen element to the first (elements A, B, C
     * are added as C, B, A). The second pass, in document order, finds each screen again by id and
     * fills its rows. This way getScreen succeeds for every id and the header and footer counts
     * are already set before any row is read.
     */
    private void readInScreens(Element serializedView, View view, SerializationDirector.SerializeInInteraction serializeInInteraction)
    {
        BacviewView bacviewView = (BacviewView) view;

        // First need to create the screens
        bacviewView.createSystemScreens();

        Element screensElement = serializedView.getChild("screens", CJVSerializer.BACVIEW_NS);

        List<Element> screenElements = screensElement.getChildren("screen", CJVSerializer.BACVIEW_NS);
        for (int index = screenElements.size() - 1; index >= 0; index--)
        // Read the ids in backwards
        {
            Element screenElement = screenElements.get(index);
            String screenName = CJVSerializer.getAttributeValue(screenElement, "id");

            // The returned screen decides through its editable flags whether the file may set its
            // hotkey and password level.
            BacviewScreen screen = bacviewView.addScreen(screenName); // This is how the view knows of the screen
            if (screen.isHotkeyEditable())
            {
                // Region hot-key assignment
                int assignedHotKeyInt = CJVSerializer.getAttributeValue(screenElement, "hotkey",
                        BacviewConstants.HOT_KEY.NONE.intValue());
                BacviewConstants.HOT_KEY assignedHotKey =
                        BacviewConstants.getHotKeyFromInt(assignedHotKeyInt);
                screen.setHotKey(assignedHotKey);
            }
            if (screen.isPasswordLevelEditable())
            {
                // Region access level assignment
                int passwordLevelInt = CJVSerializer.getAttributeValue(screenElement, "access-level",
                        BacviewConstants.PASSWORD_LEVEL_NONE.intValue());
                screen.setPasswordLevel(passwordLevelInt);
            }
            // screen-index is only written for snapshots, so normal files give -1 here.
            screen.setLastKnownIndexPosition(CJVSerializer.getAttributeValue(screenElement, "screen-index", -1));

            // Only non-system screens carry header and footer counts and the name and delete
            // flags, matching what writeOutSingleScreen writes.
            if (!screen.isSystemScreen())
            {
                // Region header-line-count assignment
                bacviewView.setHeaderLineCount(CJVSerializer.getAttributeValue(screenElement, "header-line-count", 0), screen);
                // Note: Should be processed before rows are read in

                // Region footer-line-count assignment
                bacviewView.setFooterLineCount(CJVSerializer.getAttributeValue(screenElement, "footer-line-count", 0), screen);
                // Note: Should be processed before rows are read in

                // Region screen-is-editable assignment
                screen.setIsNameEditable(CJVSerializer.getAttributeValue(screenElement, "screen-name-is-editable", false));

                // Region screen-is-deleteable assignment
                screen.setIsScreenDeleteable(CJVSerializer.getAttributeValue(screenElement, "screen-is-deletable", false));
            }
        }

        // Second pass, in document order, after every screen id has been registered.
        for (Element screenElement : screenElements)
        {
            String screenName = CJVSerializer.getAttributeValue(screenElement, "id");

            BacviewScreen screen = bacviewView.getScreen(screenName);
            // The rows read from this element replace the screen's content.
            screen.setContent(readInRows(screenElement, view));

            // Cell selections are written for every non-system screen but restored only when the
            // view is opened for internal use.
            if (serializeInInteraction.isForInternalUse())
                readInCellSelections(screenElement, screen);
        }
    }

    /**
     * The cell-selections element is optional. Each cell's row and column default to 0, so a cell
     * with no attributes selects position (0, 0).
     */
    private void readInCellSelections(Element screenElement, BacviewScreen screen)
    {
        Element cellSelections = screenElement.getChild("cell-selections", CJVSerializer.BACVIEW_NS);
        if (cellSelections != null)
        {
            List<Element> positions = cellSelections.getChildren("cell", CJVSerializer.BACVIEW_NS);
            ArrayList<BacviewCellPosition> selectCellPositions = new ArrayList<>();
            for (Element cellPosition : positions)
            {
                int row = CJVSerializer.getAttributeValue(cellPosition, "row", 0);
                int column = CJVSerializer.getAttributeValue(cellPosition, "column", 0);
                selectCellPositions.add(new BacviewCellPosition(row, column));
            }

            // Copied into an array of exactly the list's size before it is handed to the screen.
            BacviewCellPosition[] cellPositions = new BacviewCellPosition[selectCellPositions.size()];
            selectCellPositions.toArray(cellPositions);
            screen.setSelectedCellPositions(cellPositions);
        }

    }

    /**
     * One BacviewRow per row element, in document order. The row-number, is-header and is-footer
     * attributes written by writeOutRow are not read; only a row's child elements become its
     * content.
     */
    private BacviewRow[] readInRows(Element screenElement, View view)
    {
        List<Element> rowElements = screenElement.getChildren("row", CJVSerializer.BACVIEW_NS);
        BacviewRow[] bacviewRows = new BacviewRow[rowElements.size()];

        int index = 0;
        for (Element rowElement : rowElements)
            bacviewRows[index++] = new BacviewRow(readInRow(rowElement, view));

        return bacviewRows;
    }
    /**
     * Every child element becomes one value, in order. "conditional" becomes a Condition,
     * "inline-text" becomes its text, and any other element becomes a control. For example, text,
     * a control and a conditional give [String, Control, Condition].
     */
    private Object[] readInRow(Element rowElement, View view)
    {
        List<Element> rowContentElements = rowElement.getChildren();

        Object[] rowContent = new Object[rowContentElements.size()];

        int index = 0;
        for (Element contentElement : rowContentElements)
        {
            if ("conditional".equals(contentElement.getName()))
                rowContent[index++] = readInCondition(contentElement, view);
            else if ("inline-text".equals(contentElement.getName()))
                rowContent[index++] = contentElement.getText();
            else
                rowContent[index++] = readInControl(contentElement, view, null, true);
        }

        return rowContent;
    }
    /**
     * Returns null for a null element or one not named "conditional". The Conditional is looked up
     * by idref, so readInConditionals must have run first. Columns default to 0. The values are
     * read through readInRow, so a condition can hold text, controls and nested conditions.
     */
    public Condition readInCondition(Element conditionElement, View view)
    {
        if (conditionElement == null || (!conditionElement.getName().equals("conditional")))
            return null;

        BacviewView bacviewView = (BacviewView) view;
        String idRefString = CJVSerializer.getAttributeValue(conditionElement, "idref");
        // Found through the director that readInConditionals filled.
        Conditional conditional = bacviewView.getConditionalsDirector().getConditional(idRefString);
        Condition condition = new Condition(conditional);
        int startingColumn = CJVSerializer.getAttributeValue(conditionElement, "starting_column", 0);
        int endingColumn = CJVSerializer.getAttributeValue(conditionElement, "ending_column", 0);
        condition.setExtent(startingColumn, endingColumn);

        Object[] values = readInRow(conditionElement, view);
        // Copies the array into a list, because Condition takes its values as a list.
        ArrayList valuesList = new ArrayList<Object>();
        for (Object object : values)
            valuesList.add(object);
        condition.setValuesList(valuesList);

        return condition;
    }

    /**
     * A null file returns false before anything is written. Otherwise the result is the compile
     * result (true for internal saves), or false if closing the file throws IOException. A failure
     * to create the outputter is wrapped in a RuntimeException.
     */
    @Override
    public boolean serializeOut(File selectedFile, SerializationDirector.SerializeOutInteraction serializeOutInteraction)
    {
        if (selectedFile == null)
            return false;

        SerializedViewInfo serializedViewInfo = new SerializedViewInfo();
        View view = serializeOutInteraction.getView();

        // Find system directory and pass it to the view for later use
        view.setSystemDirectory(SerializationDirector.getSystemDirectory(selectedFile));

        DataOutputterEx outputter;
        try
        {
            // Views protected by permissions get the outputter from getDataOutputter; all others
            // get the pre-five-zero outputter.
            if (view.isPermissionsProtected())
                outputter = getDataOutputter(selectedFile);
            else
                outputter = getPreFiveZeroDataOutputter(selectedFile);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        // The marker, version text and resources go into the outputter before the view info and
        // the document.
        writeMarker(view, outputter, serializeOutInteraction);
        writeOutVersionText(view, outputter, serializeOutInteraction);

        writeEquipmentBuilderResources(view, outputter);

        // Only saves that are not internal touch the revisions. Save As first clears the history,
        // so a new file starts with just the revision added here.
        if (!serializeOutInteraction.isInternalSerializeOut())
        {
            if (serializeOutInteraction.isSaveAs())
                view.clearRevisionHistory();
            view.addRevision(new Revision());
        }

        // Passing false also resets the forSnapshot field, so screen-index is not written into
        // saved files.
        Document document = generateCJV(view, serializeOutInteraction, false);

        // Region note attachment status (locked, deleted, etc.)
        setIsLockedFromUser(serializedViewInfo, view, selectedFile, serializeOutInteraction);

        // The info records the creator, last editor, file name and format version; it is written
        // to the outputter before the document.
        serializedViewInfo.setCreatedBy(view.getCreatedBy());
        serializedViewInfo.lastEditedBy       = serializeOutInteraction.getLastEditedByFlag();
        serializedViewInfo.setLastSavedFilename(selectedFile.getName());
        serializedViewInfo.setFileFormatVersion(view.getViewInfo().getFormatVersion());
        writeInternalViewTypeToInfo(serializedViewInfo, view);

        serializedViewInfo.writeInfo(outputter);

        // The view is bound to the new file and renamed only when the document was written and the
        // interaction asks for the file to be named.
        if (writeOutFile(document, null, outputter) && serializeOutInteraction.nameViewFile())
        {
            view.setFile(selectedFile);
            view.setName(selectedFile.getName());
            view.setNamedView(true);
            view.setViewErrorFlag(0);
        }

        // Compile and save a flash file
        BacviewCompiler compiler = new BacviewCompiler((BacviewView) view, outputter);
        boolean compileResult = true;

        if (!serializeOutInteraction.isInternalSerializeOut())
            compileResult = compiler.compile(controlCompilerLibrarian);

        // Close and save file.
        try
        {
            // The file must be closed before extractFile reopens it as a zip stream to copy
            // entries out.
            outputter.close();

            // Save s37 and kpd file in the meantime
            if (!serializeOutInteraction.isInternalSerializeOut())
            { // Not during internal save
                // Each of the s37 and kpd files is extracted only when its flag on the view is
                // set.
                if (((BacviewView) view).isS37Needed())
                    extractFile(compiler.getFilename(), "s37", selectedFile);
                if (((BacviewView) view).isKPDNeeded())
                    extractFile(compiler.getFilename(), "kpd", selectedFile);
            }
        }
        catch (IOException e)
        {
            // The file may be incomplete, so the save is reported as failed
            return false;
        }
        return compileResult;
    }
    /**
     * A BACview type of 1 maps to BACVIEW1; every other value maps to BACVIEW2.
     */
    @Override
    public void writeInternalViewTypeToInfo(SerializedViewInfo viewInfo, View view)
    {
        if (((BacviewView) view).getBacviewType() == 1)
            viewInfo.internalViewType = SerializedViewInfo.ViewType.BACVIEW1;
        else
            viewInfo.internalViewType = SerializedViewInfo.ViewType.BACVIEW2;
    }
    /**
     * Keeps the entry's extension for the extracted file.
     */
    private void extractFile(String filename, String fileExtension, File bacviewFile)
    {
        extractFile(filename, fileExtension, fileExtension, bacviewFile);
    }
    /**
     * Opens the saved view file as a signed zip stream and copies the entry named
     * filename.fileExtension into the same directory as filename.newFileExtension, for example
     * "x.s37" next to the view. A null new extension reuses the entry's extension. Any exception
     * is swallowed, so a missing entry just means no file and does not change serializeOut's
     * result.
     */
    private void extractFile(String filename, String fileExtension, String newFileExtension, File bacviewFile)
    {
        if (newFileExtension == null)
            newFileExtension = fileExtension;
        File desiredFile = new File(bacviewFile.getParentFile(), filename + "." + newFileExtension);
        try (InputStream fileInputStream = new FileInputStream(bacviewFile); 
             SignedZipStreamDataInputter zipStreamDataInputter = new SignedZipStreamDataInputter(new ZipInputStream(fileInputStream), this);
             InputStream in = zipStreamDataInputter.getInputStream(filename + "." + fileExtension).inputStream)
        {
            BuilderUtilities.saveToFolder(in, desiredFile.getAbsolutePath(), true);
        }
        catch (Exception ignored) {}
    }

    /**
     * Builds the whole document under a single root "view" element. The version pair starts at
     * 4.1; writeOutViewProperties then passes the view's version values to the version setters,
     * and writeOutVersionAttributes runs last so the root gets the final pair. Screens are written
     * from the interaction's view, not from the view parameter.
     */
    @Override
    public Document generateCJV(View view, SerializationDirector.SerializeOutInteraction serializeOutInteraction,
                                boolean forSnapshot)
    {
        this.forSnapshot = forSnapshot;

        // Reset on each call so values from an earlier write or read do not carry over.
        versionSupportingAllFeatures = new BuilderVersion("4.1");
        mustHaveVersion              = new BuilderVersion("4.1");

        Element rootElement = new Element("view", CJVSerializer.BACVIEW_NS);
        Document document = new Document(rootElement);

        writeOutRootInfo(document);
        writeOutViewProperties(document, view);
        writeOutAlarms(document, view);
        writeOutConditionals(document, view);
        // Conditionals are written before screens, and writeOutConditionals reconciles them
        // against the screens first.
        writeOutScreens(document, serializeOutInteraction.getView(), serializeOutInteraction);
        // Must come after writeOutViewProperties, which changes the version pair.
        writeOutVersionAttributes(rootElement);

        return document;
    }

    /**
     * The librarian builds the element; it is attached to the parent here and also returned to the
     * caller.
     */
    @Override
    public Element writeOutEntity(Element parent, Control controlToSerialize, View view)
    {
        Element controlElement = controlSerializerLibrarian.serializeOut(parent, controlToSerialize, view, this);
        parent.addContent(controlElement);
        return controlElement;
    }
    /**
     * BACview controls are written through writeOutEntity inside rows, so this entry point returns
     * null.
     */
    @Override
    public Element addEntityToSerialization(Document serializedView, Control controlToSerialize, View view)
    {
        return null; // Not needed
    }
    private void writeOutRootInfo(Document document)
    {
        Element rootElement = document.getRootElement();

        // The document format version; createView does not check it.
        rootElement.setAttribute("version", "1.0");
    }
    /**
     * Writes the properties that readInViewProperties reads back. Default values (NONE hotkey,
     * invalid password, false flags, None advanced screens) are left out, and each has a matching
     * default on the read side.
     */
    private void writeOutViewProperties(Document document, View view)
    {
        Element parentElement = document.getRootElement();

        if (parentElement == null)
            return;

        BacviewView bacviewView = (BacviewView) view;

        // Region view-properties element
        Element viewPropertiesElement = new Element("view-properties", CJVSerializer.BACVIEW_NS);
        parentElement.addContent(viewPropertiesElement);

        // Region bacview element
        Element userElement = new Element("bacview", CJVSerializer.BACVIEW_NS);

        /*
	    <xs:element name="bacview">
			<xs:complexType>
				<xs:attribute name="type" type="xs:int" use="optional"/>
				<xs:attribute name="portal-mode" type="xs:boolean" use="optional"/>
				<xs:attribute name="previous-hotkey" type="xs:integer" use="optional"/>
				<xs:attribute name="admin-password" type="xs:int" use="optional"/>
				<xs:attribute name="is-s37-needed" type="xs:boolean" use="optional"/>
				<xs:attribute name="is-kpd-needed" type="xs:boolean" use="optional"/>
				<xs:attribute name="advanced-screens" type="xs:int" use="optional"/>
			</xs:complexType>
		</xs:element>
		*/
        /* Dev notes:
        * An advanced-screens setting of None is not written; reading a file without the attribute
        * gives None again.
        * */

        CJVSerializer.setAttributeValue(userElement, "type", bacviewView.getBacviewType());
        // portal-mode is always written, so the reader's default of true only matters for files
        // that lack it.
        CJVSerializer.setAttributeValue(userElement, "portal-mode", bacviewView.getViewType() == 0);
        // Left out when null or NONE; the reader's NONE default brings it back.
        if (bacviewView.getPreviousHotKey() != null && bacviewView.getPreviousHotKey() != BacviewConstants.HOT_KEY.NONE) // no point in serializing hotkey none when it is the default
            CJVSerializer.setAttributeValue(userElement, "previous-hotkey", bacviewView.getPreviousHotKey().intValue());
        // Stored in packed form; null or invalid passwords are not written, so the reader sees -1.
        if (bacviewView.getAdminPassword() != null && BacviewCompiler.isValidBacviewPassword(bacviewView.getAdminPassword()))
            // Invalid passwords are not serialized
            CJVSerializer.setAttributeValue(userElement, "admin-password", BacviewCompiler.packPassword(bacviewView.getAdminPassword()));
        if (bacviewView.isS37Needed())
            CJVSerializer.setAttributeValue(userElement, "is-s37-needed", true); // default is false, so it is not necessary to set it to that
        if (bacviewView.isKPDNeeded())
            CJVSerializer.setAttributeValue(userElement, "is-kpd-needed", true); // default is false, so it is not necessary to set it to that
        if (bacviewView.getAdvancedScreensSetting() != BacviewView.AdvancedScreensSetting.None)
            CJVSerializer.setAttributeValue(userElement, "advanced-screens", bacviewView.getAdvancedScreensSetting().getValue());

        viewPropertiesElement.addContent(userElement);

        // Region author element
        userElement = new Element("author", CJVSerializer.BACVIEW_NS);
        // Author and notes are written as element text, matching getText on the read side.
        userElement.addContent(bacviewView.getAuthor());
        viewPropertiesElement.addContent(userElement);

        // Region notes element
        userElement = new Element("notes", CJVSerializer.BACVIEW_NS);
        userElement.addContent(bacviewView.getNotes());
        viewPropertiesElement.addContent(userElement);

        // Region revision history element
        setRevisionHistory(parentElement, bacviewView.getRevisionHistory(), CJVSerializer.BACVIEW_NS);

        // Region ui-target element
        userElement = new Element("ui-target", CJVSerializer.BACVIEW_NS);
        CJVSerializer.setAttributeValue(userElement, "type", bacviewView.getUITarget());
        viewPropertiesElement.addContent(userElement);

        // Region target-resolution element
        userElement = new Element("target-resolution", CJVSerializer.BACVIEW_NS);
        // Always written; the reader's new Integer needs this attribute to be an integer.
        CJVSerializer.setAttributeValue(userElement, "size", bacviewView.getPredefinedScreenSize().intValue());
        CJVSerializer.setAttributeValue(userElement, "height", bacviewView.getSize().height);
        CJVSerializer.setAttributeValue(userElement, "width", bacviewView.getSize().width);

        viewPropertiesElement.addContent(userElement);

        // Region supported-locale element
        userElement = new Element("supported-locale", CJVSerializer.BACVIEW_NS);
        LanguageFontRelation lfr = bacviewView.getLanguageFontRelation();
        // Only the language code is stored, so a locale's country is lost; readInViewProperties
        // rebuilds the locale from the code alone.
        CJVSerializer.setAttributeValue(userElement, "lang", lfr.getLocale().getLanguage());
        viewPropertiesElement.addContent(userElement);

        // The view's own version values are handed to the serializer here, and generateCJV writes
        // them on the root afterwards.
        setVersionSupportingAllFeatures(bacviewView.getVersion().getVersion());
        setMinimumRequiredVersion(bacviewView.getVersion().getMinimumRequiredVersion());
    }
    /**
     * One alarm element per alarm, in array order. The id and use-horn attributes are always
     * written, and the description is the element text.
     */
    private void writeOutAlarms(Document document, View view)
    {
        Element parentElement = document.getRootElement();

        if (parentElement == null)
            return;

        BacviewView bacviewView = (BacviewView) view;

        // Region alarms element
        Element alarmsElement = new Element("alarms", CJVSerializer.BACVIEW_NS);
        parentElement.addContent(alarmsElement);

        BacviewAlarm[] alarms = bacviewView.getAlarms();

        for (BacviewAlarm bacviewAlarm : alarms)
        {
            Element alarmElement = new Element("alarm", CJVSerializer.BACVIEW_NS);
            CJVSerializer.setAttributeValue(alarmElement, "id", bacviewAlarm.getAlarmID());
            CJVSerializer.setAttributeValue(alarmElement, "use-horn", bacviewAlarm.getUseHorn());
            alarmElement.addContent(bacviewAlarm.getDescription());
            alarmsElement.addContent(alarmElement);
        }
    }
    /**
     * reconcileScreenConditionals runs before the list is read, so whatever it changes in the
     * director is what gets written. It runs even in the early-return case.
     */
    private void writeOutConditionals(Document document, View view)
    {
        BacviewView bacviewView = (BacviewView) view;
        BacviewView.reconcileScreenConditionals(bacviewView);

        Element parentElement = document.getRootElement();

        if (parentElement == null)
            return;

        Element conditionalsElement = new Element("conditionals", CJVSerializer.BACVIEW_NS);
        parentElement.addContent(conditionalsElement);
        
        List<Conditional> conditionals = bacviewView.getConditionalsDirector().getConditionals();

        for (Conditional conditional : conditionals)
        {
            // The librarian builds the element for each conditional, and it is appended here in
            // the director's order.
            Element conditionalElement = conditionalSerializerLibrarian.serializeOut(conditionalsElement, conditional);
            conditionalsElement.addContent(conditionalElement);
        }
    }
    /**
     * screen-count is written for information only; readInScreens counts screen elements instead.
     * Screens are written in getScreens order.
     */
    private void writeOutScreens(Document document, View view, SerializationDirector.SerializeOutInteraction serializeOutInteraction)
    {
        Element parentElement = document.getRootElement();

        if (parentElement == null)
            return;

        BacviewView bacviewView = (BacviewView) view;

        // Region screens element
        Element screensElement = new Element("screens", CJVSerializer.BACVIEW_NS);
        CJVSerializer.setAttributeValue(screensElement, "screen-count", bacviewView.getScreenCount());
        parentElement.addContent(screensElement);

        BacviewScreen[] screens  = bacviewView.getScreens();
        for (BacviewScreen bacviewScreen : screens)
            screensElement.addContent(writeOutSingleScreen(bacviewScreen, view, serializeOutInteraction));
    }
    /**
     * Every screen gets its id, plus hotkey and access-level when they are not null or NONE, plus
     * screen-index only for snapshots. Only non-system screens add counts, flags, rows and cell
     * selections; system screens need no more than this to be matched by id on load.
     */
    private Element writeOutSingleScreen(BacviewScreen bacviewScreen, View view, SerializationDirector.SerializeOutInteraction serializeOutInteraction)
    {
        // Region screen element
        Element screenElement = new Element("screen", CJVSerializer.BACVIEW_NS);

        CJVSerializer.setAttributeValue(screenElement, "id", bacviewScreen.getName());
        if (bacviewScreen.getHotKey() != null &&
                bacviewScreen.getHotKey() != BacviewConstants.HOT_KEY.NONE)
            CJVSerializer.setAttributeValue(screenElement, "hotkey", bacviewScreen.getHotKey().intValue());
        if (bacviewScreen.getPasswordLevel() != null &&
                !bacviewScreen.getPasswordLevel().equals(BacviewConstants.PASSWORD_LEVEL_NONE))
            CJVSerializer.setAttributeValue(screenElement, "access-level", bacviewScreen.getPasswordLevel().intValue());
        if (forSnapshot)
            CJVSerializer.setAttributeValue(screenElement, "screen-index", bacviewScreen.getLastKnownIndexPosition());

        if (!bacviewScreen.isSystemScreen())
        {
            CJVSerializer.setAttributeValue(screenElement, "row-count", bacviewScreen.rowCount()); // Note: not useful for parsing
            CJVSerializer.setAttributeValue(screenElement, "header-line-count", bacviewScreen.getHeaderLineCount());
            CJVSerializer.setAttributeValue(screenElement, "footer-line-count", bacviewScreen.getFooterLineCount());
            CJVSerializer.setAttributeValue(screenElement, "screen-is-deletable", bacviewScreen.isScreenDeleteable());
            CJVSerializer.setAttributeValue(screenElement, "screen-name-is-editable", bacviewScreen.isNameEditable());


            // Row numbers are written starting at 1; writeOutRow subtracts 1 for the screen's
            // zero-based header and footer checks.
            int rowCounter = 1; // start with row 1, not row 0
            BacviewRow[] rows = bacviewScreen.getContent();
            for (BacviewRow bacviewRow : rows)
                screenElement.addContent(writeOutRow(bacviewScreen, bacviewRow, rowCounter++,
                        view, serializeOutInteraction));

            // The cell-selections element is always added for non-system screens, even when it is
            // empty.
            BacviewCellPosition[] selectedPositions = bacviewScreen.getSelectedCellPositions();
            Element selectionsElement = new Element("cell-selections", CJVSerializer.BACVIEW_NS);
            screenElement.addContent(selectionsElement);
            for (BacviewCellPosition cellPosition : selectedPositions)
            {
                Element cellSelection = new Element("cell", CJVSerializer.BACVIEW_NS);
                CJVSerializer.setAttributeValue(cellSelection, "row", cellPosition.row);
                CJVSerializer.setAttributeValue(cellSelection, "column", cellPosition.column);
                selectionsElement.addContent(cellSelection);
            }
        }
        return screenElement;
    }
    /**
     * The row number given is 1-based; for example, row 1 asks isHeaderRow(0). The header and
     * footer flags are written but not read back by readInRows.
     */
    private Element writeOutRow(BacviewScreen bacviewScreen, BacviewRow bacviewRow, int rowNumber, View view, SerializationDirector.SerializeOutInteraction serializeOutInteraction)
    {
        Element rowElement = new Element("row", CJVSerializer.BACVIEW_NS);
        CJVSerializer.setAttributeValue(rowElement, "row-number", rowNumber);
        CJVSerializer.setAttributeValue(rowElement, "is-header", bacviewScreen.isHeaderRow(rowNumber-1)); // rowNumber-1, because rowNumber starts at 1
        CJVSerializer.setAttributeValue(rowElement, "is-footer", bacviewScreen.isFooterRow(rowNumber-1));

        Object[] rowValues = bacviewRow.getValues();
        writeOutRowValues(rowValues, rowElement, view, serializeOutInteraction);

        return rowElement;
    }
    /**
     * Handles conditions, controls and strings. A control the interaction declines is left out
     * without a trace, and any other value, null included, throws a RuntimeException.
     */
    private void writeOutRowValues(Object[] rowValues, Element parentElement, View view, SerializationDirector.SerializeOutInteraction serializeOutInteraction)
    {
        for (Object rowValue : rowValues)
            if (rowValue instanceof Condition)
                writeOutCondition(parentElement, (Condition) rowValue, view, serializeOutInteraction);
            else if (rowValue instanceof Control)
            {
                Control control = (Control) rowValue;
                if (serializeOutInteraction.serializeOut(control))
                    writeOutEntity(parentElement, control, view);
            }
            else if (rowValue instanceof String )
                writeOutText(parentElement, (String) rowValue );
            else
                throw new RuntimeException("BACview row contains an illegal argument (not String or Control)");
    }

    /**
     * The condition's values are written through writeOutRowValues, so nested conditions and
     * controls follow the same rules as a row. The element is attached only after its children are
     * built, mirroring how readInCondition reads it.
     */
    private void writeOutCondition(Element rowElement, Condition condition, View view, SerializationDirector.SerializeOutInteraction serializeOutInteraction)
    {
        Element conditionalElement = new Element("conditional", CJVSerializer.BACVIEW_NS);
        CJVSerializer.setAttributeValue(conditionalElement, "idref", condition.getConditional().getId());
        CJVSerializer.setAttributeValue(conditionalElement, "starting_column", condition.getStartingColumn());
        CJVSerializer.setAttributeValue(conditionalElement, "ending_column", condition.getEndingColumn());
        writeOutRowValues(condition.getValuesList().toArray(), conditionalElement, view, serializeOutInteraction);
        rowElement.addContent(conditionalElement);
    }

    /**
     * Wraps one text value in an inline-text element, which readInRow turns back into a String.
     */
    private void writeOutText(Element parentElement, String rowContent)
    {
        Element textElement = new Element("inline-text", CJVSerializer.BACVIEW_NS);
        textElement.addContent(rowContent);
        parentElement.addContent(textElement);
    }
}
