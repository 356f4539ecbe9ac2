package com.callazo.green.core.data;

/**
 * DriverxGcpFile handles .driverx files, whose relative path differs from the usual .gcp files:
 * drivers/{name}.driverx
 */
public class DriverxGcpFile extends GcpFile {
    private String myRelativeFilePath = "";

    /**
     * Will instantiate a new GcpFile based on the definition name and set the relative path to the .driverx file.
     *
     * @param definitionName The name of the definition file.
     * @param hasTecMux passed on to the GcpFile constructor.
     */
    public DriverxGcpFile(String definitionName, boolean hasTecMux) {
        super(definitionName, hasTecMux);
        // Replaces the path set by the parent with drivers/{name}.driverx, after removing the
        // discovered driver suffix.
        myRelativeFilePath = initializePathToDefinition(definitionName);
    }

    /**
     * Will instantiate a new DriverxGcpFile based on the GCP node, taking the relative path from the node's
     * FilePath attribute.
     *
     * @param gcpNode The GCP node object.
     */
    public DriverxGcpFile(CoreNode gcpNode) {
        super(gcpNode);
        
        // Overwrite some of what was already set in super.
        String definitionFilename = gcpNode.getAttribute(CoreNodeConstants.FILE_PATH);
    
        // Strip off the discovered driver suffix so that we can build the correct path for the definition file
        definitionFilename = this.removeDiscoveredDriverSuffix(definitionFilename);
    
        // Set the path to the file, correcting it for driver but not driverx.
        myRelativeFilePath = definitionFilename.endsWith(".driver") ? definitionFilename + "x" : definitionFilename;
    }


    /**
     * @return The relative path of the .driverx file.
     */
    @Override
    public String getRelativeFilePath() {
        return myRelativeFilePath;
    }
    
    /**
     * Will build the string of the path to the definition: drivers/{name}.driverx
     *
     * @return A path string to the definition file.
     */
    private String initializePathToDefinition(String name) {
        return "drivers/" + removeDiscoveredDriverSuffix(name) + ".driverx";
    }
}
