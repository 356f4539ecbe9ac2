/*
 * Routes selection, control-program, value-set, lock and choice events to a property editor that
 * shows a displayed-field editor for the single focused object of the current logic block. There
 * are two presentation modes, and both use the same DisplayedFieldEditorPanel and PreviewPane: a
 * floating dialog, and a panel placed on the right side of a split pane. currentPropertyEditor
 * points at whichever mode is active, and setEditor and resetPanel forward to it. In dialog mode
 * most events refresh the editor only while the dialog is on screen, and a double left click opens
 * it; in panel mode those events refresh it every time. initialize must run before the other
 * methods, since it builds both editors, registers the observers and restores the saved mode and
 * divider width, which shuttingDown writes back to user preferences.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.synchronize.BasicSynchronizationGroup;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.choice.ChoiceLord;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.interfaces.Definitionable;
import com.callazo.logicbuilder.foundation.interfaces.DesignTimeEnabled;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LockedFromUser;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.SelectionObserver;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.interfaces.ValueSetObserver;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.services.ChoiceService;
import com.callazo.logicbuilder.foundation.services.DisplayedFieldService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.LockedControlProgramService;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifierLord;
import com.callazo.logicbuilder.foundation.valueset.ValueSetObservable;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorLord;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldEditorDialog;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldEditorPanel;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldEditorPanelAndPreview;
import com.callazo.logicbuilder.userinterface.graphical.properties.PreviewPane;

import java.awt.Point;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JSplitPane;

/**
 * Implementation of the PropertyEditor interface that delegates to the 
 * individual DisplayedFieldEditorDialog or DisplayedFieldEditorPanelAndPreview instances responsible for
 * the implementation of this editor.
 */
