package com.callazo.green.core.pagebuilders;

import com.callazo.green.core.main.Core;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.File;

import static org.junit.jupiter.api.Assertions.*;

/** The equipment icons the web pages show, copied into the system's generated icons folder. */
class IconTest
{
    @TempDir
    File system;

    @Test
    void anIconIsMadeWhereNoDefaultIconsFolderIs()
    {
        // webroot/_common/lvl5/skin/graphics/type/alt, the default icons' folder, is missing from
        // the working directory here, as it is from install/
        File old = Core.getSystemDirectory();
        // The icon must land under the system directory set here. The old one is restored in
        // finally, since it is shared by every test in this JVM.
        Core.setSystemDirectory(system);
        try
        {
            Icon.createAltIconFile("ahu.png", new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB));
            // Only the file in generated/icons is checked.
            assertTrue(new File(system, "generated/icons/ahu.png").isFile());
        }
        finally
        {
            Core.setSystemDirectory(old);
        }
    }
}
