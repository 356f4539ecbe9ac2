/*
 * Builds an in-memory zip holding source.xml and info.xml, runs the version 1 upgrade on it and
 * reads source.xml back. The microblock list has one microblock, fan, with unique id 7. The edit
 * order has targets for fan and for gone, and gone names no microblock. After the upgrade each
 * remaining target must carry an id attribute, and only fan's target, with id 7, may remain. The
 * archive helper is shared with the version 2 test.
 */
package com.callazo.logicbuilder.foundation.serialize.upgrade;

import com.callazo.green.builderutils.foundation.serialize.DataInputter;
import com.callazo.green.builderutils.foundation.serialize.ZipStreamDataInputter;
import com.callazo.green.common.foundation.JDomUtility;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Upgrading a version 1 logic file, whose edit-order targets name microblocks by reference name,
 * to version 2, where they name them by unique id.
 */
class UpgradeFromVersion1Test
{
    @Test
    void targetOfNoMicroblockIsDroppedAndTheRestUpgraded() throws Exception
    {
        DataInputter upgraded = new UpgradeFromVersion1().upgrade(archive(
                "source.xml", "<SOURCE><DIR reference-name=\"microblocks\"><microblock reference-name=\"fan\" unique-id=\"7\"/></DIR>"
                        + "<DIR reference-name=\"edit-order\"><target reference-name=\"fan\"/><target reference-name=\"gone\"/></DIR></SOURCE>",
                "info.xml", "<info><DIR reference-name=\"version-info\" file-format-version=\"1\"/></info>"), "ahu.logic");
        assertNotNull(upgraded);
        // source.xml is asked for by name from the upgraded inputter, so the upgrade must keep the
        // entry under that name.
        Element source = new SAXBuilder().build(upgraded.getInputStream("source.xml").inputStream).getRootElement();
        List<String> ids = new ArrayList<>();
        // Collects the id attribute of every target in document order, so both a leftover target
        // for gone and a wrong order would change the list.
        for (Object target : JDomUtility.getChild(source, "DIR", "reference-name", "edit-order").getChildren("target"))
            ids.add(((Element) target).getAttributeValue("id"));
        assertEquals(List.of("7"), ids);
    }

    /**
     * Arguments alternate entry name and entry text, and each text is stored as UTF-8 bytes.
     * Try-with-resources closes the zip before its bytes are taken, so every entry is finished.
     */
    static DataInputter archive(String... namesAndTexts) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes))
        {
            for (int i = 0; i < namesAndTexts.length; i += 2)
            {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return new ZipStreamDataInputter(new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }
}
