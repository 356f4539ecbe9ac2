package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.EquipmentIconUtility;
import com.callazo.green.common.foundation.EquipmentIconUtility.EquipmentIcon;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.revision.Revision;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * This is a wrapper for the attributes that are edited in the control program information dialog.
 * The description and icon values are buffered so that you can choose to either save or abandon them.
 * Saved values are passed through to the actual control program object.
 */
public class ControlProgramInfoEditor{
  private ControlProgram controlProgram;
  private List<IconChoice> alternateIcons=new ArrayList<IconChoice>();
  private String description;
  private IconChoice alternateIcon;
  private NonSpecifiedIconChoice noneSpecifiedIconChoice;

  /**
   * Order matters: the none-specified choice is added first so it stays at index zero, then the
   * available icons, then the program's current icon if it matches none of them.
   */
  public ControlProgramInfoEditor(ControlProgram controlProgram){
    this.controlProgram=controlProgram;
    description=controlProgram.getDescription();
    noneSpecifiedIconChoice =new NonSpecifiedIconChoice();//first in list
    alternateIcons.add(noneSpecifiedIconChoice);
    populateImageChoices();
    EquipmentIcon ei =controlProgram.getAlternateEquipmentIcon();
    if(ei ==null){
      alternateIcon=noneSpecifiedIconChoice;
    }
    else{
      alternateIcon = getIconChoice(ei);
      // An icon that is no longer in the available list is still shown by appending its own choice
      // at the end.
      if(alternateIcon==null){
        alternateIcon = new ImageIconChoice(ei);
        alternateIcons.add(alternateIcon);
      }
    }
  }

  private void populateImageChoices(){
    List<EquipmentIcon> equipmentIcons= EquipmentIconUtility.getAvailableEquipmentIcons();
    for (EquipmentIcon equipmentIcon : equipmentIcons) {
        // This one image name is left out of the choice list.
        if (!"generic_cr.gif".equals(equipmentIcon.getImageName()))
        alternateIcons.add(new ImageIconChoice(equipmentIcon));
    }
  }
  
  /**
   * Matches by image name only; the none-specified choice has a null name and never matches.
   */
  private IconChoice getIconChoice(EquipmentIcon ei){
    if (ei == null) {
        return null;
    }

    for (IconChoice ic : alternateIcons) {
        if (ic.getImageName() != null && ic.getImageName().equals(ei.getImageName())) {
            return ic;
        }
    }
    
    return null;
  }

  /**
   * Two null images are equal, one null is not; otherwise pixel by pixel, stopping at the first
   * RGB difference.
   */
  private boolean areImagesEqual(BufferedImage bi1, BufferedImage bi2){
    if(bi1==null || bi2==null){
      return (bi1==bi2);
    }
    if(bi1.getWidth()!=bi2.getWidth() || bi1.getHeight()!=bi2.getHeight()){
      return false;
    }
    for(int i=0;i<bi1.getWidth();i++){
      for(int j=0;j<bi1.getHeight();j++){
        int one=bi1.getRGB(i,j);
        int two=bi2.getRGB(i,j);
        if(one!=two){
          return false;
        }
      }
    }
    return true;
  }

  /**
   * returns a string that describes this program.
   */
  public String getDescription(){
    return controlProgram.getDescription();
  }

  /**
   * @param description String that describes this program. Can be length=0
   */
  public void setDescription(String description){
    // A null description would make close with keepChanges fail when it compares descriptions.
    this.description=description;
  }

  /**
   * return last modified date of this program on the file system.
   */
  public Calendar getLastModifiedDate(){
    return controlProgram.getVersionInfo().getFileModifiedDate();
  }

  public Calendar getCreationDate(){
    return controlProgram.getVersionInfo().getFileCreationDate();
  }

  /**
   * returns who created the file
   */
  public String getCreatedBy(){
    return controlProgram.getCreatedBy();
  }

  public List<Revision> getRevisionHistory(){
    return controlProgram.getRevisionHistory();
  }

  public String getFileName(){
    return controlProgram.getTitle();
  }

  /**
   * Empty when the program has no file yet.
   */
  public String getDirectory(){
    if(controlProgram.getFile()==null){
      return "";
    }
    else{
      return controlProgram.getFile().getParentFile().getAbsolutePath();
    }
  }
  
  /**
   * @return The description of an icon that is alternate to the logic program's default icon.
   * The none-specified choice when there is no alternate icon.
   */
  public IconChoice getAlternateIconImage(){
    return alternateIcon;
  }

