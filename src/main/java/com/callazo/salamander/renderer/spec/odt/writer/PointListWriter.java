/*
 * Builds the point list table for one equipment: one row per point in the list's sorted order,
 * followed by totals. Each point row puts an "x" in the column of its type and in its trend, alarm
 * and graphic columns when those flags are set, and leaves the other cells empty. The totals come
 * from the point list's per-column sizes, not from counting the rows written.
 */
package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.foundation.project.EquipmentBase;
import com.callazo.salamander.foundation.project.Point;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.PointType;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.fragment.table.Table;
import com.java.ctrlspecbuilder.odt.document.fragment.table.TableTemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PointListWriter {

    public Table write(final Document document, EquipmentBase equipment) {
        TableTemplate pointListTemplate = (TableTemplate) document.getTemplates().getTemplate("PointList");
        Table pointListTable = new Table(pointListTemplate);

        PointList pointList = equipment.getPoints();
        java.util.List<Point> points = pointList.getSortedList();
        for (Point point : points) {
            addPointRow(point, pointListTable);
        }
        // Totals are added last so that they follow every point row.
        addEquipmentTotalsRow(pointList, pointListTable);

        return pointListTable;
    }

    private void addPointRow(Point point, Table table) {
        java.util.List<String> pointData = collectPointData(point);
        table.addRow(pointData);
    }

    private void addEquipmentTotalsRow(PointList pointList, Table table) {
        java.util.List<java.util.List> projectTotalData = collectEquipmentTotalsData(pointList);
        table.addRow(projectTotalData);
    }

    /**
     * A point sets at most one of the eight type columns, since its type can equal only one value;
     * a type outside these eight leaves all eight empty. The trend, alarm and graphic flags are
     * independent of the type, so all three can be set at once.
     */
    private java.util.List<String> collectPointData(final Point point) {
        final String pointMarker = "x";
        final String emptyCellMarker = "";

        String pointName = point.getDisplayName();
        String aiField = (point.getType() == PointType.AI) ? pointMarker : emptyCellMarker;
        String aoField = (point.getType() == PointType.AO) ? pointMarker : emptyCellMarker;
        String biField = (point.getType() == PointType.BI) ? pointMarker : emptyCellMarker;
        String boField = (point.getType() == PointType.BO) ? pointMarker : emptyCellMarker;
        String avField = (point.getType() == PointType.AV) ? pointMarker : emptyCellMarker;
        String bvField = (point.getType() == PointType.BV) ? pointMarker : emptyCellMarker;
        String loopField = (point.getType() == PointType.LP) ? pointMarker : emptyCellMarker;
        String schedField = (point.getType() == PointType.SH) ? pointMarker : emptyCellMarker;
        String trendField = point.isTrend() ? pointMarker : emptyCellMarker;
        String alarmField = point.isAlarm() ? pointMarker : emptyCellMarker;
        String graphicField = point.isShowOnGraphic() ? pointMarker : emptyCellMarker;

        // The twelve cells, with the name first, must stay in the same order as the PointList
        // template's columns.
        return Arrays.asList(pointName, aiField, aoField, biField, boField, avField, bvField, loopField, schedField, trendField, alarmField, graphicField);
    }

    private java.util.List<java.util.List> collectEquipmentTotalsData(final PointList pointList) {
        // size indices follow the table columns: AI, AO, BI, BO, AV, BV, loop, schedule, trend, alarm, graphic
        int aiCount = pointList.getSize(0);
        int aoCount = pointList.getSize(1);
        int biCount = pointList.getSize(2);
        int boCount = pointList.getSize(3);
        // Hardware is the sum of the four physical input and output counts: for AI 2, AO 1, BI 3
        // and BO 0 the total is 6.
        int hardwareTotal = aiCount + aoCount + biCount + boCount;

        int avCount = pointList.getSize(4);
        int bvCount = pointList.getSize(5);
        int loopCount = pointList.getSize(6);
        int schedCount = pointList.getSize(7);
        int trendCount = pointList.getSize(8);
        int alarmCount = pointList.getSize(9);
        // Software adds the value, loop, schedule, trend and alarm counts; the graphic count is
        // shown in its own cell but is counted in neither total.
        int softwareTotal = avCount + bvCount + loopCount + schedCount + trendCount + alarmCount;

        int graphicCount = pointList.getSize(10);

        // Two rows go back as one nested list: the per-column totals, then a two-cell row with the
        // hardware and software sums inside their labels, such as "Total Hardware (6)".
        java.util.List<java.util.List> equipmentData = new ArrayList<java.util.List>();
        equipmentData.add(Arrays.asList("Totals", String.valueOf(aiCount), String.valueOf(aoCount), String.valueOf(biCount), String.valueOf(boCount),
                String.valueOf(avCount), String.valueOf(bvCount), String.valueOf(loopCount), String.valueOf(schedCount), String.valueOf(trendCount),
                String.valueOf(alarmCount), String.valueOf(graphicCount)));

        equipmentData.add(Arrays.asList("Total Hardware (" + hardwareTotal + ")", "Total Software (" + softwareTotal + ")"));

        return equipmentData;
    }

}
