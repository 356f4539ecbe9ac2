/*
 * Builds and stores a test report definition under the session's root node, then prints its layout
 * and the generated query to standard output. dummyDriver runs one of two fixed scenarios,
 * trend-type or equipment-type, chosen by a local constant. If the report node is absent it
 * creates it from a clone source, commits the session, and fills the root datasource from the
 * static metadata arrays. It does this by calling PopulateColumnData once per column; each call
 * adds and styles one column and hands it to DumpLayoutToStdout for printing. When the report
 * already exists, a run either deletes it (shouldDelete) or, in the equipment scenario, adds one
 * more column and prints every column.
 */
package com.callazo.green.web.reports.enhancedreporting.layout;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.ReportColumn;
import com.callazo.green.report.layout.ReportDefinition;
import com.callazo.green.web.reports.enhancedreporting.query.CoreNodeReportMetaData;
import com.callazo.green.web.reports.enhancedreporting.query.ReportMetadata;
import com.callazo.green.web.reports.enhancedreporting.query.ReportQueryBuilder;
import com.callazo.green.web.reports.enhancedreporting.scheduled.ValidatedSitesManager;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class ReportDefinitionTester
{
   /**
    * One equality restriction: a field name and the value it must equal. The predicate is fixed to
    * "field-equals" and is passed as the third argument when PopulateColumnData adds the
    * restriction to a column.
    */
   private static class RestrictionMetaDataEqType
   {
      String predicate = "field-equals";
      String fieldName;
      String value;
      
      public RestrictionMetaDataEqType(String fieldName, String value)
      {
         this.fieldName    = fieldName;
         this.value        = value;
      }
   }
   /**
    * Trend sampling and time-window settings that the trend scenario copies onto the root
    * datasource. The constructor takes, in order: periodic-or-sample, calculate-or-nearest, sample
    * period, sample units, time unit, time period, start time of day and end time of day.
    */
   private static class RestrictionMetaDataTrendType
   {
      String periodicOrSample;
      String calculateOrNearest;
      String sampleTimePeriod;
      String sampleTimeUnits;
      
      String timeUnit;
      String timePeriod;
      String startTod;
      String endTod;
      
      public RestrictionMetaDataTrendType(String periodicOrSample, String calculateOrNearest, String sampleTimePeriod, String sampleTimeUnits, String timeUnit, String timePeriod, String startTod, String endTod)
      {
         this.periodicOrSample = periodicOrSample;
         this.calculateOrNearest = calculateOrNearest;
         this.sampleTimePeriod = sampleTimePeriod;
         this.sampleTimeUnits = sampleTimeUnits;
         
         this.timeUnit = timeUnit;
         this.timePeriod = timePeriod;
         this.startTod = startTod;
         this.endTod = endTod;
      }
   }
   /**
    * Describes one report column: the field to display, the header text, the data type, optional
    * restrictions, cell and header alignment, and an optional time window.
    */
   private static class ColumnMetaData
   {
      String fieldName;
      String columnHeader;
      String typeOfColumnData;
      /**
       * Null means the column gets no source restrictions; otherwise each entry becomes one column
       * restriction, in array order.
       */
      RestrictionMetaDataEqType rmd[];
      String halign;
      String valign;

      String timeUnit;
      String timePeriod;
      String startTod;
      String endTod;
      
      public ColumnMetaData(String fieldName, String columnHeader, String typeOfColumnData, RestrictionMetaDataEqType[] rmd, String halign, String valign,
       String timeUnit, String timePeriod, String startTod, String endTod)
      {
         this.fieldName = fieldName;
         this.columnHeader = columnHeader;
         this.typeOfColumnData = typeOfColumnData;
         this.rmd = rmd;
         this.halign = halign;
         this.valign = valign;
         this.timeUnit = timeUnit;
         this.timePeriod = timePeriod;
         this.startTod = startTod;
         this.endTod = endTod;
      }
   }

   /**
    * wbs supplies the session whose root node holds the test report, and the tree location used
    * for the query metadata and site manager. shouldDelete only has an effect when the report
    * already exists. CJException and IOException are caught with empty handlers, so the caller
    * receives no failure signal from this method.
    */
   public static void dummyDriver(WebBrowserSession wbs, boolean shouldDelete)
   {
      // Datasource-level restrictions for the equipment scenario. Only each entry's value, a
      // display path, is passed to addSourceRestriction; the field name and predicate are not used
      // there.
      RestrictionMetaDataEqType sourceRestrictions[] = new RestrictionMetaDataEqType[] {
       new RestrictionMetaDataEqType("display-path", "Test System / Basement / Logistat Test"),
       new RestrictionMetaDataEqType("display-path", "Test System / Basement / Logistat"),
       new RestrictionMetaDataEqType("display-path", "Delete / This / Test / Path")};
      
      // Six column specs for the equipment scenario. Only the last one, the expression column,
      // carries a time window, so only it gets setTimeUnit("month") and setTimePeriod("-2"). Entry
      // 4 ("Heating Valve") is added again when the report already exists and shouldDelete is
      // false.
      ColumnMetaData columnData[] = new ColumnMetaData[] {
       new ColumnMetaData("display-name", "Equ. Name",
            "equipment", null, "center", "top", null, null, null, null),
       new ColumnMetaData("value", "Zone Temp.",
            "point", new RestrictionMetaDataEqType[] {new RestrictionMetaDataEqType("display-name", "Zone Temp")}, "right", "bottom",
            null, null, null, null),
       new ColumnMetaData("value", "Fan S/S Header",
            "point", new RestrictionMetaDataEqType[] {new RestrictionMetaDataEqType("display-name", "Fan Start/Stop"),
                                  new RestrictionMetaDataEqType("display-name", "Binary Input 7"),
                                  new RestrictionMetaDataEqType("display-name", "Delete Me")}, "left", "top",
            null, null, null, null),
       new ColumnMetaData("value", "Cooling Valve",
            "point", new RestrictionMetaDataEqType[] {new RestrictionMetaDataEqType("display-name", "Cooling Valve"),
                                  new RestrictionMetaDataEqType("display-name", "Analog Output 1"),
                                  new RestrictionMetaDataEqType("display-name", "Delete Me")}, "center", "bottom",
            null, null, null, null),
       new ColumnMetaData("value", "Heating Valve",
             "point", new RestrictionMetaDataEqType[] {new RestrictionMetaDataEqType("display-name", "Heating Valve"),
                                  new RestrictionMetaDataEqType("display-name", "Analog Output 2"),
                                  new RestrictionMetaDataEqType("display-name", "Delete Me")}, "right", "top",
            null, null, null, null),
       new ColumnMetaData("", "Some expression",
            "expression", new RestrictionMetaDataEqType[] {new RestrictionMetaDataEqType("DEPRICATED", "/blah/blah/blah1"),
                                  new RestrictionMetaDataEqType("DEPRICATED", "/blah/blah/blah2"),
                                  new RestrictionMetaDataEqType("DEPRICATED", "Delete Me")}, "right", "top",
                                  "month", "-2", "10:45:23:50", "13:45:23:50")};
      // A single trend setting; only element 0 is read. It means sample type "sample", "nearest",
      // an interval of "15" with empty units, time unit "day" and period "0", between the two
      // times of day.
      RestrictionMetaDataTrendType trendRestrictions[] = new RestrictionMetaDataTrendType[] {
       new RestrictionMetaDataTrendType("sample", "nearest", "15", "", "day", "0", "10:45:23:50", "13:45:23:50")};
      
      // Five trend-value column specs. The last three are identical, so a new trend report gets
      // three "Fan S/S Header" columns after the name and zone temperature columns.
      ColumnMetaData trendColumnData[] = new ColumnMetaData[] {
       new ColumnMetaData("display-name", "Equ. Name",
            "equipment", null, "center", "top", null, null, null, null),
       new ColumnMetaData("value", "Zone Temp.",
            "trend-value", new RestrictionMetaDataEqType[] {new RestrictionMetaDataEqType("display-name", "Zone Temp")}, "right", "bottom",
            null, null, null, null),
       new ColumnMetaData("value", "Fan S/S Header",
            "trend-value", new RestrictionMetaDataEqType[] {new RestrictionMetaDataEqType("display-name", "Fan Start/Stop"),
                                  new RestrictionMetaDataEqType("display-name", "Binary Input 7"),
                                  new RestrictionMetaDataEqType("display-name", "Delete Me")}, "left", "top",
            null, null, null, null),
       new ColumnMetaData("value", "Fan S/S Header",
             "trend-value", new RestrictionMetaDataEqType[] {new RestrictionMetaDataEqType("display-name", "Fan Start/Stop"),
                                   new RestrictionMetaDataEqType("display-name", "Binary Input 7"),
                                   new RestrictionMetaDataEqType("display-name", "Delete Me")}, "left", "top",
                                   null, null, null, null),
       new ColumnMetaData("value", "Fan S/S Header",
             "trend-value", new RestrictionMetaDataEqType[] {new RestrictionMetaDataEqType("display-name", "Fan Start/Stop"),
                                   new RestrictionMetaDataEqType("display-name", "Binary Input 7"),
                                   new RestrictionMetaDataEqType("display-name", "Delete Me")}, "left", "top",
                                   null, null, null, null)};

      // Both flags are constants. trendTypeTest is true, so the equipment branch below runs only
      // if this value is edited. dumpQuery controls whether the trend query is printed.
      boolean trendTypeTest = true;
      boolean dumpQuery = true;
      
      if(trendTypeTest)
      {
         try
         {
            // The test report is looked up, and created if needed, as a direct child of the root
            // node.
            CoreNode baseNode = wbs.getCurrentLocation().getSession().getExpectedNode("/");
                                  wbs.getCurrentLocation().getSession().getExpectedNode("/defs/reports");
            ReportDefinition testDefClone;
            // alreadyExisted decides the rest of the run: a freshly created report is filled and
            // printed, while an existing one is deleted or just committed.
            boolean alreadyExisted = false;
            if(baseNode.hasChild("trend_type_report_test"))
            {
               CoreNode reportDefinitionNode  = baseNode.getChild("trend_type_report_test");
               testDefClone     = new ReportDefinition(reportDefinitionNode);
               alreadyExisted = true;
            }
            else
            {
               baseNode.evalToNode("/defs/reports/custom_clone_source_trend");
               // The new report node names its clone source through setDefinition. The session
               // commit makes the node exist before its layout is edited and committed separately
               // through commitChanges.
               CoreReportNode report = (CoreReportNode)baseNode.createChild((short) 35, "trend_type_report_test");
               report.setDefinition("custom_clone_source_trend");
               report.setDisplayName("trend_type_report_test");
               testDefClone     = new ReportDefinition(report);
               wbs.getCurrentLocation().getSession().commit();
            } 
            
            if(alreadyExisted == false)
            {
               // Layout set-up runs only for a report created in this call, so running again
               // against an existing report never rewrites its layout.
               testDefClone.getLayoutDefinition().setReportHeader("TEST HEADER TREND REPORT 111");
               testDefClone.getLayoutDefinition().setShowHeaderDate(false);
               testDefClone.getLayoutDefinition().getRootLevelDatasource().setDatasourceSchemaRef("equipment");
               testDefClone.getLayoutDefinition().getRootLevelDatasource().setDatasourceValue("equipment");
   
               DatasourceLayout rootDatasource  = testDefClone.getLayoutDefinition().getRootLevelDatasource();
               
               // Copies trendRestrictions[0] onto the root datasource. The sample interval is set
               // as a period and units pair, here "15" and "".
               rootDatasource.setPeriodicOrSample     (trendRestrictions[0].periodicOrSample);
               rootDatasource.setSampleType           (trendRestrictions[0].calculateOrNearest);
               rootDatasource.setPeriodicInterval     (trendRestrictions[0].sampleTimePeriod, trendRestrictions[0].sampleTimeUnits);
   
               rootDatasource.setTimePeriod           (trendRestrictions[0].timePeriod);
               rootDatasource.setTimeUnit             (trendRestrictions[0].timeUnit);
               rootDatasource.setBeginningTime        (trendRestrictions[0].startTod);
               rootDatasource.setEndingTime           (trendRestrictions[0].endTod);
               
               // Removes any columns named "column" and "column1" so they are not mixed with the
               // columns added below.
               rootDatasource.deleteColumnByName("column");
               rootDatasource.deleteColumnByName("column1");
               
               // One PopulateColumnData call per spec, in array order; each call appends one
               // column.
               for(int i = 0; i < trendColumnData.length; i++)
               {
                  PopulateColumnData(rootDatasource, trendColumnData, i);
               }
               
               // Persists the layout edits before the query is built.
               testDefClone.commitChanges();

               if(dumpQuery)
               {
                  // The metadata wraps testDefClone's in-memory layout, but the query is built
                  // from a ReportDefinition read back from the report node after the commit.
                  ReportMetadata reportMetadata = new CoreNodeReportMetaData(testDefClone.getLayoutDefinition(), wbs.getCurrentTreeLocation());
                  ReportDefinition refreshedReportDef = new ReportDefinition(testDefClone.getReportNode());
                  // English-locale query builder whose ValidatedSitesManager is given the current
                  // tree path.
                  ReportQueryBuilder reportQueryBuilder = new ReportQueryBuilder(Locale.ENGLISH ,new ValidatedSitesManager(false, wbs.getCurrentTreeLocation().getPath(), null));
                  Document queryDoc = reportQueryBuilder.buildQuery(refreshedReportDef.getLayoutDefinition(), reportMetadata);
                  XMLOutputter prettyPrinter = null;
                        
                  // Compact format with a three-space indent, written to standard output; an
                  // IOException from output lands in the empty catch below.
                  prettyPrinter = new XMLOutputter(Format.getCompactFormat().setIndent("   "));
                  prettyPrinter.output(queryDoc, System.out);
               }
            }
            else 
            {
               // With shouldDelete, column "columnname_2" is removed and the definition deleted;
               // commitChanges then runs whether or not shouldDelete is set.
               if(shouldDelete == true)
               {
                  testDefClone.getLayoutDefinition().getRootLevelDatasource().deleteColumnByName("columnname_2");
                  testDefClone.delete();
               }
               testDefClone.commitChanges();
            }
         }
         catch(CJException e) {}
         catch(IOException e) {}
      }
      else
      {
         
         try
         {
            // Same lookup-or-create flow as the trend branch, using the equipment report name and
            // clone source.
            CoreNode baseNode = wbs.getCurrentLocation().getSession().getExpectedNode("/");
                                  wbs.getCurrentLocation().getSession().getExpectedNode("/defs/reports");
            ReportDefinition testDefClone;
            boolean alreadyExisted = false;
            if(baseNode.hasChild("equipment_type_report_test"))
            {
               CoreNode reportDefinitionNode  = baseNode.getChild("equipment_type_report_test");
               testDefClone     = new ReportDefinition(reportDefinitionNode);
               alreadyExisted = true;
            }
            else
            {
               baseNode.evalToNode("/defs/reports/custom_clone_source_equipment");
               CoreReportNode report = (CoreReportNode)baseNode.createChild((short) 35, "equipment_type_report_test");
               report.setDefinition("custom_clone_source_equipment");
               report.setDisplayName("equipment_type_report_test");
               testDefClone     = new ReportDefinition(report);
               wbs.getCurrentLocation().getSession().commit();
            } 
            
            // Runs only for a report created just above; unlike the trend branch, datasource
            // restrictions are added and the query is always printed.
            if(alreadyExisted == false)
            {
               testDefClone.getLayoutDefinition().setReportHeader("THIS IS A TEST HEADER SET test");
               testDefClone.getLayoutDefinition().setShowHeaderDate(false);
               testDefClone.getLayoutDefinition().getRootLevelDatasource().setDatasourceSchemaRef("equipment");
               testDefClone.getLayoutDefinition().getRootLevelDatasource().setDatasourceValue("equipment");
   
               DatasourceLayout rootDatasource  = testDefClone.getLayoutDefinition().getRootLevelDatasource();
               // Adds the three display paths as datasource restrictions, one call per entry.
               for(int aye = 0; aye < sourceRestrictions.length; aye++)
                  rootDatasource.addSourceRestriction(sourceRestrictions[aye].value);
   
               rootDatasource.deleteColumnByName("column");
               rootDatasource.deleteColumnByName("column1");
   
               for(int i = 0; i < columnData.length; i++)
               {
                  PopulateColumnData(rootDatasource, columnData, i);
               }
               
               testDefClone.commitChanges();
               
               // The query here is built from testDefClone's own layout, without reading the
               // definition back from the node as the trend branch does.
               ReportMetadata reportMetadata = new CoreNodeReportMetaData(testDefClone.getLayoutDefinition(), wbs.getCurrentTreeLocation());
               ReportQueryBuilder reportQueryBuilder = new ReportQueryBuilder(Locale.ENGLISH ,new ValidatedSitesManager(false, wbs.getCurrentTreeLocation().getPath(), null));
               Document queryDoc = reportQueryBuilder.buildQuery(testDefClone.getLayoutDefinition(), reportMetadata);
               XMLOutputter prettyPrinter = null;
                     
               prettyPrinter = new XMLOutputter(Format.getCompactFormat().setIndent("   "));
               prettyPrinter.output(queryDoc, System.out);
            }
            else 
            {
               // With shouldDelete, the column "columnname_2" is removed, the definition is
               // deleted and the change committed, in that order.
               if(shouldDelete == true)
               {
                  testDefClone.getLayoutDefinition().getRootLevelDatasource().deleteColumnByName("columnname_2");
                  testDefClone.delete();
                  testDefClone.commitChanges();
               } 
               else
               {
                  // Without shouldDelete, a copy of columnData[4] ("Heating Valve") is appended.
                  // Each column in columnList is then printed, and the change is committed.
                  List columnList = testDefClone.getLayoutDefinition().getRootLevelDatasource().getColumnList();
                  DatasourceLayout rootDatasource  = testDefClone.getLayoutDefinition().getRootLevelDatasource();
                  PopulateColumnData(rootDatasource, columnData, 4);
                  
                  Iterator iter = columnList.iterator();
                  while(iter.hasNext())
                  {
                     ReportColumn nextColumn = (ReportColumn)iter.next();
                     DumpLayoutToStdout(rootDatasource, nextColumn);
                  }
                  testDefClone.commitChanges();
               }
            }
            
         }
         catch(CJException e) {}
         catch(IOException e) {}
      }
   }


   /**
    * Appends one column to rootDatasource and configures it from columnData[i]; i must be a valid
    * index into the array. The cell and the header share the same alignment. Every column gets a
    * 1-wide left border and a 2-wide bottom border in "#000000", a width of "1*" and proportional
    * units. The time window, restrictions, data type and display field come from the spec. The
    * finished column is then printed.
    */
   private static void PopulateColumnData(DatasourceLayout rootDatasource, ColumnMetaData[] columnData, int i) throws CJException
   {
      ReportColumn nextColumn = rootDatasource.add();
      // This value is replaced by the final setValueToDisplay call at the end of this method.
      nextColumn.setValueToDisplay("bogus-replace-me-below");   // placeholder, replaced below
      nextColumn.setHorizontalAlignment(columnData[i].halign);
      nextColumn.setVerticalAlignment(columnData[i].valign);
      nextColumn.setBorderWidth("left",   1);
      nextColumn.setBorderWidth("bottom", 2);
      nextColumn.setBorderColor("left",   "#000000");
      nextColumn.setBorderColor("bottom", "#000000");
      nextColumn.setHeaderBorderWidth("left",   1);
      nextColumn.setHeaderBorderWidth("bottom", 2);
      nextColumn.setHeaderBorderColor("left",   "#000000");
      nextColumn.setHeaderBorderColor("bottom", "#000000");
      nextColumn.setHeader(columnData[i].columnHeader);
      nextColumn.setHeaderHorizontalAlignment(columnData[i].halign);
      nextColumn.setHeaderVerticalAlignment(columnData[i].valign);
      nextColumn.setWidth("1*");
      nextColumn.setWidthUnits("proportional");
      // The time window is applied only when timeUnit is non-null. Of the shown specs, only the
      // expression column qualifies, getting "month" and "-2"; startTod and endTod are not applied
      // here.
      if(columnData[i].timeUnit != null)
      {
         nextColumn.setTimeUnit(columnData[i].timeUnit);
         nextColumn.setTimePeriod(columnData[i].timePeriod);
      }
      // Each restriction is passed as field name, value and the fixed "field-equals" predicate.
      // For example, the "Fan S/S Header" column gets three display-name restrictions: "Fan
      // Start/Stop", "Binary Input 7" and "Delete Me".
      if(columnData[i].rmd != null)
      {
         for(int j = 0; j < columnData[i].rmd.length; j++)
         {
            nextColumn.addSourceRestriction(columnData[i].rmd[j].fieldName, columnData[i].rmd[j].value, columnData[i].rmd[j].predicate);
         }
      }
      // Data type and display field are set last; for example "point" and "value" for a point
      // column, or "expression" and "" for the expression column.
      nextColumn.setTypeOfData(columnData[i].typeOfColumnData);
      nextColumn.setValueToDisplay(columnData[i].fieldName); // real value to display

      // dumpLayout is a constant true, so both checks below pass and each added column is printed
      // twice.
      boolean dumpLayout = true;
   
      if(dumpLayout)
         DumpLayoutToStdout(rootDatasource, nextColumn);
      if(dumpLayout)
         DumpLayoutToStdout(rootDatasource, nextColumn);
   }

   /**
    * Prints one block per call between start and end banner lines. The block holds the
    * datasource-wide restrictions and trend or time settings, then the given column's alignment,
    * borders, header, data type, width, order and display value. It ends with the column's time
    * window and its restrictions. Elements of both restriction lists are cast to String, so a
    * non-String element raises ClassCastException.
    */
   private static void DumpLayoutToStdout(DatasourceLayout rootDatasource, ReportColumn nextColumn) throws CoreNotFoundException
   {
      List sourceRestList   = rootDatasource.getSourceRestrictions();
      
      System.out.println("-------------------------- Start ReportLayout Values -----------------------");
      Iterator iterator = sourceRestList.iterator();
      while(iterator.hasNext())
      {
         String str = (String)iterator.next();
         System.out.println("StRestrict:" + str);
      }
      // Datasource trend and time settings come first; they are the same for every column printed
      // from one datasource.
      System.out.println("PerOrSampl:" + rootDatasource.getPeridoicOrSample());
      System.out.println("SampleType:" + rootDatasource.getSampleType());
      System.out.println("SamIntervl:" + rootDatasource.getPeriodicInterval());
      
      System.out.println("TimePeriod:" + rootDatasource.getTimePeriod());
      System.out.println("TimeUnits :" + rootDatasource.getTimeUnit());
      System.out.println("TimeBegin :" + rootDatasource.getBeginningTime());
      System.out.println("TimeEnd   :" + rootDatasource.getEndingTime());
      // Border values are read back for the "left" and "bottom" sides only, the two sides
      // PopulateColumnData sets.
      System.out.println("HorizAlign:" + nextColumn.getHorizontalAlignment());
      System.out.println("VertiAlign:" + nextColumn.getVerticalAlignment());
      System.out.println("L_borwidth:" + nextColumn.getBorderWidth("left"));
      System.out.println("B_borwidth:" + nextColumn.getBorderWidth("bottom"));
      System.out.println("L_borcolor:" + nextColumn.getBorderColor("left"));
      System.out.println("B_borcolor:" + nextColumn.getBorderColor("bottom"));
      System.out.println("L_headerbw:" + nextColumn.getHeaderBorderWidth("left"));
      System.out.println("B_headerbw:" + nextColumn.getHeaderBorderWidth("bottom"));
      System.out.println("L_headerbc:" + nextColumn.getHeaderBorderColor("left"));
      System.out.println("B_headerbc:" + nextColumn.getHeaderBorderColor("bottom"));
      System.out.println("HEADERTEXT:" + nextColumn.getHeader());
      System.out.println("HeadHAlign:" + nextColumn.getHeaderHorizontalAlignment());
      System.out.println("HeadVAlign:" + nextColumn.getHeaderVerticalAlignment());
      System.out.println("TypeOfData:" + nextColumn.getTypeOfData());
      System.out.println("Colu_Width:" + nextColumn.getWidth());
      System.out.println("Colum_Unit:" + nextColumn.getWidthUnits());
      System.out.println("Col__Order:" + nextColumn.getOrder());
      System.out.println("DisplayVal:" + nextColumn.getValueToDisplay());
      
      // The column's time window, including beginning and ending times, which PopulateColumnData
      // never sets.
      System.out.println("Time_Units:" + nextColumn.getTimeUnit());
      System.out.println("TimePeriod:" + nextColumn.getTimePeriod());
      System.out.println("TimeOfDayS:" + nextColumn.getBeginningTime());
      System.out.println("TimeOfDatE:" + nextColumn.getEndingTime());
      // The column's own restrictions, printed one per line after the datasource-level ones.
      List columnSourceRestList   = nextColumn.getSourceRestrictions();
      Iterator iterator1 = columnSourceRestList.iterator();
      while(iterator1.hasNext())
      {
         String str = (String)iterator1.next();
         System.out.println("ClRestrict:" + str);
      }
      System.out.println("-------------------------- End ReportLayout Values -------------------------");
   }
}
