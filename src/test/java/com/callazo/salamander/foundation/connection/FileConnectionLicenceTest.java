/*
 * Writes a small SAL library archive into a temp directory and opens it through FileConnection
 * under two licences. Both are refused with a SalConnectionException: an EquipmentBuilderLicense,
 * and a licence listing only another library. libraryEquipment reads the same archive's equipment
 * entry through SalArchiveDataFormat and EquipmentFactory. The last test checks that equipment's
 * version, ice, option and points. Every test writes its own copy under its own @TempDir.
 */
package com.callazo.salamander.foundation.connection;

import com.callazo.green.builderutils.foundation.serialize.CompressedArchiveDataOutputter;
import com.callazo.salamander.common.sal.EquipmentBuilderSalConnection;
import com.callazo.salamander.common.sal.SalPreferencesImpl;
import com.callazo.salamander.api.EquipmentVersion;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.factory.EquipmentFactory;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Point;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Opening a SAL library checks it against the libraries the licence lists: without a licence, or
 * when the library is not listed, the library is refused.
 */
public class FileConnectionLicenceTest
{
    /**
     * The library entry names library.demo as its only supported licence; the licence cases are
     * checked against this list.
     */
    private static final String FILE_INFO = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><file_info>"
            + "<version value=\"20240115\"/><timestamp value=\"1705312800000\"/>"
            + "<sal_file_name value=\"demo-20240115.sal\"/><appended_text value=\"\"/>"
            + "<sal_attributes><sal_attribute name=\"sal_id\" value=\"demo\"/><sal_attribute name=\"sal_name\" value=\"Demo\"/></sal_attributes>"
            + "<supported_licenses><license value=\"library.demo\"/></supported_licenses></file_info>";

    /**
     * One ice with a single base point, and one default option with a point list of its own. The
     * last test expects the ice's point before the option's.
     */
    private static final String EQUIPMENT = "<equipment display_name=\"Air Handler\" reference_name=\"ahu\" major_version=\"1\" version=\"5\""
            + " equipment_classification=\"0\" sort_order=\"1\" show_in_engineering=\"true\">"
            + "<ice_category display_name=\"Fans\" show_in_engineering=\"true\">"
            + "<ice reference_name=\"supply_fan\" display_name=\"Supply Fan\" is_selected=\"true\" show_in_engineering=\"true\">"
            + "<point_lists><point_list identifier=\"base\"><point display_name=\"Fan Status\" type=\"BI\"/></point_list></point_lists>"
            + "<options><option reference_name=\"vfd\" display_name=\"VFD\" is_default=\"true\" has_point_list=\"true\">"
            + "<point_lists><point_list identifier=\"base\"><point display_name=\"Fan Speed\" type=\"AO\"/></point_list></point_lists>"
            + "</option></options></ice></ice_category></equipment>";

    private static File writeSal(Path temp) throws Exception
    {
        // The file name is the same as the sal_file_name in FILE_INFO.
        File sal = temp.resolve("demo-20240115.sal").toFile();
        try (FileOutputStream out = new FileOutputStream(sal))
        {
            CompressedArchiveDataOutputter archive = new CompressedArchiveDataOutputter(out);
            archive.writeEntry("file_info.xml", FILE_INFO.getBytes(StandardCharsets.UTF_8));
            archive.writeEntry("ahu_5.xml", EQUIPMENT.getBytes(StandardCharsets.UTF_8));
            // The archive is closed first; the file stream is closed afterwards by
            // try-with-resources.
            archive.close();
        }
        return sal;
    }

    @Test
    void libraryRefusedWithoutMatchingLicence(@TempDir Path temp) throws Exception
    {
        File sal = writeSal(temp);

        SalConnectionException noLicence = assertThrows(SalConnectionException.class,
                () -> new FileConnection(sal).initializeConnection(new SalPreferencesImpl(new EquipmentBuilderSalConnection.EquipmentBuilderLicense())));
        assertTrue(noLicence.getMessage().contains("supported licenses"), noLicence.getMessage());

        SalConnectionException notListed = assertThrows(SalConnectionException.class,
                () -> new FileConnection(sal).initializeConnection(new SalPreferencesImpl(() -> List.of("library.other"))));
        assertTrue(notListed.getMessage().contains("NOT supported by the current license"), notListed.getMessage());
    }

    /**
     * Behind the licence check: the library's archive reader and the definition factories build
     * equipment "ahu" 1.5 of a test library (also used by the renderer tests).
     */
    public static Equipment libraryEquipment(Path temp) throws Exception
    {
        File sal = writeSal(temp);
        SalArchiveDataFormat format = new SalArchiveDataFormat();
        format.attachFile(sal);
        // The entry name is ahu_ plus the minor version of 1.5 plus the format's XML extension. It
        // must come out as the ahu_5.xml written by writeSal.
        Element definition = Dom4JUtility.loadXMLDocument(format.getEntryAsStream("ahu_" + new EquipmentVersion("1.5").getMinorVersion() + format.getXMLExtension(), false));
        SalPreferencesImpl preferences = new SalPreferencesImpl(new EquipmentBuilderSalConnection.EquipmentBuilderLicense());
        Equipment equipment = EquipmentFactory.createEquipmentFromDefinition(definition, new FileConnection(sal), preferences, Locale.ENGLISH);
        // The format is closed only after the factory has built the equipment from the entry.
        format.closeFile();
        return equipment;
    }

    @Test
    void equipmentPointsAndOptionsFromLibraryEntries(@TempDir Path temp) throws Exception
    {
        Equipment equipment = libraryEquipment(temp);

        // Expected from major_version 1 and version 5 on the equipment element.
        assertEquals("1.5", equipment.getVersion());
        assertEquals("Supply Fan", equipment.getIce("supply_fan").getDisplayName());
        assertEquals("VFD", equipment.getOption("vfd").getDisplayName());
        // getPoints(false) gives the ice's Fan Status, then the default option's Fan Speed.
        assertEquals(List.of("Fan Status", "Fan Speed"), equipment.getPoints(false).getPoints().stream().map(Point::getDisplayName).toList());
    }
}
