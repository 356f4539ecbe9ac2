/*
 * Points CJProductDirectories at a temporary base directory and checks where each directory
 * resolves. Program data comes from programdata.properties in the base when that file exists, and
 * is base/programdata otherwise. The system property cjprogramdata.dir is cleared before each test
 * and restored after, and init(null) runs after each test.
 */
package com.callazo.green.common;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The installation's directories follow its base directory, and the program data directory is
 * found as the launcher finds it (programdata.properties beside the installation).
 */
class CJProductDirectoriesTest {

    /**
     * Read when the test instance is created, before the clearing below, so the outside setting
     * can be put back afterwards.
     */
    private final String programData = System.getProperty("cjprogramdata.dir");

    @BeforeEach
    void noProgramDataSetting() {
        // Cleared so that only the file in the base directory decides where program data is.
        System.clearProperty("cjprogramdata.dir");
    }

    @AfterEach
    void backToTheWorkingDirectory() {
        // Reset after each test so later code does not keep the temporary base.
        CJProductDirectories.init(null);
        if (programData != null)
            System.setProperty("cjprogramdata.dir", programData);
    }

    @Test
    void programDataComesFromProgramdataPropertiesOfTheBaseDirectory(@TempDir File base) throws IOException {
        // The test is skipped, not failed, when an environment variable of that name is set.
        Assumptions.assumeTrue(System.getenv("cjprogramdata.dir") == null, "the program data directory is set from outside");
        try (Writer w = new FileWriter(new File(base, "programdata.properties"))) {
            // The path is relative, and it resolves against the base directory, giving
            // base/data/pd.
            w.write("cjprogramdata.dir=data/pd\n");
        }
        CJProductDirectories.init(new StandardCJDirectory(base));

        // The systems and diag directories follow program data, while xmlfiles and webroot follow
        // the base directory.
        assertEquals(new File(base, "data/pd/systems"), CJProductDirectories.getSystemsDir());
        assertEquals(new File(base, "data/pd/logs/diag"), CJProductDirectories.getDiagDir());
        assertEquals(new File(base, "resources/xmlfiles"), CJProductDirectories.getXmlfilesDir());
        assertEquals(new File(base, "webroot"), CJProductDirectories.getWebrootDir());
    }

    @Test
    void withoutProgramdataPropertiesItIsProgramdataInTheBaseDirectory(@TempDir File base) {
        Assumptions.assumeTrue(System.getenv("cjprogramdata.dir") == null, "the program data directory is set from outside");
        CJProductDirectories.init(new StandardCJDirectory(base));

        // Without the file, program data is base/programdata, and the properties directory is
        // inside it.
        assertEquals(new File(base, "programdata/properties"), CJProductDirectories.getProgramPropertiesDir());
    }
}
