/*
 * Writes each equipment's sequence list and point list table into the document's EquipmentSection,
 * followed by an optional point summary. The constructor looks up the sequence list template and
 * the target section once. Every write call appends fragments to that same section, so the order
 * of the calls is the order of the content in the document. SequenceWriter fills the sequence
 * text, and PointListWriter and PointSummaryWriter build the tables.
 */
package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.foundation.project.EquipmentBase;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.fragment.Markers.TableOfContentsMark;
import com.java.ctrlspecbuilder.odt.document.fragment.Section;
import com.java.ctrlspecbuilder.odt.document.fragment.list.ListTemplate;
import com.java.ctrlspecbuilder.odt.document.fragment.table.Table;

import java.util.List;

public class EquipmentWriter {
    private static final TableOfContentsMark MARKER = new TableOfContentsMark(3);

    private final Document document;
    private final ListTemplate sequenceListTemplate;
    private final Section equipmentSection;

    public EquipmentWriter(final Document document) {
        this.document = document;

        sequenceListTemplate = (ListTemplate) document.getTemplates().getTemplate("Equipment Sequence");
        equipmentSection = document.getSections().getSection("EquipmentSection");

    }

    public void write(java.util.List<EquipmentBase> equipmentList, boolean includePointSummary) {
        for (EquipmentBase equipment : equipmentList) {
            write(equipment);
        }
        // The summary comes after all the equipment, so it sits at the end of the section.
        if (includePointSummary) {
            writePointSummary(equipmentSection, equipmentList);
        }
    }

    public void write(EquipmentBase equipment) {

        writeSequence(equipmentSection, equipment);
        writePointList(equipmentSection, equipment, new PointListWriter());
    }

    private void writeSequence(Section section, EquipmentBase equipment) {
        com.java.ctrlspecbuilder.odt.document.fragment.list.List sequenceList =
                new com.java.ctrlspecbuilder.odt.document.fragment.list.List(sequenceListTemplate);
        sequenceList.continueNumbering(true);
        SequenceWriter sequenceWriter =
                new SequenceWriter(document, equipment, sequenceList, document.getUpdateEntry("content.xml"));
        sequenceWriter.write();

        section.addFragment(sequenceList);
    }

    private void writePointList(Section section, EquipmentBase equipment, PointListWriter pointListWriter) {
        Table pointListTable = pointListWriter.write(document, equipment);
        section.addFragment(pointListTable);
    }

    private void writePointSummary(Section section, List<EquipmentBase> equipmentList) {
        com.java.ctrlspecbuilder.odt.document.fragment.list.List sequenceList =
                new com.java.ctrlspecbuilder.odt.document.fragment.list.List(sequenceListTemplate);
        sequenceList.continueNumbering(true);
        sequenceList.addRow("Point Summary", MARKER);
        section.addFragment(sequenceList);
        // A new PointSummaryWriter is made on each call because it keeps running totals in its
        // fields.
        PointSummaryWriter pointSummaryWriter = new PointSummaryWriter();
        pointSummaryWriter.write(document, section, equipmentList);
    }

}
