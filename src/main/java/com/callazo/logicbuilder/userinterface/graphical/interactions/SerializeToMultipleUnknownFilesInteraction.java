/*
 * Answers the file serialization service's callbacks so a batch of control programs can be
 * converted into one destination directory without prompting. The caller supplies the directory
 * and a fixed overwrite answer once, then calls initialize for each program, which resets the
 * per-program flags. The first file prompt after initialize is answered with a file computed from
 * the program title, in native compiled format. Only the first error per program is recorded. The
 * error list is created in the constructor and never cleared by initialize, so errors accumulate
 * across programs until reportErrors shows them together. Illegal names are auto-corrected
 * silently, and ownership is always confirmed.
 */
package com.callazo.logicbuilder.userinterface.graphical.interactions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.userinterface.common.swing.ReportError;

import java.io.File;
import java.util.List;

public class SerializeToMultipleUnknownFilesInteraction implements FileSerializationService.SerializeOutMultipleUnknownInteraction
{
   private LanguageInfo languageInfo;
   private LogicBlock topLevelLogicBlockToWriteOut;
   private LogicList topLevelLogicListToWriteOut;
   private ControlProgram controlProgram;
   private File destinationDirectory;
   private BlockingParent blockingParent;
   private ErrorList errorList;
   /**
    * Returned unchanged by shouldOverwrite for every file.
    */
   private FileSerializationService.SerializeOutUnknownInteraction.OverwriteState overwriteState;
   /**
    * Makes promptForOutFile return a file only once per initialize.
    */
   private boolean haveAskedForFileAndFormat;
   /**
    * Caps recorded errors at one per program; only initialize clears it.
    */
   private boolean haveReportedError;

   public SerializeToMultipleUnknownFilesInteraction(BlockingParent blockingParent, LanguageInfo languageInfo,
                                                     File destinationDirectory,
                                                     FileSerializationService.SerializeOutUnknownInteraction.OverwriteState overwriteState)
   {
      this.blockingParent = blockingParent;
      this.languageInfo = languageInfo;
      this.destinationDirectory = destinationDirectory;
      this.overwriteState = overwriteState;
      errorList = new ErrorList();
   }

   public void initialize(ControlProgram controlProgram, LogicBlock topLevelLogicBlockToWriteOut, LogicList topLevelLogicListToWriteOut)
   {
      this.controlProgram = controlProgram;
      this.topLevelLogicBlockToWriteOut = topLevelLogicBlockToWriteOut;
      this.topLevelLogicListToWriteOut = topLevelLogicListToWriteOut;
      haveAskedForFileAndFormat = false;
      haveReportedError = false;
   }

   public LanguageInfo getLanguageInfo()
   {
      return languageInfo;
   }

   public NativeSerializer.NativeOutFileSerializerInteraction getNativeOutFileSerializerInteraction()
   {
      // A new interaction is built on each call with shouldUpdateCurrentControlProgram set to
      // false.
      return new BasicNativeOutSerializerInteraction(blockingParent, languageInfo, controlProgram, false, topLevelLogicBlockToWriteOut, topLevelLogicListToWriteOut);
   }

   public XeikonSerializer.XeikonOutSerializerInteraction getXeikonOutSerializerInteraction()
   {
      // Returns null; this interaction provides nothing for that format.
      return null;
   }

   public void reportPreSerializationError(ErrorHolder errorHolder)
   {
      if(!haveReportedError)
      {
         // Any file already at the computed destination path is deleted before the error is
         // recorded, so a failed conversion leaves no output there.
         File saveFile=getSaveFile(controlProgram);
         if(saveFile != null)
            saveFile.delete();
         errorList.add(errorHolder);
         haveReportedError=true;
      }
   }

   public boolean forceFilePrompt()
   {
      return true;
   }

   public FileAndFormat getCurrentFileAndFormat(ControlProgram controlProgram)
   {
      // Reports the program's own file paired with SymbolSerializer as the current format.
      return new FileAndFormat(controlProgram.getFile(), SymbolSerializer.class);
   }

   public FileAndFormat promptForOutFile(ControlProgram controlProgram, List<FileFilterEx> fileFilterExList, File file)
   {
      // Only the first prompt gets a file in the destination directory, in native compiled format; later prompts get null
      if(!haveAskedForFileAndFormat)
      {
         // The suggested file and filter list are ignored; the destination comes only from
         // getSaveFile.
         File saveFile=getSaveFile(controlProgram);
         haveAskedForFileAndFormat=true;
         return new FileAndFormat(saveFile, NativeCompiledSerializer.class);
      }
      else
         return null;
   }

   public FileSerializationService.SerializeOutUnknownInteraction.OverwriteState shouldOverwrite(File file)
   {
      return overwriteState;
   }

   public void warnUserFileIsReadOnly(File file)
   {
      if(!haveReportedError)
      {
         String details=languageInfo.getText("The_file_0_is_read_only_Please", new Object[]{file.getName()});
         String message=languageInfo.getText("0_had_errors_during_conversion", new Object[]{controlProgram.getTitle()});
         // The message names the program title, and the details name the read-only file; it is
         // recorded as FATAL.
         errorList.add(new ErrorHolder(message, details, ErrorLevel.FATAL));
         haveReportedError=true;
      }
   }

   public boolean warnUserFileIsLockedAndMustBeRenamed(File file)
   {
      if(!haveReportedError)
      {
         String details=languageInfo.getText("The_file_0_is_locked_and_must_be_renamed", new Object[]{file.getName()});
         String message=languageInfo.getText("0_had_errors_during_conversion", new Object[]{controlProgram.getTitle()});
         errorList.add(new ErrorHolder(message, details, ErrorLevel.FATAL));
         haveReportedError=true;
      }
      // Returns false whether or not an error was recorded.
      return false;
   }

   public boolean shouldAutoCorrectFileName()
   {
      return true;
   }

   public boolean warnUserFileNameIsIllegalWithAutoCorrect(String fileName, String reason)
   {
      // Returns false and records nothing; auto-correction is requested through
      // shouldAutoCorrectFileName instead.
      return false;
   }

   public void reportErrors()
   {
      // Shows every error collected since construction in a single display.
      ReportError.displayError(blockingParent, languageInfo, errorList, null, null, null);
   }

   private File getSaveFile(ControlProgram controlProgram)
   {
      // With no program there is no target; reportPreSerializationError checks for this null
      // before deleting.
      if(controlProgram == null)
         return null;
      else
      {
         String extension;
         // The test is case-insensitive: the title "Pump.SYM" lowercases to "pump.sym", so it gets
         // ".logicsymbol", while any other title, such as "Line.xml", gets ".equipment".
         if(controlProgram.getTitle().toLowerCase().endsWith(".sym"))
            extension=".logicsymbol";
         else
            extension=".equipment";
         // The extension is appended to what Utility.getFileNameMinusExtension returns for the
         // title, and the file is placed in destinationDirectory.
         String saveName=Utility.getFileNameMinusExtension(controlProgram.getTitle()) + extension;
         return new File(destinationDirectory, saveName);
      }
   }

   public boolean confirmUserWantsToTakeFileOwnership()
   {
      // Ownership is always taken without asking the user.
      return true;
   }
}
