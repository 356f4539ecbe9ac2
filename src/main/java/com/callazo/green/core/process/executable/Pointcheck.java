/*
 * Runs a developer command that moves point calibration data for the equipment node found on or
 * above the current node, with the first argument choosing export, show or import. Export hands
 * the equipment to CalibrationDataExporter. Show and import both build a CalibrationDataImporter
 * and load an XML file named from the equipment's definition and reference names in the product
 * base directory. Show then prints five preview lists, while import records audit details and
 * commits. Any exception is reported and the command returns 2; otherwise it returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.utility.CalibrationDataExporter;
import com.callazo.green.core.utility.CalibrationDataImporter;
import com.callazo.green.core.utility.ImportPreview;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class Pointcheck extends CoreBuiltinBase 
{
	/**
	 * Filled in by the static block below; usage reuses the help text from getHelp.
	 */
	public static CoreProcInfo info = new CoreProcInfo();
	public static CoreProcInfo getProcInfo() {return info;}

  /**
   * Replaced on each show or import run; export never touches it.
   */
  private CalibrationDataImporter importer = null;

	static
	{
		info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
		info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
		info.description = "\r\nPoint level checkout utility\r\n";
		info.usage = getHelp(CoreProcInfo.USERTYPE_NORMAL);
	}

	static String getHelp(CoreProcInfo.UserType type)
	{
		StringBuffer buf = new StringBuffer();
		// The export file name given here matches what createFileName builds for show and import,
		// so an exported file can be read back unchanged.
		buf.append("The pointcheck manual command allows exporting, importing, and commiting to the database point level calibration " +
                "data.\r\nExecute this command on or below an equipment node.\r\n\r\n" +
                "pointcheck export ............. Exports calibration data to a file in the install root named '<equipment definition name>__<equipment reference name>.xml'\r\n" +
                "pointcheck show   ............. Displays these list of points:  importable, inconsistent between XML and database, and duplicate database points\r\n" +
                "pointcheck import ............. Imports calibration data and commits it to the database.  Only commits changes from the points shown on the\r\n" +
                "                                importable points list.  All others are discarded ");
		return buf.toString();
	}

	@Override
	public int builtinMain()
	{
    // Checked before any argument is read so that each branch below can call findMyEquipment on
    // the current node.
    if (!verifyOnEquipmentNode())
    {
      stderr.println("You must be on or under an equipment node to use this command.");
      return 2; // error
    }

    // Null when no argument is given; then no branch matches and the method falls through to
    // return 0 after one blank line.
    String what = nextStringArg(null);
    crlf();
		try
        {
          if ("export".equals(what))
          {
            // The cast assumes the found equipment is a CoreEquipmentNode; if not, the
            // ClassCastException lands in the catch below and the command returns 2.
            CoreEquipmentNode eq = (CoreEquipmentNode) currentNode.findMyEquipment();
            CalibrationDataExporter exporter = new CalibrationDataExporter(eq);
            exporter.exportData();
          }
          else if ("show".equals(what))
          {
            CoreEquipmentNode eq = (CoreEquipmentNode) currentNode.findMyEquipment();
            importer = new CalibrationDataImporter(eq);
            // For example, definition name "AHU" and reference name "Unit1" give "AHU__Unit1.xml"
            // under the base directory.
            File file = createFileObject(createFileName(eq));
            // The file is loaded before the preview is fetched from the importer.
            importer.importData(file);
          	ImportPreview preview = importer.getImportPreview();
					  List<ImportPreview.UI_PointData> importablePoints = preview.getImportablePointsPreview();
					  List<ImportPreview.UI_PointData> duplicatePoints = preview.getDuplicatePointsPreview();
            List<ImportPreview.UI_PointData> ioTypeChangePoints = preview.getIO_TypeMismatchPoints();
            List<ImportPreview.UI_PointData> missingXmlPoints = preview.getMissingXmlPointsList();
            // The five lists are printed in this order below, each under its own heading.
            List<ImportPreview.UI_PointData> missingDbPoints = preview.getMissingDbPointsList();
            crlf();
            stdout.println( "IMPORTABLE POINTS");
            dump(importablePoints);

            crlf();
            stdout.println("DUPLICATE POINTS");
            dump(duplicatePoints);

            crlf();
            stdout.println("I/O TYPE CHANGE POINTS");
            dump(ioTypeChangePoints);

            crlf();
            stdout.println("MISSING XML POINTS");
            dump(missingXmlPoints);

            crlf();
            stdout.println("MISSING DB POINTS");
            dump(missingDbPoints);
          }
          else if ("import".equals(what))
          {
            CoreEquipmentNode eq = (CoreEquipmentNode) currentNode.findMyEquipment();
            importer = new CalibrationDataImporter(eq);
            File file = createFileObject(createFileName(eq));
            importer.importData(file);
            // Operator and audit texts are set before commit so the commit can record them.
            importer.setAuditLogInfo(getOperator(), "Import of point calibration data through manual commmand",
                                               "Import calibration data");
            importer.commit();
          }
						
					
				        // Reached for every argument word, including unknown ones, because no
				        // branch reports an unrecognised subcommand.
				        return 0;
				}
 		catch ( Exception e )
		{
		    // Covers failures from the equipment lookup, file loading and commit alike; all of
		    // them lead to the return 2 below.
		    showException( e );
		}

		return 2; // error
	}

  // Checks that an equipment node can be found on or above the current node; if not, tells the user
  // that this command only works there.
  private boolean verifyOnEquipmentNode()
  {
    try
    {
      currentNode.findMyEquipment();
      return true;
    }
    catch (CoreNotFoundException e)
    {
      stderr.println("You must be on or under an equipment node to use this command.");
      return false;
    }
  }

  /**
   * Prints each point as a block of fields, each showing its database value, then its XML value;
   * reference name is printed once because it has no old/new pair.
   */
  private void dump(List<ImportPreview.UI_PointData> pointData)
  {
    // An empty list still prints a line, so every heading in show has output beneath it.
    if (pointData.isEmpty())
    {
      stdout.println("no points");
      return;
    }
    Iterator<ImportPreview.UI_PointData> pointIt = pointData.iterator();
    while (pointIt.hasNext())
    {
      ImportPreview.UI_PointData point = pointIt.next();
      crlf();
			// The format line is repeated for every point, not just once per list.
			stdout.println("                      Format is <DB : XML>");
			stdout.println("Display name          " + point.getDisplayName().getOld() +" : "+ point.getDisplayName().getNew());
			stdout.println("Reference name        " + point.getRefName());
			stdout.println("Expander number       " + point.getExpanderNumber().getOld() +" : "+ point.getExpanderNumber().getNew());
			stdout.println("MB type               " + point.getMbType().getOld() +" : "+ point.getMbType().getNew());
			stdout.println("IO number             " + point.getIO_Number().getOld() +" : "+ point.getIO_Number().getNew());
			stdout.println("IO type               " + point.getIO_Type().getOld() +" : "+ point.getIO_Type().getNew());
			stdout.println("Minimum               " + point.getMinimum().getOld() +" : "+ point.getMinimum().getNew());
			stdout.println("Maximum               " + point.getMaximum().getOld() +" : "+ point.getMaximum().getNew());
			stdout.println("Offset/polarity       " + point.getOffsetPolarity().getOld() +" : "+ point.getOffsetPolarity().getNew());
			stdout.println("Resolution            " + point.getResolution().getOld() +" : "+ point.getResolution().getNew());
			stdout.println("Sensor/actuator type  " + point.getSensorActuatorType().getOld() +" : "+ point.getSensorActuatorType().getNew());
	    stdout.println("Checkout done         " + point.getCheckoutDone().getOld() +" : "+ point.getCheckoutDone().getNew());
			stdout.println("Checkout time         " + point.getCheckoutTime().getOld() +" : "+ point.getCheckoutTime().getNew());
			stdout.println("Checkout date         " + point.getCheckoutDate().getOld() +" : "+ point.getCheckoutDate().getNew());
			stdout.println("Checkout notation     " + point.getCheckoutNotation().getOld() +" : "+ point.getCheckoutNotation().getNew());
			stdout.println("Checkout operator     " + point.getCheckoutOperator().getOld() +" : "+ point.getCheckoutOperator().getNew());
    }
  }

  /**
   * Prints a blank line to separate sections and point blocks.
   */
  private void crlf()
  {
    stdout.println();
  }

  private File createFileObject(String fileName)
  {
    // Resolves the name against the absolute product base directory, independent of the process's
    // working directory.
    File file = new File(CJProductDirectories.getBaseDir().getAbsolutePath(), fileName);
    return file;
  }

  private String createFileName(CoreEquipmentNode eq)
  {
    String defName = eq.getDefinitionName();
    String refName = eq.getReferenceName();
    // A double underscore joins the two names, matching the file name given in the help text.
    return defName + "__" + refName + ".xml";
  }


}
