/*
 * Gives plugins one access point to the Logic Builder's collaborators, which are handed in once
 * through the constructor and returned unchanged by the getters. Beyond plain access, it reads the
 * current language and builds editor info for a displayed field only when the program has view
 * info. It opens a file of undetermined type through the file serialization service with imports
 * refused. It closes a program by removing it from the program lord and then sending the closed
 * notification.
 */
package com.callazo.logicbuilder.userinterface.graphical.plugin;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.plugin.PluginHost;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.favorites.FavoritesLord;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.AdderAndEditor;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.ContextMenuLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.FileTypeConstants;
import com.callazo.logicbuilder.userinterface.graphical.ToolBarLord;
import com.callazo.logicbuilder.userinterface.graphical.interactions.ImportChoicesInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingSpecificFileSerializeInUnknownInteraction;

import java.io.File;

import javax.swing.JFrame;

/**
 * Logic Builder specific implementation of {@link PluginHost}.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class LogicBuilderPluginHost implements PluginHost {
    // Collaborators are stored exactly as given and are not null-checked, so a null passed in
    // surfaces only when a getter result or a method that uses it is called.
    private Foundation foundation;
    private Application application;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private FavoritesLord favoritesLord;
    private ControlProgramUI controlProgramUI;
    private AdderAndEditor adderAndEditor;
    private InternationalizationLord internationalizationLord;
    private ContextMenuLord contextMenuLord;
    private ToolBarLord toolBarLord;
    private FileChooserAssistant fileChooserAssistant;

    public LogicBuilderPluginHost(Foundation foundation, Application application,
                                  ControlProgramViewInfoLord controlProgramViewInfoLord,
                                  FavoritesLord favoritesLord,
                                  ControlProgramUI controlProgramUI,
                                  AdderAndEditor adderAndEditor,
                                  InternationalizationLord internationalizationLord,
                                  ContextMenuLord contextMenuLord,
                                  ToolBarLord toolBarLord,
                                  FileChooserAssistant fileChooserAssistant) {
        super();
        this.fileChooserAssistant = fileChooserAssistant;
        this.toolBarLord = toolBarLord;
        this.foundation = foundation;
        this.application = application;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.favoritesLord = favoritesLord;
        this.controlProgramUI = controlProgramUI;
        this.adderAndEditor = adderAndEditor;
        this.internationalizationLord = internationalizationLord;
        this.contextMenuLord = contextMenuLord;
    }

    // Fixed identifier, independent of the language in use.
    public String getName() {
        return "LogicBuilderPluginHost";
    }

    // The cast assumes the application window is a JFrame; any other window type throws
    // ClassCastException here.
    public JFrame getMainFrame() {
        return (JFrame)application.getWindow();
    }

    public Application getApplication() {
        return application;
    }

    public Foundation getFoundation() {
        return foundation;
    }

    public ControlProgramViewInfoLord getControlProgramViewInfoLord() {
        return controlProgramViewInfoLord;
    }

    public FavoritesLord getFavoritesLord() {
        return favoritesLord;
    }

    public ControlProgramUI getControlProgramUI() {
        return controlProgramUI;
    }

    public AdderAndEditor getAdderAndEditor() {
        return adderAndEditor;
    }

    public InternationalizationLord getInternationalizationLord() {
        return internationalizationLord;
    }

    public ContextMenuLord getContextMenuLord() {
        return contextMenuLord;
    }

    public ToolBarLord getToolBarLord() {
        return toolBarLord;
    }

    public FileChooserAssistant getFileChooserAssistant() {
        return fileChooserAssistant;
    }

    // The language is read on every call, so later calls follow whatever the internationalization
    // lord currently reports.
    public LanguageInfo getApplicationLanguageInfo() {
        return internationalizationLord.getCurrentApplicationLanguageInfo();
    }

    public DisplayedFieldEditorInfo createDisplayedFieldEditorInfo(ControlProgram controlProgram, boolean isDesignTime) {
        // A program without view info yields null instead of editor info, so callers must handle
        // null.
        ControlProgramViewInfo controlProgramViewInfo = controlProgramViewInfoLord.getControlProgramViewInfo(controlProgram);
        if ( controlProgramViewInfo == null )
            return null;
        // The program is passed in two argument positions; the design-time flag is wrapped in a
        // fixed BasicDesignTimeEnabled, and property validation comes from the program's view
        // info.
        return new DisplayedFieldEditorInfo(controlProgramUI, controlProgram, controlProgram,
                                            new BasicDesignTimeEnabled(isDesignTime),
                                            controlProgramViewInfo.getControlProgramPropertyValidation());
    }

    public ControlProgram openFile(File file, boolean addToControlProgramLord) {
        // The file's type is not known in advance; the service works it out while reading with the
        // current application language.
        LanguageInfo languageInfo = getApplicationLanguageInfo();

        // imports are always declined when opening through the plugin host
        ImportChoicesInteraction importChoicesInteraction = () -> false;

        // Bundles what the read may need: the application, the file and its source file type, the
        // language, the canvas, error correction, the refusing import choice, the file chooser and
        // the program lord.
        SwingSpecificFileSerializeInUnknownInteraction interaction =
                new SwingSpecificFileSerializeInUnknownInteraction(application, FileTypeConstants.Source, file,
                        languageInfo,
                        application.getControlProgramUI().getLogicBlockCanvas(),
                        application.getErrorCorrectionInteraction(), importChoicesInteraction,
                        fileChooserAssistant, foundation.getControlProgramLord());
        // The serialization service is looked up by class from the service director on each open.
        FileSerializationService fileSerializationService = foundation.getServiceDirector().getService(FileSerializationService.class);
        // An empty class array and the end-user serialization context are passed; the flag tells
        // the service whether to register the program with the program lord.
        ControlProgram controlProgram = fileSerializationService.serializeInUnknownFileType(new Class[0],
                languageInfo, addToControlProgramLord, interaction, application.getInternationalizationLord(),
                SerializationContext.EndUser);
        // Only a program added to the program lord becomes the view's current program; otherwise
        // the current program is left as it was.
        if ( addToControlProgramLord )
            controlProgramViewInfoLord.setCurrentControlProgram(controlProgram);
        return controlProgram;
    }

    public void close(ControlProgram controlProgram) {
        ControlProgramLord controlProgramLord = foundation.getControlProgramLord();
        // Removal comes before the closed notification, so listeners are told only after the
        // program has left the lord.
        controlProgramLord.removeControlProgram(controlProgram);
        controlProgramLord.notifyControlProgramClosed(controlProgram);
    }
}
