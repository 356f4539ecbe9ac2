/*
 * Closes open control programs, using a CloseInteraction to ask whether each modified program
 * should be saved and saving it in the native compiled format when told to. close handles one
 * program and closeAll walks every program of the ControlProgramLord, both through closeInternal.
 * closeInternal returns the user's choice so that the next program can reuse a YES_ALL or NO_ALL
 * answer. A CANCEL, a save that yields nothing, or a veto from the lord's about-to-close
 * notification stops the close and makes the public methods return false.
 */
package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;

import java.util.Iterator;

public class CloseControlProgramService {
    /**
     * Answer codes returned by promptToSaveControlProgram. Any value other than these constants is
     * treated like NO, since it matches neither the save branch nor the cancel check.
     */
    public interface CloseInteraction {
        int YES = 40;
        int YES_ALL = 50;
        int NO = 60;
        int NO_ALL = 70;
        int CANCEL = 80;

        int promptToSaveControlProgram(ControlProgram controlProgram, boolean doingAll);
        void notifyFileSaved(ControlProgram controlProgram, FileAndFormat fileAndFormat);
        String getLastEditedBy();
    }

    /**
     * Supplies one shared prompt for a whole close-all run and a separate save interaction for
     * each program.
     */
    public interface CloseAllInteraction {
        public CloseInteraction getCloseInteraction();
        public FileSerializationService.SerializeOutUnknownInteraction getSerializeOutInteraction(ControlProgram controlProgram);
    }

    private ControlProgramLord controlProgramLord;
    private FileSerializationService fileSerializationService;

    public CloseControlProgramService(FileSerializationService fileSerializationService, ControlProgramLord controlProgramLord) {
        this.fileSerializationService = fileSerializationService;
        this.controlProgramLord = controlProgramLord;
    }

    public boolean close(ControlProgram controlProgram, CloseInteraction closeInteraction, FileSerializationService.SerializeOutUnknownInteraction serializeOutUnknownInteraction, LanguageLocaleCorrelator languageLocaleCorrelator) {
        // A null program is reported as not closed, without prompting.
        if (controlProgram == null) {
            return false;
        }
        // Starting from NO forces a prompt for a modified program, because only YES_ALL or NO_ALL
        // are reused without asking.
        int closeChoice = closeInternal(controlProgram, closeInteraction, serializeOutUnknownInteraction, false, CloseInteraction.NO, languageLocaleCorrelator);
        return closeChoice != CloseInteraction.CANCEL;
    }

    private int closeInternal(ControlProgram controlProgram, CloseInteraction closeInteraction, FileSerializationService.SerializeOutUnknownInteraction serializeOutUnknownInteraction, boolean doingAll, int prevCloseChoice, LanguageLocaleCorrelator languageLocaleCorrelator) {
        if (controlProgram.isModified()) {
            // Reuses a previous YES_ALL or NO_ALL answer instead of prompting; for example, after
            // NO_ALL on the first program in closeAll, later modified programs close unsaved
            // without a prompt.
            int closeChoice = prevCloseChoice != CloseInteraction.YES_ALL && prevCloseChoice != CloseInteraction.NO_ALL
                    ? closeInteraction.promptToSaveControlProgram(controlProgram, doingAll)
                    : prevCloseChoice;

            if (closeChoice == CloseInteraction.YES || closeChoice == CloseInteraction.YES_ALL) {
                // Only the native compiled format is offered when saving; a null result means
                // nothing was saved, and the close is cancelled.
                FileAndFormat fileAndFormat = fileSerializationService.serializeOutUnknownFileType(controlProgram, new Class[]{NativeCompiledSerializer.class}, serializeOutUnknownInteraction, languageLocaleCorrelator, closeInteraction.getLastEditedBy());

                if (fileAndFormat != null) {
                    closeInteraction.notifyFileSaved(controlProgram, fileAndFormat);
                } else {
                    closeChoice = CloseInteraction.CANCEL;
                }
            } // Close choice "NO" or "NO_ALL" falls through.

            // An unmodified program skips this block and passes the previous choice through
            // unchanged, so an all-answer carries on to later programs.
            prevCloseChoice = closeChoice;
        }

        if (prevCloseChoice == CloseInteraction.CANCEL) {
            return prevCloseChoice;
        }
        // The lord can veto the close, which yields CANCEL even if the program was already saved.
        if (!controlProgramLord.notifyAboutToCloseControlProgram(controlProgram)) {
            return CloseInteraction.CANCEL;
        }
        // Removal happens before the closed notification, so listeners find the program already
        // gone from the lord.
        controlProgramLord.removeControlProgram(controlProgram);
        controlProgramLord.notifyControlProgramClosed(controlProgram);

        return prevCloseChoice;
    }

    public boolean closeAll(CloseAllInteraction closeAllInteraction, LanguageLocaleCorrelator languageLocaleCorrelator) {
        // Begins as NO so that the first modified program is prompted.
        int closeChoice = CloseInteraction.NO;
        CloseInteraction closeInteraction = closeAllInteraction.getCloseInteraction();

        // The loop stops at the first CANCEL, which leaves the remaining programs open.
        for (Iterator<ControlProgram> programIterator = controlProgramLord.getCopyOfControlPrograms().iterator(); programIterator.hasNext() && closeChoice != CloseInteraction.CANCEL; ) {
            ControlProgram program = programIterator.next();
            FileSerializationService.SerializeOutUnknownInteraction serializeOutUnknownInteraction = closeAllInteraction.getSerializeOutInteraction(program);
            // doingAll is true while more programs follow and false for the last one, and the
            // returned choice feeds the next iteration.
            closeChoice = closeInternal(program, closeInteraction, serializeOutUnknownInteraction, programIterator.hasNext(), closeChoice, languageLocaleCorrelator);
        }

        return closeChoice != CloseInteraction.CANCEL;
    }
}
