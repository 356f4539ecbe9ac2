/*
 * Builds the project-wide point summary table and appends it to a section. For each equipment it
 * writes a row of per-unit counts and a row scaled by the equipment's quantity, and it adds the
 * scaled counts into instance fields. After the last equipment those fields feed a project totals
 * row. The fields are never reset, so each instance should serve a single write call, as
 * EquipmentWriter does by creating a new one for each summary.
 */
package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.foundation.project.EquipmentBase;
import com.callazo.salamander.foundation.project.PointList;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.fragment.Section;
import com.java.ctrlspecbuilder.odt.document.fragment.table.Table;
import com.java.ctrlspecbuilder.odt.document.fragment.table.TableTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PointSummaryWriter {
    /**
     * Running project totals, one per table column; each is the sum over all equipment of the
     * count times the quantity.
     */
    private int aiTotal = 0;
    private int aoTotal = 0;
    private int biTotal = 0;
    private int boTotal = 0;
    private int avTotal = 0;
    private int bvTotal = 0;
    private int loopTotal = 0;
    private int schedTotal = 0;
    private int trendTotal = 0;
    private int alarmTotal = 0;
    private int graphicTotal = 0;

    public void write(Document document, Section section, java.util.List<EquipmentBase> equipmentList) {
        // With no equipment, no table is added at all, not even an empty one or a totals row.
        if (equipmentList.isEmpty()) {
            return;
        }

        TableTemplate pointSummaryTemplate = (TableTemplate) document.getTemplates().getTemplate("PointSummary");
        Table pointSummaryTable = new Table(pointSummaryTemplate);

        for (EquipmentBase equipment : equipmentList) {
            addEquipmentRow(equipment, pointSummaryTable);
        }
        // The totals row must come after every equipment row, because the fields are complete only
        // once each equipment has been processed.
        addProjectTotalsRow(pointSummaryTable);

        section.addFragment(pointSummaryTable);
    }

    private void addEquipmentRow(EquipmentBase equipment, Table table) {
        java.util.List<java.util.List> pointData = collectPointData(equipment);
        table.addRow(pointData);
    }

    private void addProjectTotalsRow(Table table) {
        java.util.List<java.util.List> projectTotalData = collectProjectTotalsData();
        table.addRow(projectTotalData);
    }

    private java.util.List<java.util.List> collectPointData(EquipmentBase equipment) {
        int quantity = equipment.getQuantity();
        // For quantity 4 the name cell reads the display name, then a line break, then "(Typical
        // of 4)".
        String formattedEquipmentName = equipment.getDisplayName() + "\n(Typical of " + quantity + ")";
        PointList pointList = equipment.getPoints();

        // size indices follow the table columns: AI, AO, BI, BO, AV, BV, loop, schedule, trend, alarm, graphic
        int aiCount = pointList.getSize(0);
        int aoCount = pointList.getSize(1);
        int biCount = pointList.getSize(2);
        int boCount = pointList.getSize(3);
        int avCount = pointList.getSize(4);
        int bvCount = pointList.getSize(5);
        int loopCount = pointList.getSize(6);
        int schedCount = pointList.getSize(7);
        int trendCount = pointList.getSize(8);
        int alarmCount = pointList.getSize(9);
        int graphicCount = pointList.getSize(10);

        // Each count is scaled by the quantity: 3 AI points on equipment with quantity 4 give 12
        // here, and those 12 are added to the project AI total.
        int aiTotalForThisEquipment = aiCount * quantity;
        int aoTotalForThisEquipment = aoCount * quantity;
        int biTotalForThisEquipment = biCount * quantity;
        int boTotalForThisEquipment = boCount * quantity;
        int avTotalForThisEquipment = avCount * quantity;
        int bvTotalForThisEquipment = bvCount * quantity;
        int loopTotalForThisEquipment = loopCount * quantity;
        int schedTotalForThisEquipment = schedCount * quantity;
        int trendTotalForThisEquipment = trendCount * quantity;
        int alarmTotalForThisEquipment = alarmCount * quantity;
        int graphicTotalForThisEquipment = graphicCount * quantity;

        // The totals are added while the row is built, so calling collectPointData twice for the
        // same equipment would count it twice.
        incrementRunningTotals(aiTotalForThisEquipment, aoTotalForThisEquipment, biTotalForThisEquipment,
                boTotalForThisEquipment, avTotalForThisEquipment, bvTotalForThisEquipment, loopTotalForThisEquipment,
                schedTotalForThisEquipment, trendTotalForThisEquipment, alarmTotalForThisEquipment, graphicTotalForThisEquipment);

        java.util.List<java.util.List> pointData = new ArrayList<java.util.List>();
        // The first row has the name, an "Each" cell and the unit counts; the second has a "Total
        // (xN)" label and the scaled counts, both in the column order of the PointSummary
        // template.
        pointData.add(Arrays.asList(formattedEquipmentName, "Each", String.valueOf(aiCount), String.valueOf(aoCount), String.valueOf(biCount), String.valueOf(boCount),
                String.valueOf(avCount), String.valueOf(bvCount), String.valueOf(loopCount), String.valueOf(schedCount), String.valueOf(trendCount),
                String.valueOf(alarmCount), String.valueOf(graphicCount)));
        pointData.add(Arrays.asList("Total (x" + quantity + ")", String.valueOf(aiTotalForThisEquipment), String.valueOf(aoTotalForThisEquipment), String.valueOf(biTotalForThisEquipment),
                String.valueOf(boTotalForThisEquipment), String.valueOf(avTotalForThisEquipment), String.valueOf(bvTotalForThisEquipment),
                String.valueOf(loopTotalForThisEquipment), String.valueOf(schedTotalForThisEquipment), String.valueOf(trendTotalForThisEquipment),
                String.valueOf(alarmTotalForThisEquipment), String.valueOf(graphicTotalForThisEquipment)));

        return pointData;
    }

    private java.util.List<java.util.List> collectProjectTotalsData() {
        // Hardware sums the AI, AO, BI and BO totals, and software sums the AV, BV, loop,
        // schedule, trend and alarm totals; the graphic total appears only in its own cell. For
        // totals of AI 12, AO 4, BI 6 and BO 2, the hardware label reads "Total Hardware (24)".
        String hardwareTotal = String.valueOf(aiTotal + aoTotal + biTotal + boTotal);
        String softwareTotal = String.valueOf(avTotal + bvTotal + loopTotal + schedTotal + trendTotal + alarmTotal);

        java.util.List<java.util.List> projectTotalData = new ArrayList<java.util.List>();
        projectTotalData.add(
                Arrays.asList(
                        "Project Totals",
                        String.valueOf(aiTotal), String.valueOf(aoTotal), String.valueOf(biTotal), String.valueOf(boTotal),
                        String.valueOf(avTotal), String.valueOf(bvTotal), String.valueOf(loopTotal), String.valueOf(schedTotal),
                        String.valueOf(trendTotal), String.valueOf(alarmTotal), String.valueOf(graphicTotal)
                )
        );
        projectTotalData.add(
                Arrays.asList("Total Hardware (" + hardwareTotal + ")", "Total Software (" + softwareTotal + ")")
        );

        return projectTotalData;
    }

    /**
     * The parameters share the field names, so the fields must be reached through this; without it
     * each += would change only the local parameter, and the totals would stay zero.
     */
    private void incrementRunningTotals(int aiTotal, int aoTotal, int biTotal, int boTotal, int avTotal, int bvTotal,
                                        int loopTotal, int schedTotal, int trendTotal, int alarmTotal, int graphicTotal) {
        this.aiTotal += aiTotal;
        this.aoTotal += aoTotal;
        this.biTotal += biTotal;
        this.boTotal += boTotal;
        this.avTotal += avTotal;
        this.bvTotal += bvTotal;
        this.loopTotal += loopTotal;
        this.schedTotal += schedTotal;
        this.trendTotal += trendTotal;
        this.alarmTotal += alarmTotal;
        this.graphicTotal += graphicTotal;
    }

}
