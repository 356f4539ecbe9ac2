package com.callazo.green.core.process.executable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Same as Gsh but sends redirected output to the log directory
 */
public class Diag extends Gsh
{
    /**
     * Redirect targets are resolved under the log directory instead of the working directory.
     */
    @Override
    protected FileWriter redirectOutput(String relativeDestFile, boolean append) throws IOException
    {
        File outputFile = getRealativeLogDirFile(relativeDestFile);
        // Creates missing parent folders so a nested relative path such as "sub/out.txt" can be
        // written.
        outputFile.getParentFile().mkdirs();
        return new FileWriter(outputFile, append);
    }
}
