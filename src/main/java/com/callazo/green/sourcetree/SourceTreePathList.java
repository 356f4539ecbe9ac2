/*
 * Declares read and write access to a list of source path strings.
 */
package com.callazo.green.sourcetree;

import java.util.List;

public interface SourceTreePathList {
    List<String> getSourcePaths();

    void setSourcePaths(List<String> sourcePaths);
}
