/*
 * Drives a MergeEditor from canvas mouse and key events while a merge is being dropped, and shows
 * a default cursor over legal drop points and a "no" cursor elsewhere. Every move or drag sends
 * the point to the editor as a way point. A release that is not flagged by the boolean argument
 * fixes the final location, then selects the merge source logic list in the current logic block.
 * setEditor must be called before any event or paint call, since every handler uses the editor.
 * finished restores the default cursor.
 */
package com.callazo.logicbuilder.userinterface.graphical.editor;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.KeyStateManager;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.MergeEditor;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.MagnetismOption;

import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

/**
 * The MergeUIEditorInterpreter generates and interprets {@code MergeEditor} objects
 * to edit merges within a Logic Builder function.
 */
public class MergeUIEditorInterpreter extends EditorInterpreterAdapter
{
    private MergeEditor editor;
    private KeyStateManager keyStateManager;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private MagnetismOption magnetismOption;
    private SelectionService selectionService;
    private JComponent canvasComponent;
    /**
     * Built once in the constructor and shown whenever the editor reports an illegal drop point.
     */
    private Cursor noCursor;

    public MergeUIEditorInterpreter(ControlProgramUI controlProgramUI, KeyStateManager keyStateManager, ServiceDirector serviceDirector,
                                    ControlProgramViewInfoLord controlProgramViewInfoLord, LanguageInfo languageInfo,
                                    MagnetismOption magnetismOption, boolean inTest)
    {
        super(languageInfo);
        this.canvasComponent = controlProgramUI.getCanvasComponent();
        this.keyStateManager = keyStateManager;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.magnetismOption = magnetismOption;
        this.selectionService = serviceDirector.getService(SelectionService.class);

        // Runs after the fields are set, because it reads the languageInfo field that super sets.
        initializeCursor(inTest);
    }

    /**
     * In test mode a predefined hand cursor is used and the loaded image is not turned into a
     * cursor.
     */
    private void initializeCursor(boolean inTest)
    {
        Image cursorImage;
        Toolkit tk;

        cursorImage = languageInfo.readImageAsResource("/resources/general/no.gif");
        tk = Toolkit.getDefaultToolkit();
        if ( inTest )
        {
            noCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        }
        else
        {
            // Point(16, 16) is the cursor hotspot within the image.
            noCursor = tk.createCustomCursor(cursorImage, new Point(16, 16), "no-cursor");
        }


    }

    /**
     * Asks the editor about the drop point as it stands now, so callers update the editor first
     * and then call this.
     */
    private void setCursorAppropriately()
    {
        if ( editor.isAtLegalDropPoint() )
        {
            canvasComponent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        else
        {
            canvasComponent.setCursor(noCursor);
        }
    }

    /**
     * Associate the merge editor and repaint the canvas.
     * @param editor the merge editor
     */
    @Override
    public void setEditor(Object editor)
    {
        this.editor = (MergeEditor)editor;
        // Repaints so the canvas is drawn with the newly set editor.
        canvasComponent.repaint();
    }

    @Override
    public void finished()
    {
        // Puts back the default cursor so the "no" cursor does not stay once merging is done.
        canvasComponent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    @Override
    public void paintDecorator(Graphics2D graphics2D, LogicBlock logicBlock, float zoomFactor, DirtyRegion dirtyRegion,
                               LanguageInfo languageInfo, ValueSetIdentifier valueSetIdentifier)
    {
        editor.paint(graphics2D, zoomFactor, dirtyRegion, valueSetIdentifier);
    }

    @Override
    public void paint(Graphics2D graphics2D, float zoomFactor, DirtyRegion dirtyRegion,
                      ValueSetIdentifier valueSetIdentifier)
    {
        editor.paint(graphics2D, zoomFactor, dirtyRegion, valueSetIdentifier);
    }


    @Override
    public void mouseMoved(Point mousePoint, boolean inputWhenSingleLabeledOnly)
    {
        boolean snap = magnetismOption.isMagnetism();
        // Shift inverts the magnetism setting: with magnetism on and shift held, snap is false.
        if ( keyStateManager.isShiftKeyPressed() )
        {
            snap = !snap;
        }
        editor.setWayPoint(mousePoint, snap);
        setCursorAppropriately();
    }

    /**
     * Same snap rule and cursor update as mouseMoved, so dragging and plain moving place the merge
     * alike.
     */
    @Override
    public void mouseDragged(Point mousePoint, boolean inputWhenSingleLabeledOnly)
    {
        boolean snap = magnetismOption.isMagnetism();
        if ( keyStateManager.isShiftKeyPressed() )
        {
            snap = !snap;
        }
        editor.setWayPoint(mousePoint, snap);
        setCursorAppropriately();
    }

    @Override
    public void mouseReleased(Point mousePoint, boolean inputWhenSingleLabeledOnly)
    {
        // When the flag is true the release is ignored, so no location is set and nothing is
        // selected.
        if ( inputWhenSingleLabeledOnly == false )
        {
            boolean snap = magnetismOption.isMagnetism();
            if ( keyStateManager.isShiftKeyPressed() )
            {
                snap = !snap;
            }
            // Runs before the source list is read, so the selection reflects the final drop.
            editor.setFinalLocation(mousePoint, snap);
            LogicList mergeSourceLogicList = editor.getMergeSourceLogicList();
            LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
            // Passes this interpreter along with the editor's interaction to the selection
            // service.
            selectionService.selectLogicList(mergeSourceLogicList, logicBlock.getSelectionLord(),
                                             editor.getInteraction(), this);
            setCursorAppropriately();
        }
    }

    @Override
    public void keyPressed(int keyCode, int modifiers)
    {
        if ( keyCode == KeyEvent.VK_ESCAPE )
        {
            editor.cancelEditing();
            setCursorAppropriately();
        }
        if ( keyCode == KeyEvent.VK_I )
        {
            editor.setInputWhenSingleLabelOnly(true);
        }
        if ( keyCode == KeyEvent.VK_O )
        {
            editor.setInputWhenSingleLabelOnly(false);
        }

    }

    public MergeEditor getEditor()
    {
        return editor;
    }
}
