/*
 * Supplies the property editor service with headless test doubles: every create method wraps the
 * given editor in a TestPropertiesEditorUI, and every interaction getter returns an object that
 * answers prompts with values preset through this class's setters. Prompts a test has not prepared
 * for throw RuntimeException, so an unexpected dialog fails the test instead of blocking. The
 * control program, device type, network and download option interactions are created on first
 * request and cached, and an interaction passed in through a setter before that request replaces
 * the default. The reference name and network doubles read the outer fields at prompt time, so
 * changing those settings takes effect on later prompts; the device type double copies its
 * settings when it is built.
 */
package com.callazo.green.config.controller.test;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.config.foundation.properties.PropertyEditorService;
import com.callazo.green.config.foundation.properties.editors.AreaPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.CustomNodePropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.DebugPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.MessageAndErrorReporterInteraction;
import com.callazo.green.config.foundation.properties.editors.SitePropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.SourceTreePropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.SystemPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.DeviceBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.DeviceHalfRouterBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.DeviceRouterBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.DriverBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.EquipmentBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.NetworkBACnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.bacnet.NetworkBACnetPropertiesEditor.NetworkPropertiesInteraction;
import com.callazo.green.config.foundation.properties.editors.ccn.EquipmentCCNPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.cmnet.DeviceCMnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.cmnet.DeviceRouterCMnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.cmnet.DriverCMnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.cmnet.EquipmentCMnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.cmnet.NetworkCMnetPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.hierarchical.HierarchicalServerPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.hierarchical.HierarchicalServerTreePropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.hierarchical.NavigationLinkPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.AnalogInputPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.AnalogOutputPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.BinaryInputPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.BinaryOutputPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.FloatingMotorPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.GenericMicroblockPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.LogistatPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.ModeledPointPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.PulseToAnalogOutputPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.PulseWidthOutputPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.RSSensorPropertiesEditor;
import com.callazo.green.config.foundation.properties.editors.points.TimedLocalOverridePropertiesEditor;
import com.callazo.green.config.foundation.properties.fields.ReferenceNameCoreNodeField.ReferenceNameInteraction;
import com.callazo.green.config.foundation.properties.fields.device.AbstractDeviceTypeField.DeviceTypeChoice;
import com.callazo.green.config.foundation.properties.fields.device.AbstractDeviceTypeField.DeviceTypeInteraction;
import com.callazo.green.config.foundation.properties.fields.device.DownloadOptionsField.SetDownloadOptionInteraction;
import com.callazo.green.config.foundation.services.ChangeDefinitionEditor.SetControlProgramInteraction;
import com.callazo.green.config.foundation.test.properties.TestPropertiesEditorUI;
import com.callazo.green.core.data.AttributeMergeRule;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.utility.DownloadOptionHelper;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

import java.io.File;
import java.util.List;

