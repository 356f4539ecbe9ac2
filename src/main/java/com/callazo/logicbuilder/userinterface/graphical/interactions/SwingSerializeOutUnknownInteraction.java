/*
 * Carries out the user-facing side of saving a program when the output format is not fixed in
 * advance. The file serialization service asks it whether to force a save-as prompt, which file to
 * use, and whether to overwrite. It also uses it to warn about read-only, locked or badly named
 * files and to report errors. For native output it hands over a callback object, built from the
 * stored program and its top-level logic block and list. Subclasses can change which block is
 * written by overriding the two protected getters, and can change how the file is picked.
 */
package com.callazo.logicbuilder.userinterface.graphical.interactions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.userinterface.common.swing.ComfirmOverwritePrompt;
import com.callazo.logicbuilder.userinterface.common.swing.ReportError;
import com.callazo.logicbuilder.userinterface.common.swing.SerializationUtilities;
import com.callazo.logicbuilder.userinterface.graphical.FileChooser;
import com.callazo.logicbuilder.userinterface.graphical.preferences.GeneralPreferencesPanel;

import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;

public class SwingSerializeOutUnknownInteraction implements FileSerializationService.SerializeOutUnknownInteraction
{
  public BlockingParent getBlockingParent()
  {
    return blockingParent;
  }

  /**
   * Owner window for every dialog shown by this class and the native output callback.
   */
  protected BlockingParent blockingParent;
  protected LanguageInfo languageInfo;
  /**
   * When true, forceFilePrompt makes the service ask for a file even if the program already has
   * one.
   */
  protected boolean isSaveAs;
  /**
   * May be null when a subclass replaces promptForOutFile, as the fixed-file subclass does.
   */
  protected FileChooser chooser;
  protected ControlProgram controlProgram;
  private ControlProgramLord controlProgramLord;

  /**
   * Passed unchanged to the native output callback.
   */
  protected boolean shouldUpdateCurrentControlProgram;

  public SwingSerializeOutUnknownInteraction(BlockingParent blockingParent, LanguageInfo languageInfo, boolean isSaveAs,
                                             FileChooser chooser, ControlProgramLord controlProgramLord,  ControlProgram controlProgram, boolean shouldUpdateCurrentControlProgram)
  {
    this.controlProgramLord = controlProgramLord;
    this.shouldUpdateCurrentControlProgram = shouldUpdateCurrentControlProgram;
    this.blockingParent = blockingParent;
    this.languageInfo = languageInfo;
    this.isSaveAs = isSaveAs;
    this.chooser = chooser;
    this.controlProgram = controlProgram;
  }

  public LanguageInfo getLanguageInfo()
  {
    return languageInfo;
  }

  public void reportPreSerializationError(ErrorHolder errorHolder)
  {
    // Unlike the read-side interactions, this passes the program lord and the program being saved,
    // so the report can refer to that program.
    ReportError.displayError(blockingParent, languageInfo, new ErrorList(errorHolder), null, controlProgramLord, controlProgram);
  }

  public boolean forceFilePrompt()
  {
    return isSaveAs;
  }

  /**
   * The format part is left null for the service to work out. The file comes from the program
   * passed in, not from the stored field.
   */
  public FileAndFormat getCurrentFileAndFormat(ControlProgram controlProgram)
  {
    return new FileAndFormat(controlProgram.getFile(), null);
  }

  public FileAndFormat promptForOutFile(ControlProgram controlProgram, List<FileFilterEx> filters, File suggestedFile)
  {
    return SerializationUtilities.promptForOutFile(blockingParent, chooser, controlProgram, filters, languageInfo, suggestedFile);
  }

  /**
   * The final false is passed on to the shared overwrite prompt, and its answer is returned
   * unchanged.
   */
  public OverwriteState shouldOverwrite(File file)
  {
    return ComfirmOverwritePrompt.shouldOverwriteWhenSerializingOut(blockingParent, file, languageInfo, false);
   }

  public void warnUserFileIsReadOnly(File file)
  {
    // The last argument is a text key looked up through the language info, with the file put into
    // the message.
    SerializationUtilities.warnUserOfProblemWithFile(blockingParent, file, languageInfo, "The_file_0_is_read_only_Please");
  }

  /**
   * Shows the locked-file warning and then always answers false, whatever the user does in the
   * dialog.
   */
  public boolean warnUserFileIsLockedAndMustBeRenamed(File file)
  {
    SerializationUtilities.warnUserOfProblemWithFile(blockingParent, file, languageInfo, "The_file_0_is_locked_and_must_be_renamed");
    return false;
  }

   public boolean confirmUserWantsToTakeFileOwnership()
   {
     // A yes/no dialog. Any answer other than Yes counts as a refusal, and that includes closing
     // the window.
     int answer = JOptionPane.showConfirmDialog(blockingParent.getWindow(), languageInfo.getText("you-are-taking-ownership"), languageInfo.getText("warning-title"), JOptionPane.YES_NO_OPTION);
     return answer == JOptionPane.YES_OPTION;
  }

  /**
   * Subclasses override this and the next method to save something other than the whole program's
   * top block.
   */
  protected LogicBlock getTopLevelLogicBlockToWriteOut()
  {
    return controlProgram.getLogicBlock();
  }

  protected LogicList getTopLevelLogicListToWriteOut()
  {
    // Throws if the program has no logic block. It must agree with the block returned above.
    return controlProgram.getLogicBlock().getLogicList();
  }

  public NativeSerializer.NativeOutFileSerializerInteraction getNativeOutFileSerializerInteraction()
  {
    // A new native callback is built on each call. The two protected getters are evaluated here,
    // so any overrides take effect.
    return new BasicNativeOutSerializerInteraction(blockingParent, languageInfo, controlProgram, shouldUpdateCurrentControlProgram, getTopLevelLogicBlockToWriteOut(), getTopLevelLogicListToWriteOut());
  }

  public XeikonSerializer.XeikonOutSerializerInteraction getXeikonOutSerializerInteraction()
  {
    return null;
  }

  @Override
  public boolean shouldAutoCorrectFileName()
  {
    // Reads the general preference at call time, so a change in preferences applies to the next
    // save.
    return GeneralPreferencesPanel.getConvertSpacesToUndersoresSetting();
  }

  @Override
  public boolean warnUserFileNameIsIllegalWithAutoCorrect(String fileName, String reason)
  {
    // The reason text is shown inside the panel. The file name argument is not put into the
    // dialog.
    IllegalFileNamePanel panel = new IllegalFileNamePanel(languageInfo, reason);
    JOptionPane.showMessageDialog(blockingParent.getWindow(), panel);
    // The checkbox state is read after the panel is closed, so the user's choice in the modal
    // dialog is what gets returned.
    panel.close();
    return panel.isAutoCorrectSelected();
  }

}
