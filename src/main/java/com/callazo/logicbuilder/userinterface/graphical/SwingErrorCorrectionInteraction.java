/*
 * Lets the user repair properties that could not be read while a program was loading, by showing
 * the microblock's property editor in a dialog beside a list of the read errors.
 * editMicroblockProperty finds the control program that owns the root logic block and makes it
 * current. It then has the microblock's definition build a property editor and places that editor
 * in a correction dialog, which is built once and reused on later calls. Choosing an entry in the
 * dialog's error list moves keyboard focus to the field at that error's path. initialize must run
 * before the other methods, because they read the fields it sets.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.DefinitionableEditor;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.CouldNotReadPropertyError;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldEditorDialog;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldEditorPanel;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;
import com.callazo.logicbuilder.userinterface.graphical.properties.PreviewPane;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldFactoryInteraction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class provides a facility to request that a user graphically correct a problem in the program
 * detected when the program was being loaded.
 */
public class SwingErrorCorrectionInteraction implements ErrorCorrectionInteraction, DesignTimeEnabled
  {
    private JFrame parent;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private AdderAndEditor adderAndEditor;
    private ServiceDirector serviceDirector;
    private InternationalizationLord internationalizationLord;
    private FrameParentHTMLViewer frameParentHTMLViewer;
    private ExternalPopupAssistant externalPopupAssistant;
    /**
     * Built on the first editMicroblockProperty call and reused after that, so later calls only
     * swap the editor and the error list inside it.
     */
    private DisplayedFieldEditorDialog dialog;
    /**
     * Used only on the first editMicroblockProperty call, when the panel factory of the shared
     * dialog is built.
     */
    private ChoicesFilterLord choicesFilterLord;

    public SwingErrorCorrectionInteraction() {
    }

    public void initialize(JFrame parent,
                           ControlProgramViewInfoLord controlProgramViewInfoLord,
                           AdderAndEditor adderAndEditor,
                           ServiceDirector serviceDirector,
                           InternationalizationLord internationalizationLord,
                           ChoicesFilterLord choicesFilterLord,
                           FrameParentHTMLViewer frameParentHTMLViewer,
                           ExternalPopupAssistant externalPopupAssistant)
      {
        this.parent = parent;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.adderAndEditor = adderAndEditor;
        this.serviceDirector = serviceDirector;
        this.internationalizationLord = internationalizationLord;
        this.choicesFilterLord = choicesFilterLord;
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        this.externalPopupAssistant = externalPopupAssistant;
      }

    /**
     * Passes the editor straight to the AdderAndEditor given to initialize, so initialize must
     * have been called first.
     */
    public void startEditing(DefinitionableEditor definitionableEditor)
      {
        adderAndEditor.startEditing(definitionableEditor);
      }

    /**
     * Builds or reuses the correction dialog for one microblock and fills it with every entry in
     * errorInformationList; the first entry alone chooses which value set the editor opens on.
     */
    public void editMicroblockProperty(final Microblock microblock,
                                       LogicBlock rootLogicBlock,
                                       List<CouldNotReadPropertyError.ErrorInformation> errorInformationList)
      {
        LanguageInfo languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        ControlProgram controlProgram = controlProgramViewInfoLord.getControlProgramFromRootLogicBlock(rootLogicBlock);
        // A root block that maps to no control program ends the call quietly, and no dialog is
        // shown or updated.
        if(controlProgram == null)
          return;
        // This runs before the property validation is fetched below, which that call reads from
        // the same lord's current control program.
        controlProgramViewInfoLord.setCurrentControlProgram(controlProgram);
        LogicList logicList = rootLogicBlock.getLogicList();
        // Repaint and editing-stopped notifications from the editor are ignored, because nothing
        // outside the dialog has to redraw in response.
        EditorInteraction editorInteraction = new EditorInteraction()
          {
            public void needsRepainting(DirtyRegion dirtyRegion)
              {
              }

            public void editingStopped(DirtyRegion dirtyRegion)
              {
              }
          };
        // Per the List contract, get(0) throws on an empty list, so callers must pass at least one
        // error; the remaining entries only feed the list in the dialog.
        CouldNotReadPropertyError.ErrorInformation errorInformation = errorInformationList.get(0);
        // The same control program fills both program slots, and this object is passed as the
        // DesignTimeEnabled, whose isDesignTime always answers true.
        DisplayedFieldEditorInfo displayedFieldEditorInfo = new DisplayedFieldEditorInfo(editorInteraction,
                                                                                         controlProgram,
                                                                                         controlProgram,
                                                                                         this,
                                                                                         controlProgramViewInfoLord.getCurrentControlProgramPropertyValidation());
        // The cast requires the definition to return a PropertyDisplayedFieldEditor; any other
        // editor type throws ClassCastException here.
        PropertyDisplayedFieldEditor propertyDisplayedFieldEditor = (PropertyDisplayedFieldEditor)microblock.getDefinition().createDisplayedFieldEditor(displayedFieldEditorInfo,
                                                                              logicList,
                                                                              microblock,
                                                                              controlProgram.getUndoLord(),
                                                                              serviceDirector,
                                                                              errorInformation.getValueSetIdentifier());
        // The dialog is built once. A later call replaces the editor and refills the error list
        // with its own entries.
        if(dialog == null)
          {
            DisplayedFieldEditorPanel displayedFieldEditorPanel = new DisplayedFieldEditorPanel(frameParentHTMLViewer,
                                                                                               languageInfo,
                                                                                               new SwingDisplayedFieldFactoryInteraction(languageInfo,
                                                                                                      choicesFilterLord,
                                                                                                      frameParentHTMLViewer,
                                                                                                      externalPopupAssistant));
            // The dialog is built with no preview pane, so the error list takes the place a
            // preview would otherwise occupy.
            dialog = new CorrectionDisplayedFieldEditorDialog(parent,
                                                              languageInfo,
                                                              displayedFieldEditorPanel,
                                                              null,
                                                              propertyDisplayedFieldEditor,
                                                              errorInformationList);
            dialog.addDisplayedFieldEditorPanelAndPreviewPane();
          }
        else
          {
            // The cast cannot fail, because the assignment above is the only one this private
            // field receives.
            CorrectionDisplayedFieldEditorDialog correctionDialog = (CorrectionDisplayedFieldEditorDialog)dialog;
            // The new editor replaces the old one so that handleSelection resolves error paths
            // against the fields of the microblock now being edited.
            correctionDialog.displayedFieldEditor = propertyDisplayedFieldEditor;
            ((DefaultListModel)correctionDialog.errorList.getModel()).clear();
            // The model is emptied on the line above, so the list ends up holding only the entries
            // from this call.
            correctionDialog.populateList(errorInformationList);
          }
        // Both branches end here, so the dialog always shows the editor that was just created.
        dialog.setEditor(propertyDisplayedFieldEditor, false);
      }

    /**
     * A property editor dialog that adds a column of read errors on its west side; selecting an
     * error focuses the field it names.
     */
    private class CorrectionDisplayedFieldEditorDialog extends DisplayedFieldEditorDialog
      {
        private JList errorList;
        /**
         * handleSelection looks up error paths in this editor, and the enclosing class replaces it
         * whenever the dialog is reused.
         */
        private PropertyDisplayedFieldEditor displayedFieldEditor;
        public CorrectionDisplayedFieldEditorDialog(JFrame parent,
                                                    LanguageInfo languageInfo,
                                                    DisplayedFieldEditorPanel displayedFieldEditorPanel,
                                                    PreviewPane previewPane,
                                                    PropertyDisplayedFieldEditor displayedFieldEditor,
                                                    List<CouldNotReadPropertyError.ErrorInformation> errorInformationList)
          {
            super(parent,
                  languageInfo,
                  displayedFieldEditorPanel,
                  previewPane,
                  "error-correction-pref-id",
                  false,
                  true,
                  false);
            errorList = new JList();
            this.displayedFieldEditor = displayedFieldEditor;
            // mainPanel is inherited from DisplayedFieldEditorDialog, and the error column is
            // placed in its west region.
            mainPanel.add(getErrorPanel(), BorderLayout.WEST);
            // This has to follow getErrorPanel, because populateList casts the list's model to
            // DefaultListModel and only getErrorPanel installs one.
            populateList(errorInformationList);
          }

        @Override
        protected Dimension getDefautDialogSize()
          {
            // An 850 by 800 default leaves room for the 200-pixel error column next to the editor
            // panel.
            return new Dimension(850,800);
          }

        private Component getErrorPanel()
          {
            JPanel mainPanel = new JPanel(new BorderLayout());
            // The DefaultListModel is needed because both populateList and the reuse branch in
            // editMicroblockProperty cast the model to that class.
            errorList = new JList(new DefaultListModel());
            JScrollPane scrollPane = new JScrollPane(errorList);
            errorList.addListSelectionListener(new ListSelectionListener()
              {
                public void valueChanged(ListSelectionEvent e)
                  {
                    // Waiting until the selection stops adjusting means focus moves once per
                    // settled selection, not on every step of a drag.
                    if(!e.getValueIsAdjusting())
                      handleSelection();
                  }
              });
            // Clicking a row that is already selected fires no selection event, so this listener
            // reruns the focus step for that case.
            errorList.addMouseListener(new MouseAdapter()
              {
                public void mousePressed(MouseEvent e)
                  {
                    handleMousePress(e.getPoint());
                  }
              });
            mainPanel.add(scrollPane, BorderLayout.CENTER);
            mainPanel.add(new MultilineLabel("Selecting an error from this list will put the focus in the errored field. You can then enter in the correct value."), BorderLayout.NORTH);
            mainPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,10));
            // BorderLayout honours only the preferred width in its west region, so the column
            // stays 200 pixels wide while its height stretches to fit.
            mainPanel.setPreferredSize(new Dimension(200,Integer.MAX_VALUE));
            return mainPanel;
          }

        /**
         * Appends one SwingErrorInformation per entry, in list order, without clearing first;
         * callers that refill the list empty the model beforehand.
         */
        private void populateList(List<CouldNotReadPropertyError.ErrorInformation> errorInformationList)
          {
            Iterator iterator = errorInformationList.iterator();
            while(iterator.hasNext())
              {
                CouldNotReadPropertyError.ErrorInformation errorInformation = (CouldNotReadPropertyError.ErrorInformation)iterator.next();
                ((DefaultListModel)errorList.getModel()).addElement(new SwingErrorInformation(errorInformation));
              }
          }

        private void handleSelection()
          {
            // A null value means nothing is selected, for example right after the model has been
            // cleared.
            SwingErrorInformation swingErrorInformation = (SwingErrorInformation)errorList.getSelectedValue();
            if(swingErrorInformation == null)
              return;
            CouldNotReadPropertyError.ErrorInformation errorInformation = swingErrorInformation.errorInformation;
            // The error's path chooses the field; if the editor has no field at that path, or the
            // field has no UI interaction, nothing gets focus.
            PropertyDisplayedField displayedField = displayedFieldEditor.getPropertyDisplayedField(errorInformation.getWebctrlPath());
            if(displayedField != null)
              {
                DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction = displayedField.getDisplayedFieldUIInteraction();
                if(displayedFieldUIInteraction != null)
                  displayedFieldUIInteraction.setFocus();
              }
          }

        private void handleMousePress(Point location)
          {
            // locationToIndex gives -1 when no row matches the point, so presses on an empty list
            // are ignored.
            int index = errorList.locationToIndex(location);
            if(index == -1)
              return;
            // A press on another row changes the selection, and the selection listener handles
            // that, so only re-clicks on the current row are handled here.
            if(index == errorList.getSelectedIndex())
              handleSelection();
          }
      }

    /**
     * Wraps an error for display in the JList, which renders each element through toString; the
     * label text is built once, in the constructor.
     */
    private class SwingErrorInformation
      {
        private CouldNotReadPropertyError.ErrorInformation errorInformation;
        private String text;

        public SwingErrorInformation(CouldNotReadPropertyError.ErrorInformation errorInformation)
          {
            this.errorInformation = errorInformation;
            // Errors the user cannot edit get a suffix, so the user can tell before selecting one
            // that its field cannot be changed.
            text = errorInformation.toString();
            if(!errorInformation.isUserEditable())
              text += " (Not User-Editable)";
          }

        public String toString()
          {
            return text;
          }
      }

    /**
     * Always true, so editors built with this object as their DesignTimeEnabled treat the session
     * as design time.
     */
    public boolean isDesignTime()
      {
        return true;
      }
  }
