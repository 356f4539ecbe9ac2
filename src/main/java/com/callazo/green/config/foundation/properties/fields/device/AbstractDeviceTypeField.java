/*
 * Edits which device definition (device type) a hardware device node uses, and writes that
 * definition and a matching driver back to the node. buildChoiceList turns the subclass's
 * getDefinitionChoices into two lists. The selectable list holds plain definitions that carry a
 * driver pattern, and userDefinedChoices holds user-defined definitions. initialize reads the
 * node's current definition. save resolves a driver and applies setDefinition, then
 * addOrChangeDriver, then network validation. browseForUserDefinedDriver lets the user pick a
 * driver file and map it to a choice through the DeviceTypeInteraction callbacks. Code that needs
 * userDefinedChoices calls getChoices first, because that list is refilled only while the choice
 * list is built.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDriverNotFoundException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.config.foundation.DeviceDefinitionChoice;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractEnumerationEditorCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.CoreEditorFieldTypes;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.EquipmentValidationException;
import com.callazo.green.core.data.configurable.ConfigurableBase;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.DeviceNodeHelper;
import com.callazo.green.core.utility.DriverUtility;
import com.callazo.green.core.utility.TreeValidationUtility;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

/**
 * Subclasses supply the candidate definitions and the device kind. The internal value of the field
 * is a definition CoreNode, each choice is a DeviceTypeChoice, and the edited node is a
 * CoreHWDevice.
 */
public abstract class AbstractDeviceTypeField extends AbstractEnumerationEditorCoreNodeField<CoreNode, AbstractDeviceTypeField.DeviceTypeChoice, CoreHWDevice> {
    /**
     * askModelChoice hides model names ending in this suffix, so a model such as "X-PTR" is never
     * offered to the user.
     */
    private static final String PRODUCTION_TEST_ROUTER_MODEL_SUFFIX = "-PTR";
    private final static CJTrace trace = new CJTrace(AbstractDeviceTypeField.class);

    /**
     * Set when an existing node's definition cannot be read, or when an
     * EquipmentValidationException surfaces while the driver is changed. Once it is non-null,
     * validate returns it first and browseForUserDefinedDriver does nothing.
     */
    private String fatalErrorMsg;

    /**
     * After each driver change, the device's driver child is added here so the caller learns which
     * nodes the save touched.
     */
    private AffectedNodes affectedNodes;
    protected DeviceTypeInteraction interaction;

    protected boolean isNewNode;
    protected MediaType mediaType;
    /**
     * Passed wherever a choice is built outside buildChoiceList, so those choices are always
     * flagged user-defined.
     */
    private final boolean IS_USER_DEFINED = true;
    /**
     * User-defined definitions are kept apart from the selectable list. buildChoiceList clears and
     * refills this list, then moves the generic-vendor entry to the end.
     */
    private List<DeviceTypeChoice> userDefinedChoices = new ArrayList<DeviceTypeChoice>();


    /**
     * isNewNode decides whether initialize picks a default choice and whether
     * validateDeviceNetwork runs tree validation at all.
     */
    public AbstractDeviceTypeField(DeviceTypeInteraction interaction, boolean enabled, boolean isNewNode, AffectedNodes affectedNodes) {
        super(enabled);
        this.interaction = interaction;
        this.isNewNode = isNewNode;
        this.affectedNodes = affectedNodes;
    }

    @Override
    public void initialize(CoreHWDevice deviceCoreNode, PropertiesCoreNodeEditor propertiesEditor) {
        // The media type is resolved before the definition lookup, so it is set even when
        // initialize returns early.
        setMediaType(deviceCoreNode);
        CoreNode definition;
        try {
            // Throws CoreNotFoundException when the node has no definition reference, which is the
            // normal case for a new device.
            definition = deviceCoreNode.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
        } catch (CoreNotFoundException e) {
            // The field starts empty. A new node then defaults to the first listed choice, if
            // there is one. An existing node keeps the error instead, preferring the message of
            // its cause.
            super.initializeFromInternalValue(null, propertiesEditor);
            if (isNewNode) {
                // default for new nodes
                List<DeviceTypeChoice> definitions = getChoices();
                if (!definitions.isEmpty()) {
                    setValue(definitions.get(0));
                }
            } else {
                fatalErrorMsg = e.getMessage();
                if (e.getCause() != null) {
                    fatalErrorMsg = e.getCause().getMessage();
                }
            }
            return;
        }
        // User-defined definitions are not in the selectable list. A choice is therefore rebuilt
        // from the node's own driver and model name, added when no listed choice already has that
        // definition, and used as the initial selection.
        if (isUserDefinedDefinition(definition)) {
            // Makes sure userDefinedChoices is filled before
            // createUserDefinedDriverChoiceFromExistingNode searches it.
            initializeUserDefinedBaseDefinition();
            DeviceTypeChoice driver = createUserDefinedDriverChoiceFromExistingNode(deviceCoreNode);
            driver.setModel(deviceCoreNode.getAttribute(CoreNode.MODEL_NAME));
            // getChoiceFromChoiceValue finds a choice with the same definition node; adding only
            // when it returns null avoids a duplicate entry.
            if (getChoiceFromChoiceValue(driver.getValue()) == null)
                addAvailableChoice(driver);
            super.initializeFromChoice(driver, propertiesEditor);
        } else {
            super.initializeFromInternalValue(definition, propertiesEditor);
        }
    }

