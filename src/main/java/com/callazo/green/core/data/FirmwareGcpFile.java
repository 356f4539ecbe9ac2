/*
 * Describes a GCP file whose relative path points at a .firmware file, computed once in either
 * constructor and returned unchanged by getRelativeFilePath.
 */
package com.callazo.green.core.data;

public class FirmwareGcpFile extends GcpFile{
    private String myRelativeFilePath = "";    

    public FirmwareGcpFile (String definitionName, boolean isDriver){
      super(definitionName, isDriver);
      myRelativeFilePath = initializePathToDefinition(definitionName);
    }
    
    public FirmwareGcpFile (CoreNode gcpNode){
      super(gcpNode);      
      // Reuses the node's stored driver path, swapping .driver for .firmware before trimming the
      // discovered-driver suffix.
      myRelativeFilePath = removeDiscoveredDriverSuffix(gcpNode.getAttribute(CoreNodeConstants.FILE_PATH).replace(".driver", ".firmware"));
    }
    
    @Override
    public String getRelativeFilePath() {      
      return myRelativeFilePath;
    }
    
    private String initializePathToDefinition(String name){
        return "drivers/" + removeDiscoveredDriverSuffix(name) + ".firmware";
    }
}
