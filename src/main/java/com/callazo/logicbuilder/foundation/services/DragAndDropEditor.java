/*
 * Tracks a drag of files onto the editor and carries out the drop. beginDrag stores the files and
 * sorts them into one symbol, several symbols, or files to open. It shows the resulting
 * StatusState on the status display and passes it back through DragAndDropInteraction, and
 * changeState can recompute it while the drag goes on. drop takes a copy of that state, resets it
 * to Complete, and then works through every existing file, on the calling thread or in a
 * SwingWorker. Each file is read through FileSerializationService and is then opened, merged at
 * the cursor, or appended below the current logic.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.serialize.FormatVersion;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.LockedFileListener;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.userinterface.graphical.StatusDisplay;
import com.callazo.logicbuilder.userinterface.graphical.preferences.GeneralPreferencesPanel;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The actual editing Editor for Drag And Drop.
 *
 */
public class DragAndDropEditor
{
    private StatusDisplay statusDisplay;
    private LockedFileListener lockedFileListener;
    private ServiceDirector serviceDirector;
    private LanguageLocaleCorrelator languageLocaleCorrelator;
    private MergeService mergeService;
    private DragAndDropInteraction dragAndDropInteraction;
    private ControlProgramLord controlProgramLord;
    private Librarian librarian;
    private EditorInteraction editorInteraction;
    private TemplateMarker templateMarker;
    /**
     * Set once per beginDrag: true when exactly one symbol file is dragged over an open control
     * program.
     */
    private boolean isSingleSymbol;
    /**
     * Set once per beginDrag: true when two or more files are dragged and every one is a symbol
     * file.
     */
    private boolean isMultipleSymbolsOnly;
    /**
     * Fetched in beginDrag before the symbol checks, which read it; openFile looks the service up
     * again for itself.
     */
    private FileSerializationService fileSerializationService;
    private FormatVersion formatVersion;

    public enum StatusState
    {
        /**
         * The text of each constant is what updateStatus shows on the status display; Complete
         * shows empty text once a drop or cancel ends the drag.
         */
        OpenFile("Drop will open file."), ImportSymbol("Drop will import symbol at cursor."), ImportSequentialSymbols("Drop will append all symbols to the bottom of the current control program."), Invalid("Cannot drop."), Complete("");

        private String stateTextResourceKey;

        StatusState(String stateTextResourceKey)
        {
            this.stateTextResourceKey = stateTextResourceKey;
        }

        public String getStateTextResourceKey()
        {
            return stateTextResourceKey;
        }
    }

    /**
     * Callbacks into the user interface: accepting or rejecting drag events, reading and replacing
     * the current program and logic block, and supplying the serializer and merge interactions
     * used while files are read.
     */
    public interface DragAndDropInteraction
    {
        public void rejectBeginDrag(Object dragEventFromUI);

        public void rejectDrop(Object dropEventFromUI);

        public void acceptDrag(StatusState state, Object dragEventFromUI);

        public ControlProgram getCurrentControlProgram();
        
        public LogicBlock getCurrentLogicBlock();

        public void setCurrentControlProgram(ControlProgram controlProgram);

        public void fileHasBeenOpened(File inFile);

        public LanguageInfo getApplicationLanguageInfo();

        /**
         * Used only for a single-symbol drop; the merge at the cursor is left to the
         * implementation.
         */
        public void mergeSymbol(Point cursorPoint, ControlProgram newControlProgram, ControlProgram destinationControlProgram);

        public MergeService.MergeInteraction getMergeInteraction();

        public NativeSerializer.NativeInSerializerInteraction getNativeSerializerInteraction();

        public XeikonSerializer.XeikonInSerializerInteraction getXeikonSerializerInteraction();

        void reportError(File file, ErrorHolder errorHolder);
    }

    /**
     * Starts at Complete, and drop and cancel both return it there.
     */
    private StatusState currentState = StatusState.Complete;


    /**
     * Files gathered by beginDrag; drop visits them in this order.
     */
    private List<File> files = new ArrayList<File>();

    public DragAndDropEditor(ControlProgramLord controlProgramLord,
                             Librarian librarian,
                             StatusDisplay statusDisplay,
                             EditorInteraction editorInteraction,
                             LockedFileListener lockedFileListener,
                             ServiceDirector serviceDirector,
                             LanguageLocaleCorrelator languageLocaleCorrelator,
                             MergeService mergeService,
                             DragAndDropInteraction dragAndDropInteraction,
                             TemplateMarker templateMarker,
                             FormatVersion formatVersion
					)
    {
        this.controlProgramLord = controlProgramLord;
        this.librarian = librarian;
        this.editorInteraction = editorInteraction;
        this.statusDisplay = statusDisplay;
        this.lockedFileListener = lockedFileListener;
        this.serviceDirector = serviceDirector;
        this.languageLocaleCorrelator = languageLocaleCorrelator;
        this.mergeService = mergeService;
        this.dragAndDropInteraction = dragAndDropInteraction;
        this.templateMarker = templateMarker;
        this.formatVersion = formatVersion;
    }

