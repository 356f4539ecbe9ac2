/*
 * Holds one symbol name, set once in the constructor and read back unchanged.
 */
package com.callazo.salamander.foundation.project;

public class EquipmentSchematic
{
  private String symbolName;

  public EquipmentSchematic(String symolName_)
  {
    symbolName = symolName_;
  }

  public String getSymbolName() {
    return symbolName;
  }

}
