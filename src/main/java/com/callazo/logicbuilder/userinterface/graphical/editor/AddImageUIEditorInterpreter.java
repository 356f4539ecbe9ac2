/*
 * Connects an AddImageEditor to the Swing UI so the user can pick an image file and place it on
 * the canvas. setEditor schedules the editor's interactive session. The editor then calls back
 * through the ImageInteraction methods here to ask for a file or to report an image it could not
 * use. Mouse moves and drags send preview waypoints, snapped when Shift is held or magnetism is
 * on. A release fixes the location. The file chooser is built on first use and kept in a field for
 * later prompts.
 */
package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.services.AddImageEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.swing.SwingFileFilter;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.FileTypeConstants;
import com.callazo.logicbuilder.userinterface.graphical.LogicBuilderFileChooser;
import com.callazo.logicbuilder.userinterface.graphical.MagnetismOption;
import com.callazo.logicbuilder.userinterface.graphical.StatusDisplay;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class AddImageUIEditorInterpreter extends EditorInterpreterAdapter
        implements AddImageEditor.ImageInteraction {

    private AddImageEditor editor;
    private StatusDisplay statusDisplay;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private FileChooserAssistant fileChooserAssistant;
    private KeyStateManager keyStateManager;
    private JFrame parent;
    private ControlProgramUI controlProgramUI;
    private MagnetismOption magnetismOption;
    private LogicBuilderFileChooser fileChooser;

    public AddImageUIEditorInterpreter(JFrame parent, ControlProgramUI controlProgramUI, StatusDisplay statusDisplay,
                                       LanguageInfo languageInfo, ControlProgramViewInfoLord controlProgramViewInfoLord,
                                       KeyStateManager keyStateManager, MagnetismOption magnetismOption,
                                       FileChooserAssistant fileChooserAssistant) {
        super(languageInfo);
        this.parent = parent;
        this.controlProgramUI = controlProgramUI;
        this.magnetismOption = magnetismOption;
        this.keyStateManager = keyStateManager;
        this.statusDisplay = statusDisplay;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.fileChooserAssistant = fileChooserAssistant;
    }

    /**
     * Only the status line is cleared, because this tool never changes the canvas cursor.
     */
    public void finished() {
        statusDisplay.displayStatus("");
    }

    /**
     * startInteractiveEditing is queued with invokeLater, not called directly. It therefore runs
     * after the current Swing event finishes, and the editor is already stored when it calls back
     * into promptForImageFile.
     */
    public void setEditor(Object editor) {
        this.editor = (AddImageEditor) editor;
        statusDisplay.displayStatus(languageInfo.getText("add-image"));
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Passes this object as the ImageInteraction, so the editor's prompts and error
                // reports come back to the methods below.
                AddImageUIEditorInterpreter.this.editor.startInteractiveEditing(AddImageUIEditorInterpreter.this);
            }
        });
    }

    public void paint(Graphics2D graphics, float scalingFactor, DirtyRegion dirtyRegion, ValueSetIdentifier valueSet) {
        editor.paint(graphics, scalingFactor, dirtyRegion, valueSet);
    }

    public void paintDecorator(Graphics2D graphics, LogicBlock logicBlock,
                               float scalingFactor, DirtyRegion dirtyRegion, LanguageInfo languageInfo,
                               ValueSetIdentifier valueSet) {
        editor.paint(graphics, scalingFactor, dirtyRegion, valueSet);
    }

    /**
     * Unlike setWayPoint, setLocation gets no snapping flag, so the final placement is whatever
     * the editor does with the raw point.
     */
    public void mouseReleased(Point point, boolean isRightMouseButton) {
        editor.setLocation(point);
    }

    /**
     * Snapping is on if either Shift is held or the magnetism option is set. With Shift up and
     * magnetism off, the preview follows the raw pointer.
     */
    public void mouseMoved(Point point, boolean isRightMouseButton) {
        editor.setWayPoint(point, keyStateManager.isShiftKeyPressed() || magnetismOption.isMagnetism());
    }

    public void mouseDragged(Point point, boolean isRightMouseButton) {
        editor.setWayPoint(point, keyStateManager.isShiftKeyPressed() || magnetismOption.isMagnetism());
    }

    /**
     * The chooser and its filter are created only on the first call. On later calls the filter
     * argument is not used, and the same chooser, with its last directory and filters, is shown
     * again.
     */
    public File promptForImageFile(FileFilterEx filter) {
        if (fileChooser == null) {
            fileChooser = new LogicBuilderFileChooser(FileTypeConstants.Image, languageInfo, fileChooserAssistant);
            fileChooser.addChoosableFileFilter(new SwingFileFilter(languageInfo, filter));
        }
        // Focus goes back to the canvas before the modal dialog opens, and the dialog is parented
        // to the main frame.
        controlProgramUI.requestFocusToCanvas();
        // A result other than APPROVE_OPTION, such as cancel or closing the dialog, makes the
        // method return null, and the editor must handle that.
        if (fileChooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            return file;
        } else {
            return null;
        }
    }

    /**
     * The exception's details are not shown; the user always sees the same fixed English message
     * in a modal error dialog.
     */
    public void reportInvalidImage(Exception e) {
        JOptionPane.showMessageDialog(parent, "Invalid image file.", "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Escape cancels the current placement; any other key is ignored.
     */
    @Override
    public void keyPressed(int keyCode, int keyboardModifiers) {
        if (keyCode == KeyEvent.VK_ESCAPE) {
            editor.cancelEditing();
        }
    }
}