    public void beginDrag(List<File> filesToDrag, boolean forceOpenVsImport, Object dragEventFromUI)
    {
        // Fetched first, because isSingleSymbolInsertion and isMultipleSymbolInsertion below call
        // it.
        fileSerializationService = serviceDirector.getService(FileSerializationService.class);
        // A null or empty list rejects the drag, shows "Cannot drop." and returns before
        // acceptDrag is called.
        if (filesToDrag == null || filesToDrag.isEmpty())
        {
            dragAndDropInteraction.rejectBeginDrag(dragEventFromUI);
            currentState = StatusState.Invalid;
            updateStatus();
            return;
        }
        // These are the files that performDropInternals later walks.
        files.addAll(filesToDrag);

        final ControlProgram destinationControlProgram = dragAndDropInteraction.getCurrentControlProgram();
        // The single-symbol case needs an open destination program. The multiple-symbol case does
        // not, because drop creates a program for it when none is open.
        isSingleSymbol = isSingleSymbolInsertion(destinationControlProgram);
        isMultipleSymbolsOnly = isMultipleSymbolInsertion();

        updateCurrentState(forceOpenVsImport);

        dragAndDropInteraction.acceptDrag(currentState, dragEventFromUI);
    }

    /**
     * Recomputes the drop action and accepts the drag with it.
     *
     * @param forceOpenVsImport true to open the files rather than import them
     */
    public void changeState(boolean forceOpenVsImport, Object dragEventFromUI)
    {
        updateCurrentState(forceOpenVsImport);
        dragAndDropInteraction.acceptDrag(currentState, dragEventFromUI);
    }

    private void updateStatus()
    {
        final String text = currentState.getStateTextResourceKey();
        statusDisplay.displayStatus(text);
    }

    /**
     * Checks run in a fixed order and the first match wins. The force flag always gives OpenFile.
     * Two symbol files give ImportSequentialSymbols. One symbol file over an open program gives
     * ImportSymbol, while one symbol file with no program gives OpenFile. Any other non-empty list
     * gives OpenFile, and Invalid remains only for an empty list.
     */
    private void updateCurrentState(boolean forceOpenVsImport)
    {
        if (forceOpenVsImport)
        {
            //force open.
            currentState = StatusState.OpenFile;
        }
        else if (isMultipleSymbolsOnly)
            currentState = StatusState.ImportSequentialSymbols;
        else if (isSingleSymbol)
            currentState = StatusState.ImportSymbol;
        else if (!files.isEmpty())
            currentState = StatusState.OpenFile;
        else
            currentState = StatusState.Invalid;

        // The status text is refreshed on every recompute, so changeState updates the display as
        // well.
        updateStatus();
    }

    /**
     * Only resets and refreshes the status; the interaction is not told, and the stored files are
     * left as they are.
     */
    public void cancel()
    {
        currentState = StatusState.Complete;

        updateStatus();
    }

    /**
     * Returns false and rejects the drop only when there are no files. Otherwise it returns true
     * as soon as the work is handed off, even if it runs later in a thread or a file fails to
     * load.
     */
    public boolean drop(final Point dropPoint, boolean performInThread, Object dropEventFromUI)
    {
        // Copied before the reset, so the work below and any background thread use the state that
        // was in force at drop time.
        final StatusState stateToUse = currentState;
        currentState = StatusState.Complete;

        updateStatus();

        if (files == null || files.isEmpty())
        {
            dragAndDropInteraction.rejectDrop(dropEventFromUI);
            return false;
        }

        ControlProgram destinationControlProgram = dragAndDropInteraction.getCurrentControlProgram();
        // A sequential import with no open program gets a new program, built from the template
        // marker and the metric preference. It is made current so that appendSymbol finds a
        // destination.
        if (stateToUse == StatusState.ImportSequentialSymbols && destinationControlProgram == null)
        {
            NewService newService = serviceDirector.getService(NewService.class);
            destinationControlProgram = newService.createNewControlProgram(this.languageLocaleCorrelator,
                                                                           this.dragAndDropInteraction.getApplicationLanguageInfo(),
                                                                           GeneralPreferencesPanel.getCreateNewControlProgramsAsMetricSetting(),
                                                                           this.templateMarker);
            dragAndDropInteraction.setCurrentControlProgram(destinationControlProgram);
        }

        // Either way, a repaint follows the work: on this path straight after it, and on the
        // threaded path in the worker's finished callback.
        if (performInThread)
            performDropInsideThread(stateToUse, dropPoint);
        else
        {
            performDropInternals(stateToUse, dropPoint);
            editorInteraction.needsRepainting(null);
        }

        return true;
    }

