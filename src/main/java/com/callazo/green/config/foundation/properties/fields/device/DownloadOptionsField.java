/*
 * Edits whether a node downloads full source files, shown to the user as a checkbox. initialize
 * maps the DOWNLOAD_OPTIONS attribute to true only for the full-source setting; a missing
 * attribute counts as the marker setting. save asks the user, through the interaction, how widely
 * to apply the change, then writes it with DownloadOptionHelper. Cancelling leaves the node
 * unchanged and reports an error. For BACnet hardware devices the prompt also shows the driver's
 * definition name and a model description.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.core.utility.DownloadOptionHelper;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public class DownloadOptionsField extends AbstractBooleanEditorCoreNodeField<CoreNode> {

    /**
     * Callback the caller supplies; save uses its prompt, and a Cancel scope means nothing is
     * written.
     */
    public interface SetDownloadOptionInteraction {
        void displayError(String message);
        DownloadOptionHelper.OptionScope promptForDownloadOptionChangeOptions(String deviceType, String deviceModel, String downloadOption);
    }

    SetDownloadOptionInteraction interaction;

    public DownloadOptionsField(boolean enabled, SetDownloadOptionInteraction interaction){
        super(enabled);
        this.interaction = interaction;
    }

    @Override
    public String getFieldName() {
        return "Download Options";
    }

    @Override
    public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        // The comparison below ignores case, so any stored value other than the full-source text
        // reads as false.
        String currentOption = coreNode.getAttribute(CoreNodeConstants.DOWNLOAD_OPTIONS);
        if (currentOption == null){
            currentOption = CoreHWDevice.DownloadOptionSetting.MARKER.toString();
        }

        boolean isFullSource = CoreHWDevice.DownloadOptionSetting.FULL_SOURCE.toString().equalsIgnoreCase(currentOption);
        initialize(isFullSource, propertiesEditor);
    }

    @Override
    public EditorFieldError save(CoreNode saveToNode) {
        // Lets a cleared error still notify the UI.
        boolean previousHadAnError = (error != null);
        DownloadOptionHelper.OptionScope option = null;

        try{

            boolean choice = getValue();
            String downloadOption = choice ? CoreHWDevice.DownloadOptionSetting.FULL_SOURCE.toString() :
                                        CoreHWDevice.DownloadOptionSetting.MARKER.toString();
            // Prompt text only; the stored value is the enum string chosen above.
            String downloadOptionDisplayText = (choice == true) ? "Download source files in:" : "Do not download source files in:";
            String driverName = "";
            String modelName = "";
            // category of BACnet hardware devices
            if(saveToNode.isInCategory(4096)) {
                // The cast depends on the category check above. Other nodes send empty driver and
                // model strings to the prompt.
                CoreBACnetHWDevice device = (CoreBACnetHWDevice) saveToNode;
                modelName = getModelDescription(device);
                driverName =  device.findMyDriver().getCoreNodeAttribute(CoreNode.DEFINITION).getReferenceName();
            }

            option = interaction.promptForDownloadOptionChangeOptions(driverName, modelName, downloadOptionDisplayText);

            // On Cancel the field stays in error until the user picks a scope and saves again.
            if( option == DownloadOptionHelper.OptionScope.Cancel){
                error = new BasicEditorFieldError("Select a scope for the selected download option");
            }
            else {
                DownloadOptionHelper helper = new DownloadOptionHelper();
                helper.setDownloadOption(saveToNode,  downloadOption, option);
                error = null;
            }
        } catch (CJDataValueException e) {
            e.printStackTrace();
            error = new BasicEditorFieldError("Unexpected error occurred while saving the download option");
        } catch (CoreNotFoundException e) {
            e.printStackTrace();
            error = new BasicEditorFieldError("Unexpected error occurred while saving the download option");
        }
        if((error != null) || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }
        return error;
    }

    /**
     * Returns the display name of a known, non-user-defined definition. Otherwise it returns the
     * MODEL_NAME attribute prefixed with "*", or an empty string when that attribute is absent.
     * Example: an unresolved model "X" gives "*X". Lookup failures are swallowed and lead to the
     * fallback.
     */
    protected String getModelDescription(CoreBACnetHWDevice device) {
        try {
            DeviceDefinition definition = getDeviceDefinition(device);
            if( definition.isKnown() && !definition.isUserDefined()){
                try {
                    return definition.getNode(device.getSession()).getDisplayName();
                } catch (CoreNotFoundException e) {
                    //ignore.
                }
            }
        } catch (CoreNotFoundException e) {
            // ignore
        }

        String model = device.getAttribute(CoreNode.MODEL_NAME);
        return model == null ? "" : "*" + model;
    }

    /**
     * An imported device is first looked up by its DEFINITION path; a lookup failure falls
     * through. If that yields nothing, it looks up by vendor id (0 when absent) and model name,
     * and that lookup may throw to the caller.
     */
    private DeviceDefinition getDeviceDefinition(CoreBACnetHWDevice device) throws CoreNotFoundException {
        DeviceDefinition definition = null;
        try {
            if(isImported(device)){
                definition = DeviceDefinition.getDefinitionByPath(device.getAttribute(CoreNode.DEFINITION));
            }
        } catch (CoreNotFoundException e) {
            // fall through
        }
        if( definition == null ) {
            int vendorId = device.getIntAttribute(CoreNode.VENDOR_ID, 0);
            DeviceDefinition.Vendor vendor = DeviceDefinition.getVendorFromId(vendorId);
            return DeviceDefinition.getDefinitionForModelName(device.getAttribute(CoreNode.MODEL_NAME), vendor);
        }
        else {
            return definition;
        }
    }

    /**
     * A device counts as imported unless it is marked as not uploaded.
     */
    protected boolean isImported(CoreBACnetHWDevice device) {
        return !device.isNotUploaded();
    }
}
