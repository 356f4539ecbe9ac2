package com.callazo.green.web.reports.enhancedreporting.layout;

import com.callazo.green.report.layout.DatasourceLayout;
import com.callazo.green.report.layout.FormatType;

/**
 * This interface defines the API to enumerate a report layout and corresponding datasources and columns.
 * It is intended to be used when dumping a report layout.
 */
public interface ReportLayoutInterface
{
   /** 
    *  This defines the entrypoint to a report and hence its root datasource.
    *  
    *  It should operate on enumerating an individual report layout
    */
   public DatasourceLayout     getRootLevelDatasource();

   /** Retrieves the Pageheight for a report
    * 
    * @return String     <h>1 to 792</h>
    */
   public String               getPageheight();
   
   /** Retrieves the page width for a report
    * @return String     <W>1 to 612</W>
    */
   public String               getPageWidth();  
   
   /** Retrieves the page format for a report
    * 
    * @return String     <B>landscape</B> or <b>portrait</b>
    */
   public String               getPageFormat();
   
   /** Retrieves the Page Orientation for a report
    *
    * @return String     <B>LANDSCAPE</B> or <b>PORTRAIT</b>
    */
   public String               getPageOrientation();
   
   /** Retrieves the Left margin for a report
    * @return Units or Blank
    */
   public String               getLeftMargin();
   
   /**  Retrieves the right margin for a report
    * @return Units or blank
    */
   public String               getRightMargin();
   
   /** Retrieves the top margin for a report
    * @return Units or blank
    */
   public String               getTopMargin();
   
   /** Retrieves the bottom margin for a report
    * @return units or blank
    */
   public String               getBottomMargin();

   /** Retrieves the font family
    * @return Options for LATIN = Courier, Helvetica, Times-Roman
    */
   public String               getFontFamily();

   /** Retrieves the font size
    *
    * @return recommend 6 to 20 
    */
   public String               getFontSize();
   
   /** Retrieves the font style for a report
    * @return Options for LATIN = Bold, Bold-Italic, Italic, Roman
    */
   public String               getFontStyle();

   /** Retrieves the font color for a report
    * 
    * @return HTML RGB (e.g. #FF0000)
    */
   public String               getFontColor();

   /** Retrieves true if the font is the Java default or false if set in the XML
    *
    * @return 'true' or 'false' 
    */
   public String               getFontIsDefault();
   
   /** Retrieves true if the font is embedded into the PDF or false if not.
    * 
    * @return 'true' if embedded into the PDF, or 'false' if not
    */
   public String               getFontIsEmbedded();
   
   /** Retrieves the units used for a report
    *
    **/
   public String               getUnits();
   
   /** Defines the unit types to be used for a report
    *
    * @param unitsType a units type from the following list. <ul>
    *       <li><b>decipoint</b> - dpt
    *       <li><b>tenths of a millimeter</b> - mm
    *       <li><b>hundredths of an inch</b> - in
    *       <li><b>centimeters</b> - cm
    *       </ul>
    *
    **/
   public void                 setUnits(String unitsType);

   /** Retrieves the report output type.
    * 
    * @return One of the following formats <ul>
    *       <li> <b>PDF</b>
    *       <li> <b>HTML</b>
    *       <li> <b>CSV</b></ul>
    */
   public FormatType           getReportType();
   
   /** Sets the report output type; set it before calling {@link #getReportType()}.
    * @param reportType
    */
   public void                 setReportType(FormatType reportType);   // report output type  pdf, xls, etc.
   
   /** Retrieves the custom class to use for this report class.
    * If set, the class must extend the base report class.
    * 
    * @return custom report Java class
    **/
   public String               getCustomClass();
   
   /** Sets the custom class for this report.
    * The class must be set to extend the base report class.
    * The class name should be fully qualified (e.g. com.callazo.report.mycustomreport)
    * 
    * @param customReportClass
    */
   public void                 setCustomClass(String customReportClass);
   
   /** Sets the report header
    * 
    * @param header String report header
    */
   public void                 setReportHeader(String header);
   
   /** Retrieves the report header
    *
    * @return String report header
    */
   public String               getReportHeader();
   
