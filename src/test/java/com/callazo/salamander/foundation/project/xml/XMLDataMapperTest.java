/*
 * Writes projects to PDD files with XMLDataMapper and reads them into fresh Project objects. The
 * first test round-trips a project with settings, a bidder and the three product lists, then
 * writes the read project twice more and compares the last two files, so a file must be stable
 * once it has gone through a read. The second test makes a write throw on a project without
 * settings and checks that the file written earlier survives.
 */
package com.callazo.salamander.foundation.project.xml;

import com.callazo.salamander.foundation.project.Bidder;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.project.BuildingCodes;
import com.callazo.salamander.foundation.project.Products;
import com.callazo.salamander.foundation.project.Project;
import com.callazo.salamander.foundation.project.RelatedSections;
import com.callazo.salamander.foundation.project.Settings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A project (specification) is saved as a PDD file and read back into a new project.
 */
class XMLDataMapperTest
{
    @Test
    void projectSavedAndReadBack(@TempDir Path temp) throws Exception
    {
        Project project = new Project("North Wing");
        project.setDocumentVersion("3");
        project.setSalVersion("20240115");
        project.setPddVersion("2");
        Settings settings = new Settings();
        settings.setProjectNumber("P-17");
        settings.setLimitBidders(true);
        settings.setMetric(true);
        project.setSettings(settings);
        Bidders bidders = new Bidders();
        bidders.addBidder("Supplier A", "Maker B", "Unit C");
        project.setBidders(bidders);
        // Every part is set, empty or not, as in the second test, where leaving out only the
        // settings is enough to make the write throw.
        project.setRelatedSections(new RelatedSections());
        project.setCodes(new BuildingCodes());
        for (String type : new String[] {Products.FURNISHED_NOT_INSTALLED, Products.INSTALLED_NOT_FURNISHED, Products.NOT_FURNISHED_NOT_INSTALLED})
            project.setProducts(new Products(type));

        File pdd = temp.resolve("north.pdd").toFile();
        new XMLDataMapper().write(pdd.getPath(), project, false);
        // A new, empty Project receives what read parses from the file.
        Project read = new Project();
        new XMLDataMapper().read(pdd.getPath(), read);

        assertEquals("North Wing", read.getDisplayName());
        assertEquals("20240115", read.getSalVersion());
        assertEquals("P-17", read.getSettings().getProjectNumber());
        assertTrue(read.getSettings().isLimitBidders() && read.getSettings().isMetric());
        Bidder bidder = read.getBidders().getBidders().get(0);
        assertEquals("Maker B", bidder.getManufacturer());
        assertEquals(1, read.getCodes().getBuildingCodes().size(), "a read project always carries the BACnet building code");
        // The first file is not compared, because reading adds a building code and the re-saved
        // file can therefore differ from it; comparing the second and third files checks that one
        // read-write cycle reproduces the same file.
        File again = temp.resolve("again.pdd").toFile();
        new XMLDataMapper().write(again.getPath(), read, false);
        Project readAgain = new Project();
        new XMLDataMapper().read(again.getPath(), readAgain);
        File third = temp.resolve("third.pdd").toFile();
        new XMLDataMapper().write(third.getPath(), readAgain, false);
        assertEquals(Files.readString(again.toPath()), Files.readString(third.toPath()));
    }

    @Test
    void failedSaveKeepsTheSavedFile(@TempDir Path temp) throws Exception
    {
        Project project = new Project("North Wing");
        project.setSettings(new Settings());
        project.setBidders(new Bidders());
        project.setRelatedSections(new RelatedSections());
        project.setCodes(new BuildingCodes());
        for (String type : new String[] {Products.FURNISHED_NOT_INSTALLED, Products.INSTALLED_NOT_FURNISHED, Products.NOT_FURNISHED_NOT_INSTALLED})
            project.setProducts(new Products(type));
        File pdd = temp.resolve("north.pdd").toFile();
        new XMLDataMapper().write(pdd.getPath(), project, false);
        // The saved text is kept so the file left after the failed write can be compared against
        // it character for character.
        String saved = Files.readString(pdd.toPath());

        project.setSettings(null);
        // Any exception type is accepted; all that matters here is that the write fails.
        assertThrows(Exception.class, () -> new XMLDataMapper().write(pdd.getPath(), project, false));
        assertEquals(saved, Files.readString(pdd.toPath()), "a save that fails leaves the file as it was");
    }
}
