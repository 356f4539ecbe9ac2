package com.callazo.salamander.foundation.project;

/**
 *
 * Holds a parse file script for an equipment type and version.
 *
 *
 */
public class ParseFile {

  private String equipmentType;
  private String equipmentVersion;
  /**
   * Package-visible, so classes in this package can replace the script directly.
   */
  byte[] script;




  public ParseFile(String equipmentType_, String equipmentVersion_, byte[] script_) {


    equipmentType = equipmentType_;
    equipmentVersion = equipmentVersion_;
    script  = script_;


  }


  /**
   * Return the equipment type
   *
   */
  public String getEquipmentType() {
    return equipmentType;
  }


  /**
   * Return the equipment version
   *
   */
  public String getEquipmentVersion() {
    return equipmentVersion;
  }

  /**
   * Return a byte array containing the actual text of the parse file.
   *
   * @return Script as byte array
   */
  public byte[] getScriptAsBytes() {
    // Returns the stored array itself, so changes by the caller alter this script.
    return script;
  }



}