public class PropertyEditorLord extends BasicSynchronizationGroup
                                implements PropertyEditor, ActiveControlProgramObserver, SelectionObserver, 
                                           ValueSetObserver, Foundation.FoundationObserver, DesignTimeEnabled,
                                           LockedControlProgramService.LockedStateObserver, ChoiceService.ChoiceObserver
{
    /**
     * Preference id handed to the dialog when it is constructed.
     */
    private static final String PREF_ID_FOR_DIALOG = "displayed-field-editor-dialog";
    
    /**
     * Preferences key for the width of the right-hand properties panel in pixels, measured from
     * the right edge of the parent frame rather than stored as a divider location.
     */
    private static final String DIVIDER_WIDTH = "property-divider-width";
    
    /**
     * Preferences key for the editing mode, and also the property name sent through
     * notifySelectionChange with the negated flag each time the mode is announced.
     */
    public static final String USE_DIALOG = "use-dialog";
    
    
    /**
     * One panel shared by both editors below; useDialogEditing moves it between them through their
     * addDisplayedFieldEditorPanelAndPreviewPane calls.
     */
    private DisplayedFieldEditorPanel displayedFieldEditorPanel;
    private DisplayedFieldEditorDialog displayedFieldEditorDialog;
    private DisplayedFieldEditorPanelAndPreview displayedFieldEditorPanelAndPreview;
    
    private JFrame parent;
    
    private UIEditorLord editorLord;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ServiceDirector serviceDirector;
    private EditorInteraction interaction;
    
    private JSplitPane propertiesSplitter;
    
    /**
     * Target of setEditor and resetPanel delegation: the dialog in dialog mode, the
     * panel-and-preview in panel mode.
     */
    private PropertyEditor currentPropertyEditor;
    /**
     * Editor currently registered with DisplayedFieldService; it is unregistered before a new one
     * is registered or the panel is reset, so this class holds at most one registration.
     */
    private DisplayedFieldEditor currentDisplayedFieldEditor;
    
    /**
     * Time and point of the previous counted left-button release, compared by mouseReleased to
     * detect a double click.
     */
    private long lastMouseReleaseTime;
    private Point lastMouseReleasePoint = new Point();
    /**
     * Focused object from the last single selection that was handled; lets repeated events for the
     * same object be skipped unless a reset is forced.
     */
    private Selectable lastFocusedObject = null;
    
    /**
     * Starts true, and restoreSettings uses this starting value as the default when no mode
     * preference is stored.
     */
    private boolean usingDialogEditing = true;
    
    /**
     * Divider size to restore when leaving dialog mode, because dialog mode sets it to 0;
     * restoreSettings replaces the 10 with the splitter's own size.
     */
    private int originalDividerSize = 10;
    /**
     * Remembered panel width in pixels, reapplied when switching to panel mode and saved on
     * shutdown while in dialog mode.
     */
    private int lastDividerWidth;
    
    
    /**
     * Both editors are built around the same panel and preview pane, and the dialog is made
     * current first so that restoreSettings, which runs last, can switch away from it when panel
     * mode was saved. The settings are restored only after every field is set, because restoring
     * reads the splitter and may call useDialogEditing, which uses the frame, both editors and the
     * panel.
     */
    public void initialize(JFrame parent, DisplayedFieldEditorPanel displayedFieldEditorPanel, 
                           PreviewPane previewPane, UIEditorLord editorLord, 
                           ControlProgramViewInfoLord controlProgramViewInfoLord,
                           ValueSetObservable valueSetObservable, 
                           InternationalizationLord internationalizationLord,
                           ServiceDirector serviceDirector, 
                           EditorInteraction interaction, JSplitPane propertiesSplitter,
                           Foundation foundation)
    {
        this.parent = parent;
        
        this.editorLord = editorLord;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.serviceDirector = serviceDirector;
        this.interaction = interaction;
        
        this.propertiesSplitter = propertiesSplitter;
        
        this.displayedFieldEditorPanel = displayedFieldEditorPanel;
        
        this.displayedFieldEditorDialog = new DisplayedFieldEditorDialog(parent, 
                                                                         internationalizationLord.getCurrentApplicationLanguageInfo(), 
                                                                         displayedFieldEditorPanel, previewPane, 
                                                                         PREF_ID_FOR_DIALOG, false, true, false);
        
        this.displayedFieldEditorPanelAndPreview 
                = new DisplayedFieldEditorPanelAndPreview(displayedFieldEditorPanel, previewPane, 
                                                          internationalizationLord.getCurrentApplicationLanguageInfo());
        
        this.currentPropertyEditor = displayedFieldEditorDialog;
        
        SelectionService selectionService = serviceDirector.getService(SelectionService.class);
        selectionService.addSelectionObserver(this, true);
        
        valueSetObservable.addValueSetObserver(this, true);
        
        foundation.addFoundationObserver(this, false);
        
        LockedControlProgramService lockedControlProgramService 
            = serviceDirector.getService(LockedControlProgramService.class);
        lockedControlProgramService.addLockedStateObserver(this, true);

        ChoiceService choiceService = serviceDirector.getService(ChoiceService.class);
        choiceService.addChoiceObserver(this, true);
        
        restoreSettings();
    }
    
    
    /**
     * Unregisters the current displayed-field editor if there is one and clears the active editor;
     * lastFocusedObject is left as it is here.
     */
    public void resetPanel()
    {
        if (currentDisplayedFieldEditor != null)
            DisplayedFieldService.removeDisplayedFieldEditor(currentDisplayedFieldEditor);
        
        currentDisplayedFieldEditor = null;
        currentPropertyEditor.resetPanel();
    }

    public void repaint()
    {
        displayedFieldEditorDialog.repaint();
    }
    
    public void setEditor(DisplayedFieldEditor displayedFieldEditor, boolean requestFocus)
    {
        setEditor(displayedFieldEditor, requestFocus, true);
    }
    
    /**
     * The previous editor is unregistered before the new one is registered, then the active
     * property editor displays the new one.
     */
    public void setEditor(DisplayedFieldEditor editor, boolean requestFocus, boolean makeVisible)
    {
        if (currentDisplayedFieldEditor != null)
            DisplayedFieldService.removeDisplayedFieldEditor(currentDisplayedFieldEditor);
        
        currentDisplayedFieldEditor = editor;
        
        DisplayedFieldService.addDisplayedFieldEditor(currentDisplayedFieldEditor, true);
        
        currentPropertyEditor.setEditor(editor, requestFocus, makeVisible);
    }
    
    /**
     * In dialog mode, two left releases less than 500 ms and less than 2 pixels apart open the
     * editor for the current selection. For example, releases at 1000 ms and 1300 ms at the same
     * point trigger it, while a second release at 1600 ms does not. Releases are ignored while the
     * dialog is already visible.
     */
    public void mouseReleased(Point point, boolean isRightButton)
    {
        // We only care about double left button clicks when using the dialog properties editor.
        if (!usingDialogEditing || isRightButton)
            return;
        
        if (displayedFieldEditorDialog.isVisible())
            return;
        
        long currentMouseReleaseTime = System.currentTimeMillis();
        if ((currentMouseReleaseTime - lastMouseReleaseTime) < 500 && 
                point.distance(lastMouseReleasePoint) < 2.0)
        {
            setPropertiesEditor(true);
        }
        // Recorded after the comparison so the next release is measured against this one.
        lastMouseReleaseTime = currentMouseReleaseTime;
        lastMouseReleasePoint.setLocation(point);
    }
    
    public void setPropertiesEditor(boolean forceReset)
    {
        setPropertiesEditor(forceReset, false);
    }
    
    public void setPropertiesEditor(boolean forceReset, boolean setFocus)
    {
        setPropertiesEditor(forceReset, setFocus, true);
    }
    
    /**
     * Uses the selection of the current logic block; without a logic block the private overload
     * receives a null SelectionLord, which resets the panel, and focus is not requested.
     */
    public void setPropertiesEditor(boolean forceReset, boolean setFocus, boolean makeVisible)
    {
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (logicBlock == null)
            setPropertiesEditor(null, forceReset, false, makeVisible);
        else 
            setPropertiesEditor(logicBlock.getSelectionLord(), forceReset, setFocus, makeVisible);
    }
    
    /**
     * An editor is built only when there is a focused object and the selection holds at most one
     * object. The object must also be Definitionable with a non-null Definition, there must be a
     * current logic block, and the object must not be a restricted microblock; if any of these
     * checks fails, the panel is reset. When there is no usable selection, the panel is reset and
     * lastFocusedObject is cleared.
     */
    private void setPropertiesEditor(SelectionLord selectionLord, boolean forceReset, boolean requestFocus,
                                     boolean makeVisible)
    {
        Selectable focusedObject = null;
        Definition definition = null;
        DisplayedFieldEditor editor = null;
        
        if (selectionLord != null)
            focusedObject = selectionLord.getFocusedObject();
        
        // For example, with three objects selected, size is 3, so the else branch resets the panel
        // even though one object has focus.
        if (focusedObject != null && selectionLord.size() <= 1)   // only one object selected
        {
            if (focusedObject == lastFocusedObject && !forceReset)
                return;  // then we don't need to do anything
            
            // Recorded before the editor is built, so a later unforced event for the same object
            // is skipped even when no editor could be created for it.
            lastFocusedObject = focusedObject;
            
            if (focusedObject instanceof Definitionable)
                definition = ((Definitionable)focusedObject).getDefinition();
            
            if (definition != null)
            {
                final ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
                LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
                final ValueSetIdentifier valueSetId 
                    = controlProgramViewInfoLord.getCurrentControlProgramViewInfo().getValueSetIdentifier();
                
                // Evaluated each time it is asked, reading the current multiblock at that moment,
                // while the control program stays the one captured here; it reports locked if
                // either of them is locked.
                LockedFromUser lockedFromUser = new LockedFromUser()
                {
                    public boolean isLockedFromUser()
                    {
                        if (controlProgram.isLockedFromUser())
                            return true;
                        
                        Multiblock multiblock 
                                = controlProgramViewInfoLord.getCurrentMultiblock();
                        if (multiblock != null)
                        {
                            if (multiblock.isLockedFromUser())
                                return true;
                        }
                        
                        return false;
                    }
                };
                DisplayedFieldEditorInfo displayedFieldEditorInfo 
                    = new DisplayedFieldEditorInfo(interaction, controlProgram, lockedFromUser, 
                                                   this, controlProgramViewInfoLord.getCurrentControlProgramPropertyValidation(),
                                                   controlProgram.getEquipmentClassification());
                // A microblock that the program restricts gets no editor, so the panel is reset
                // below.
                if (logicBlock != null && microblockNotRestricted(controlProgram, focusedObject))
                    editor = definition.createDisplayedFieldEditor(displayedFieldEditorInfo, logicBlock.getLogicList(),
                                                                   (Definitionable)focusedObject, 
                                                                   controlProgram.getUndoLord(), 
                                                                   serviceDirector, valueSetId);
            }
            
            if (editor != null)
                setEditor(editor, requestFocus, makeVisible);
            else
                resetPanel();
        } 
        else
        {
            resetPanel();
            lastFocusedObject = null;
        }
    }
    
    /**
     * True for anything that is not a Microblock; for a Microblock, true only when the program
     * does not restrict it.
     */
    private boolean microblockNotRestricted(ControlProgram controlProgram, Selectable focusedObject)
    {
        if (!(focusedObject instanceof Microblock))
            return true;  // then it's not a microblock, so microblock restrictions don't apply
        
        return !controlProgram.isMicroblockRestricted((Microblock)focusedObject);
    }

    /**
     * Forced, so the editor is rebuilt even when the focused object has not changed;
     * lockedStateChanged and choicesOrChoiceFilterChanged follow the same pattern.
     */
    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo)
    {
        if (usingDialogEditing)
        {
            // we only want to update the properties editor on this event if the properties editor dialog
            // is already on screen.
            if (displayedFieldEditorDialog.isVisible())
                setPropertiesEditor(true);
        }
        else
        {
            setPropertiesEditor(true);
        }
    }
    
    public void availableControlProgramsChanged()
    {
    }

    /**
     * Not forced: the editor is rebuilt only when the focused object differs from
     * lastFocusedObject.
     */
    public void selectionChanged(LogicList logicList, SelectionLord selectionLord, 
                                 Object changedBy, DirtyRegion dirtyRegion)
    {
        if (usingDialogEditing)
        {
            // we only want to update the properties editor on this event if the properties editor dialog
            // is already on screen.
            if (displayedFieldEditorDialog.isVisible())
                setPropertiesEditor(selectionLord, false, false, true);
        }
        else
        {
            setPropertiesEditor(selectionLord, false, false, true);
        }
    }

    /**
     * The value-set lord is compared by identity, so changes belonging to any other program are
     * ignored; a matching change forces a rebuild.
     */
    public void currentValueSetChanged(ValueSetIdentifierLord valueSetIdentifierLord, 
            ValueSetIdentifier valueSetIdentifier, Object changedBy)
    {
        if (usingDialogEditing)
        {
            // we only want to update the properties editor on this event if the properties editor dialog
            // is already on screen.
            if (displayedFieldEditorDialog.isVisible())
            {
                ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
                
                // we only want to take action if the current control program is the one whose current
                // value set was just changed.
                if (controlProgram.getValueSetLord() != valueSetIdentifierLord)
                    return;
                
                setPropertiesEditor(true);
            }
        }
        else
        {
            ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
            
            // we only want to take action if the current control program is the one whose current
            // value set was just changed.
            if (controlProgram.getValueSetLord() != valueSetIdentifierLord)
                return;
            
            setPropertiesEditor(true);
        }
    }

    public void availableValueSetsChanged(ValueSetIdentifierLord valueSetIdentifierLord)
    {
    }

    
    /**
     * Does nothing if the mode is unchanged. Entering dialog mode saves the panel width, then
     * removes the right component and hides the divider. Entering panel mode closes the dialog,
     * places the panel in the splitter, and restores the width and the divider size. Either way,
     * the change is announced under USE_DIALOG.
     */
    public void useDialogEditing(boolean useDialogEditing)
    {
        if (this.usingDialogEditing == useDialogEditing)
            return;
        
        this.usingDialogEditing = useDialogEditing;
        
        if (useDialogEditing)
        {
            // Now in dialog mode
            
            displayedFieldEditorPanel.showHelpButton(false);
            this.currentPropertyEditor = displayedFieldEditorDialog;
            // Read before the right component is removed, while the divider still shows the
            // panel's width.
            lastDividerWidth = getDividerWidth();
            displayedFieldEditorDialog.addDisplayedFieldEditorPanelAndPreviewPane();
            
            
            propertiesSplitter.setRightComponent(null);
            propertiesSplitter.setDividerSize(0);
        }
        else
        {
            // Now in panel mode
            
            displayedFieldEditorPanel.showHelpButton(true);
            displayedFieldEditorDialog.close();
            displayedFieldEditorPanelAndPreview.addDisplayedFieldEditorPanelAndPreviewPane();
            
            propertiesSplitter.setRightComponent(displayedFieldEditorPanelAndPreview.getMainPanel());
            
            // The width is applied before the divider size is restored, and the panel becomes the
            // current editor only after the splitter is set up.
            setDividerWidth(lastDividerWidth);
            propertiesSplitter.setDividerSize(originalDividerSize);
            
            this.currentPropertyEditor = displayedFieldEditorPanelAndPreview;
        }
        
        // The negated flag is sent, so listeners receive true while panel mode is on.
        notifySelectionChange(USE_DIALOG, !usingDialogEditing);
    }
    
    
    public boolean isUsingDialogEditing()
    {
        return usingDialogEditing;
    }
    



    public void startupComplete()
    {
    }

    public void definitionsLoaded()
    {
    }

    public void shutdownComplete()
    {
        
    }

    /**
     * In dialog mode the splitter has no right panel, so the remembered width is saved. In panel
     * mode the width is measured: for example, a 1200-pixel frame with the divider at 800 gives
     * 400.
     */
    public void shuttingDown()
    {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        int dividerWidth;
        if (usingDialogEditing)
            dividerWidth = lastDividerWidth;
        else
        {
            propertiesSplitter.getDividerLocation();
            int parentWidth = parent.getSize().width;
            dividerWidth = parentWidth - propertiesSplitter.getDividerLocation();
        }
        prefs.putInt(DIVIDER_WIDTH, dividerWidth);
        prefs.putBoolean(USE_DIALOG, usingDialogEditing);
    }
    
    
    /**
     * Defaults are a width of 400 and the current flag, which is true at this point. The divider
     * size is captured before any mode change can set it to 0.
     */
    private void restoreSettings()
    {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        originalDividerSize = propertiesSplitter.getDividerSize();
        lastDividerWidth = prefs.getInt(DIVIDER_WIDTH, 400);
        setDividerWidth(lastDividerWidth);
        
        boolean useDialog = prefs.getBoolean(USE_DIALOG, usingDialogEditing);
        // Inverting the flag lets the call below pass the equality guard. For example, with true
        // stored, the flag becomes false, so useDialogEditing(true) runs the dialog branch and
        // sets it back to true.
        usingDialogEditing = !useDialog;
        useDialogEditing(useDialog);  // since this value now does not match dialog editing, the internal
                                      // value will change to the restored value.
    }
    
    /**
     * Width of the right side, for example 1200 − 800 = 400.
     */
    private int getDividerWidth()
    {
        int parentWidth = parent.getSize().width;
        return parentWidth - propertiesSplitter.getDividerLocation();
    }
    
    /**
     * Inverse of getDividerWidth: for example, a 1200-pixel frame and a width of 400 put the
     * divider at 800. The result depends on the frame's size at the moment of the call.
     */
    private void setDividerWidth(int width)
    {
        int parentWidth = parent.getSize().width;
        int location = parentWidth - width;
        propertiesSplitter.setDividerLocation(location);
    }

    
    /**
     * Repeats the mode notification that useDialogEditing sent during initialize.
     */
    public void postInitialize()
    {
        notifySelectionChange(USE_DIALOG, !usingDialogEditing);
    }



    public void reportStartupError(String errorMessage)
    {
    }



    public boolean isDesignTime()
    {
        return true;
    }



    public void lockedStateChanged(ControlProgram controlProgram)
    {
        if (usingDialogEditing)
        {
            // we only want to update the properties editor on this event if the properties editor dialog
            // is already on screen.
            if (displayedFieldEditorDialog.isVisible())
                setPropertiesEditor(true);
        }
        else
        {
            setPropertiesEditor(true);
        }
    }


    /**
     * Closes the dialog only when it is on screen.
     */
    public void closeDialog()
    {
        if (displayedFieldEditorDialog.isVisible())
            displayedFieldEditorDialog.close();
    }

    public void choicesOrChoiceFilterChanged(ChoiceLord choiceLord)
    {
        if (usingDialogEditing)
        {
            // we only want to update the properties editor on this event if the properties editor dialog
            // is already on screen.
            if (displayedFieldEditorDialog.isVisible())
                setPropertiesEditor(true);
        }
        else
        {
            setPropertiesEditor(true);
        }
    }
}
