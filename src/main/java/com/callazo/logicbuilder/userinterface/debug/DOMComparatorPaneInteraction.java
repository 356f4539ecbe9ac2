/*
 * Backs the DOM comparison pane's two open buttons, one for a left file and one for a right file.
 * A side offers a button only when its file is non-null and the FileSerializationService has an
 * input serializer for it. Opening reads the file through a SwingWorker and then makes the
 * resulting control program current. The language, canvas, error-correction and import
 * interactions, file chooser, program lord and locale correlator are all captured at construction
 * and passed unchanged into each read. This gives a file opened from the comparison the same
 * settings as any other source file.
 */
package com.callazo.logicbuilder.userinterface.debug;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.FileTypeConstants;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;
import com.callazo.logicbuilder.userinterface.graphical.interactions.ImportChoicesInteraction;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingSpecificFileSerializeInUnknownInteraction;

import java.io.File;

/**
 * This is a helper class for the DOMComparatorPane so when opening a source file,
 * the correct settings are used.
 */
public class DOMComparatorPaneInteraction implements DOMComparatorPane.DomComparatorPaneInteraction
{
  private ControlProgramViewInfoLord controlProgramViewInfoLord;
  private Foundation foundation;
  private LanguageInfo languageInfo;
  private BlockingParent blockingParent;
  /**
   * Either file may be null; that side then gets no open button, and canOpenFile returns false for
   * it.
   */
  private File leftFile;
  private File rightFile;
  private LogicBlockCanvas logicBlockCanvas;
  private ErrorCorrectionInteraction errorCorrectionInteraction;
  private ImportChoicesInteraction importChoicesInteraction;
  private FileChooserAssistant fileChooserAssistant;
  private ControlProgramLord controlProgramLord;
  private LanguageLocaleCorrelator languageLocaleCorrelator;

  public DOMComparatorPaneInteraction(Foundation foundation, ControlProgramViewInfoLord controlProgramViewInfoLord,
                                      LanguageInfo languageInfo,
                                      BlockingParent blockingParent, File leftFile, File rightFile,
                                      LogicBlockCanvas logicBlockCanvas,
                                      ErrorCorrectionInteraction errorCorrectionInteraction,
                                      ImportChoicesInteraction importChoicesInteraction,
                                      FileChooserAssistant fileChooserAssistant,
                                      ControlProgramLord controlProgramLord,
                                      LanguageLocaleCorrelator languageLocaleCorrelator)
  {
    this.controlProgramViewInfoLord = controlProgramViewInfoLord;
    this.foundation = foundation;
    this.languageInfo = languageInfo;
    this.blockingParent = blockingParent;
    this.leftFile = leftFile;
    this.rightFile = rightFile;
    this.logicBlockCanvas = logicBlockCanvas;
    this.errorCorrectionInteraction = errorCorrectionInteraction;
    this.importChoicesInteraction = importChoicesInteraction;
    this.fileChooserAssistant = fileChooserAssistant;
    this.controlProgramLord = controlProgramLord;
    this.languageLocaleCorrelator = languageLocaleCorrelator;
  }

  public boolean hasLeftOpenButton()
  {
    return canOpenFile(leftFile);
  }

  public boolean hasRightOpenButton()
  {
    return canOpenFile(rightFile);
  }

  /**
   * A file is openable only if it is non-null and the serialization service can name an input
   * serializer for it. This check only asks for a serializer and does not test whether the file
   * exists; openFile checks that later.
   */
  private boolean canOpenFile(File file)
  {
    if (file == null)
      return false;

    FileSerializationService fileSerializationService = foundation.getServiceDirector().getService(FileSerializationService.class);

    return fileSerializationService.getInSerializer(file) != null;
  }

  public void openLeftDOM()
  {
    openFile(leftFile);
  }

  public void openRightDOM()
  {
    openFile(rightFile);
  }

  /**
   * The work is split in two: construct does the reading and returns the program, and finished
   * applies the result. Nothing runs until start is called at the end.
   */
  private void openFile(final File file)
  {
    final SwingWorker worker = new SwingWorker()
    {
      public Object construct()
      {
        // A missing file yields a null result, so finished leaves the current program untouched.
        if (!file.exists())
          return null;

        // The interaction is built as a Source file type, tying the read to the settings captured
        // in this object.
        SwingSpecificFileSerializeInUnknownInteraction serializerInteraction = new SwingSpecificFileSerializeInUnknownInteraction(
           blockingParent, FileTypeConstants.Source, file, languageInfo,
           logicBlockCanvas, errorCorrectionInteraction, importChoicesInteraction, fileChooserAssistant, controlProgramLord
        );
        FileSerializationService fileSerializationService = foundation.getServiceDirector().getService(FileSerializationService.class);
        ControlProgram controlProgram = fileSerializationService.serializeInUnknownFileType(new Class[0],
                                                                                            languageInfo, true, serializerInteraction, languageLocaleCorrelator, SerializationContext.AllAccessTool);

        return controlProgram;
      }


      public void finished()
      {
        // A null value, from a missing file or a read that produced no program, leaves everything
        // unchanged.
        ControlProgram controlProgram = (ControlProgram) this.getValue();

        if (controlProgram != null)
        {
          // Records the program's file in the recently used list before making it the current
          // program.
          controlProgramViewInfoLord.addMostRecentlyUsedFile(controlProgram.getFile());
          controlProgramViewInfoLord.setCurrentControlProgram(controlProgram);
        }
      }
    };

    worker.start();
  }
}
