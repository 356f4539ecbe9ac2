/*
 * Builds an equipment point summary table as an XHTML-like string and parses it into a dom4j
 * element. getSummary writes the header, then one pair of rows per equipment from getEquipmentRow,
 * then the footer, and wraps the table in an equipmentsummary root. getEquipmentRow both renders a
 * row pair and adds quantity-scaled counts to the running total fields. getTableFooter reads those
 * totals, so the footer has to be built after every row. The totals are instance state starting at
 * zero.
 */
package com.callazo.salamander.renderer.spec.word;

import com.callazo.salamander.common.XMLDocument;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.foundation.types.PointConstants;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * This class generates the equipment point summary tables.
 *
 */
public class EquipmentSummary implements PDDConstants, PointConstants {

    /**
     * Running project totals per point class, each the sum of per-equipment count times quantity;
     * written only by getEquipmentRow and read only by getTableFooter.
     */
    private int totalAIs = 0;
    private int totalAOs = 0;
    private int totalBIs = 0;
    private int totalBOs = 0;
    private int totalAVs = 0;
    private int totalBVs = 0;
    private int totalLPs = 0;
    private int totalSHs = 0;
    private int totalTrends = 0;
    private int totalAlarms = 0;
    private int totalGraphics = 0;


    public Element getSummary(List equipmentList) throws Exception {

        String summaryString = null;

        // For an empty list no table is built, and summaryString is still null when it is passed
        // to loadDocumentFromString below.
        if (!equipmentList.isEmpty()) {

            // Wrapping everything in one element gives the string the single root an XML document
            // needs.
            summaryString = "<equipmentsummary>";  // special first level element
            summaryString += getTableHeader();

            Iterator equipmentIterator = equipmentList.iterator();

            while (equipmentIterator.hasNext()) {
                summaryString += getEquipmentRow((Equipment) equipmentIterator.next());
            }

            summaryString += getTableFooter();
            // getTableHeader opens table and tbody without closing them, so header, rows and
            // footer only form well-formed XML once these closing tags are added.
            summaryString += "</tbody></table></equipmentsummary>";
        }

        XMLDocument xmlDoc = new XMLDocument();
        // Parsing requires well-formed XML, which is why an ampersand in a display name is escaped
        // by filterDisplayName before it is added.
        xmlDoc.loadDocumentFromString(summaryString);

        return xmlDoc.getRootElement();
    }


    private String getTableHeader() {

        StringBuilder thead = new StringBuilder();

        thead.append("<table style='border-collapse:collapse;border:none;font-size:9pt' align='center' border='1' bordercolor='black' cellpadding='3' cellspacing='0'>");
        // The first header row groups columns: two borderless cells over name and Qty, four under
        // Hardware Points, six under Software Points and one borderless cell above Show On
        // Graphic, thirteen columns in all.
        thead.append("<thead><tr><th colspan='2' style='border:none'/>");

        thead.append("<th colspan='4' style='border-left-width:2px ; border-right-width:2px ; " + 
              "border-top-width:2px; border-bottom-width:2px'>Hardware Points</th>" + 
              "<th colspan='6' style='border-right-width:2px ; border-top-width:2px ; border-bottom-width:2px'>Software Points</th>" +
              "<th style='border:none'/></tr>");

        // The second header row names the columns in the same order in which getEquipmentRow
        // writes the point counts.
        thead.append("<tr><th style='border-left-width:2px ; border-top-width:2px ; border-bottom-width:2px'>Equipment Name</th>" +
            "<th style='border-top-width:2px ; border-bottom-width:2px'>Qty</th>");
        thead.append("<th width='30' style='border-left-width:2px ; border-bottom-width:2px'>AI</th>");
        thead.append("<th width='30' style='border-bottom-width:2px'>AO</th>");
        thead.append("<th width='30' style='border-bottom-width:2px'>BI</th>");
        thead.append("<th width='30' style='border-bottom-width:2px ; border-right-width:2px'>BO</th>");
        thead.append("<th width='30' style='border-bottom-width:2px'>AV</th>");
        thead.append("<th width='30' style='border-bottom-width:2px'>BV</th>");
        thead.append("<th style='border-bottom-width:2px'>Loop</th>");
        thead.append("<th style='border-bottom-width:2px'>Sched</th>");
        thead.append("<th style='border-bottom-width:2px'>Trend</th>");
        thead.append("<th style='border-bottom-width:2px ; border-right-width:2px'>Alarm</th>");
        thead.append("<th style='border-bottom-width:2px ; border-right-width:2px ; border-top-width:2px'>Show On Graphic</th>");
        thead.append("</tr></thead><tbody>");

        return thead.toString();
    }