    private void performDropInsideThread(final StatusState stateToUse, final Point dropPoint)
    {
        // construct runs the whole drop off the caller's thread, and finished asks for the repaint
        // once construct has returned.
        SwingWorker worker = new SwingWorker()
        {
            public Object construct()
            {
                performDropInternals(stateToUse, dropPoint);
                return null;
            }

            public void finished()
            {
            	editorInteraction.needsRepainting(null);
            }

        };
        worker.start();
    }

    private void performDropInternals(StatusState stateToUse, Point dropPoint)
    {
        // Files that no longer exist are skipped without notice. The one copied state applies to
        // every file, and any state other than the two import states opens the file, including
        // Invalid and Complete.
        for (Iterator<File> iterator = files.iterator(); iterator.hasNext(); )
        {
            File file = iterator.next();
            if (file.exists())
            {
                if (stateToUse == StatusState.ImportSymbol)
                    importSingleSymbol(dropPoint, file);
                else if (stateToUse == StatusState.ImportSequentialSymbols)
                    appendSymbol(file);
                else
                    openControlProgramQuiety(file);
            }

        }
    }

    private boolean isSingleSymbolInsertion(ControlProgram destinationControlProgram)
    {
        // Only a list of exactly one file with an open destination can qualify; anything else is
        // false.
        if (files.size() == 1 && destinationControlProgram != null)
        {
            final File file = files.get(0);

            return fileSerializationService.isSymbol(file);
        }
        else
            return false;
    }


    private boolean isMultipleSymbolInsertion()
    {
        // Fewer than two files is never a multiple insertion.
        if (files.size() < 2)
            return false;

        boolean allAreSymbols = true;
        // Stops at the first non-symbol file. For example, with symbol, text, symbol, the loop
        // ends after the second file and the result is false.
        for (int i = 0; i < files.size() && allAreSymbols; i++)
        {
            final File file = files.get(i);

            if (!fileSerializationService.isSymbol(file))
                allAreSymbols = false;
        }
        return allAreSymbols;
    }

    private void openControlProgramQuiety(File file)
    {
        // Passes true so the opened program is added to the control program lord; a null result
        // means reading failed, and nothing else changes.
        ControlProgram newControlProgram = openFile(true, file);
        if (newControlProgram == null)
            return;

        // The locked-file notice goes out before the program is made current and the open is
        // reported.
        if (newControlProgram.isLockedFromUser())
            lockedFileListener.notifyFileIsLockedFromUser(newControlProgram);

        dragAndDropInteraction.setCurrentControlProgram(newControlProgram);
        dragAndDropInteraction.fileHasBeenOpened(file);
    }

    /**
     * @param addToControlProgramLord determine if this opened controlProgram Needs to be added to the controlProgramLord or not.
     * @param file                    the File to Open into a control program.
     * @return the newly opened control program.
     */

    private ControlProgram openFile(boolean addToControlProgramLord, File file)
    {
        // The language is read from the interaction at drop time, so every file in one drop uses
        // the same application language.
        LanguageInfo applicationLanguageInfo = dragAndDropInteraction.getApplicationLanguageInfo();

        FileSerializationService fileSerializationService = serviceDirector.getService(FileSerializationService.class);


        // This interaction answers the service's file prompt with the dropped file, so no dialog
        // is shown. Errors reported before reading are passed on together with that file.
        FileSerializationService.SerializeInUnknownInteraction unknownFileInteraction = new DragDropUnknownFileInteraction(file);

        // Only these four serializers may be tried on a dropped file.
        Class<?>[] allowedSerializer = {NativeSerializer.class, SymbolSerializer.class, NativeCompiledSerializer.class, XeikonSerializer.class};

        ControlProgram newControlProgram =
                fileSerializationService.serializeInUnknownFileType(allowedSerializer, applicationLanguageInfo, addToControlProgramLord, unknownFileInteraction, languageLocaleCorrelator, SerializationContext.EndUser);

        return newControlProgram;
    }

    /**
     * Adapts one dropped file to the service's interaction for reading a file of unknown type;
     * every call except the prompt goes to dragAndDropInteraction.
     */
    private class DragDropUnknownFileInteraction implements FileSerializationService.SerializeInUnknownInteraction
    {
        private File file;

        public DragDropUnknownFileInteraction(File file)
        {
            this.file = file;
        }

        public FileAndFormat promptForInFile(File suggestedInDirectory, List<FileFilterEx> allowedFileFilters)
        {
            // Returns the dropped file with no format, whatever directory or filters are offered.
            return new FileAndFormat(file, null);
        }

