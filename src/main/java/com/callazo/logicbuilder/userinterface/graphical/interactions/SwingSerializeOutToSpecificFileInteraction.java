/*
 * Writes a program out to one file fixed at construction, never asking the user where to save. It
 * reuses the general save interaction for error reports, overwrite and read-only questions and
 * native-format output. It overrides only the file-choosing steps, so that both the current-file
 * path and the prompt path of the service lead to the same file.
 */
package com.callazo.logicbuilder.userinterface.graphical.interactions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;

import java.io.File;
import java.util.List;

public class SwingSerializeOutToSpecificFileInteraction extends SwingSerializeOutUnknownInteraction implements FileSerializationService.SerializeOutUnknownInteraction
{
  /**
   * The target of every save made through this instance.
   */
  private File file;

  public SwingSerializeOutToSpecificFileInteraction(File file, BlockingParent blockingParent, LanguageInfo languageInfo, ControlProgramLord controlProgramLord, ControlProgram controlProgram, boolean shouldUpdateCurrentControlProgram)
  {
    // Passes isSaveAs as false and no chooser. That is enough here, because forceFilePrompt and
    // promptForOutFile are replaced below and never read those two values.
    super(blockingParent, languageInfo,  false, null, controlProgramLord,  controlProgram, shouldUpdateCurrentControlProgram);
    this.file = file;
  }

  /**
   * Always false, so the service takes the current file and format path rather than showing a
   * dialog.
   */
  public boolean forceFilePrompt()
  {
    return false;
  }

  /**
   * Ignores the program's own file and returns the fixed one, with no format given.
   */
  public FileAndFormat getCurrentFileAndFormat(ControlProgram controlProgram)
  {
    return new FileAndFormat(file, null);
  }

  /**
   * Even if the service does prompt, the answer is the fixed file. The filters and the suggested
   * file are ignored, so no chooser is ever opened.
   */
  public FileAndFormat promptForOutFile(ControlProgram controlProgram, List<FileFilterEx> filters, File suggestedFile)
  {
    return new FileAndFormat(file, null);
  }
}
