/*
 * Holds the shared logic for picking a CMnet device definition from a list. Subclasses supply the
 * list through getDefinitionChoices. initialize maps the device's current DEFINITION to a choice,
 * showing a user-defined definition as its driver instead. For new nodes it preselects the first
 * choice. save resolves the latest driver for the chosen definition or asks the user for a driver
 * file, copies that file into the system drivers directory, then instantiates the device and
 * replaces its driver, recording the driver node in AffectedNodes.
 */
package com.callazo.green.config.foundation.properties.fields.cmnet;

import com.callazo.green.common.CJDriverNotFoundException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.RefName;
import com.callazo.green.config.foundation.DeviceDefinitionChoice;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractEnumerationEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.CoreEditorFieldTypes;
import com.callazo.green.config.foundation.properties.fields.device.AbstractDeviceTypeField;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

public abstract class AbstractCMnetDeviceTypeField extends AbstractEnumerationEditorCoreNodeField<CoreNode, AbstractCMnetDeviceTypeField.DeviceTypeChoice, CoreHWDevice>
{
    /**
     * Pairs a definition node with its display text. definitionName holds the node's reference
     * name at construction, or null for a choice without a node.
     */
    public class DeviceTypeChoice implements EnumerationEditorField.EnumerationChoice<CoreNode>
    {
        private CoreNode value;
        private String displayName;
        /**
         * Compared by hasMadeChanges instead of node identity.
         */
        private String definitionName;
        public DeviceTypeChoice(CoreNode value, String displayName)
        {
            this.value = value;
            this.displayName = displayName;
            definitionName = value != null ? value.getReferenceName() : null;
        }

        @Override
        public CoreNode getValue()
        {
            return value;
        }

        @Override
        public String toString()
        {
            return displayName;
        }
    }

    private boolean isNewNode;
    /**
     * Used to ask the user for a driver file, to confirm overwrites and to report copy failures.
     */
    private AbstractDeviceTypeField.DeviceTypeInteraction interaction;
    /**
     * Receives the driver node after a successful driver change, so callers know which nodes save
     * touched.
     */
    private AffectedNodes affectedNodes;

    public AbstractCMnetDeviceTypeField(AbstractDeviceTypeField.DeviceTypeInteraction interaction, boolean isEnabled, boolean isNewNode, AffectedNodes affectedNodes)
    {
        super(isEnabled);
        this.interaction = interaction;
        this.isNewNode = isNewNode;
        this.affectedNodes = affectedNodes;
    }

    @Override
    public void initialize(CoreHWDevice deviceCoreNode, PropertiesCoreNodeEditor propertiesEditor)
    {
        CoreNode definition;

        try
        {
            // Throws CoreNotFoundException when the device has no definition yet, which the catch
            // handles as an empty field.
            definition = deviceCoreNode.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
        }
        catch (CoreNotFoundException e)
        {
            super.initializeFromInternalValue(null, propertiesEditor);
            // Only new nodes get a default, namely the first entry of the choice list in the order
            // getDefinitionChoices gave it.
            if (isNewNode)
            {
                List<DeviceTypeChoice> definitions = getChoices();
                if (!definitions.isEmpty())
                    setValue(definitions.get(0));
            }
            return;
        }

        // A user-defined definition is shown as the device's driver node, labelled with the driver
        // definition's reference name, rather than as a listed definition.
        if (isUserDefinedDefinition(definition))
        {
            DeviceTypeChoice driver = getUserDefinedDriverChoice(deviceCoreNode);
            super.initializeFromChoice(driver, propertiesEditor);
        }
        else
        {
            super.initializeFromInternalValue(definition, propertiesEditor);
        }
    }