  /**
   * @param iconChoice Sets the description of the alternate icon. Use the none-specified choice for no alternate icon.
   */
  public void setAlternateIconImage(IconChoice iconChoice){
    this.alternateIcon=iconChoice;
  }

  public List<IconChoice> getAlternateIconChoices(){
    return alternateIcons;
  }

  /**
   * Puts values of the buffered values into the control program
   * @param keepChanges false if you want to undo changes
   */
  public void close(boolean keepChanges){
    if(keepChanges){
      boolean modified=false;
      // Writes the buffered values only when they differ, so an unchanged dialog does not mark the
      // program modified.
      if(!description.equals(controlProgram.getDescription())){
        modified=true;
        controlProgram.setDescription(description);
      }
      if(wereChangesActuallyMadeToEquipmentIcon()){
        modified=true;
        alternateIcon.getEquipmentIcon();
        controlProgram.setAlternateEquipmentIcon(alternateIcon.getEquipmentIcon());
        // The chosen icon is removed from the list before the flush loop below, so it is not
        // flushed while the program now holds its equipment icon.
        alternateIcons.remove(alternateIcon);
      }
      if(modified){
        controlProgram.setModified(false,Modifiable.OTHER);
      }
    }
    // Flushes and removes every remaining choice, whether changes were kept or not.
    while(!alternateIcons.isEmpty()){
      IconChoice imageChoice=alternateIcons.remove(0);
      imageChoice.flush();
    }
  }


  /**
   * A change means a null icon on one side only, different pixels, or a different image name; a
   * null name counts as empty.
   */
  private boolean wereChangesActuallyMadeToEquipmentIcon(){
    if(alternateIcon.getEquipmentIcon() ==null){
      if(controlProgram.getAlternateEquipmentIcon()==null){
        return false;
      }
      else{
        return true;
      }
    }
    else if(controlProgram.getAlternateEquipmentIcon()==null){
      return true;
    }


    if (!alternateIcon.doesImageEqual(controlProgram.getAlternateEquipmentIcon().getImage())){
      return true;
    }

    String imgName = alternateIcon.getImageName();
    if (imgName == null) {
        imgName = "";
    }
    return !imgName.equals(controlProgram.getAlternateEquipmentIcon().getImageName());
  }

  public interface IconChoice{ 
    public EquipmentIcon getEquipmentIcon();

    public ImageIcon getImageIcon();

    /**
     * @param languageInfo used to look up localized text
     * @return the display text of this choice
     */
    public String getText(LanguageInfo languageInfo);

    public String getImageName();

    public boolean doesImageEqual(BufferedImage bufferedImage);

    public BufferedImage getBufferedImage();

    public void flush();
  }

  /**
   * Inner class so it can use the editor's pixel comparison; the wrapped icon must not be null.
   */
  public class ImageIconChoice implements IconChoice{
    private EquipmentIcon equipmentIcon;
    private ImageIcon imageIcon;

    public ImageIconChoice(EquipmentIcon equipmentIcon){
      this.equipmentIcon=equipmentIcon;
      imageIcon =new ImageIcon(equipmentIcon.getImage());
    }

    public EquipmentIcon getEquipmentIcon(){
      return equipmentIcon;
    }

    public ImageIcon getImageIcon(){
      return imageIcon;
    }

    public String getText(LanguageInfo languageInfo){
      return equipmentIcon.getDisplayName();
    }

    public String getImageName() {
        return equipmentIcon.getImageName();
    }

    public boolean doesImageEqual(BufferedImage bufferedImage){
      return areImagesEqual(equipmentIcon.getImage(),bufferedImage);
    }

    public BufferedImage getBufferedImage(){
      return equipmentIcon.getImage();
    }

    public void flush(){
    }
  }

  /**
   * Stands for "no alternate icon": no equipment icon, image or name, and it equals only a null
   * image.
   */
  public class NonSpecifiedIconChoice implements IconChoice{

    public ImageIcon getImageIcon(){
      return null;
    }

    public EquipmentIcon getEquipmentIcon(){
      return null;
    }

    public String getText(LanguageInfo languageInfo){
      return languageInfo.getText("none-specified");
    }

    public boolean doesImageEqual(BufferedImage bufferedImage){
      return (bufferedImage==null);
    }

    public BufferedImage getBufferedImage(){
      return null;
    }

    public String getImageName() {
        return null;
    }

    public void flush(){
    }
  }
}