    /**
     * Asks the DeviceDefinition registry by path; a definition that the registry does not know
     * counts as not user-defined.
     */
    private boolean isUserDefinedDefinition(CoreNode definition) {
        try {
            DeviceDefinition dd = DeviceDefinition.getDefinitionByPath(definition.getPath());
            return dd.isUserDefined();
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    /**
     * True only for a non-null, non-empty pattern. buildChoiceList drops non-user-defined
     * definitions that fail this test, because save could not derive a driver for them.
     */
    private boolean hasDriverPattern(CoreNode definition) {
        String pattern = CoreHWDevice.getDriverDefinitionPattern(definition);
        return pattern != null && !"".equals(pattern);
    }

    /**
     * Forces the lists to be built, then reports whether the subclass's definitions included at
     * least one user-defined one.
     */
    public boolean supportsUserDefinedDefinitions() {
        initializeUserDefinedBaseDefinition();
        return !userDefinedChoices.isEmpty();
    }

    private void initializeUserDefinedBaseDefinition() {
        // in case we never asked for all the choices display name to node information is not set. make sure it is if necessary
        getChoices();
    }

    /**
     * Looks for the node's definition among userDefinedChoices, by equality or by matching dbid.
     * With no match it falls back to an "[illegal]" placeholder on the generic definition. It then
     * reads the reference name of the definition of the node's driver child and records it as the
     * choice's driver. A matched choice is the shared list instance, so that instance is changed
     * in place. Any missing node yields an "[internal error]" placeholder.
     */
    private DeviceTypeChoice createUserDefinedDriverChoiceFromExistingNode(CoreNode userDefinedDeviceNode) {

        try {
            CoreNode definition = userDefinedDeviceNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            DeviceTypeChoice choice = ListUtil.find(userDefinedChoices, (candidate) -> candidate.getValue().equals(definition) || candidate.getValue().getDbid() == definition.getDbid());
            if (choice == null) {
                choice = new DeviceTypeChoice(findGenericHwDefNode(), "[illegal]", IS_USER_DEFINED);
            }
            CoreNode driverNode = userDefinedDeviceNode.getChild(RefName.DRIVER);
            CoreNode driverDefinitionNode = driverNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            String driverDefinition = driverDefinitionNode.getAttribute(CoreNode.REFERENCE_NAME);
            choice.setUserDefinedDriver(driverDefinition);
            return choice;
        } catch (CoreNotFoundException e) {
            e.printStackTrace();
            return new DeviceTypeChoice(findGenericHwDefNode(), "[internal error]", IS_USER_DEFINED);
        }
    }

    /**
     * Prefers the generic-vendor user-defined choice, otherwise takes the first user-defined one.
     * It needs userDefinedChoices to be non-empty, since get(0) throws on an empty list.
     */
    private CoreNode findGenericHwDefNode() {
        for (DeviceTypeChoice choice : userDefinedChoices) {
            if (choice.isVendorGeneric())
                return choice.hwDefNode;
        }
        return userDefinedChoices.get(0).hwDefNode;
    }

    /**
     * Choices match the internal value by node path, not by dbid.
     */
    @Override
    protected boolean equals(CoreNode coreNode, DeviceTypeChoice choice) {
        // a device without a definition yet (a new one) matches no listed choice
        if (coreNode == null) return choice.getValue() == null;
        return coreNode.getPath().equals(choice.getValue().getPath());
    }

    /**
     * Typed text never names a real definition. "ABC" becomes a placeholder labeled "ABC[Illegal]"
     * on the generic definition, which validate then rejects because it is not in the list.
     */
    @Override
    public DeviceTypeChoice createChoiceFromTextualValue(String value) {
        return new DeviceTypeChoice(findGenericHwDefNode(), value + "[Illegal]", IS_USER_DEFINED);
    }

    /**
     * Wraps the node with its display name and flags it user-defined; a null node gives a null
     * choice.
     */
    @Override
    public DeviceTypeChoice createChoiceFromInternalValue(CoreNode coreNode) {
        if (coreNode == null)
            return null;
        return new DeviceTypeChoice(coreNode, coreNode.getDisplayName(), IS_USER_DEFINED);
    }

    /**
     * Splits the subclass's definitions into two groups. For example, with definition A
     * user-defined, B plain with a driver pattern, and C plain without one, the method returns
     * [B], leaves userDefinedChoices as [A], and drops C.
     */
    protected List<DeviceTypeChoice> buildChoiceList() {
        // Cleared first so that each rebuild does not append duplicates to the side list.
        userDefinedChoices.clear();

        List<DeviceTypeChoice> choices = new ArrayList<>();

        List<DeviceDefinitionChoice> definitionNodes = getDefinitionChoices();
        // A null result from the subclass is treated as no definitions.
        if (definitionNodes != null) {
            for (DeviceDefinitionChoice definition : definitionNodes) {
                boolean isUserDefined = isUserDefinedDefinition(definition.getCoreNode());
                boolean hasDriverPattern = hasDriverPattern(definition.getCoreNode());
                DeviceTypeChoice deviceTypeChoice = new DeviceTypeChoice(definition.getCoreNode(), definition.getDisplayName(), isUserDefined);
                if (isUserDefined) {
                    userDefinedChoices.add(deviceTypeChoice);
                } else if (hasDriverPattern) {
                    choices.add(deviceTypeChoice);
                }
            }
        }
        makeUserDefinedLast();
        return choices;
    }

    /**
     * The break matters. Continuing a for-each loop after remove would throw
     * ConcurrentModificationException on the next step. Only the first generic-vendor choice is
     * moved.
     */
    private void makeUserDefinedLast() {
        // lets try and make the generic vendor appear last in the list
        for (DeviceTypeChoice typeChoice : userDefinedChoices) {
            if (typeChoice.isVendorGeneric()) {
                userDefinedChoices.remove(typeChoice);
                userDefinedChoices.add(typeChoice);
                break;
            }
        }
    }

    /**
     * Candidate definitions with their display names; this method may return null.
     */
    protected abstract List<DeviceDefinitionChoice> getDefinitionChoices();

    /**
     * Checks run in a fixed order. A fatal error comes first. A missing value then gives "Invalid
     * definition" if a choice with no node is selected, or "required" if nothing is selected.
     * Last, a selected choice that is no longer among the listed choices is rejected.
     */
    protected EditorFieldError validate() {
        if (fatalErrorMsg != null) return new BasicEditorFieldError(fatalErrorMsg);

        if (getValueOfCurrentChoice() == null) {
            if (getCurrentChoice() != null) {
                return new BasicEditorFieldError("Invalid definition");
            }
            return new BasicEditorFieldError("Device Definition is a required field.");
        }
        if (!containsChoice(getCurrentChoice())) {
            // an item exists but it is not in the list
            return new BasicEditorFieldError("Invalid definition");
        }
        return null;
    }

    @Override
    public boolean canEnterAnyValue() {
        // Free text is never accepted, so createChoiceFromTextualValue only ever yields an illegal
        // placeholder.
        return false;
    }

    @Override
    public EditorFieldError save(CoreHWDevice saveToNode) {
        // The earlier error is captured so observers are still notified when this save clears it.
        boolean previousHadAnError = error != null;
        if (saveToNode.isDiscovered()) {
            // allow this situation without validation
            // cannot change definition of a discovered device
            error = null;
        } else {
            DeviceTypeChoice deviceTypeChoice = getCurrentChoice();
            if (deviceTypeChoice == null)
                error = new BasicEditorFieldError("A definition is required.");

            if (error == null) {
                String driver = null;
                String definitionNodePath = null;
                // This stays null for a definition without info/model_name unless setModel gave
                // the choice one; it is passed on to setDefinition.
                String modelName = deviceTypeChoice.getModelName();
                if (deviceTypeChoice.isUserDefined()) {
                    driver = deviceTypeChoice.getUserDefinedDriver();
                    definitionNodePath = deviceTypeChoice.getValue().getPath();
                } else {
                    CoreNode definitionNode = deviceTypeChoice.getValue();
                    if (definitionNode == null) {
                        error = new BasicEditorFieldError("A definition is required.");
                    } else {
                        definitionNodePath = definitionNode.getPath();
                        String pattern = CoreHWDevice.getDriverDefinitionPattern(definitionNode);
                        DeviceNodeHelper deviceNodeHelper = new DeviceNodeHelper(saveToNode);
                        // The pattern may be replaced by the helper's
                        // nextGenHackForSpeicalNetworks step, which sees the device being saved.
                        pattern = deviceNodeHelper.nextGenHackForSpeicalNetworks(pattern);
                        if (pattern != null && !"".equals(pattern)) {
                            // Takes the newest driver matching the pattern; null here leads to
                            // "Could not locate the driver file."
                            driver = CoreHWDevice.getLatestDriverDefinitionFromPattern(pattern);
                        } else {
                            // No usable pattern, so the user is asked for a driver file;
                            // cancelling leaves the driver null.
                            String driverName = promptForDriver();
                            if (driverName != null)
                                driver = driverName;
                        }
                        if (driver == null)
                            error = new BasicEditorFieldError("Could not locate the driver file.");
                    }
                }
                if (error == null) {
                    if (driver == null)
                        error = new BasicEditorFieldError("A definition is required.");
                }
                if (error == null) {
                    try {
                        // Each call can throw a CJException, which ends the sequence and is turned
                        // into an editor error with the same message.
                        setDefinition(saveToNode, definitionNodePath, modelName);
                        addOrChangeDriver(saveToNode, driver);
                        TreeValidationUtility.validateNetworks(saveToNode);
                        error = null;
                    } catch (CJException e) {
                        error = new BasicEditorFieldError(e.getMessage());
                    }
                }
            }
        }
        // Notifying also when an earlier error existed lets the UI drop a stale error marker.
        if (error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }
        return error;
    }

    private boolean isThirdParty(String driver) {
        return driver.equals("drv_thirdparty_*") || driver.startsWith("drv_thirdparty_");
    }

    /**
     * The user picks a model, and a listed choice with that exact model name is tried first,
     * unless the subclass vetoes it. If there is no such choice, or the driver is not one of its
     * drivers, the fallback is a user-defined choice for the vendor mapped to that model, and the
     * chosen model name is stored on it. A null result means the browse is abandoned.
     */
    private DeviceTypeChoice handleSelfDefiningModelTypes(Map<String, String> modelNamesToVendorMap, String driver) {
        String modelChoice = askModelChoice(modelNamesToVendorMap);
        if (modelChoice == null)
            return null;
        DeviceTypeChoice deviceTypeChoice = findMatchingDeviceTypeChoiceByModelName(modelChoice);
        if (invalidModelDriverChoice(deviceTypeChoice, driver))
            return null;

        if (deviceTypeChoice == null || !isDriverForChoice(deviceTypeChoice, driver)) {
            String vendor = modelNamesToVendorMap.get(modelChoice);
            deviceTypeChoice = findMatchingUsedDefinedChoiceByVendor(vendor, driver);
            if (deviceTypeChoice == null) {
                interaction.reportError("No user defined device choices exist");
                return null;
            }
            deviceTypeChoice.setModel(modelChoice);
        }
        return deviceTypeChoice;
    }

    /**
     * Hook for subclasses to reject a model/driver pairing; by default nothing is rejected.
     */
    protected boolean invalidModelDriverChoice(DeviceTypeChoice deviceTypeChoice, String driver)
    {
        return false;
    }

    /**
     * Used when the driver declares no models. It reuses a choice that already matches the driver,
     * then the only user-defined choice, and otherwise asks the user. userDefinedChoices is
     * non-empty here because browsing checks support first.
     */
    private DeviceTypeChoice handleSelectViaUserDefined(String driver) {
        DeviceTypeChoice deviceTypeChoice = findMatchingDeviceTypeChoice(driver);
        if (deviceTypeChoice == null) {
            if (userDefinedChoices.size() == 1) {
                deviceTypeChoice = userDefinedChoices.get(0);
            } else {
                deviceTypeChoice = interaction.promptUserForUserDefinedChoice(userDefinedChoices);
            }
        }
        return deviceTypeChoice;
    }

    /**
     * Flow: check support, prompt for and install a driver file, read its model names, resolve a
     * choice, then record the driver on the choice, select it and notify observers.
     */
    public void browseForUserDefinedDriver() {
        if (fatalErrorMsg != null)
            return;

        if (!supportsUserDefinedDefinitions()) {
            return;
        }

        String driver = promptForDriver();
        if (driver == null)
            return;

        // A null map means the driver has models but none for this device type, which is an error.
        // An empty map leads to the user-defined path.
        Map<String, String> modelNamesToVendorMap = fetchDriverModelNames(driver);
        if (modelNamesToVendorMap == null) {
            interaction.reportError("No '" + getDeviceType().toString() + "' choices available in '" + driver + "'");
            return;
        }

        DeviceTypeChoice deviceTypeChoice;
        if (modelNamesToVendorMap.size() > 0) {
            deviceTypeChoice = handleSelfDefiningModelTypes(modelNamesToVendorMap, driver);
        } else {
            deviceTypeChoice = handleSelectViaUserDefined(driver); // if no model specific driver either choose from multiple choices or take the one that might exists
        }
        if (deviceTypeChoice == null)
            return;

        // Records the driver, which also flags the choice user-defined and marks its driver as
        // changed.
        deviceTypeChoice.setUserDefinedDriver(driver);

        // The value-change notification is sent before the UI-state one, after the new choice has
        // been selected.
        if (getChoiceFromChoiceValue(deviceTypeChoice.getValue()) == null)
            addAvailableChoice(deviceTypeChoice);

        setValue(deviceTypeChoice);
        editorFieldValueChangeObserverLord.notifyValueChanged();
        editorFieldUIObserverLord.notifyStateUpdated();
    }

    private String askModelChoice(Map<String, String> modelNames) {
        // Keys are model names. The production-test-router models are removed and the rest are
        // sorted alphabetically before the prompt.
        List<String> tempModelChoiceList = modelNames.keySet().stream().filter(s -> !(s.endsWith(PRODUCTION_TEST_ROUTER_MODEL_SUFFIX))).collect(Collectors.toList());
        Collections.sort(tempModelChoiceList);
        return interaction.promptUserForModelChoice(tempModelChoiceList);
    }

    /**
     * Its string form, such as "half-router", is the type passed to the driver model lookup and
     * shown in error messages.
     */
    public abstract DeviceType getDeviceType();

    /**
     * Returns null only when the driver declares models but has none of this type. Otherwise it
     * returns the lookup's map from model name to vendor. A database error yields the empty map,
     * so browsing then follows the no-model path.
     */
    private Map<String, String> fetchDriverModelNames(String driver) {
        String deviceType = getDeviceType().toString();
        Map<String, String> modelNames = Collections.emptyMap();
        try (CoreDataSession tempSession = CoreDataSession.open(5)) {
            ConfigurableBase.ModelInformation info = ConfigurableBase.getDriverModelNames(tempSession, driver, deviceType);
            if (info.modelNames.isEmpty() && info.hasModels) {
                return null;
            }
            return info.modelNames;
        } catch (CoreDatabaseException e) {
        }
        return modelNames;
    }

    /**
     * A database error is reported as no CCN support.
     */
    private boolean doesDriverSupportsCCN(String driver) {
        try (CoreDataSession tempSession = CoreDataSession.open(5)) {
            return ConfigurableBase.getSupportsCCN(tempSession, driver);
        } catch (CoreDatabaseException e) {
        }
        return false;
    }

    /**
     * Search order matters. The current choice wins if the driver is among its pattern's drivers.
     * Next come the listed choices, and a match there is flagged isInBACnetDefs, which later drops
     * the suffix from its label. Last come user-defined choices whose recorded driver is exactly
     * this name.
     */
    private DeviceTypeChoice findMatchingDeviceTypeChoice(String fullDriverDefinition) {
        DeviceTypeChoice deviceTypeChoice = getCurrentChoice();
        if (deviceTypeChoice != null && isDriverForChoice(deviceTypeChoice, fullDriverDefinition))
            return deviceTypeChoice;

        for (Iterator<DeviceTypeChoice> iterator = getChoices().iterator(); iterator.hasNext(); ) {
            deviceTypeChoice = iterator.next();
            if (isDriverForChoice(deviceTypeChoice, fullDriverDefinition)) {
                deviceTypeChoice.isInBACnetDefs = true;
                return deviceTypeChoice;
            }
        }
        for (Iterator<DeviceTypeChoice> iterator = userDefinedChoices.iterator(); iterator.hasNext(); ) {
            deviceTypeChoice = iterator.next();
            if (fullDriverDefinition.equals(deviceTypeChoice.getUserDefinedDriver())) {
                return deviceTypeChoice;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match against the model names of the listed choices; a hit is flagged
     * isInBACnetDefs like in findMatchingDeviceTypeChoice.
     */
    private DeviceTypeChoice findMatchingDeviceTypeChoiceByModelName(String modelName) {
        for (DeviceTypeChoice deviceTypeChoice : getChoices()) {
            if (modelName.equals(deviceTypeChoice.getModelName())) {
                deviceTypeChoice.isInBACnetDefs = true;
                return deviceTypeChoice;
            }
        }
        return null;
    }

    /**
     * Returns the first user-defined choice with the same vendor whose CCN support equals the
     * driver's. Otherwise it returns the last generic-vendor user-defined choice seen, but only
     * for vendors CJProduct lists as supported model vendors. For example, an unlisted vendor with
     * no direct match gives null, and browsing reports an error.
     */
    private DeviceTypeChoice findMatchingUsedDefinedChoiceByVendor(String vendor, String driver) {
        boolean supportsCCN = doesDriverSupportsCCN(driver);
        DeviceTypeChoice genericUserChoice = null;
        for (Iterator<DeviceTypeChoice> iterator = userDefinedChoices.iterator(); iterator.hasNext(); ) {
            DeviceTypeChoice deviceTypeChoice = iterator.next();
            if (vendor.equals(deviceTypeChoice.getVendor()) && deviceTypeChoice.determineIfCCNNetworkIsSupported() == supportsCCN) {
                return deviceTypeChoice;  // return directly if we find a match, else keeping looking for a generic user defined that might be a match
            }
            if (deviceTypeChoice.isVendorGeneric()) {
                genericUserChoice = deviceTypeChoice;
            }
        }
        if (CJProduct.getSupportedModelVendors().contains(vendor)) {
            return genericUserChoice;
        }
        return null;
    }


    /**
     * False when the choice has no definition node or no pattern; otherwise the pattern is
     * expanded to its available drivers and the name must be among them exactly.
     */
    private boolean isDriverForChoice(DeviceTypeChoice deviceTypeChoice, String selectedDriver) {
        CoreNode definitionNode = deviceTypeChoice.getValue();
        if (definitionNode == null)
            return false;
        String pattern = CoreHWDevice.getDriverDefinitionPattern(definitionNode);
        if (pattern == null)
            return false;
        List<String> drivers = CoreHWDevice.getAvailableDrivers(pattern);
        return drivers.contains(selectedDriver);
    }

    /**
     * Returns the driver name without extension, or null when the user cancels, the copy is
     * refused or fails, or a driverx file cannot be unpacked. For example, choosing abc.driverx
     * copies it into the drivers directory, unpacks it there, and returns "abc".
     */
    protected String promptForDriver() {
        File driverFile = interaction.promptUserForDriver();
        if (driverFile == null)
            return null;

        // copy it to the drivers directory
        driverFile = copyFileToDirectory(new File(Core.getSystemDirectory(), "drivers"), driverFile);

        if (driverFile == null || !driverFile.exists())
            return null;

        if (driverFile.getName().endsWith("driverx")) {
            try {
                DriverUtility.explodeDriverX(driverFile);
            } catch (CJException e) {
                if (trace.on) {
                    trace.error("Invalid driverx file.  Could not extract the driver and firmware files from driverx.");
                }
                return null;
            }
        }
        return stripOffDriverDefinitionExtension(driverFile.getName());
    }

    /**
     * A null name gives "" rather than null; "abc.drv" becomes "abc".
     */
    private String stripOffDriverDefinitionExtension(String driverDefinition) {
        // Strip off the file extension if it has one. If it doesn't we still use it "as is" since "drv_thirdparty_*" is an option.
        if (driverDefinition == null)
            return "";
        return FilenameUtils.removeExtension(driverDefinition);
    }

    /**
     * Returns the file inside the directory. That is the source itself when it already lives
     * there, otherwise a new copy. It returns null when the source is missing or the copy fails,
     * with both reported through interaction, or when the user declines to overwrite an existing
     * file.
     */
    private File copyFileToDirectory(File directory, File sourceFile) {
        if (sourceFile == null)
            return null;
        if (!sourceFile.exists()) {
            interaction.reportCopyingError(sourceFile, "File does not exist");
            return null;
        }

        if (sourceFile.getParentFile().equals(directory))
            return sourceFile;
        File newSource = new File(directory, sourceFile.getName());
        if (newSource.exists() && !interaction.promptToConfirmOverwriteFile(newSource))
            return null;

        try {

            CJFileUtils.fileCopy(sourceFile, newSource, true, false);
            return newSource;
        } catch (IOException ioException) {
            ioException.printStackTrace();
            interaction.reportCopyingError(newSource, ioException.getMessage());
            return null;
        }
    }

    /**
     * Replaces the driver, marks the device for download and registers the driver child as
     * affected. Helper exceptions are mapped to CJDriverNotFoundException messages. A
     * DefinitionException caused by an EquipmentValidationException also records fatalErrorMsg and
     * disables the field, so validation keeps failing afterwards. A CJException cause is rethrown
     * as is.
     */
    protected void addOrChangeDriver(CoreHWDevice coreNode, String defaultDriver) throws CJException {
        try {
            DeviceNodeHelper deviceHelper = new DeviceNodeHelper(coreNode);
            deviceHelper.replaceDriver(defaultDriver, null, false);
            deviceHelper.markForDownload();

            CoreNode driverNode = coreNode.getChild("driver");
            affectedNodes.addAffectedNode(driverNode);

        } catch (DeviceNodeHelper.DriverNotFoundException noDriverException) {
            throw new CJDriverNotFoundException("Invalid driver specified.");
        } catch (DeviceNodeHelper.DriverUndeterminedException noDriverException) {
            throw new CJDriverNotFoundException("The driver could not be found. SiteBuilder was unable to determine which driver to use (unknown device).");
        } catch (DeviceNodeHelper.DefinitionException noDriverException) {
            if (noDriverException.getCause() instanceof EquipmentValidationException) {
                fatalErrorMsg = noDriverException.getCause().getMessage();
                setEnabled(false);
            }
            if (noDriverException.getCause() instanceof CJException) {
                throw (CJException) noDriverException.getCause();
            }
            throw noDriverException;
        }
    }

    /**
     * Resolves the path against the device, takes the definition's reference name and its vendor
     * ancestor's reference name, and instantiates the device with them and the model name. It
     * always returns true; failures arrive as exceptions.
     */
    protected boolean setDefinition(CoreHWDevice coreNode, String path, String modelName) throws CJException {
        CoreNode definitionNode = coreNode.evalToNode(path);
        String definition = definitionNode.getReferenceName();
        // type 8 is the vendor container
        CoreNode vendorNode = definitionNode.findAncestorOfType((short) 8);
        String vendor = vendorNode.getReferenceName();
        coreNode.instantiateDevice(vendor, definition, false, modelName);

        return true;
    }

    /**
     * Uses the choice's cached CCN flag; with no current choice the answer is false.
     */
    public boolean doesCurrentDeviceTypeSupportCCN() {
        DeviceTypeChoice deviceTypeChoice = getCurrentChoice();
        return deviceTypeChoice != null && deviceTypeChoice.isCCNNetworkSupported();
    }

    /**
     * Internal values are compared by dbid; two nulls are equal, and one null is never equal to a
     * node.
     */
    @Override
    protected boolean equals(CoreNode internalValue1, CoreNode internalValue2) {
        if (internalValue1 == null)
            return internalValue2 == null;

        if (internalValue2 == null)
            return false;

        return internalValue1.getDbid() == internalValue2.getDbid();
    }

    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types) {
        // Marks this field as the one that edits the Definition of a node.
        return types.contains(CoreEditorFieldTypes.Definition);
    }

    @Override
    public boolean hasMadeChanges() {
        DeviceTypeChoice currentChoice = getCurrentChoice();
        DeviceTypeChoice originalChoice = getOriginalChoice();

        // With no current choice, this returns true only when there was an original choice.
        if (currentChoice == null)
            return originalChoice != null;

        CoreNode currentChoiceValue = getCurrentChoice().getValue();
        // When there was no original value, any current value counts as a change. Otherwise
        // DeviceTypeChoice.equals decides, and so does a driver that browsing changed.
        CoreNode originalChoiceValue = getOriginalChoiceValue();
        if (originalChoiceValue == null) {
            return currentChoiceValue != null;
        }

        return !currentChoice.equals(originalChoice) || currentChoice.userDefinedDriverHasChanged();

    }

    /**
     * Falls back to MediaType.UNKNOWN when the device has no network.
     */
    private void setMediaType(CoreHWDevice coreNode) {
        try {
            mediaType = ((CoreNetwork) coreNode.findMyNetwork()).getMediaType();
        } catch (CoreNotFoundException e) {
            mediaType = MediaType.UNKNOWN;
        }
    }


    /**
     * UI callbacks the field uses for prompts and messages; callers treat a null result from a
     * prompt as a cancel.
     */
    public interface DeviceTypeInteraction {
        File promptUserForDriver();

        boolean promptToConfirmOverwriteFile(File fileToOverWrite);

        void reportCopyingError(File sourceFile, String errorMsg);

        void reportError(String errorMessage);

        DeviceTypeChoice promptUserForUserDefinedChoice(List<DeviceTypeChoice> userDefinedChoices);

        String promptUserForModelChoice(List<String> modelChoiceList);
    }

    //------------------------------------- Model Specific Device Type Choices ----------------------------------------------------
    public class DeviceTypeChoice implements EnumerationEditorField.EnumerationChoice<CoreNode> {
        /**
         * The definition node that is this choice's value; placeholders point at the generic
         * definition.
         */
        private CoreNode hwDefNode;
        private String displayName;
        private String modelName;
        private String vendor;
        /**
         * Cached label, recomputed by updateToString whenever the driver changes.
         */
        private String toString;
        private boolean isUserDefined;
        /**
         * Set by the lookups when the choice came from the listed definitions; it stops
         * updateToString from adding a model or driver suffix.
         */
        private boolean isInBACnetDefs = false;
        /**
         * Becomes true once setUserDefinedDriver receives a different driver, and stays true;
         * hasMadeChanges reads it.
         */
        private boolean userDefinedDriverChanged = false;
        private String userDefinedDriver = "";
        /**
         * Lazily cached flags, where null means not yet computed.
         */
        private Boolean supportsCCN = null;
        private Boolean supportsIP = null;
        private Boolean supportsScreenFile = null;

        /**
         * The model name and vendor are read before updateToString so the first label can include
         * the model.
         */
        public DeviceTypeChoice(CoreNode hwDefNode, String displayName, boolean isUserDefined) {
            this.hwDefNode = hwDefNode;
            this.displayName = displayName;
            initModelName(hwDefNode);
            initVendor(hwDefNode);
            this.isUserDefined = isUserDefined;
            updateToString();
        }

        /**
         * An unresolvable vendor becomes "generic", which makes isVendorGeneric true for this
         * choice.
         */
        private void initVendor(CoreNode hwDefNode) {
            try {
                // type 8 is the vendor container
                CoreNode ancestorOfType = hwDefNode.findAncestorOfType((short) 8);
                vendor = ancestorOfType.getReferenceName();
            } catch (CoreNotFoundException e) {
                if (trace.general) {
                    trace.error("Vendor not found for device: " + hwDefNode + ". Assuming generic.");
                }
                vendor = "generic";
            }
        }

        /**
         * Reads the info/model_name value; modelName stays null when that path is missing.
         */
        private void initModelName(CoreNode hwDefNode) {
            try {
                modelName = hwDefNode.getChild("info").getChild("model_name").getValueString();
            } catch (CoreNotFoundException e) {
                // no model name in the definition info; leave it unset
            }
        }

        /**
         * If isInBACnetDefs is set, the label is the display name alone. Otherwise a user-defined
         * choice with a model gets " - model", and failing that a non-empty driver gets "
         * (driver)". For example, display name "Gateway" with model "G2" shows "Gateway - G2".
         */
        private void updateToString() {
            toString = displayName;
            if (!isInBACnetDefs) {
                if (isUserDefined && modelName != null)
                    toString += " - " + modelName;
                else
                if (userDefinedDriver != null && !userDefinedDriver.equals("")) {
                    toString += " (" + userDefinedDriver + ")";
                }
            }
        }

        public boolean userDefinedDriverHasChanged() {
            return userDefinedDriverChanged;
        }

        @Override
        public CoreNode getValue() {
            return hwDefNode;
        }

        public String getVendor() {
            return vendor;
        }

        public boolean isVendorGeneric() {
            return "generic".equals(vendor);
        }

        @Override
        public String toString() {
            return toString;
        }

        public boolean isUserDefined() {
            return isUserDefined;
        }

        public String getUserDefinedDriver() {
            return userDefinedDriver;
        }

        /**
         * The argument must be non-null because equals is called on it. Any driver, even an
         * unchanged one, flags the choice user-defined and refreshes the label.
         */
        public void setUserDefinedDriver(String userDefinedDriver) {
            if (!userDefinedDriver.equals(this.userDefinedDriver))
                userDefinedDriverChanged = true;
            this.userDefinedDriver = userDefinedDriver;
            isUserDefined = true;
            updateToString();
        }

        /**
         * Computed once from the definition registry and cached; an unknown definition caches
         * false.
         */
        public boolean isCCNNetworkSupported() {
            if (supportsCCN == null)
                supportsCCN = determineIfCCNNetworkIsSupported();

            return supportsCCN;
        }


        public boolean isIPNetworkSupported() {
            if (supportsIP == null)
                supportsIP = determineIfIPNetworkSupported();

            return supportsIP;
        }

        /**
         * True unless info/support_rnet_local_access is exactly "false"; a null definition node
         * also gives true.
         */
        public boolean supportsRnetLocalAccess() {
            try {
                if (hwDefNode == null)
                    return true;

                CoreNode coreNode = hwDefNode.getChild("info").getChild("support_rnet_local_access");
                if (!"false".equals(coreNode.getValueString()))
                    return true;
                else
                    return false;
            }
            catch (CoreNotFoundException e) {
                // If the node is not there, assume the device supports it
                return true;
            }
        }

        /**
         * Same rule as supportsRnetLocalAccess, applied to info/support_ip_dial_setting.
         */
        public boolean supportsIPDialSetting() {
            try {
                if (hwDefNode == null)
                    return true;

                CoreNode coreNode = hwDefNode.getChild("info").getChild("support_ip_dial_setting");
                if (!"false".equals(coreNode.getValueString()))
                    return true;
                else
                    return false;
            }
            catch (CoreNotFoundException e) {
                // If the node is not there, assume the device supports it
                return true;
            }
        }

        /**
         * The first call's device node decides the cached value, and later calls with another node
         * return that same value.
         */
        public boolean supportsScreenFile(CoreBACnetHWDevice deviceNode) {
                if (supportsScreenFile == null)
                    supportsScreenFile = determineSupportsScreenFile(deviceNode);
                return supportsScreenFile;
        }

        private Boolean determineSupportsScreenFile(CoreBACnetHWDevice deviceNode) {
            return deviceNode.supportsScreenFile(hwDefNode);
        }

        /**
         * Looks the definition up by path; a definition the registry does not know reports no CCN
         * support.
         */
        private Boolean determineIfCCNNetworkIsSupported() {
            try {
                DeviceDefinition dd = DeviceDefinition.getDefinitionByPath(hwDefNode.getPath());
                return dd.isCcnProtocolSupport();
            } catch (CoreNotFoundException e) {
            }
            return Boolean.FALSE;
        }

        /**
         * True only when info/ip_network_support is exactly "true"; a missing node or null
         * definition gives false.
         */
        protected Boolean determineIfIPNetworkSupported() {
            try {
                if (hwDefNode == null)
                    return Boolean.FALSE;
                CoreNode ipSupportNode = hwDefNode.getChild("info").getChild("ip_network_support");
                if (ipSupportNode.getValueString().equals("true"))
                    return Boolean.TRUE;
            }
            catch (CoreNotFoundException ignore) {
            }
            return Boolean.FALSE;
        }

        /**
         * Two choices match when they share definition dbid, display name, user-defined driver and
         * the cached CCN and IP values. Model name and vendor take no part.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DeviceTypeChoice) {
                DeviceTypeChoice compareTo = (DeviceTypeChoice) obj;
                if (this.hwDefNode.getDbid() == compareTo.getValue().getDbid()
                  && this.displayName.equals(compareTo.displayName)
                  && this.supportsCCN == compareTo.supportsCCN
                  && this.supportsIP == compareTo.supportsIP
                  && this.userDefinedDriver.equals(compareTo.getUserDefinedDriver()))
                    return true;
            }
            return false;
        }

        public String getModelName() {
            return modelName;
        }

        /**
         * Overrides the model name read from the definition; save passes this value to
         * setDefinition.
         */
        public void setModel(String modelName) {
            this.modelName = modelName;
        }

        public CoreNode getHwDefNode() {
            return hwDefNode;
        }
    }

    /**
     * The string form replaces the underscore, so half_router prints as "half-router".
     */
    enum DeviceType {
        router("router"),
        device("device"),
        half_router("half-router");

        String name;

        DeviceType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    // --------------------------- Device Validation and the user feedback through interaction interface

    protected EditorFieldError validateDeviceNetwork(CoreHWDevice deviceNode, EditorFieldError error) {
        // Validates the children as well.
        return validateDeviceNetwork(deviceNode, error, true);
    }

    /**
     * New nodes skip validation and get back the incoming error unchanged; for existing nodes a
     * validation failure replaces that error.
     */
    protected EditorFieldError validateDeviceNetwork(CoreHWDevice deviceNode, EditorFieldError error, boolean validateChildren) {
        if (!isNewNode) {
            try {
                TreeValidationUtility.validateNetworks(deviceNode, validateChildren);
            }
            catch (TreeValidationUtility.TreeValidationException e) {
                return new BasicEditorFieldError(e.getMessage());
            }
        }
        return error;
    }

    /**
     *
     * @param deviceNode the deviceNode that is being edited.
     * @param deviceTypeChoice the device type choice.
     * @param driverName the driver name.
     * @return true if the device type choice is not valid for the given device node.
     */
    protected boolean validateNetworkDeviceTypeChoice(CoreHWDevice deviceNode, DeviceTypeChoice deviceTypeChoice, String driverName) {
        // Validates the children as well.
        return validateNetworkDeviceTypeChoice(deviceNode, deviceTypeChoice, driverName, true);
    }

    /**
     * Validates the network only when the choice has a model name.
     *
     * @param deviceNode the device that is being edited.
     * @param deviceTypeChoice the device type choice.
     * @param driverName the driver name.
     * @param validateChildren should the children be validated
     * @return true if the device type choice is not valid for the given device node.
     */
    protected boolean validateNetworkDeviceTypeChoice(CoreHWDevice deviceNode, DeviceTypeChoice deviceTypeChoice, String driverName, boolean validateChildren) {
        // A null choice, or a definition without a model name, passes without any check. A failure
        // is shown through interaction.reportError before returning true.
        if(deviceTypeChoice == null) return false;
        String modelName = getModelName(deviceTypeChoice);
        if(modelName != null && !modelName.isEmpty()) {
            try {
                TreeValidationUtility.validateNetworks(deviceNode, driverName, modelName, validateChildren);
            } catch (TreeValidationUtility.TreeValidationException e) {
                interaction.reportError(e.getMessage());
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the definition's info/model_name VALUE attribute, defaulting to "". Unlike
     * getModelName on the choice, a model set through setModel is ignored here.
     */
    protected String getModelName(DeviceTypeChoice deviceTypeChoice) {
        // no choice yet (a new device before its default is set): no model information
        if (deviceTypeChoice == null) return null;
        try {
            return deviceTypeChoice.getHwDefNode().getChild("info").getChild("model_name").getAttribute(CoreNodeConstants.VALUE, "");
        } catch (CoreNotFoundException ignore) {
            return null;
        }
    }

    /**
     *
     * @param editedNode the edited node.
     * @return true if the model name of the edited node matches the model name of the Definition Choice.
     */
    protected boolean choiceModelMatchesEditModel(CoreHWDevice editedNode) {
        // New nodes, a null node, and definitions without a model name always count as matching.
        // The comparison ignores case, so "ABC" matches "abc".
        if(!isNewNode && editedNode != null) {
            String choiceModelName = getModelName(getCurrentChoice());
            if(choiceModelName == null) return true;
            String editedNodeModelName = editedNode.getAttribute(CoreNodeConstants.MODEL_NAME);
            return choiceModelName.equalsIgnoreCase(editedNodeModelName);
        }
        return true;
    }

    /**
     *
     * @param deviceNode the deviceNode that is being edited.
     * @param modelName the model name.
     * @param driverName the driver name.
     * @param validateChildren should the children be validated
     * @return The editor field error.
     */
    protected EditorFieldError validateDeviceNetwork(CoreHWDevice deviceNode, String modelName, String driverName, boolean validateChildren) {
        // Unlike the other overloads, this one always validates, whatever isNewNode or the model
        // name; it returns null on success.
        try {
            TreeValidationUtility.validateNetworks(deviceNode, driverName, modelName, validateChildren);
            return null;
        }
        catch (TreeValidationUtility.TreeValidationException e) {
            return new BasicEditorFieldError(e.getMessage());
        }
    }
}
