/*
 * Connects AWT drop-target events on a frame to a DragAndDropEditor obtained from the service
 * director, so that files dragged onto the window can be opened or imported. dragEnter builds a
 * fresh editor and passes it the dragged files and an open-versus-import flag. dragOver and
 * dropActionChanged update the editor's state as the drag moves. drop passes it a placement point
 * below any existing logic, and drop and dragExit both release it. The editor calls back through
 * an inner adapter that accepts or rejects the AWT events and reaches the view, language, merge,
 * open and error helpers kept in this object's fields. dragEnter must come first, because the
 * other callbacks use the editor it creates.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.DragAndDropUtility;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.LockedFileListener;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.DragAndDropEditor;
import com.callazo.logicbuilder.foundation.services.DragAndDropService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.MergeService;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.swing.ReportError;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.interactions.ImportChoicesInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingMergeInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingOpenInteraction;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.List;

import javax.swing.JFrame;

public class DragAndDropHelper implements DropTargetListener {

    private JFrame dragAndDropTarget;
    private EditorInteraction editorInteraction;
    private BlockingParent blockingParent;
    private ServiceDirector serviceDirector;
    private ControlProgramLord controlProgramLord;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ControlProgramUI controlProgramUI;
    private LogicBlockCanvas logicBlockCanvas;
    private ErrorCorrectionInteraction errorCorrectionInteraction;
    private ImportChoicesInteraction importChoicesInteraction;
    private PermissionsMarkerHolder permissionsMarkerHolder;
    private FormatVersion formatVersion;
    private FileChooserAssistant fileChooserAssistant;
    private LockedFileListener lockedFileListener;
    private ParserInteraction parserInteraction;
    private InternationalizationLord internationalizationLord;
    private StatusDisplay statusDisplay;
    /**
     * Holds the editor for the drag in progress. It is set by dragEnter and cleared by drop or
     * dragExit, so it is non-null only between those events.
     */
    private DragAndDropEditor dragAndDropEditor = null;
    /**
     * Created on the first drag and reused for every later one; the editor uses it to answer the
     * AWT events and to reach the application.
     */
    private SwingDragAndDropInteraction swingDragAndDropInteraction;

    /**
     * Stores collaborators for later use. Only importChoicesInteraction is checked, and a null
     * value only writes a console note before construction carries on; that value is later handed
     * to every open interaction built by the adapter.
     */
    public DragAndDropHelper(JFrame dragAndDropTarget,
                      ParserInteraction parserInteraction,
                      EditorInteraction editorInteraction,
                      BlockingParent blockingParent,
                      ServiceDirector serviceDirector,
                      ControlProgramLord controlProgramLord,
                      ControlProgramViewInfoLord controlProgramViewInfoLord,
                      ControlProgramUI controlProgramUI,
                      LogicBlockCanvas logicBlockCanvas,
                      ErrorCorrectionInteraction errorCorrectionInteraction,
                      ImportChoicesInteraction importChoicesInteraction,
                      FileChooserAssistant fileChooserAssistant,
                      LockedFileListener lockedFileListener,
                      InternationalizationLord internationalizationLord,
                      StatusDisplay statusDisplay,
                      PermissionsMarkerHolder permissionsMarkerHolder,
                      FormatVersion formatVersion){
        this.dragAndDropTarget = dragAndDropTarget;
        this.editorInteraction = editorInteraction;
        this.blockingParent = blockingParent;
        this.serviceDirector = serviceDirector;
        this.controlProgramLord = controlProgramLord;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramUI = controlProgramUI;
        this.logicBlockCanvas = logicBlockCanvas;
        this.errorCorrectionInteraction = errorCorrectionInteraction;
        this.importChoicesInteraction = importChoicesInteraction;
        this.permissionsMarkerHolder = permissionsMarkerHolder;
        this.formatVersion = formatVersion;
        if (this.importChoicesInteraction == null) {
            System.out.println("null Import Choices Interaction: " + getClass());
        }
        this.fileChooserAssistant = fileChooserAssistant;
        this.lockedFileListener = lockedFileListener;
        this.parserInteraction = parserInteraction;
        this.internationalizationLord = internationalizationLord;
        this.statusDisplay = statusDisplay;
    }

    /**
     * Tells the live editor the current action whenever the user changes it mid-drag, in the same
     * way as dragOver.
     */
    public void dropActionChanged(DropTargetDragEvent dropTargetDragEvent) {
        // The flag is true exactly when the action the user has chosen is ACTION_COPY.
        boolean forceOpenVsImport = (dropTargetDragEvent.getDropAction() == DnDConstants.ACTION_COPY);
        dragAndDropEditor.changeState(forceOpenVsImport, dropTargetDragEvent);
    }

    /**
     * The drag left the frame without a drop, so the editor is cancelled and released; the next
     * dragEnter builds a new one.
     */
    public void dragExit(DropTargetEvent dropTargetEvent) {
        dragAndDropEditor.cancel();
        dragAndDropEditor = null;
    }

    /**
     * Builds a new editor for each drag from the DragAndDropService that the service director
     * returns; the template marker and format version are read at this moment.
     */
    private void createEditor(){
        if (swingDragAndDropInteraction == null) {
            swingDragAndDropInteraction = new SwingDragAndDropInteraction();
        }
        final DragAndDropService dragAndDropService = serviceDirector.getService(DragAndDropService.class);
        dragAndDropEditor = dragAndDropService.createDragAndDropEditor(
                internationalizationLord,
                lockedFileListener,
                editorInteraction,
                statusDisplay,
                swingDragAndDropInteraction,
                permissionsMarkerHolder.getTemplateMarker(),
                formatVersion);
    }

    /**
     * Starts a drag: the editor is built first, because beginDrag and every later callback go
     * through it.
     */
    public void dragEnter(DropTargetDragEvent dropTargetDragEvent) {
        createEditor();

        final boolean forceOpenVsImport = (dropTargetDragEvent.getDropAction() == DnDConstants.ACTION_COPY);

        // Pulls the dragged files out of the transferable using the data flavors the event
        // reports.
        final List<File> files = DragAndDropUtility.getFiles(dropTargetDragEvent.getTransferable(),
                dropTargetDragEvent.getCurrentDataFlavors());
        // The event object is passed through so the editor can accept or reject it via the
        // adapter's acceptDrag or rejectBeginDrag.
        dragAndDropEditor.beginDrag(files, forceOpenVsImport, dropTargetDragEvent);
    }

    public void dragOver(DropTargetDragEvent dropTargetDragEvent) {
        boolean forceOpenVsImport = (dropTargetDragEvent.getDropAction() == DnDConstants.ACTION_COPY);
        dragAndDropEditor.changeState(forceOpenVsImport, dropTargetDragEvent);
    }

    /**
     * Completes the drop at a point computed from the currently shown program, then releases the
     * editor.
     */
    public void drop(DropTargetDropEvent dropTargetDropEvent) {
        final ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // Uses a spacing of 8 units for both the left margin and the gap below existing content.
        final Point point = determineMergeEndingPoint(8, controlProgram);
        dragAndDropEditor.drop(point, true, dropTargetDropEvent);
        dragAndDropEditor = null;
    }


    /**
     * Chooses where merged content starts. With no program it returns (0,0); with an empty logic
     * list it returns (spacing, spacing), e.g. (8,8). Otherwise it goes one spacing below the
     * bottom of the bounding rectangle, e.g. a max Y of 120 gives (8,128).
     */
    private Point determineMergeEndingPoint(int symbolSpacing, ControlProgram destinationControlProgram) {
        if (destinationControlProgram == null) {
            return new Point(0, 0);
        }
        if (destinationControlProgram.getLogicBlock().getLogicList().isEmpty()) {
            return new Point(symbolSpacing, symbolSpacing);
        } else {
            Rectangle rectangle = destinationControlProgram.getLogicBlock().getLogicList().calculateSmallestRectangle(false);
            return new Point(symbolSpacing, ((int) rectangle.getMaxY()) + symbolSpacing);
        }
    }

    /**
     * Adapter the editor calls back into. It casts the opaque event objects back to the AWT types
     * this helper passed in, and hands out helpers bound to this object's fields.
     */
    private class SwingDragAndDropInteraction implements DragAndDropEditor.DragAndDropInteraction {

        public void rejectBeginDrag(Object dragEventFromUI) {
            ((DropTargetDragEvent) dragEventFromUI).rejectDrag();
        }

        public void rejectDrop(Object dropEventFromUI) {
            ((DropTargetDropEvent) dropEventFromUI).rejectDrop();
        }

        /**
         * Maps the editor's status to AWT feedback: OpenFile accepts as ACTION_MOVE, Invalid
         * rejects, and every other state accepts as ACTION_COPY.
         */
        public void acceptDrag(DragAndDropEditor.StatusState statusState, Object dragEventFromUI) {
            final DropTargetDragEvent dropTargetDragEvent = (DropTargetDragEvent)dragEventFromUI;
            if (statusState == DragAndDropEditor.StatusState.OpenFile){
                dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_MOVE);
            } else if (statusState == DragAndDropEditor.StatusState.Invalid) {
                dropTargetDragEvent.rejectDrag();
            } else {
                dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_COPY);
            }
        }

        /**
         * The current program, current logic block and the setter all go straight through to the
         * view info lord.
         */
        public ControlProgram getCurrentControlProgram() {
            return controlProgramViewInfoLord.getCurrentControlProgram();
        }

        public LogicBlock getCurrentLogicBlock() {
            return controlProgramViewInfoLord.getCurrentLogicBlock();
        }

        public void setCurrentControlProgram(ControlProgram newControlProgram) {
            controlProgramViewInfoLord.setCurrentControlProgram(newControlProgram);
        }

        /**
         * Records an opened file in the most-recently-used list.
         */
        public void fileHasBeenOpened(File file) {
            controlProgramViewInfoLord.getMostRecentlyUsedList().addFile(file);
        }

        public LanguageInfo getApplicationLanguageInfo() {
            return internationalizationLord.getCurrentApplicationLanguageInfo();
        }

        /**
         * Forwards to the ParserInteraction supplied to the constructor, which carries out the
         * merge.
         */
        public void mergeSymbol(Point startingPoint, ControlProgram symbol, ControlProgram destination) {
            parserInteraction.mergeSymbol(startingPoint, symbol, destination);
        }

        /**
         * A new merge interaction is built on every call, with the frame as its window parent.
         */
        public MergeService.MergeInteraction getMergeInteraction() {
            return new SwingMergeInteraction(dragAndDropTarget,
                    controlProgramUI,
                    controlProgramViewInfoLord,
                    serviceDirector,
                    internationalizationLord);
        }

        /**
         * Each call builds a new open interaction in the current application language; the two
         * serializer getters configure it the same way.
         */
        public NativeSerializer.NativeInSerializerInteraction getNativeSerializerInteraction() {
            return new SwingOpenInteraction(blockingParent,
                    internationalizationLord.getCurrentApplicationLanguageInfo(),
                    true,
                    logicBlockCanvas,
                    errorCorrectionInteraction,
                    importChoicesInteraction,
                    controlProgramLord);
        }

        public XeikonSerializer.XeikonInSerializerInteraction getXeikonSerializerInteraction() {
            return new SwingOpenInteraction(blockingParent,
                    internationalizationLord.getCurrentApplicationLanguageInfo(),
                    true,
                    logicBlockCanvas,
                    errorCorrectionInteraction,
                    importChoicesInteraction,
                    controlProgramLord);
        }

        /**
         * Shows the single error holder as a one-entry ErrorList in a dialog over the blocking
         * parent; the remaining three arguments are passed as null.
         */
        public void reportError(File file, ErrorHolder errorHolder) {
            ReportError.displayError(blockingParent,
                    internationalizationLord.getCurrentApplicationLanguageInfo(),
                    new ErrorList(errorHolder),
                    null,
                    null,
                    null);
        }
    }

    /**
     * Callback that performs the merge of a dropped symbol into a destination program at a
     * starting point.
     */
    public interface ParserInteraction {
        void mergeSymbol(Point startingPoint, ControlProgram symbol, ControlProgram destination);
    }
}
