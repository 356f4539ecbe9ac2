/*
 * Batch-converts files read by XeikonSerializer into native-format files written beside each
 * source file. convert sorts the list, reports progress and hands each file to convertEikonFile.
 * That method reads a ControlProgram, reports read errors or a null result, and can shift the
 * content to a non-negative origin. saveControlProgram then writes the program with
 * SymbolSerializer or NativeCompiledSerializer. Failures are passed to the caller's
 * EikonInteraction rather than thrown, and the loop goes on to the next file.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.serialize.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ConvertEikonFilesService {
    private FileSerializationService fileSerializationService;
    private MoveService moveService;

    public ConvertEikonFilesService(FileSerializationService fileSerializationService, MoveService moveService) {
        this.moveService = moveService;
        this.fileSerializationService = fileSerializationService;
    }

    public interface EikonInteraction {
        void reportProgress(File eikonFile, int percentageComplete);

        void reportErrors(File eikonFile, ErrorList errorList);
    }

    public void convert(List<File> eikonFiles, boolean overwriteExisting, LanguageInfo languageInfo, boolean resetOrigin, EikonInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator) {
        // The list is sorted in place, so the caller's list is reordered and must be modifiable.
        sortFiles(eikonFiles);
        int currentIndex = 0;
        for (Iterator<File> iterator = eikonFiles.iterator(); iterator.hasNext();) {
            File eikonFile = iterator.next();
            // Progress is reported before each file is converted, so the values start at 0 and
            // never reach 100. For example, 4 files report 0, 25, 50 and 75.
            float percentageCompleteFloat = ((float)currentIndex / eikonFiles.size());
            // The cast truncates. With 3 files, index 1 gives 0.333 * 100 = 33.3, reported as 33.
            int percentageCompleteInt = (int)(percentageCompleteFloat * 100);
            interaction.reportProgress(eikonFile, percentageCompleteInt);

            convertEikonFile(eikonFile, overwriteExisting, languageInfo, resetOrigin, interaction, languageLocaleCorrelator);
            currentIndex++;
        }
    }

    private void sortFiles(List<File> eikonFiles) {
        Collections.sort(eikonFiles, new Comparator<File>() {
            public int compare(File o1, File o2) {
                // Only the name is compared, not the full path, so files with the same name in
                // different directories compare equal. The sort is stable and keeps their input
                // order.
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
    }

    private void convertEikonFile(File eikonFile, boolean overwriteExisting, LanguageInfo languageInfo, boolean resetOrigin, EikonInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator) {
        // Output is written into the same directory as the source file.
        File destinationDirectory = eikonFile.getParentFile();

        XeikonSerializer xeikonSerializer =  fileSerializationService.getSerializerForClass(XeikonSerializer.class);

        MyXeikonInSerializerInteraction serializeInInteraction = new MyXeikonInSerializerInteraction(languageInfo);
        ControlProgram controlProgram = xeikonSerializer.serializeInSpecificFile(eikonFile, false, serializeInInteraction, languageLocaleCorrelator);

        // Collected read errors take priority. A null program with no recorded errors is still
        // reported, as a generic FATAL error.
        if (serializeInInteraction.getErrors() != null && !serializeInInteraction.getErrors().isEmpty()) {
            interaction.reportErrors(eikonFile, serializeInInteraction.getErrors());
        } else if (controlProgram == null) {
            interaction.reportErrors(eikonFile, new ErrorList(new ErrorHolder("Unknown error occurred", ErrorLevel.FATAL)));
        } else {
            if (resetOrigin) {
                resetOrigin(controlProgram);
            }
            saveControlProgram(eikonFile, controlProgram, destinationDirectory, overwriteExisting, languageInfo, interaction, languageLocaleCorrelator);
        }
    }

    private void saveControlProgram(File eikonFile, ControlProgram controlProgram, File destinationDirectory, boolean overwriteExisting, LanguageInfo languageInfo, EikonInteraction interaction, LanguageLocaleCorrelator languageLocaleCorrelator) {
        NativeSerializer serializer;
        // The name is lowercased first, so ".SYM" also selects SymbolSerializer.
        if (eikonFile.getName().toLowerCase().endsWith(".sym")) {
            serializer = fileSerializationService.getSerializerForClass(SymbolSerializer.class);
        } else {
            serializer = fileSerializationService.getSerializerForClass(NativeCompiledSerializer.class);
        }

        // The output keeps the source file name, with its extension and case adjusted by the
        // chosen serializer.
        File outputFile = serializer.ensureFileHasCorrectExtensionAndCase(new File(destinationDirectory, eikonFile.getName()));
        // An existing output file is skipped silently when overwriteExisting is false, and no
        // error is reported for it.
        if (outputFile.exists() && !overwriteExisting) {
            return;
        }

        MyNativeOutFileSerializerInteraction serializeOutInteraction = new MyNativeOutFileSerializerInteraction(controlProgram, languageInfo);
        boolean successful = serializer.serializeOutToSpecificFile(outputFile, controlProgram, serializeOutInteraction, languageLocaleCorrelator, "Convert Eikon Service");
        // This follows the same order as reading: collected errors first, then a generic FATAL
        // error if the write returned false without recording any.
        if (serializeOutInteraction.getErrors() != null && !serializeOutInteraction.getErrors().isEmpty()) {
            interaction.reportErrors(eikonFile, serializeOutInteraction.getErrors());
        } else if (!successful) {
            interaction.reportErrors(eikonFile, new ErrorList(new ErrorHolder("Unknown error occurred", ErrorLevel.FATAL)));
        }
    }

    /**
     * The import-warning callback does nothing, so reading goes on without prompting. Errors still
     * collect through BasicSerializeErrorInteraction and are read back with getErrors.
     */
    private class MyXeikonInSerializerInteraction extends BasicSerializeErrorInteraction implements XeikonSerializer.XeikonInSerializerInteraction {
        public MyXeikonInSerializerInteraction(LanguageInfo languageInfo) {
            super(languageInfo);
        }
        
        public void showEiwImportWarning() {
            // do nothing
        }
    }

    /**
     * Tells the serializer to write the whole program: its top-level block and list, all value
     * sets, a preview image, and every meta microblock rather than only referenced ones. The
     * current control program is not updated.
     */
    private class MyNativeOutFileSerializerInteraction extends BasicSerializeErrorInteraction implements NativeSerializer.NativeOutFileSerializerInteraction {
        private ControlProgram controlProgram;

        public MyNativeOutFileSerializerInteraction(ControlProgram controlProgram, LanguageInfo languageInfo) {
            super(languageInfo);
            this.controlProgram = controlProgram;
        }

        public void warnUserFileNameIsIllegal(String fileName, String reason) {
            // An illegal output name becomes a FATAL error collected here. saveControlProgram then
            // passes it to the caller.
            reportSerializationError(new ErrorHolder("Invalid file name: '" + fileName + "' \n" + reason, ErrorLevel.FATAL));
        }

        public boolean shouldUpdateCurrentControlProgram() {
            return false;
        }

        public LogicBlock getTopLevelLogicBlockToWriteOut() {
            return controlProgram.getLogicBlock();
        }

        public LogicList getTopLevelLogicListToWriteOut() {
            return controlProgram.getLogicBlock().getLogicList();
        }

        public List<ValueSetIdentifier> getValueSets() {
            return controlProgram.getValueSetLord().getValueSetIdentifiers();
        }

        public boolean shouldIncludePreviewImage() {
            return true;
        }

        public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks() {
            return false;
        }

        public boolean allowPoundSignsInFileName() {
            return false;
        }
    }

    /**
     * Moves content when the bounding rectangle is negative on either axis; if both x and y are
     * already non-negative, nothing moves. The whole logic list is then moved so its top-left
     * corner goes from (x, y) to (8, 8).
     */
    private void resetOrigin(ControlProgram controlProgram) {
        // The false argument is passed unchanged to calculateSmallestRectangle.
        Rectangle rectangle = controlProgram.getLogicBlock().getLogicList().calculateSmallestRectangle(false);
        if (rectangle.x >= 0 && rectangle.y >= 0) {
            return;
        }

        // Every element of the top-level logic list is selected, so the move shifts all content
        // together.
        SelectionLord selectionLord = new SelectionLord();
        selectionLord.addAll(controlProgram.getLogicBlock().getLogicList());
        // The move is recorded through the program's undo lord. DummyEditorInteraction discards
        // the editing and repaint callbacks.
        ReroutingMoveEditor editor = moveService.move(controlProgram.getLogicBlock().getLogicList(), controlProgram.getUndoLord(), selectionLord, new DummyEditorInteraction(), controlProgram);
        editor.setStartingLocation(new Point(rectangle.x, rectangle.y));
        // Example: with the rectangle at (-20, 5), the start is (-20, 5) and the end is (8, 8).
        // Content shifts by (+28, +3), so y moves as well even though it was already non-negative.
        editor.setFinalLocation(new Point(8, 8), false);
    }

    /**
     * Both callbacks are empty; the move still runs even though no caller repaints.
     */
    private class DummyEditorInteraction implements EditorInteraction {
        public void editingStopped(DirtyRegion dirtyRegion) {
        }

        public void needsRepainting(DirtyRegion dirtyRegion) {
        }
    }
}
