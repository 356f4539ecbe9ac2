/*
 * Adds a single destination path to the list of source paths.
 */
package com.callazo.green.sourcetree;

public interface SourceTreePathData extends SourceTreePathList {

    String getDestinationPath();

    void setDestinationPath(String destinationPath);
}