   /** Defines the page format
    * 
    * <ul>
    *    <li><b>Letter (8-1/2 x 11 US)</b>
    *    <li><b>Executive (7.25 x 10.5 US)</b>
    *    <li><b>Legal (8.5 x 14 US)</b>
    *    <li><b>Ledger (11 x 17 US)</b>
    *    <li><b>Tabloid (11 x 17 US)</b>
    *    <li><b>Arch B (12 x 18 US)</b>
    *    <li><b>Arch C (18 x 24 US)</b>
    *    <li><b>Arch D (24 x 36 US)</b>
    *    <li><b>Arch E (36 x 48 US)</b>
    *    <li><b>A0 (841 x 1189 mm ISO)</b>
    *    <li><b>A1 (594 x 841 mm ISO)</b>
    *    <li><b>A2 (420 x 594 mm ISO)</b>
    *    <li><b>A3 (297 x 420 mm ISO)</b>
    *    <li><b>A4 (210 x 297 mm ISO)</b>
    *    <li><b>A5 (148 x 210 mm ISO)</b>
    *    <li><b>A6 (105 x 148 mm ISO)</b>
    *    <li><b>A7 (74 x 105 mm ISO)</b>
    *    <li><b>A8 (52 x 74 mm ISO)</b>
    *    <li><b>A9 (37 x 52 mm ISO)</b>
    *    <li><b>A10 (26 x 37 mm ISO)</b>
    *    <li><b>B0 (1000 x 1414 mm ISO)</b>
    *    <li><b>B1 (707 x 1000 mm ISO)</b>
    *    <li><b>B2 (500 x 707 mm ISO)</b>
    *    <li><b>B3 (353 x 500 mm ISO)</b>
    *    <li><b>B4 (250 x 353 mm ISO)</b>
    *    <li><b>B5 (176 x 250 mm ISO)</b>
    *    <li><b>B6 (125 x 176 mm ISO)</b>
    *    <li><b>B7 (88 x 125 mm ISO)</b>
    *    <li><b>B8 (62 x 88 mm ISO)</b>
    *    <li><b>B9 (44 x 74 mm ISO)</b>
    *    <li><b>B10 (31 x 44 mm ISO)</b>
    *    <li><b>C0 (917 x 1297 mm ISO)</b>
    *    <li><b>C1 (648 x 917 mm ISO)</b>
    *    <li><b>C2 (458 x 648 mm ISO)</b>
    *    <li><b>C3 (324 x 458 mm ISO)</b>
    *    <li><b>C4 (229 x 324 mm ISO)</b>
    *    <li><b>C5 (162 x 229 mm ISO)</b>
    *    <li><b>C6 (114 x 162 mm ISO)</b>
    *    <li><b>C7 (81 x 114 mm ISO)</b>
    *    <li><b>C8 (57 x 81 mm ISO)</b>
    *    <li><b>C9 (40 x 57 mm ISO)</b>
    *    <li><b>C10 (28 x 40 mm ISO)</b>
    *    <li><b>Card 4 (6-3/4 x 4-3/4 US)</b>
    *    <li><b>Card 5 (4-5/8 x 6-3/8 US)</b>
    *    <li><b>Card 6 (3-3/8 x 4-5/8 US)</b>
    *    <li><b>Card 7 (2-3/4 x 3-3/8 US)</b>
    *    <li><b>4-Shot Photo</b> 
    *    <li><b>8-Shot Photo</b> 
    *    <li><b>Postcard</b> 
    *    <li><b>9 x 11 US Envelope</b>
    *    <li><b>10 x 13 US Envelope</b>
    *    <li><b>11 x 12 US Envelope</b>
    *    <li><b>14 1/2 x 11 US Envelope</b>
    *    <li><b>28 x 48 US</b> 
    *    <li><b>32 x 52 US</b> 
    *    <li><b>C Size Sheet</b> 
    *    <li><b>D Size Sheet</b> 
    *    <li><b>E Size Sheet</b> 
    *    <li><b>Italian Envelope</b> 
    *    <li><b>Monarch Envelope (3-7/8 x 7-1/2 US)</b>
    *    <li><b>6-3/4 US Envelope</b>
    *    <li><b>US Standard Fanfold (14-7/8 x 11 US)</b>
    *    <li><b>German Standard Fanfold (8-1/2 x 12 US)</b>
    *    <li><b>German Legal Fanfold (8-1/2 x 13.5 US)</b>
    *    <li><b>Envelope B4 (250 x 353 mm)</b>
    *    <li><b>Envelope B5 (176 x 250 mm)</b>
    *    <li><b>Envelope B6 (125 x 176 mm)</b>
    *    <li><b>Envelope C0 (917 x 1297 mm)</b>
    *    <li><b>Envelope C1 (648 x 917 mm)</b>
    *    <li><b>Envelope C2 (458 x 648 mm)</b>
    *    <li><b>Envelope C3 (324 x 458 mm)</b>
    *    <li><b>Envelope C4 (229 x 324 mm)</b>
    *    <li><b>Envelope C5 (162 x 229 mm)</b>
    *    <li><b>Envelope C6 (114 x 162 mm)</b>
    *    <li><b>Envelope C65 (114 x 229 mm)</b>
    *    <li><b>Envelope C7 (81 x 114 mm)</b>
    *    <li><b>Japanese Postcard (148 x 200 mm)</b>
    *    <li><b>JIS B0 Size (1030 x 1456 mm)</b>
    *    <li><b>JIS B1 Size (728 x 1030 mm)</b>
    *    <li><b>JIS B2 Size (515 x 728 mm)</b>
    *    <li><b>JIS B3 Size (364 x 515 mm)</b>
    *    <li><b>JIS B6 Size (128 x 182 mm)</b>
    * </ul>
    * @param reportPageFormat  String Page Format as defined above
    */
   public void setPageFormat(String reportPageFormat);
   /** Gets the test data file associated with this report layout.
    * @return filename
    */
   public String getTestdataFile();

}