    /**
     * True only when the definition is a CoreHWDevice whose DeviceDefinition reports
     * isExistingNameAsPattern. A failed lookup counts as false.
     */
    private boolean isUserDefinedDefinition(CoreNode definition)
    {
        try
        {
            if (!(definition instanceof CoreHWDevice))
                return false;

            DeviceDefinition dd = DeviceDefinition.getDefinitionByPath(definition.getPath());
            return dd.isExistingNameAsPattern();
        }
        catch (CoreNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Follows the device's DRIVER child to that child's DEFINITION. It returns null if either link
     * is missing, and that null is then passed to initializeFromChoice.
     */
    private DeviceTypeChoice getUserDefinedDriverChoice(CoreNode deviceNode)
    {
        try
        {
            CoreNode driverNode = deviceNode.getChild(RefName.DRIVER);
            CoreNode driverDefinitionNode = driverNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            String name = driverDefinitionNode.getAttribute(CoreNode.REFERENCE_NAME);
            return new DeviceTypeChoice(driverNode, "User Defined (" + name + ")");
        }
        catch (CoreNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected boolean equals(CoreNode coreNode, DeviceTypeChoice choice)
    {
        // Matches by path; throws if the choice has a null value, as choices built from illegal
        // text do. A device without a definition yet (a new one) matches no listed choice.
        if (coreNode == null) return choice.getValue() == null;
        return coreNode.getPath().equals(choice.getValue().getPath());
    }

    @Override
    public DeviceTypeChoice createChoiceFromTextualValue(String value)
    {
        // Text that matches no listed choice becomes a choice with a null value and an "[Illegal]"
        // suffix, which validate reports as an invalid definition.
        return new DeviceTypeChoice(null, value + "[Illegal]" );
    }

    @Override
    public DeviceTypeChoice createChoiceFromInternalValue(CoreNode coreNode)
    {
        if (coreNode == null)
            return null;
        else
            return new DeviceTypeChoice(coreNode, coreNode.getDisplayName());
    }

    /**
     * A null list from getDefinitionChoices gives an empty choice list, so a new node then gets no
     * default.
     */
    protected List<DeviceTypeChoice> buildChoiceList()
    {
        List<DeviceTypeChoice> choices = new ArrayList<>();

        List<DeviceDefinitionChoice> definitionNodes = getDefinitionChoices();
        if (definitionNodes != null)
        {
            for (DeviceDefinitionChoice definition : definitionNodes)
            {
                choices.add(new AbstractCMnetDeviceTypeField.DeviceTypeChoice(definition.getCoreNode(), definition.getDisplayName()));
            }
        }

        return choices;
    }

    protected abstract List<DeviceDefinitionChoice> getDefinitionChoices();

    /**
     * Separates the two cases where no definition node is selected: a choice that exists but
     * carries no node (illegal text) and no choice at all.
     */
    protected EditorFieldError validate()
    {
        if (getValueOfCurrentChoice() == null)
        {
            if (getCurrentChoice() != null)
                return new BasicEditorFieldError("Invalid definition");
            else
            return new BasicEditorFieldError("Device Definition is a required field.");
        }

        return null;
    }

    @Override
    public boolean canEnterAnyValue()
    {
        // Limits the field to the listed choices; typed values only become illegal choices.
        return false;
    }

    /**
     * Sets the chosen definition and its driver on the node, unless the node was discovered.
     * If no driver matches the definition, the user is asked for a driver file.
     *
     * @param saveToNode the node to save to.
     * @return an error if there was a problem saving the definition.
     */
    @Override
    public EditorFieldError save(CoreHWDevice saveToNode)
    {
        boolean previousHadAnError = error != null;

        // Discovered devices keep their definition and driver, so save only clears any error.
        if (saveToNode.isDiscovered())
        {
            error = null;
        }
        else
        {
            CoreNode definitionNode = getValueOfCurrentChoice();
            if (definitionNode == null)
                error = new BasicEditorFieldError("A definition is required");

            if (error == null)
            {
                String path = definitionNode.getPath();

                // Builds a driver pattern from the definition and takes the newest matching
                // driver. The user is asked for a file only when none matches.
                String pattern = CoreHWDevice.getDriverDefinitionPattern(definitionNode);
                String driver = CoreHWDevice.getLatestDriverDefinitionFromPattern(pattern);
                if (driver == null)
                {
                    driver = promptForDriver();
                    if (driver == null)
                        error = new BasicEditorFieldError("Must select a driver file.");
                }

                if (error == null)
                {
                    // The definition is set before the driver is replaced, so the driver change
                    // works on the newly instantiated device.
                    setDefinition(saveToNode, path);
                    try
                    {
                        addOrChangeDriver(saveToNode, driver);
                        error = null;
                    }
                    catch (CJException exception)
                    {
                        error = new BasicEditorFieldError(exception.getMessage());
                    }
                }
            }
        }

        // Notifies when there is an error now, or when there was one before and it may have been
        // cleared.
        if (error != null || previousHadAnError)
            editorFieldUIObserverLord.notifyStateUpdated();

        return error;
    }

    /**
     * Returns the copied file's name without its ".driver" extension, or null if the user cancels,
     * the copy fails or the copied file is missing.
     */
    private String promptForDriver()
    {
        File driverFile = interaction.promptUserForDriver();
        if (driverFile == null)
            return null;

        // copy to sysdir/drivers
        driverFile = copyFileToDirectory(new File(Core.getSystemDirectory(), "drivers"), driverFile);

        if (driverFile != null)
        {
            if (driverFile.exists())
            {
                String driverPath = driverFile.getName();
                driverPath = stripOffDriverDefinitionExtension(driverPath);
                return driverPath;
            }
        }

        return null;
    }

    /**
     * The extension check ignores case: "Pump.DRIVER" becomes "Pump" and "Pump.xml" is returned
     * unchanged. Null gives an empty string.
     */
    private String stripOffDriverDefinitionExtension(String driverDefinition)
    {
        if (driverDefinition == null)
            return "";

        String driverExtension = ".driver";

        // Cuts the seven characters of ".driver" from the end of the original string.
        if (driverDefinition.toLowerCase().endsWith(driverExtension))
            return driverDefinition.substring(0, driverDefinition.length() - driverExtension.length());
        else
            return driverDefinition;
    }

    /**
     * Returns the file in the target directory, or null when the source is missing, the user
     * declines an overwrite or the copy throws. A source already in the target directory is
     * returned without copying.
     */
    private File copyFileToDirectory(File directory, File sourceFile)
    {
        if (sourceFile == null)
            return null;

        if (!sourceFile.exists())
        {
            interaction.reportCopyingError(sourceFile, "File does not exist");
            return null;

        }
        if (sourceFile.getParentFile().equals(directory)) // already in correct directory
            return sourceFile;

        File newSource = new File(directory, sourceFile.getName());

        if (newSource.exists())
        {
            boolean overwrite = interaction.promptToConfirmOverwriteFile(newSource);
            if (!overwrite)
                return null;
        }

        try
        {
            CJFileUtils.fileCopy(sourceFile, newSource, true, false);
            return newSource;
        }
        catch (IOException ioException)
        {
            ioException.printStackTrace();
            interaction.reportCopyingError(newSource, ioException.getMessage());
            return null;
        }

    }

    /**
     * Replaces the driver and marks the device for download. Helper failures are turned into
     * CJException types with messages shown to the user, and a DefinitionException is unwrapped
     * when its cause is a CJException.
     */
    private void addOrChangeDriver(CoreHWDevice coreNode, String defaultDriver) throws CJException
    {
        try
        {
            DeviceNodeHelper deviceHelper = new DeviceNodeHelper(coreNode);
            deviceHelper.replaceDriver(defaultDriver);
            deviceHelper.markForDownload();
            CoreNode driverNode = coreNode.getChild("driver");
            affectedNodes.addAffectedNode(driverNode);
        }
        catch (DeviceNodeHelper.DriverNotFoundException noDriverException)
        {
            throw new CJDriverNotFoundException("Invalid driver specified.");
        }
        catch (DeviceNodeHelper.DriverUndeterminedException noDriverException)
        {
            throw new CJDriverNotFoundException("The driver could not be found. SiteBuilder was unable to determine which driver to use (unknown device).");
        }
        catch (DeviceNodeHelper.DefinitionException noDriverException)
        {
            if (noDriverException.getCause() instanceof CJException)
                throw (CJException)noDriverException.getCause();
            else
                throw noDriverException;
        }
    }

    /**
     * Resolves the path relative to the device and instantiates it from the definition's reference
     * name and its vendor's reference name. Returns false on any CJException.
     */
    protected boolean setDefinition(CoreHWDevice coreNode, String path)
    {
        try
        {
            CoreNode definitionNode = coreNode.evalToNode(path);
            String definition = definitionNode.getReferenceName();
            // node type 8 is the vendor node above the definition
            CoreNode vendorNode = definitionNode.findAncestorOfType((short) 8);
            String vendor = vendorNode.getReferenceName();
            coreNode.instantiateDevice(vendor, definition, false);
            return true;
        }
        catch (CJException e)
        {
            return false;
        }
    }

    @Override
    protected boolean equals(CoreNode internalValue1, CoreNode internalValue2)
    {
        if (internalValue1 == null)
            return internalValue2 == null;
        else if (internalValue2 == null)
            return internalValue1 == null;
        else
            return internalValue1.getDbid() == internalValue2.getDbid();
    }

    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> allowedTypes)
    {
        return allowedTypes.contains(CoreEditorFieldTypes.Definition);
    }

    @Override
    public boolean hasMadeChanges()
    {
        DeviceTypeChoice currentChoice = getCurrentChoice();
        DeviceTypeChoice originalChoice = getOriginalChoice();
        if (currentChoice == null)
            return originalChoice != null;
        if (originalChoice == null)
            return true;

        return !Objects.equals(originalChoice.definitionName, currentChoice.definitionName);
    }
}
