/*
 * Swing action that shows the properties shared by the microblocks selected in the current logic
 * block, so they can be viewed and edited together in one editor dialog. On activation it reads
 * the current control program and logic block from the view info. It then hands the comparison to
 * the ComparePropertiesService along with an anonymous callback object. The service pulls the
 * selection, the master definitionable, the undo list and other context from that callback. It
 * calls back either to report that nothing is shared or to show a DisplayedFieldEditor in a newly
 * built dialog.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.services.ComparePropertiesService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.EnableDisableLord;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldEditorDialog;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldEditorPanel;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldFactoryInteraction;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Holds only collaborators passed at construction; every per-run value is read fresh in
 * actionPerformed.
 */
public class OldCompareSelectedMicroblockPropertiesAction extends InternationalizedAbstractAction  implements EnableDisableLord.Enableable
{
    private JFrame parent;
    private ControlProgramViewInfoLord controlProgramViewInfo;
    private EditorInteraction interaction;
    private LanguageInfo languageInfo;
    private ServiceDirector serviceDirector;
    private FrameParentHTMLViewer frameParentHTMLViewer;
    private ExternalPopupAssistant externalPopupAssistant;
    private ChoicesFilterLord choicesFilterLord;

    public OldCompareSelectedMicroblockPropertiesAction(JFrame parent, ControlProgramViewInfoLord controlProgramViewInfo,
                                                     EditorInteraction interaction, LanguageInfo languageInfo, ServiceDirector serviceDirector,
                                                     ChoicesFilterLord choicesFilterLord, FrameParentHTMLViewer frameParentHTMLViewer,
                                                     ExternalPopupAssistant externalPopupAssistant)
    {
        // The strings are text keys and an icon name for the internationalized base action; the
        // last slot, which OpenControlProgramAction fills with an accelerator key, is null here.
        super(languageInfo, "view-multiple-properties", "property-compare.gif", "P", "view-multiple-properties-tooltip", null);

        this.parent = parent;
        this.controlProgramViewInfo = controlProgramViewInfo;
        this.interaction = interaction;
        this.languageInfo = languageInfo;
        this.serviceDirector = serviceDirector;
        this.choicesFilterLord = choicesFilterLord;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        this.externalPopupAssistant = externalPopupAssistant;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Program and block are read once per activation and captured as finals by the callback,
        // so the callback keeps using the ones that were current when the action fired, even if
        // the view switches later.
        final ControlProgram currentControlProgram = controlProgramViewInfo.getCurrentControlProgram();
        final LogicBlock currentLogicBlock = controlProgramViewInfo.getCurrentLogicBlock();

        // With no open program or no logic block there is nothing to compare, so the action
        // returns without any message.
        if (currentControlProgram == null || currentLogicBlock == null)
            return;

        // Only the selection lord is captured, not its list, so getMicroblocks returns whatever is
        // selected at the moment the service asks.
        final SelectionLord selectionLord = currentLogicBlock.getSelectionLord();

        // The service is looked up on every activation rather than cached in a field.
        ComparePropertiesService comparePropertiesService = serviceDirector.getService(ComparePropertiesService.class);
        comparePropertiesService.displayCommonPropertiesSeparately(new ComparePropertiesService.CommonPropertiesInteraction()
        {
            public List<Microblock> getMicroblocks()
            {
                return selectionLord.getMicroblocks();
            }

            public Definitionable getMasterDefinitionable()
            {
                // The first microblock in selection order serves as master; the cast requires it
                // to be Definitionable, and get(0) needs at least one selected element.
                return (Definitionable) selectionLord.getMicroblocks().get(0);
            }

            public LogicList getDestinationLogicList()
            {
                return currentLogicBlock.getLogicList();
            }

            public EditorInteraction getInteraction()
            {
                return interaction;
            }

            public DisplayedFieldEditorInfo getDisplayedFieldEditorInfo()
            {
                // The current control program fills two constructor slots, and the design-time
                // flag comes from getDesignTimeEnabled, so each call builds a fresh info object
                // that reports design time.
                return new DisplayedFieldEditorInfo(interaction, currentControlProgram, currentControlProgram, getDesignTimeEnabled(), null);
            }

            public LanguageInfo getLanguageInfo()
            {
                return languageInfo;
            }

            public Modifiable getModifiable()
            {
                // The same control program object answers both this and getLockedFromUser, so both
                // queries resolve against the whole program, not the logic block.
                return currentControlProgram;
            }

            public LockedFromUser getLockedFromUser()
            {
                return currentControlProgram;
            }

            public DesignTimeEnabled getDesignTimeEnabled()
            {
                // Each call returns a new instance whose isDesignTime is fixed to true.
                return new DesignTimeEnabled()
                {
                    public boolean isDesignTime()
                    {
                        return true;
                    }
                };
            }

            public UndoList getUndoLord()
            {
                // Edits made through the compare dialog go onto the program's undo list, alongside
                // the program's other changes.
                return currentControlProgram.getUndoLord();
            }

            public ValueSetIdentifier getValueSetIdentifier()
            {
                // Unlike the program and block, the value set identifier is read when the service
                // asks, so it follows the view at that moment.
                return controlProgramViewInfo.getCurrentValueSetIdentifier();
            }

            public ServiceDirector getServiceDirector() {
                return serviceDirector;
            }

            public void reportNoCommonPropeties()
            {
                // Called by the service when the selection shares no properties; shows a message
                // dialog over the parent frame.
                JOptionPane.showMessageDialog(parent, languageInfo.getText("selection-has-no-properties-to-view"));
            }

            public void displayEditor(DisplayedFieldEditor editor)
            {
                // A new panel, field factory and dialog are built for every editor shown, with the
                // help button hidden on the panel.
                DisplayedFieldEditorPanel displayedFieldEditorPane = new DisplayedFieldEditorPanel(frameParentHTMLViewer, languageInfo, new SwingDisplayedFieldFactoryInteraction(languageInfo, choicesFilterLord, frameParentHTMLViewer, externalPopupAssistant));
                displayedFieldEditorPane.showHelpButton(false);
                DisplayedFieldEditorDialog dialog = new DisplayedFieldEditorDialog(parent, languageInfo, displayedFieldEditorPane, null, "compare-properties-pref-id", true, false, "view-multiple-properties-title");
                // The panel and preview pane are attached first, then the editor supplied by the
                // service is loaded into the dialog.
                dialog.addDisplayedFieldEditorPanelAndPreviewPane();
                dialog.setEditor(editor, false);
            }
        });
    }
}
