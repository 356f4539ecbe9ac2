/*
 * Builds the Section Includes list for the equipment part of the document and replaces the
 * EquipmentSectionIncludes placeholder with it. The list opens with a heading row that carries a
 * table-of-contents mark. It then has one row per equipment in list order and always ends with a
 * Point Summary row.
 */
package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.foundation.project.EquipmentBase;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.fragment.Markers.TableOfContentsMark;
import com.java.ctrlspecbuilder.odt.document.fragment.Placeholder;
import com.java.ctrlspecbuilder.odt.document.fragment.list.ListTemplate;

import java.util.List;

public class EquipmentSectionIncludesWriter {
    private final static TableOfContentsMark TABLE_OF_CONTENTS_MARK = new TableOfContentsMark(3);
    private final Document document;

    public EquipmentSectionIncludesWriter(Document document) {
        this.document = document;
    }

    public void write(java.util.List<EquipmentBase> equipmentList) {
        final ListTemplate sectionIncludesListTemplate =
                (ListTemplate) document.getTemplates().getTemplate("Equipment Includes");

        final com.java.ctrlspecbuilder.odt.document.fragment.list.List sectionIncludesList =
                new com.java.ctrlspecbuilder.odt.document.fragment.list.List(sectionIncludesListTemplate);
        final Placeholder placeholder = document.getPlaceholders().getPlaceHolder("EquipmentSectionIncludes");
        sectionIncludesList.addRow("Section Includes", TABLE_OF_CONTENTS_MARK);
        // Display names go through numeric-entity decoding first, so a name stored with escaped
        // characters shows as plain text; an empty equipment list yields only the two fixed rows.
        for (EquipmentBase equipment : equipmentList) {
            sectionIncludesList.addRow(StringUtility.decodeNumericEntities(equipment.getDisplayName()));
        }
        sectionIncludesList.addRow("Point Summary");
        placeholder.replace(sectionIncludesList);
    }
}
