/*
 * Before each test it points the product directories at a temporary base and the cjprogramdata.dir
 * property at a programdata folder beneath it, and after each test it puts both back. The test
 * writes a built-in extension folder whose info.xml asks for a licence file with id h7feature. It
 * verifies the extension once with no licence present, then again after writing a licence file
 * that has no signature.
 */
package com.callazo.green.extensionsupport.impl.check;

import com.callazo.green.common.CJDirectory;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.extensionsupport.impl.BuiltInExtensionImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A built-in that declares a licence file: without one it runs unlicensed, and a licence file
 * that carries no valid signature is refused.
 */
class LicenseFileCheckTest
{
    @TempDir
    Path base;
    /**
     * Both are global settings that outlive the test, so they are saved here and put back in
     * restore.
     */
    private CJDirectory previous;
    private String previousProgramData;

    @BeforeEach
    void directories()
    {
        previous = CJProductDirectories.getDirectories();
        // It may be null; restore then clears the property instead of setting it back to null.
        previousProgramData = System.getProperty("cjprogramdata.dir");
        System.setProperty("cjprogramdata.dir", base.resolve("programdata").toString());
        CJProductDirectories.init(new StandardCJDirectory(base.toFile()));
    }

    @AfterEach
    void restore()
    {
        CJProductDirectories.init(previous);
        if (previousProgramData == null)
            System.clearProperty("cjprogramdata.dir");
        else
            System.setProperty("cjprogramdata.dir", previousProgramData);
    }

    @Test
    void builtInLicenceRequirementIsChecked() throws Exception
    {
        // The built-in folder lies under the temporary base at bin/builtins/h7feature.
        File builtIn = base.resolve("bin/builtins/h7feature").toFile();
        builtIn.mkdirs();
        Files.writeString(new File(builtIn, "info.xml").toPath(),
                "<extension><license-requirements><license-file id=\"h7feature\"/></license-requirements></extension>");
        BuiltInExtensionImpl extension = new BuiltInExtensionImpl("h7feature", builtIn);

        // With no licence file present, verification passes and the extension counts as
        // unlicensed: it has an id but no licence properties.
        extension.verifyLicenseRequirements(true);
        assertEquals("h7feature", extension.getLicenseId());
        assertNull(extension.getLicenseProperties());

        // The licence is looked up under the program-data folder at licenses/builtins, in a file
        // named after the id plus ".license".
        File licence = new File(CJProductDirectories.getProgramDataDir(), "licenses/builtins/h7feature.license");
        licence.getParentFile().mkdirs();
        // The file holds only a license.id line and no signature, which is what makes it invalid.
        Files.write(licence.toPath(), "license.id=h7feature\n".getBytes(StandardCharsets.ISO_8859_1));

        SecurityException refused = assertThrows(SecurityException.class, () -> extension.verifyLicenseRequirements(true));
        assertTrue(refused.getMessage().endsWith("Invalid or corrupt license file (h7feature.license)"), refused.getMessage());
        // After the refusal the extension still has no licence properties.
        assertNull(extension.getLicenseProperties());
    }
}