public class TestCreatePropertyEditorUIInteraction implements PropertyEditorService.CreatePropertyEditorUIInteraction<TestPropertiesEditorUI>,
                                                              PropertyEditorService.CreatePropertyEditorInteraction
{
    /**
     * Null until a setter injects one or the matching getter lazily builds and caches the default
     * test implementation.
     */
    private SetControlProgramInteraction setControlProgramInteraction;
    private DeviceTypeInteraction deviceTypeInteraction;
    private NetworkPropertiesInteraction networkPropertiesInteraction;
    private SetDownloadOptionInteraction downloadOptionsInteraction;

    /**
     * Returned by every reference name cleanup prompt; the default Yes accepts the cleanup.
     */
    private ReferenceNameInteraction.Answer cleanupReferenceNameLinksAnswer = ReferenceNameInteraction.Answer.Yes;
    private boolean prefersGlobalReferenceNames = false;
    /**
     * The default ThrowException makes any duplicate network number prompt fail unless a test opts
     * in.
     */
    private ConfirmDuplicateNetworkNumber confirmDuplicateNetworkNumber = ConfirmDuplicateNetworkNumber.ThrowException;
    /**
     * Null means a prompt for a driver file throws rather than returning a file.
     */
    private File deviceTypePromptFile = null;
    /**
     * Compared with each choice's value path; null means a user-defined choice prompt throws.
     */
    private String userDefinedChoicePath = null;


    public void setSetControlProgramInteraction(SetControlProgramInteraction setControlProgramInteraction)
    {
        this.setControlProgramInteraction = setControlProgramInteraction;
    }

    public void setDeviceTypeInteraction(DeviceTypeInteraction deviceTypeInteraction)
    {
        this.deviceTypeInteraction = deviceTypeInteraction;
    }

    public void setNetworkPropertiesInteraction(NetworkPropertiesInteraction networkPropertiesInteraction)
    {
        this.networkPropertiesInteraction = networkPropertiesInteraction;
    }

    public void setCleanupReferenceNameLinksAnswer(ReferenceNameInteraction.Answer cleanupReferenceNameLinksAnswer)
    {
        this.cleanupReferenceNameLinksAnswer = cleanupReferenceNameLinksAnswer;
    }

    public void setPrefersGlobalReferenceNames(boolean prefersGlobalReferenceNames)
    {
        this.prefersGlobalReferenceNames = prefersGlobalReferenceNames;
    }

    public void setConfirmDuplicateNetworkNumber(ConfirmDuplicateNetworkNumber confirmDuplicateNetworkNumber)
    {
        this.confirmDuplicateNetworkNumber = confirmDuplicateNetworkNumber;
    }

    /**
     * The device type double copies this value when it is built, so the new file is also pushed
     * into an already created TestDeviceTypeInteraction; an interaction injected through
     * setDeviceTypeInteraction that is a different type is left as is.
     */
    public void setDeviceTypePromptFile(File deviceTypePromptFile)
    {
        this.deviceTypePromptFile = deviceTypePromptFile;
        if (deviceTypeInteraction != null && deviceTypeInteraction instanceof TestDeviceTypeInteraction)
            ((TestDeviceTypeInteraction)deviceTypeInteraction).deviceTypePromptFile = deviceTypePromptFile;
    }

    /**
     * Only reaches a TestDeviceTypeInteraction built after this call, since the double copies the
     * path in its constructor and this setter does not update an existing one; call it before
     * getDeviceTypeInteraction.
     */
    public void setCustomDeviceChoicePath(String userDefinedChoicePath)
    {
        this.userDefinedChoicePath = userDefinedChoicePath;
    }

    /**
     * Presets the user-defined choice path to a fixed device-router path, so a later user-defined
     * choice prompt must find a choice with exactly that path.
     */
    public void setCustomDeviceToALCUserDefined()
    {
        setCustomDeviceChoicePath("/defs/bacnet/alc/devicetypes/device-router/user-defined");
    }

    /**
     * Like each create method below, returns a TestPropertiesEditorUI wrapping the given editor
     * without showing any UI; the raw return type matches the interface's TestPropertiesEditorUI
     * type parameter.
     */
    @Override
    public TestPropertiesEditorUI createDriverBACnetPropertiesUIEditor(DriverBACnetPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createEquipmentBACnetPropertiesUIEditor(EquipmentBACnetPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createDeviceBACnetPropertiesUIEditor(DeviceBACnetPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createDeviceRouterBACnetPropertiesUIEditor(DeviceRouterBACnetPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createDeviceHalfRouterBACnetPropertiesUIEditor(DeviceHalfRouterBACnetPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createSitePropertiesUIEditor(SitePropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createNetworkBACnetPropertiesUIEditor(NetworkBACnetPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createSystemPropertiesUIEditor(SystemPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createSourceTreePropertiesUIEditor(SourceTreePropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createAreaPropertiesUIEditor(AreaPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createDebugPropertiesUIEditor(DebugPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createAnalogInputPropertiesUIEditor(AnalogInputPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createAnalogOutputPropertiesUIEditor(AnalogOutputPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createBinaryInputPropertiesUIEditor(BinaryInputPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createBinaryOutputPropertiesUIEditor(BinaryOutputPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createModeledPointPropertiesEditor(ModeledPointPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createFloatingMotorPropertiesEditor(FloatingMotorPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createPulseWidthOutputPropertiesUIEditor(PulseWidthOutputPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createPulseToAnalogOutputPropertiesEditor(PulseToAnalogOutputPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createTimedLocalOverridePropertiesEditor(TimedLocalOverridePropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createGenericMicroblockPropertiesEditor(GenericMicroblockPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createLogistatPropertiesEditor(LogistatPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createRSSensorPropertiesEditor(RSSensorPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createEquipmentCCNPropertiesUIEditor(EquipmentCCNPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createDriverCMnetPropertiesEditor(DriverCMnetPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createEquipmentCMnetPropertiesEditor(EquipmentCMnetPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createNetworkCMnetPropertiesEditor(NetworkCMnetPropertiesEditor editor){
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createDeviceCMnetPropertiesEditor(DeviceCMnetPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createDeviceRouterCMnetPropertiesEditor(DeviceRouterCMnetPropertiesEditor editor){
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createHierarchicalServerPropertiesEditor(HierarchicalServerPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createHierarchicalServerTreePropertiesEditor(HierarchicalServerTreePropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createNavigationLinkPropertiesEditor(NavigationLinkPropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    @Override
    public TestPropertiesEditorUI createCustomNodePropertiesUIEditor(CustomNodePropertiesEditor editor)
    {
        return new TestPropertiesEditorUI<>(editor);
    }

    /**
     * Builds a new instance on each call, but the instance reads the outer answer and preference
     * fields when asked, so later setter calls still affect it.
     */
    @Override
    public ReferenceNameInteraction getReferenceNameInteraction()
    {
        return new TestReferenceNameInteraction();
    }

    /**
     * A non-static inner class so its answers come from the enclosing object's current field
     * values.
     */
    private class TestReferenceNameInteraction implements ReferenceNameInteraction
    {

        @Override
        public Answer promptUserToCleanupReferenceNameLinks(String originalReferenceName, String newReferenceName)
        {
            return cleanupReferenceNameLinksAnswer;
        }

        @Override
        public boolean prefersGlobalReferenceNames()
        {
            return prefersGlobalReferenceNames;
        }
    }

    /**
     * Returns the injected interaction if one was set, otherwise creates the default once and
     * reuses it on every later call.
     */
    @Override
    public SetControlProgramInteraction getSetControlProgramInteraction()
    {
        if (setControlProgramInteraction == null)
            setControlProgramInteraction = new TestSetControlProgramInteraction();
        return setControlProgramInteraction;
    }


    /**
     * Default control program double: errors become exceptions, phantom equipment is declined, and
     * changes are limited to the current equipment.
     */
    private class TestSetControlProgramInteraction implements SetControlProgramInteraction
    {
        @Override
        public void displayError(String errorMessage)
        {
            // Turns the reported error into an exception carrying the same message, so the test
            // fails with the editor's own text.
            throw new RuntimeException(errorMessage);
        }

        @Override
        public boolean confirmTheCreationOfPhantomEquipment(String displayNodes)
        {
            // Declines, so no phantom equipment is created from the listed nodes.
            return false;
        }

        @Override
        public ChangeOption promptForControlProgramChangeOptions(String programRelativePath, String relativePathWithErrorAnnotations, boolean containsSubEquipment, CoreEquipmentNode thisEquipment, List<CoreEquipmentNode> allLeafOnlyCoreEquipmentNodes)
        {
            // Answers This without looking at sub-equipment or the leaf equipment list.
            return ChangeOption.This;
        }

        @Override
        public AttributeMergeRule getControlProgramMergeRules(CoreEquipmentNode node)
        {
            return null;
        }
    }

    /**
     * Builds the default from the prompt file and choice path as they stand now; of the two, only
     * the prompt file setter later updates this cached instance.
     */
    @Override
    public DeviceTypeInteraction getDeviceTypeInteraction()
    {
        if (deviceTypeInteraction == null)
            deviceTypeInteraction = new TestDeviceTypeInteraction(deviceTypePromptFile, userDefinedChoicePath);
        return deviceTypeInteraction;
    }

    /**
     * Keeps its own copies of the prompt file and choice path instead of reading the outer fields.
     */
    private class TestDeviceTypeInteraction implements DeviceTypeInteraction
    {
        private File deviceTypePromptFile;
        private String userDefinedChoicePath;

        public TestDeviceTypeInteraction(File deviceTypePromptFile, String userDefinedChoicePath)
        {
            this.deviceTypePromptFile = deviceTypePromptFile;
            this.userDefinedChoicePath = userDefinedChoicePath;
        }

        @Override
        public File promptUserForDriver()
        {
            // A test must set a prompt file before code asks for a driver; otherwise the prompt
            // fails.
            if (deviceTypePromptFile == null)
                throw new RuntimeException("Unexpected prompting for user driver!");
            return deviceTypePromptFile;
        }

        @Override
        public DeviceTypeChoice promptUserForUserDefinedChoice(List<DeviceTypeChoice> choices)
        {
            // A null path means the test did not expect a user-defined choice, so being asked is
            // an error.
            if (userDefinedChoicePath == null)
                throw new RuntimeException("unexpected call to promptUserForCustomChoice");

            // Picks a choice whose value path equals the configured path exactly; for example,
            // with the preset device-router path, a list lacking that path yields null.
            DeviceTypeChoice choice = ListUtil.find(choices, new ListUtil.Criteria<DeviceTypeChoice>() {
                @Override
                public boolean matches(DeviceTypeChoice test)
                {
                    return test.getValue().getPath().equals(userDefinedChoicePath);
                }
            });

            // A null result from the search means no choice matched, and the exception names the
            // path that was sought.
            if (choice == null)
                throw new RuntimeException("Failed to locate expected choice: '" +userDefinedChoicePath +"'");

            return choice;
        }

        /**
         * Model choice, overwrite confirmation and plain error reports are not expected in tests
         * and always throw.
         */
        @Override
        public String promptUserForModelChoice(List<String> modelList)
        {
            throw new RuntimeException("unexpected call to promptUserForModelChoice!");
        }

        @Override
        public boolean promptToConfirmOverwriteFile(File file)
        {
            throw new RuntimeException("Unexpected prompting to confirm overwrite!");
        }

        @Override
        public void reportError(String errorMessage)
        {
            throw new RuntimeException("Unexpected call to reportError!");
        }

        /**
         * Rethrows with the copying error's own message; the file argument is not included.
         */
        @Override
        public void reportCopyingError(File file, String message)
        {
            throw new RuntimeException(message);
        }
    }

    /**
     * Stateless, so a fresh instance per call behaves the same as a shared one.
     */
    @Override
    public MessageAndErrorReporterInteraction getMessageAndErrorReporterInteraction()
    {
        return new TestMessageAndErrorReporterInteraction();
    }

    private class TestMessageAndErrorReporterInteraction implements MessageAndErrorReporterInteraction
    {
        /**
         * Informational messages are dropped; only errors fail the test.
         */
        @Override
        public void reportMessages(List<String> infoMessages)
        {
        }

        /**
         * Joins every error message into one exception, one per line; for errors "A" and "B" the
         * message is "Errors Exist:\nA\nB\n", and an empty list still throws with just the header.
         */
        @Override
        public void reportErrors(List<EditorFieldError> errors)
        {
            StringBuilder errorMessage = new StringBuilder("Errors Exist:\n");
            for (EditorFieldError error : errors)
            {
                errorMessage.append(error.getMessage()).append('\n');
            }
            throw new RuntimeException(errorMessage.toString());
        }
    }

    /**
     * Chooses the duplicate network number answer: AllowDuplicate answers true, DontAllowDuplicate
     * answers false, and ThrowException fails the prompt.
     */
    public enum ConfirmDuplicateNetworkNumber {
        DontAllowDuplicate,
        AllowDuplicate,
        ThrowException
    }

    /**
     * Returns the injected interaction if set, otherwise a cached default that reads
     * confirmDuplicateNetworkNumber on each prompt.
     */
    @Override
    public NetworkPropertiesInteraction getNetworkPropertiesInteraction()
    {
        if (networkPropertiesInteraction == null)
            networkPropertiesInteraction = new TestNetworkPropertiesInteraction();
        return networkPropertiesInteraction;
    }

    private class TestNetworkPropertiesInteraction implements NetworkPropertiesInteraction
    {
        @Override
        public boolean confirmDuplicateNetworkNumber(String duplicateNetworkNumberError)
        {
            // Switches on the outer field at prompt time; ThrowException falls into the default
            // branch, and a null value set through the setter makes the switch throw
            // NullPointerException.
            switch (confirmDuplicateNetworkNumber)
            {
                case AllowDuplicate:
                    return true;
                case DontAllowDuplicate:
                    return false;
                default:
                    throw new RuntimeException("Unexpected prompt for duplicate network numbers!");
            }
        }

    }

    /**
     * The first call captures the current application language from a new
     * InternationalizationLord; later calls reuse that cached instance.
     */
    @Override
    public SetDownloadOptionInteraction getDownloadOptionInteraction()
    {
        if (downloadOptionsInteraction == null)
            downloadOptionsInteraction = new TestDownloadOptionInteraction(new InternationalizationLord().getCurrentApplicationLanguageInfo());
        return downloadOptionsInteraction;
    }


    private class TestDownloadOptionInteraction implements SetDownloadOptionInteraction
    {
        private LanguageInfo languageInfo;

        public TestDownloadOptionInteraction(LanguageInfo langInfo) {
            languageInfo = langInfo;
        }

        /**
         * Any download option error becomes an exception carrying its message.
         */
        @Override
        public void displayError(String errorMessage)
        {
            throw new RuntimeException(errorMessage.toString());
        }

        @Override
        public DownloadOptionHelper.OptionScope promptForDownloadOptionChangeOptions(String option, String displayNodes, String newOptionName)
        {
            // Answers This for every option without prompting.
            return DownloadOptionHelper.OptionScope.This;
        }

    }

    /**
     * Shares the same cached instance as getDownloadOptionInteraction, so site and node option
     * changes get identical answers.
     */
    @Override
    public SetDownloadOptionInteraction getSiteDownloadOptionInteraction()
    {
        return getDownloadOptionInteraction();
    }

}