    private String getEquipmentRow(Equipment e) throws Exception {

        int qty = e.getQuantity();

        StringBuilder row1 = new StringBuilder("<tr style='text-align:center'>");

        // The name cell spans both rows of the pair, so the second row begins in the Qty column
        // with its Total label.
        row1.append("<td rowspan='2' style='border-left-width:2px ; border-bottom-width:2px'>");
        row1.append(filterDisplayName(e.getDisplayName()));
        // e.g. name "Pump & Valve" with quantity 3 gives "Pump &amp; Valve<br/>(Typical of 3)".
        row1.append("<br/>(Typical of " + qty + ")</td>");

        PointList pointList = e.getPoints();

        // point class indexes: AI, AO, BI, BO, AV, BV, loop, schedule, trend, alarm, graphic
        int AIs = pointList.getSize(0);
        int AOs = pointList.getSize(1);
        int BIs = pointList.getSize(2);
        int BOs = pointList.getSize(3);
        int AVs = pointList.getSize(4);
        int BVs = pointList.getSize(5);
        int LPs = pointList.getSize(6);
        int SHs = pointList.getSize(7);
        int Trends = pointList.getSize(8);
        int Alarms = pointList.getSize(9);
        int Graphics = pointList.getSize(10);

        // The first row shows per-unit counts labelled Each; the second row shows the same counts
        // multiplied by the quantity.
        row1.append("<td>Each</td>");
        row1.append("<td style='border-left-width:2px'>" + AIs + "</td>");
        row1.append("<td>" + AOs + "</td>");
        row1.append("<td>" + BIs + "</td>");
        row1.append("<td style='border-right-width:2px'>" + BOs + "</td>");
        row1.append("<td>" + AVs + "</td>");
        row1.append("<td>" + BVs + "</td>");
        row1.append("<td>" + LPs + "</td>");
        row1.append("<td>" + SHs + "</td>");
        row1.append("<td>" + Trends + "</td>");
        row1.append("<td style='border-right-width:2px'>" + Alarms + "</td>");
        row1.append("<td style='border-right-width:2px'>" + Graphics + "</td></tr>");

        StringBuilder row2 = new StringBuilder("<tr style='text-align:center ; font-weight:bold ; background-color:lightgrey'>");

        row2.append("<td style='border-bottom-width:2px'>Total (x" + qty + ")</td>");
        // e.g. 2 AIs on equipment typical of 4 shows 8 here, and the same 8 is added to totalAIs
        // below.
        row2.append("<td style='border-left-width:2px ; border-bottom-width:2px'>" + (AIs * qty) + "</td>");
        row2.append("<td style='border-bottom-width:2px'>" + (AOs * qty) + "</td>");
        row2.append("<td style='border-bottom-width:2px'>" + (BIs * qty) + "</td>");
        row2.append("<td style='border-right-width:2px ; border-bottom-width:2px'>" + (BOs * qty) + "</td>");
        row2.append("<td style='border-bottom-width:2px'>" + (AVs * qty) + "</td>");
        row2.append("<td style='border-bottom-width:2px'>" + (BVs * qty) + "</td>");
        row2.append("<td style='border-bottom-width:2px'>" + (LPs * qty) + "</td>");
        row2.append("<td style='border-bottom-width:2px'>" + (SHs * qty) + "</td>");
        row2.append("<td style='border-bottom-width:2px'>" + (Trends * qty) + "</td>");
        row2.append("<td style='border-right-width:2px ; border-bottom-width:2px'>" + (Alarms * qty) + "</td>");
        row2.append("<td style='border-right-width:2px ; border-bottom-width:2px'>" + (Graphics * qty) + "</td></tr>");

        // These sums feed the footer, so each equipment must pass through getEquipmentRow exactly
        // once per summary for the project totals to match the rows.
        totalAIs += (AIs * qty);
        totalAOs += (AOs * qty);
        totalBIs += (BIs * qty);
        totalBOs += (BOs * qty);
        totalAVs += (AVs * qty);
        totalBVs += (BVs * qty);
        totalLPs += (LPs * qty);
        totalSHs += (SHs * qty);
        totalTrends += (Trends * qty);
        totalAlarms += (Alarms * qty);
        totalGraphics += (Graphics * qty);

        return (row1.toString() + row2.toString());
    }


