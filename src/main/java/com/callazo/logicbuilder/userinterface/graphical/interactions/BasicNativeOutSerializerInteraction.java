/*
 * Supplies the native serializer with what to write and how to behave while saving one control
 * program. The block and list come from the constructor, and the value set identifiers are read
 * from the control program on each call. Several policy answers are fixed: a preview image is
 * included, meta microblocks are not limited to referenced ones, and pound signs are not allowed
 * in file names. notifySerializationStarted opens a progress dialog that
 * notifySerializationComplete later closes, so the start call must come first for the dialog to be
 * closed. Illegal names are reported in a message box over the blocking parent's window.
 */
package com.callazo.logicbuilder.userinterface.graphical.interactions;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.ProgressDialog;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.swing.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.userinterface.common.swing.SerializationUtilities;

import java.util.List;

import javax.swing.JOptionPane;

/**
 * Basic implementation of {@link NativeSerializer.NativeOutFileSerializerInteraction}.  Shows a progress dialog
 * while the control program is being saved and warns the user when the chosen file name is illegal.
 */
public class BasicNativeOutSerializerInteraction extends BasicSerializeErrorInteraction
      implements NativeSerializer.NativeOutFileSerializerInteraction
{

   /**
    * Window owner for the progress dialog and the illegal-name message; the same object is also
    * handed to the base class.
    */
   private BlockingParent blockingParent;
   private ControlProgram controlProgram;
   private LogicBlock topLevelLogicBlockToWriteOut;
   /**
    * Stays null until notifySerializationStarted runs, which is why notifySerializationComplete
    * checks for null before closing it.
    */
   private ProgressDialog progressDialog;
   private LogicList topLevelLogicListToWriteOut;
   /**
    * Chosen by the caller; SerializeToMultipleUnknownFilesInteraction passes false.
    */
   private boolean shouldUpdateCurrentControlProgram;

   public BasicNativeOutSerializerInteraction(BlockingParent blockingParent,
                                              LanguageInfo languageInfo,
                                              ControlProgram controlProgram,
                                              boolean shouldUpdateCurrentControlProgram,
                                              LogicBlock topLevelLogicBlockToWriteOut,
                                              LogicList topLevelLogicListToWriteOut)
   {
      super(blockingParent, languageInfo, null);
      this.shouldUpdateCurrentControlProgram = shouldUpdateCurrentControlProgram;
      this.blockingParent = blockingParent;
      this.controlProgram = controlProgram;
      this.topLevelLogicBlockToWriteOut = topLevelLogicBlockToWriteOut;
      this.topLevelLogicListToWriteOut = topLevelLogicListToWriteOut;
   }

   public LanguageInfo getLanguageInfo()
   {
      // languageInfo is the inherited field set by the super constructor call.
      return languageInfo;
   }

   public LogicBlock getTopLevelLogicBlockToWriteOut()
   {
      return topLevelLogicBlockToWriteOut;
   }

   public LogicList getTopLevelLogicListToWriteOut()
   {
      return topLevelLogicListToWriteOut;
   }

   public List<ValueSetIdentifier> getValueSets()
   {
      // Read from the control program on every call rather than stored, so it needs a non-null
      // controlProgram and reflects the value sets at the moment the serializer asks.
      return controlProgram.getValueSetLord().getValueSetIdentifiers();
   }

   public boolean shouldIncludePreviewImage()
   {
      return true;
   }

   public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks()
   {
      return false;
   }

   public void notifySerializationStarted(String informationAboutSerialization)
   {
      // The returned dialog is kept so notifySerializationComplete can close it;
      // "Saving_Control_Program" is the text key passed for the dialog.
      progressDialog = SerializationUtilities.createSaveProgressDialog(informationAboutSerialization, blockingParent, languageInfo, "Saving_Control_Program");
   }

   public void notifySerializationComplete(ControlProgram controlProgram)
   {
      if(progressDialog != null)
         progressDialog.close();
      // The dialog is closed before the base class handles completion.
      super.notifySerializationComplete(controlProgram);
   }

   public void warnUserFileNameIsIllegal(String fileName, String reason)
   {
      // The message is the localized illegal-name heading, a newline, then the reason text exactly
      // as passed in.
      StringBuffer buffer=new StringBuffer();
      buffer.append(languageInfo.getText("file-name-is-illegal"));
      buffer.append('\n');
      buffer.append(reason);
      MultilineLabel message=new MultilineLabel(buffer.toString());
      // JOptionPane.showMessageDialog is modal, so this call returns only after the user dismisses
      // the message.
      JOptionPane.showMessageDialog(blockingParent.getWindow(), message);
   }

   public boolean shouldUpdateCurrentControlProgram()
   {
      return shouldUpdateCurrentControlProgram;
   }

   public boolean allowPoundSignsInFileName()
   {
      return false;
   }
}
