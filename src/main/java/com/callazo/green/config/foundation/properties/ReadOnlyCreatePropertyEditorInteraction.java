/*
 * Answers every property-editor interaction with fixed replies, so editing can go ahead without
 * asking the user anything. One object implements all six interaction interfaces. Every
 * interaction getter except the message-and-error one returns this same stateless instance, so all
 * callers share one responder. Choices for driver, model, device type, control-program option and
 * merge rule come back null, confirmations come back false, and error reports are dropped. The
 * only non-null answers are No for reference-name link cleanup and This for download-option scope.
 */
package com.callazo.green.config.foundation.properties;

import com.callazo.green.config.foundation.properties.editors.MessageAndErrorReporterInteraction;
import com.callazo.green.config.foundation.properties.editors.bacnet.NetworkBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField;
import com.callazo.green.config.foundation.properties.fields.device.AbstractDeviceTypeField;
import com.callazo.green.config.foundation.properties.fields.device.DownloadOptionsField;
import com.callazo.green.config.foundation.services.ChangeDefinitionEditor;
import com.callazo.green.core.data.AttributeMergeRule;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.utility.DownloadOptionHelper;

import java.io.File;
import java.util.List;

/** Read-only implementation of {@link PropertyEditorService.CreatePropertyEditorInteraction}. */
public class ReadOnlyCreatePropertyEditorInteraction implements PropertyEditorService.CreatePropertyEditorInteraction,
        ReferenceNameCoreNodeField.ReferenceNameInteraction, ChangeDefinitionEditor.SetControlProgramInteraction, AbstractDeviceTypeField.DeviceTypeInteraction,
        NetworkBACnetPropertiesEditor.NetworkPropertiesInteraction, DownloadOptionsField.SetDownloadOptionInteraction {
    @Override
    public ReferenceNameCoreNodeField.ReferenceNameInteraction getReferenceNameInteraction() {
        // Returns itself, so reference-name questions are answered by the methods further down
        // this class.
        return this;
    }

    @Override
    public ChangeDefinitionEditor.SetControlProgramInteraction getSetControlProgramInteraction() {
        // Same instance again; the control-program prompts below supply its answers.
        return this;
    }

    /**
     * The message is ignored; nothing is shown or kept.
     */
    @Override 
    public void displayError(String message) {
    }

    @Override
    public AbstractDeviceTypeField.DeviceTypeChoice promptUserForUserDefinedChoice(List<AbstractDeviceTypeField.DeviceTypeChoice> userDefinedChoices) {
        // Returns null without reading the offered choices, so no user-defined device type is
        // picked.
        return null;
    }

    @Override
    public String promptUserForModelChoice(List<String> choicesFromDriver) {
        return null;
    }

    @Override
    public File promptUserForDriver() {
        // No driver file is offered; callers get null.
        return null;
    }

    @Override
    public boolean promptToConfirmOverwriteFile(File toFile) {
        // Declines to overwrite, whatever file is given.
        return false;
    }

    @Override
    public void reportError(String s) {
    }

    /**
     * Copying errors are dropped along with the file and the missing detail.
     */
    @Override
    public void reportCopyingError(File file, String missing) {
    }

    @Override
    public ReferenceNameCoreNodeField.ReferenceNameInteraction.Answer promptUserToCleanupReferenceNameLinks(String originalReferenceName, String newReferenceName) {
        // Declines cleanup of links for any rename from the original reference name to the new
        // one.
        return ReferenceNameCoreNodeField.ReferenceNameInteraction.Answer.No;
    }

    @Override
    public boolean prefersGlobalReferenceNames() {
        return false;
    }

    @Override
    public ChangeDefinitionEditor.SetControlProgramInteraction.ChangeOption promptForControlProgramChangeOptions(String fromProgramName,
                                                                                                                 String toProgramName,
                                                                                                                 boolean defaultChoiceFinalAnswer,
                                                                                                                 CoreEquipmentNode coreEquipmentNode,
                                                                                                                 List<CoreEquipmentNode> coreEquipmentNodeList) {
        // No change option is chosen, whatever program names, default answer or equipment nodes
        // are passed.
        return null;
    }

    @Override
    public AttributeMergeRule getControlProgramMergeRules(CoreEquipmentNode equipmentNode) {
        // No merge rules are given for any equipment node.
        return null;
    }

    @Override
    public boolean confirmTheCreationOfPhantomEquipment(String controlProgramName) {
        // Creation of phantom equipment is refused for every control program name.
        return false;
    }

    @Override
    public AbstractDeviceTypeField.DeviceTypeInteraction getDeviceTypeInteraction() {
        return this;
    }

    @Override
    public NetworkBACnetPropertiesEditor.NetworkPropertiesInteraction getNetworkPropertiesInteraction() {
        return this;
    }

    @Override
    public DownloadOptionsField.SetDownloadOptionInteraction getDownloadOptionInteraction() {
        return this;
    }

    @Override
    public DownloadOptionsField.SetDownloadOptionInteraction getSiteDownloadOptionInteraction() {
        // Site-level download options use the same instance as node-level ones, so both get the
        // same answers.
        return this;
    }

    @Override
    public boolean confirmDuplicateNetworkNumber(String stringProposedNetworkNumber) {
        // Refuses every proposed duplicate network number.
        return false;
    }

    @Override
    public DownloadOptionHelper.OptionScope promptForDownloadOptionChangeOptions(String fromDLOption, String download1, String type) {
        // Limits every download-option change to the This scope, whatever the old option, new
        // option and type.
        return DownloadOptionHelper.OptionScope.This;
    }

    @Override
    public MessageAndErrorReporterInteraction getMessageAndErrorReporterInteraction() {
        // Unlike the other getters this returns null, because this class does not implement the
        // message-and-error reporter interface.
        return null;
    }
}
