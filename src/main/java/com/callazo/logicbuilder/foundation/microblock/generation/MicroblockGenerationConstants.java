/*
 * Derives the directory layout shared by the microblock generator and its clients. It gives the
 * main definitions root under the definitions directory, and a chain of build directories in which
 * each method below adds one level to the one it calls.
 */
package com.callazo.logicbuilder.foundation.microblock.generation;

import com.callazo.green.common.DirectoryLocator;
import com.callazo.logicbuilder.foundation.Foundation;

import java.io.File;

/**
 * A collection of various constants and tools needed by both the generator and other clients.
 */
public class MicroblockGenerationConstants {
    public static final File MAIN_MICROBLOCK_ROOT_DIRECTORY = new File(Foundation.MICROBLOCK_DEFINITIONS_DIRECTORY, "main");

    public static final String SOURCE_DIRECTORY_NAME = "source";
    public static final String DESTINATION_DIRECTORY_NAME = "generated";

    /**
     * Composes three levels. For library name "lib" the result is the microblocklibraries build
     * directory, then its "generated" child, then "lib". The packager reads each library's
     * generated definition files from here.
     */
    public static final File getBuildDestinationDirectory(String libraryName) {
        return new File(getBuildGeneratedDirectory(), libraryName);
    }

    public static final File getBuildGeneratedDirectory() {
        return new File(getMicroblockLibrariesBuildDirectory(), DESTINATION_DIRECTORY_NAME);
    }

    /**
     * Gets the ".../build/microblocklibraries" directory.
     */
    public static File getMicroblockLibrariesBuildDirectory() {
        return DirectoryLocator.getBuildDirectory("microblocklibraries");
    }
}
