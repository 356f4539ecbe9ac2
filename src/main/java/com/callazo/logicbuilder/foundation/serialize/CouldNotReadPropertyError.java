/*
 * Warning-level error holder for one microblock whose properties failed to read. The constructor
 * records the microblock as a source, checks the list of per-property ErrorInformation entries for
 * any that the user may edit, and builds the localized details text from that list. getMessage
 * gives the short headline. When at least one entry is editable, correctError passes the
 * microblock, its first source logic block and the whole list to the correction interaction.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ErrorCorrectionInteraction;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.MultiblockHeritageStack;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CouldNotReadPropertyError extends ErrorHolder{
  /**
   * Stored exactly as passed in; getErrorInformation returns this same list and correctError hands
   * it on.
   */
  private List<CouldNotReadPropertyError.ErrorInformation> errorInformation;
  private boolean hasCorrectableErrors=false;
  private Microblock microblock;

  public CouldNotReadPropertyError(Microblock microblock, List<CouldNotReadPropertyError.ErrorInformation> errorInformation,MultiblockHeritageStack multiblockHeritageStack, LanguageInfo languageInfo){
    super(ErrorLevel.WARNING);
    this.microblock=microblock;
    addSource(microblock,multiblockHeritageStack);
    this.errorInformation=errorInformation;
    // Must run before the details are built, because the correctable flag decides which suffix
    // goes into the message.
    determineIfHasCorrectableErrors();
    String differentMessage;
    if(hasCorrectableErrors){
      // Hard-coded English suffix, passed as the first argument of the localized message.
      differentMessage=". Use Correct to edit the property manually";
    }
    else{
      differentMessage="";
    }
    super.details=languageInfo.getText("The-following-properties-were-not-read-in-correctly-0-1",differentMessage,convertPropertyListToString(errorInformation,languageInfo));
  }

  private void determineIfHasCorrectableErrors(){
    Iterator<CouldNotReadPropertyError.ErrorInformation> iterator=errorInformation.iterator();
    // Stops at the first editable entry; for an empty list the flag stays false.
    while(iterator.hasNext() && !hasCorrectableErrors){
      CouldNotReadPropertyError.ErrorInformation errorInformation
                =iterator.next();
      hasCorrectableErrors=errorInformation.isUserEditable;
    }
  }

  private Microblock getMicroblock(){
    return microblock;
  }

  public String getMessage(Locale locale){
    LanguageInfo languageInfo=getLanguageInfo(locale);
    String message=languageInfo.getText("Failed-to-read-property-for-0-1",
            languageInfo.getText(getMicroblock().getDisplayNameKey()),
            getMicroblock().getReferenceName());
    return message;
  }

  private static String convertPropertyListToString(List<CouldNotReadPropertyError.ErrorInformation> propertyList,LanguageInfo languageInfo){
    StringBuffer buff=new StringBuffer();
    // For each entry the text is the useful name, a space, the localized attempted-to-set-to text,
    // the value, a newline, then the localized error label and the error message.
    for(CouldNotReadPropertyError.ErrorInformation errorInformation : propertyList){
      buff.append(errorInformation.getUsefulPropertyName()).append(' ');
      buff.append(languageInfo.getText("attempted-to-set-to"));
      buff.append(errorInformation.getValue()).append("\n");
      buff.append(languageInfo.getText("Error-")).append(errorInformation.getErrorMessage());
    } 
    return buff.toString();
  }
  
  public boolean isCorrectable(){
    return hasCorrectableErrors;
  }

  /**
   * Lets the user edit the unread properties of the microblock in the first source logic block.
   *
   * @param interaction
   */
  
    public void correctError(ErrorCorrectionInteraction interaction){
        // Does nothing when there is no interaction, no editable entry or no recorded source; only
        // the logic block of the first source is used.
        if ((interaction!=null) && hasCorrectableErrors && !sourcesInLogicBlockList.isEmpty()){
            ErrorHolder.SourcesInLogicBlock sourcesInLogicBlock=sourcesInLogicBlockList.get(0);
            LogicBlock logicBlock=sourcesInLogicBlock.getLogicBlock(); 
            interaction.editMicroblockProperty(getMicroblock(),logicBlock,errorInformation);
        }
    }


  /**
   * One property that failed to read: its property name, its path, the raw value, the read error,
   * whether the user may edit it, and its value set.
   */
  public static class ErrorInformation{
      private String eikonProperty;
      private Path webctrlPath;
      private String errorMessage;
      private boolean isUserEditable;
      private ValueSetIdentifier valueSetIdentifier;
      private String value;

      public ErrorInformation(String eikonProperty,Path webctrlPath,String value,String errorMessage,boolean isUserEditable,ValueSetIdentifier valueSetIdentifier){
          this.value=value;
          this.eikonProperty=eikonProperty;
          this.webctrlPath=webctrlPath;
          this.errorMessage=errorMessage;
          this.isUserEditable=isUserEditable;
          this.valueSetIdentifier=valueSetIdentifier;
      }

      public boolean isUserEditable(){
          return isUserEditable;
      }

      public String getEikonProperty(){
          return eikonProperty;
      }

      public String getErrorMessage(){
          return errorMessage;
      }

      public String getValue(){
          return value;
      }

      public Path getWebctrlPath(){
          return webctrlPath;
      }

      public ValueSetIdentifier getValueSetIdentifier() {
          return valueSetIdentifier;
      }

      /**
       * Builds a readable label from the reference name of the last node of the path, and falls
       * back to the raw property name when that reference name is null.
       */
      public String getUsefulPropertyName(){
          String referenceName;
          referenceName = PathInstance.getLastNodeReferenceName(webctrlPath);
          if (referenceName == null) {
              return eikonProperty;
          }

          String propertyName;

          //include the attribute unless it is the 'value' attribute
          if (!webctrlPath.getAttribute().equals("value")) {
              // For example, reference name rn, attribute min and property p give rn.min (p),
              // while attribute value gives rn (p).
              propertyName = referenceName + "." + webctrlPath.getAttribute() + " (" + eikonProperty + ")";
              return propertyName;
          }

          //'value' attribute: the reference name is enough
          return referenceName + " (" + eikonProperty + ")";

      }

      public String toString(){
          // Puts quotes around the value, for example rn (p) = "12".
          return getUsefulPropertyName()+" = \""+getValue()+"\"";
      }
  }

  public List<CouldNotReadPropertyError.ErrorInformation> getErrorInformation(){
    return errorInformation;
  }
}
