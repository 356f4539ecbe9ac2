/*
 * Finds the report-making fixup in the chain returned for every server revision and checks that it
 * comes before CpMetricSetting. It then writes an equipment file whose archive holds one report
 * and describes two reports in a GCP, one of them with no archive entry. After creating an
 * equipment that uses the GCP's control program, it runs the fixup on that equipment. Afterwards
 * the report definitions must hold the found report with its display name and nothing for the
 * missing one.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The report module's fixup in the chain of equipment definition fixups (put there when a system
 * opens): the reports a definition's GCP describes become report definitions; one whose archive
 * the definition's file lacks is logged and the others are still made.
 */
class GcpDescribedReportMakerTest
{
    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        CoreTestSystems.create("gcpreports");
        CoreDatabaseServer.open("gcpreports", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    /**
     * Builds an in-memory zip with one entry; the stream is closed before toByteArray so the
     * finished zip, central directory included, is in the bytes.
     */
    private static byte[] zip(String entry, byte[] content) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Test
    void makesTheReportsTheGcpDescribes(@TempDir Path dir) throws Exception
    {
        EquipmentDefinitionFixup maker = null;
        // Integer.MAX_VALUE asks for the fixups of every server revision. The loop stops at the
        // first CpMetricSetting, so maker stays null and the assertion fails if
        // GcpDescribedReportMaker comes only after it.
        for (EquipmentDefinitionFixup fixup : EquipmentDefinitionFixupFactory.collectFixupsForServerRevision(Integer.MAX_VALUE))
        {
            if (fixup instanceof CpMetricSetting)
                break;
            if (fixup instanceof GcpDescribedReportMaker)
                maker = fixup;
        }
        assertNotNull(maker, "the fixup runs before the metric setting");

        File equipmentFile = dir.resolve("ahu.equipment").toFile();
        // The report is itself a zip whose report.xml gives reference name points and English
        // display name Points; it is stored in the equipment file at reports/points.report.
        byte[] report = zip("report.xml", "<REPORT-DEFINITION reference-name=\"points\" display-name_en=\"Points\"/>".getBytes(StandardCharsets.UTF_8));
        try (FileOutputStream out = new FileOutputStream(equipmentFile))
        {
            out.write(zip("reports/points.report", report));
        }
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode gcp = session.getExpectedNode("/defs/gcps").createChild((short) 200, "ahu");
            CoreNode reports = gcp.createChild((short) 4, "reports");
            // Each report is a child of the GCP's reports node whose value is the path of its
            // archive inside the equipment file; reports/missing.report is never written.
            reports.createChild((short) 407, "points").setValueString("reports/points.report");
            reports.createChild((short) 407, "missing").setValueString("reports/missing.report");
            // an equipment is stored with its control program (a delta master of its definition)
            CoreTestSystems.controlProgram(session, "ahu");
            CoreEquipmentNode equipment = (CoreEquipmentNode) session.getExpectedNode("/trees/geographic").createChild((short) 207, "ahu1");
            equipment.setAttribute(CoreNode.DEFINITION, "/defs/equipment/ahu");
            session.commit();

            // Run in the still-open session after the commit, with a Context holding "ahu", two
            // nulls and the equipment file wrapped as a ZippedFile.
            maker.fixupDefinition(equipment, new EquipmentDefinitionFixup.Context("ahu", null, null, new ZippedFile(equipmentFile)));
        }
        try (CoreDataSession session = CoreDataSession.open())
        {
            CoreNode definitions = session.getExpectedNode("/defs/reports");
            // points is made from its archive with its display name; missing has no child, yet its
            // failure did not stop points from being made.
            assertEquals("Points", definitions.getChild("points").getDisplayName());
            assertFalse(definitions.hasChild("missing"));
        }
    }
}
