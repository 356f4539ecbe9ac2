/*
 * Supplies the Swing side of reading a file whose format is not known in advance. The file
 * serialization service calls it to ask the user for a file through the shared chooser and to show
 * errors found before reading starts. It also calls it to get the per-format callbacks used while
 * the chosen file is read. The window, language, canvas, error-correction and import-choice
 * helpers, chooser and program lord are stored once at construction. Every format callback is then
 * built from those same objects.
 */
package com.callazo.logicbuilder.userinterface.graphical.interactions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.userinterface.common.swing.ReportError;
import com.callazo.logicbuilder.userinterface.common.swing.SerializationUtilities;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;
import com.callazo.logicbuilder.userinterface.graphical.LogicBuilderFileChooser;

import java.io.File;
import java.util.List;

public class SwingSerializeInUnknownInteraction implements FileSerializationService.SerializeInUnknownInteraction
{
  /**
   * Used for the text of the chooser, the error dialog and every open interaction created below.
   */
  private LanguageInfo languageInfo;
  private LogicBlockCanvas logicBlockCanvas;
  private ErrorCorrectionInteraction errorCorrectionInteraction;
  private ImportChoicesInteraction importChoicesInteraction;
  private ControlProgramLord controlProgramLord;
  private LogicBuilderFileChooser chooser;
  private BlockingParent blockingParent;


  /**
   * The arguments are only stored. No dialog is shown until the service calls one of the methods
   * below.
   */
  public SwingSerializeInUnknownInteraction(BlockingParent blockingParent, LanguageInfo languageInfo, LogicBlockCanvas logicBlockCanvas,
                                            ErrorCorrectionInteraction errorCorrectionInteraction, ImportChoicesInteraction importChoicesInteraction,
                                            LogicBuilderFileChooser chooser,ControlProgramLord controlProgramLord)
  {
    this.chooser = chooser;
    this.blockingParent = blockingParent;
    this.languageInfo = languageInfo;
    this.logicBlockCanvas = logicBlockCanvas;
    this.errorCorrectionInteraction = errorCorrectionInteraction;
    this.importChoicesInteraction = importChoicesInteraction;
    this.controlProgramLord = controlProgramLord;
  }

  public LanguageInfo getLanguageInfo()
  {
    return languageInfo;
  }

  /**
   * Delegates to the shared prompt with this instance's window, chooser and language. Only the
   * filters from the caller decide which files the user may pick, and whatever the prompt returns
   * goes straight back to the service.
   */
  public FileAndFormat promptForInFile(File suggestedInDirectory, List<FileFilterEx> allowedFileFilters)
  {
    return SerializationUtilities.promptForInFile(blockingParent, chooser, allowedFileFilters, languageInfo);
  }

  public void reportPreSerializationError(ErrorHolder errorHolder)
  {
    // The error is wrapped in a one-entry list. The last three arguments are null because no
    // program has been loaded yet at this point.
    ReportError.displayError(blockingParent, languageInfo, new ErrorList(errorHolder), null, null, null);
  }

  /**
   * A new open interaction is built on each call, with the same stored helpers and a true flag.
   */
  public NativeSerializer.NativeInSerializerInteraction getNativeSerializerInteraction()
  {
    return new SwingOpenInteraction(blockingParent, languageInfo, true, logicBlockCanvas, errorCorrectionInteraction, importChoicesInteraction, controlProgramLord);
  }

  /**
   * The same open interaction class serves the Xeikon format too, so both formats go through
   * identical user interaction during the read.
   */
  public XeikonSerializer.XeikonInSerializerInteraction getXeikonSerializerInteraction()
  {
    return new SwingOpenInteraction(blockingParent, languageInfo, true, logicBlockCanvas, errorCorrectionInteraction, importChoicesInteraction, controlProgramLord);
  }
}
