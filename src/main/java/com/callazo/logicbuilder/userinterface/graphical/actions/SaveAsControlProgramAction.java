/*
 * Saves the control program shown in the editor to a file, prompting through a file chooser.
 * actionPerformed wraps the work in a SwingWorker, and performSave does the preparation,
 * serializes the program and records the file. Before serializing, performSave adjusts the
 * program: carrier-channel equipment forces the permissions format, and an equipment-selection
 * resource is dropped. The service and chooser are created on the first save and then kept on the
 * instance for later saves. The saveAs flag decides the label key and is handed to the serialize
 * interaction, so one class serves both Save As and, through a subclass, Save.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.secure.SecureMicroblockHelper;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.FileTypeConstants;
import com.callazo.logicbuilder.userinterface.graphical.LogicBuilderFileChooser;
import com.callazo.logicbuilder.userinterface.graphical.interactions.FileDescriptionInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingSerializeOutUnknownInteraction;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

public class SaveAsControlProgramAction extends InternationalizedAbstractAction implements EnableDisableLord.Enableable
{
    private BlockingParent blockingParent;
    private ServiceDirector serviceDirector;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private LanguageInfo languageInfo;
    /**
     * True from the public constructor and false from SaveControlProgramAction. It selects the
     * label key and is passed on to the serialize interaction.
     */
    private boolean isSaveAs;
    /**
     * Null until the first performSave, then reused for every later save.
     */
    private FileSerializationService fileSerializationService;
    private FileChooserAssistant fileChooserAssistant;
    private LanguageLocaleCorrelator languageLocaleCorrelator;
    private ControlProgramLord controlProgramLord;
    /**
     * Created on the first save and reused, so its state carries between saves apart from the
     * description, which is reset each time.
     */
    private LogicBuilderFileChooser chooser;
    private Foundation.ApplicationContext applicationContext;

    public SaveAsControlProgramAction(final BlockingParent blockingParent, final ServiceDirector serviceDirector,
                                      final ControlProgramViewInfoLord controlProgramViewInfoLord, final LanguageInfo languageInfo,
                                      final FileChooserAssistant fileChooserAssistant,
                                      final ControlProgramLord controlProgramLord,
                                      final LanguageLocaleCorrelator languageLocaleCorrelator,
                                      final Foundation.ApplicationContext applicationContext)
    {
        // Save As form: the saveAs flag is true and there is no tooltip or accelerator key.
        this(blockingParent, serviceDirector, controlProgramViewInfoLord, languageInfo, true,
             "resources/toolbar/empty.gif", "save-as-mnemonic", null, null, fileChooserAssistant,
             controlProgramLord, languageLocaleCorrelator, applicationContext);
    }

    protected SaveAsControlProgramAction(final BlockingParent blockingParent, final ServiceDirector serviceDirector,
                                         final ControlProgramViewInfoLord controlProgramViewInfoLord, final LanguageInfo languageInfo, final boolean saveAs,
                                         String imageResourceKey, String mneumonicResourceKey, String tooltipResourceKey, String acceleratorResourceKey,
                                         FileChooserAssistant fileChooserAssistant, ControlProgramLord controlProgramLord,
                                         LanguageLocaleCorrelator languageLocaleCorrelator,
                                         Foundation.ApplicationContext applicationContext)
    {
        // getResourceKey is static because an instance method cannot be called in the argument
        // list of super(...).
        super(languageInfo, getResourceKey(saveAs), imageResourceKey, mneumonicResourceKey, tooltipResourceKey,
              acceleratorResourceKey);
        this.applicationContext = applicationContext;
        this.languageLocaleCorrelator = languageLocaleCorrelator;
        this.blockingParent = blockingParent;
        this.serviceDirector = serviceDirector;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.languageInfo = languageInfo;
        isSaveAs = saveAs;
        this.fileChooserAssistant = fileChooserAssistant;
        this.controlProgramLord = controlProgramLord;
    }

    /**
     * Maps the flag to a label resource key: true gives "save-as" and false gives "save".
     */
    private static String getResourceKey(boolean saveAs)
    {
        if (saveAs) { return "save-as";}
        return "save";
    }

    public void actionPerformed(final ActionEvent e)
    {
        // begin SwingWorker
        SwingWorker worker = new SwingWorker()
        {
            // The current program is looked up inside construct, so the value used is the one
            // current when the worker runs. The result is always null.
            public Object construct()
            {
                // retrieve currently selected control program
                ControlProgram currentControlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
                performSave(currentControlProgram);
                return null;
            }
        };
        worker.start();
        // end SwingWorker
    }

    /**
     * Returns false immediately when controlProgram is null, before any service lookup or chooser
     * work is done.
     */
    public boolean performSave(ControlProgram controlProgram)
    {
        boolean result = false;
        if (controlProgram == null)
        {
            // if no control program, return
            return result;
        }
        // if carrier, always ensure with permissions
        if (controlProgram.getEquipmentClassification().isFromCarrierChannel())
        {
            // Only carrier-channel programs are changed here; any other program keeps whatever
            // format version it already has.
            controlProgram.setFormatVersion(FormatVersion.WithPermissions);
        }
        if (fileSerializationService == null)
        {
            // fetched lazily on first save
            fileSerializationService = serviceDirector.getService(
                    FileSerializationService.class);
        }
        if (chooser == null)
        {
            // defer instantiation until first save
            chooser = new LogicBuilderFileChooser(FileTypeConstants.Source, languageInfo, fileChooserAssistant);
        }
        // explicitly set the description to the current program's
        chooser.setDescription(controlProgram.getDescription());
        // A new interaction is attached on each save. Whatever file is asked about, it reports the
        // chooser's current description and marks it as editable.
        chooser.setFileDescriptionInteraction(new FileDescriptionInteraction()
        {
            public String getDescription(File file)
            {
                return chooser.getDescription();
            }

            public boolean isEditable()
            {
                return true;
            }
        });
        // remove the Equipment Builder XML entry before saving
        removeEquipmentBuilderXmlEntry(controlProgram);
        // use a SwingSerializeOutUnknownInteraction to serialize out a control program
        SwingSerializeOutUnknownInteraction serializeOutUnknownInteraction =
                new SwingSerializeOutUnknownInteraction(blockingParent, languageInfo, isSaveAs, chooser,
                                                        controlProgramLord, controlProgram, true);
        // get out file serializers
        List<Class<? extends FileSerializer>> outFileSerializers =
                applicationContext.getOutFileSerializers();
        // used to convert the list to an array below
        Class[] outFileSerializersArray = new Class[outFileSerializers.size()];
        // Called before serializeOutUnknownFileType, so any change it signals is applied before
        // the program is written.
        ensureSecuredMicroblocksAreSavedWithPermissions();
        FileAndFormat fileAndFormat = fileSerializationService
                .serializeOutUnknownFileType(controlProgram, outFileSerializers.toArray(
                        outFileSerializersArray), serializeOutUnknownInteraction, languageLocaleCorrelator,
                                             applicationContext.getEndUserName());
        // A null result skips both steps below, so the recent-files list and the current view info
        // are left unchanged.
        if (fileAndFormat != null)
        {
            // add the file as the most recently used file
            controlProgramViewInfoLord.addMostRecentlyUsedFile(fileAndFormat.file);
            // Passes the current view info back to its own setter.
            controlProgramViewInfoLord.setCurrentControlProgramViewInfo(
                    controlProgramViewInfoLord.getCurrentControlProgramViewInfo());
        }
        return result;
    }

    private void ensureSecuredMicroblocksAreSavedWithPermissions()
    {
        SecureMicroblockHelper.INSTANCE.securityChanged();
    }

    private void removeEquipmentBuilderXmlEntry(final ControlProgram controlProgram)
    {
        controlProgram.getResourceDirector().removeResource("equipmentbuilder/equipment_selections.xml");
    }
}