    private String getTableFooter() {

        // A borderless row holding only a non-breaking space separates the equipment rows from the
        // totals.
        StringBuilder tFooter = new StringBuilder("<tr><td style='border:none' colspan='12'>&#160;</td></tr>");
        tFooter.append("<tr style='text-align:center ; font-weight:bold ; background-color:lightgrey'>");

        // "Project Totals" spans the name and Qty columns so each total lines up under its point
        // column.
        tFooter.append("<td style='border-top-width:2px ; border-bottom-width:2px ; border-left-width:2px' colspan='2'>Project Totals</td>" +
            "<td style='border-top-width:2px ; border-bottom-width:2px ; border-left-width:2px'>").append(totalAIs)
            .append("</td>");
        tFooter.append("<td style='border-top-width:2px ; border-bottom-width:2px'>").append(totalAOs).append("</td>");
        tFooter.append("<td style='border-top-width:2px ; border-bottom-width:2px'>").append(totalBIs).append("</td>");
        tFooter.append("<td style='border-top-width:2px ; border-bottom-width:2px'>").append(totalBOs).append("</td>");
        tFooter.append("<td style='border-top-width:2px ; border-bottom-width:2px; border-left-width:2px'>")
          .append(totalAVs).append("</td>");
        tFooter.append("<td style='border-top-width:2px ; border-bottom-width:2px'>").append(totalBVs).append("</td>");
        tFooter.append("<td style='border-top-width:2px ; border-bottom-width:2px'>").append(totalLPs).append("</td>");
        tFooter.append("<td style='border-top-width:2px ; border-bottom-width:2px'>").append(totalSHs).append("</td>");
        tFooter.append("<td style='border-top-width:2px ; border-bottom-width:2px'>").append(totalTrends).append("</td>");
        tFooter.append("<td style='border-top-width:2px ; border-bottom-width:2px'>").append(totalAlarms).append("</td>");
        tFooter.append("<td style='border-top-width:2px ; border-bottom-width:2px; border-left-width:2px; border-right-width:2px'>")
          .append(totalGraphics).append("</td></tr >");

        tFooter.append("<tr style='text-align:center ; font-weight:bold'>");

        // Hardware adds AI, AO, BI and BO; software adds AV, BV, loop, schedule, trend and alarm,
        // and the graphic total is in neither. e.g. totals 8, 4, 6 and 2 give "Total Hardware ( 20
        // )".
        tFooter.append("<td colspan='6' style='border:none'>Total Hardware ( ").append((totalAIs + totalAOs + totalBIs + totalBOs)).append(" )</td>");
        tFooter.append("<td colspan='6' style='border:none'>Total Software ( ").append((totalAVs + totalBVs + totalLPs + totalSHs + totalTrends + totalAlarms)).append(" )</td></tr>");

        return tFooter.toString();
    }

    /**
     * This converts an ampersand to produce more appropriate text.
     */    
    private String filterDisplayName( String displayName )
    {
    	String retVal = displayName;

    	// Only ampersands are escaped; e.g. "A&B" becomes "A&amp;B". As a regex, "&" matches a
    	// literal ampersand.
    	retVal = retVal.replaceAll( "&", "&amp;" );
    	
    	return retVal;
    }
}
