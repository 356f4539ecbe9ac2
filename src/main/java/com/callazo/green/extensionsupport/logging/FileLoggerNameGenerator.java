/*
 * Builds a log file name from an extension's name, prefixed with addon- for add-on extensions and
 * followed by -level when a level is given.
 */
package com.callazo.green.extensionsupport.logging;

import com.callazo.green.extensionsupport.Extension;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FileLoggerNameGenerator {

    @Nullable
    public String generateFileName(@Nullable Extension ext, @NotNull String level)
    {
        if (ext == null)
        {
            return null;
        }

        String sysType = "";
        if (ext.getType() == Extension.Type.addon)
        {
            sysType = "addon-";
        }
        String fileName = sysType + ext.getName();
        int length = level.length();
        // With an empty level there is no suffix: an add-on named foo gives addon-foo-debug for
        // level debug and addon-foo for an empty level.
        if (length != 0) {
            fileName += "-" + level;
        }
        return fileName;
    }
}
