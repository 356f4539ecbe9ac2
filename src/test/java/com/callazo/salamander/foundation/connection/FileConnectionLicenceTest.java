package com.callazo.salamander.foundation.connection;

import com.callazo.green.builderutils.foundation.serialize.CompressedArchiveDataOutputter;
import com.callazo.salamander.common.sal.EquipmentBuilderSalConnection;
import com.callazo.salamander.common.sal.SalPreferencesImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Opening a SAL library checks it against the libraries the licence lists: without a licence, or
 * when the library is not listed, the library is refused.
 */
class FileConnectionLicenceTest
{
    private static final String FILE_INFO = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><file_info>"
            + "<version value=\"20240115\"/><timestamp value=\"1705312800000\"/>"
            + "<sal_file_name value=\"demo-20240115.sal\"/><appended_text value=\"\"/>"
            + "<sal_attributes><sal_attribute name=\"sal_id\" value=\"demo\"/><sal_attribute name=\"sal_name\" value=\"Demo\"/></sal_attributes>"
            + "<supported_licenses><license value=\"library.demo\"/></supported_licenses></file_info>";

    @Test
    void libraryRefusedWithoutMatchingLicence(@TempDir Path temp) throws Exception
    {
        File sal = temp.resolve("demo-20240115.sal").toFile();
        try (FileOutputStream out = new FileOutputStream(sal))
        {
            CompressedArchiveDataOutputter archive = new CompressedArchiveDataOutputter(out);
            archive.writeEntry("file_info.xml", FILE_INFO.getBytes(StandardCharsets.UTF_8));
            archive.close();
        }

        SalConnectionException noLicence = assertThrows(SalConnectionException.class,
                () -> new FileConnection(sal).initializeConnection(new SalPreferencesImpl(new EquipmentBuilderSalConnection.EquipmentBuilderLicense())));
        assertTrue(noLicence.getMessage().contains("supported licenses"), noLicence.getMessage());

        SalConnectionException notListed = assertThrows(SalConnectionException.class,
                () -> new FileConnection(sal).initializeConnection(new SalPreferencesImpl(() -> List.of("library.other"))));
        assertTrue(notListed.getMessage().contains("NOT supported by the current license"), notListed.getMessage());
    }
}