        public LanguageInfo getLanguageInfo()
        {
            return dragAndDropInteraction.getApplicationLanguageInfo();
        }

        public void reportPreSerializationError(ErrorHolder errorHolder)
        {
            dragAndDropInteraction.reportError(file, errorHolder);
        }

        public NativeSerializer.NativeInSerializerInteraction getNativeSerializerInteraction()
        {
            return dragAndDropInteraction.getNativeSerializerInteraction();
        }

        public XeikonSerializer.XeikonInSerializerInteraction getXeikonSerializerInteraction()
        {
            return dragAndDropInteraction.getXeikonSerializerInteraction();
        }
    }

    private void importSingleSymbol(Point cursorPoint, File file)
    {
        // Opened without adding it to the control program lord, because it serves only as the
        // merge source.
        ControlProgram newControlProgram = openFile(false, file);
        if (newControlProgram == null)
            return;

        ControlProgram currentControlProgram = dragAndDropInteraction.getCurrentControlProgram();
        LogicBlock currentLogicBlock = dragAndDropInteraction.getCurrentLogicBlock();

        // If either the current program or its current logic block is missing, the opened symbol
        // is dropped without a merge.
        if (currentControlProgram == null || currentLogicBlock == null)
            return;

        dragAndDropInteraction.mergeSymbol(cursorPoint, newControlProgram, currentControlProgram);
    }

    private void appendSymbol(File file)
    {
        // As in importSingleSymbol, the symbol is read as a separate program that is not added to
        // the lord.
        final ControlProgram newControlProgram = openFile(false, file);
        if (newControlProgram == null)
            return;

        final ControlProgram destinationControlProgram = dragAndDropInteraction.getCurrentControlProgram();
        final LogicBlock destinationLogicBlock = dragAndDropInteraction.getCurrentLogicBlock();

        if (destinationControlProgram == null || destinationLogicBlock == null)
            return;
        
        // Gives the undo entry its text: the "imported_symbol_0" message filled with the symbol's
        // title, in whatever language is asked for.
        final CompoundMemento.Description description = new CompoundMemento.Description()
        {
            public String getDescription(LanguageInfo languageInfo)
            {
                return languageInfo.getText("imported_symbol_0", new Object[]{newControlProgram.getTitle()});
            }
        };

        // Looked up from the service director here rather than taken from the mergeService field.
        MergeService mergeService = serviceDirector.getService(MergeService.class);
        MergeService.MergeInteraction mergeInteraction = dragAndDropInteraction.getMergeInteraction();
        LanguageInfo applicationLanguageInfo = dragAndDropInteraction.getApplicationLanguageInfo();
        // The merge is recorded in the destination program's undo lord. A null editor means the
        // merge did not begin, so no location is set.
        MergeEditor editor = mergeService.beginMerge(mergeInteraction,
                                                     newControlProgram,
                                                     destinationControlProgram,
                                                     newControlProgram.getLogicBlock(),
                                                     newControlProgram.getValueSetLord(),
                                                     destinationLogicBlock,
                                                     destinationControlProgram.getValueSetLord(),
                                                     destinationControlProgram.getUndoLord(),
                                                     destinationControlProgram,
                                                     editorInteraction,
                                                     true,
                                                     description,
                                                     applicationLanguageInfo);
        if (editor == null)
        {
            return;
        }

        // set the location of the merge
        editor.setStartingLocation(new Point(0, 0));
        // A gap of 8 is used both as the left margin and as the space below the existing logic.
        final int symbolSpacing = 8;
        Point endingPoint = determineMergeEndingPoint(symbolSpacing, destinationControlProgram);
        editor.setFinalLocation(endingPoint, false);
    }

    /**
     * With no logic in the destination, the point is (8, 8). Otherwise x is 8 and y is the bottom
     * of the logic's smallest bounding rectangle plus 8. For example, a rectangle whose maxY is
     * 120 gives (8, 128). The double maxY is truncated to int before the spacing is added.
     */
    private Point determineMergeEndingPoint(int symbolSpacing, ControlProgram destinationControlProgram)
    {
        Point endingPoint;
        if (destinationControlProgram.getLogicBlock().getLogicList().isEmpty())
            endingPoint = new Point(symbolSpacing, symbolSpacing);
        else
        {
            Rectangle rectangle = destinationControlProgram.getLogicBlock().getLogicList().calculateSmallestRectangle(false);
            endingPoint = new Point(symbolSpacing,(int)rectangle.getMaxY()+symbolSpacing);
        }
        return endingPoint;
    }

    /**
     * Exposes the current drop state so tests can check the choices made by updateCurrentState.
     */
    public StatusState getCurrentStateForTestingPurposes()
    {
        return currentState;
    }
}
