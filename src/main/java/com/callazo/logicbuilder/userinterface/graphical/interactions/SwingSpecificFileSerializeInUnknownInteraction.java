/*
 * Opens one file that is already known, with no prompt, while still meeting the service's
 * interface for reading a file of unknown format. It also serves as the read interaction for
 * opening a symbol from favorites. When the service asks for an input file, it returns the fixed
 * file. If a file type was given, it first records that file's folder and a filter matching it
 * with the file chooser assistant. Error reports and the per-format open callbacks work as in the
 * prompting read interaction, built from the stored helpers.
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
import com.callazo.logicbuilder.foundation.services.FavoritesEditor;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.swing.ReportError;
import com.callazo.logicbuilder.userinterface.common.swing.SwingFileFilter;
import com.callazo.logicbuilder.userinterface.graphical.FileTypeConstants;
import com.callazo.logicbuilder.userinterface.graphical.LogicBlockCanvas;

import java.io.File;
import java.util.List;

public class SwingSpecificFileSerializeInUnknownInteraction implements FileSerializationService.SerializeInUnknownInteraction, FavoritesEditor.OpenSymbolSerializationInteraction
{
  private BlockingParent blockingParent;
  /**
   * May be null. Then nothing is recorded with the file chooser assistant.
   */
  private FileTypeConstants fileType;
  /**
   * The only file this instance ever returns for reading.
   */
  private File specificFile;
  private LanguageInfo languageInfo;
  private LogicBlockCanvas logicBlockCanvas;
  private ErrorCorrectionInteraction errorCorrectionInteraction;
  private ImportChoicesInteraction importChoicesInteraction;
  private FileChooserAssistant fileChooserAssistant;
  private ControlProgramLord controlProgramLord;

  public SwingSpecificFileSerializeInUnknownInteraction(BlockingParent blockingParent, FileTypeConstants fileType, File specificFile, LanguageInfo languageInfo, LogicBlockCanvas logicBlockCanvas,
                                                        ErrorCorrectionInteraction errorCorrectionInteraction, ImportChoicesInteraction importChoicesInteraction,
                                                        FileChooserAssistant fileChooserAssistant, ControlProgramLord controlProgramLord)
  {
    this.blockingParent = blockingParent;
    this.fileType = fileType;
    this.specificFile = specificFile;
    this.languageInfo = languageInfo;
    this.logicBlockCanvas = logicBlockCanvas;
    this.errorCorrectionInteraction = errorCorrectionInteraction;
    this.importChoicesInteraction = importChoicesInteraction;
    this.fileChooserAssistant = fileChooserAssistant;
    this.controlProgramLord = controlProgramLord;
  }

  /**
   * The suggested directory is not used, and the filters are used only to find the one that
   * matches the file.
   */
  public FileAndFormat promptForInFile(File suggestedInDirectory, List<FileFilterEx> allowedFileFilters)
  {
    if (fileType != null)
    {
      // Picks, from the allowed filters, the one that the fixed file matches. That filter is
      // wrapped for Swing with the current language so it can be recorded next to the directory.
      FileFilterEx matchingFileFiter = FileFilterEx.getMatchingFileFilter(specificFile, allowedFileFilters);
      SwingFileFilter fileFilter = new SwingFileFilter(languageInfo, matchingFileFiter);
      // A bare file name has no parent, so null is passed as the directory in that case.
      fileChooserAssistant.setLastVisitedDirectory(fileType, specificFile.getParentFile(), fileFilter);
    }
    // Returned whether or not a file type was set. The null format leaves the format for the
    // service to decide.
    return new FileAndFormat(specificFile, null);
  }

  public LanguageInfo getLanguageInfo()
  {
    return languageInfo;
  }

  public void reportPreSerializationError(ErrorHolder errorHolder)
  {
    // The program lord is passed but no program, since nothing has been loaded when this runs.
    ReportError.displayError(blockingParent, languageInfo, new ErrorList(errorHolder), null, controlProgramLord, null);
  }

  /**
   * A new open interaction is built on each call, the same for native and Xeikon formats.
   */
  public NativeSerializer.NativeInSerializerInteraction getNativeSerializerInteraction()
  {
    return new SwingOpenInteraction(blockingParent, languageInfo, true, logicBlockCanvas, errorCorrectionInteraction, importChoicesInteraction, controlProgramLord);
  }

  public XeikonSerializer.XeikonInSerializerInteraction getXeikonSerializerInteraction()
  {
    return new SwingOpenInteraction(blockingParent, languageInfo, true, logicBlockCanvas, errorCorrectionInteraction, importChoicesInteraction, controlProgramLord);
  }
}
