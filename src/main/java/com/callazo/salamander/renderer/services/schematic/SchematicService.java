/*
 * Produces a schematic file for predefined equipment in Visio, DXF or SVG form and reports the
 * outcome to the request's observer. run accepts only SchematicService.Request objects.
 * createSchematicFile checks the schematic type and catches failures itself, sending them to
 * serviceError and also returning them as the result. getSchematic picks software points for
 * interface equipment and hardware points otherwise, then asks the matching generator for the
 * schematic text, which getSchematicFile writes to disk. For specification output, file names are
 * numbered until a name that does not exist is found.
 */
package com.callazo.salamander.renderer.services.schematic;

import com.callazo.green.common.FileNameUtils;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.FileUtility;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.SchematicType;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;
import com.callazo.salamander.renderer.services.schematic.dxf.DxfParser;
import com.callazo.salamander.renderer.services.schematic.svg.SvgGenerator;
import com.callazo.salamander.renderer.services.schematic.visio.VisioSchematic;

import java.io.File;

public class SchematicService implements Service
{

	private Service.Type myType = Service.Type.SCHEMATIC;
	private Request myRequest;
	private boolean busy;

	@Override
	public void startup(RendererObserver observer)
	{
		observer.startingService(myType);
	}

	@Override
	public void stop(RendererObserver observer)
	{
		// Nothing to cleanup here.
	}

	@Override
	public void run(BaseRequest request, ServiceProgress progress)
	{

		RendererObserver observer = request.getObserver();

		observer.reportProgress(request, 0, progress.getOverallComplete());

		busy = true;
		if(request instanceof Request)
		{
			// Kept as the current request; getFileToSave reads makeForSpecification from this
			// field.
			myRequest = (Request) request;
			RendererResult result;
			try
			{
				result = createSchematicFile(myRequest);
			}
			catch(Exception ex)
			{
				result = new ServiceResult(Service.Type.SCHEMATIC, "Failed to create Schematic", ex);
			}
			request.setResult(result);

			observer.requestComplete(request);
		}
		else
		{
			Exception ex = new Exception("Class not supported " + request);
			String msg = "incorrect request is being made to the SchematicService";
			RendererResult result = new ServiceResult(Service.Type.SCHEMATIC, msg, ex);
			observer.serviceError(myType, result);
		}
		busy = false;
	}

	@Override
	public boolean isBusy()
	{
		return busy;
	}

	@Override
	public BaseRequest getRequest()
	{
		return myRequest;
	}

	@Override
	public Type getType()
	{
		return myType;
	}

	private RendererResult createSchematicFile(Request myRequest) throws Exception
	{
		RendererResult result;
		try
		{
			SchematicType type = myRequest.getSchematicType();
			switch(type)
			{
				case visio:
				case dxf:
				case svg:
					result = getSchematicFile(myRequest);
					break;
				default:
					throw new Exception("Unsupported Schematic File Type " + type);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			result = new ServiceResult(Service.Type.SCHEMATIC, "Unable to create schematic file.", ex);
			// A failure is reported to serviceError here and also returned, so run still attaches
			// it and calls requestComplete.
			myRequest.getObserver().serviceError(Service.Type.SCHEMATIC, result);
		}

		return result;
	}

	private String getSchematic(Request request) throws Exception
	{
		String schematicAsString = null;

		Equipment equipment = request.getEquipment();
		String type = equipment.getType();
		PointList userPoints;

		// Equipment types ending in "interface" use the user software points, and all others use
		// the user hardware points.
		if(type.endsWith("interface"))
		{
			userPoints = equipment.getUserSoftwarePoints();
		}
		else
		{
			userPoints = equipment.getUserHardwarePoints();
		}

		switch(request.getSchematicType())
		{

			case visio:
				// Visio and DXF are generated with the last flag true and SVG with false; only
				// Visio also takes the remove-job-builder-shapes setting.
				VisioSchematic schematic = new VisioSchematic(request.getConnection(), equipment, userPoints, request.makeForSpecification(), true);
				schematicAsString = schematic.getSchematic(request.shouldRemoveJobBuilderShapes());
				break;
			case dxf:
				DxfParser dxfParser = new DxfParser();
				schematicAsString = dxfParser.getSchematic(request.getConnection(), equipment, userPoints, request.makeForSpecification(), true);
				break;
			case svg:
				SvgGenerator imageGenerator = new SvgGenerator();
				schematicAsString = imageGenerator.getSchematic(request.getConnection(), equipment, userPoints, request.makeForSpecification(), false);
				break;
			default:
				break;
		}

		return schematicAsString;
	}

	private RendererResult getSchematicFile(Request request) throws Exception
	{

		Equipment equipment = request.getEquipment();
		RendererResult result;
		// User-defined equipment gets a failure result without an exception, and nothing is
		// written.
		if(!equipment.isPredefined())
		{
			result = new ServiceResult(Service.Type.SCHEMATIC, "Cannot create a schematic for user-defined equipment", null);
		}
		else
		{
			String schematicAsString = getSchematic(request);
			// A null string, whether from a generator or from a type with no case, ends with a
			// failure result naming the equipment type.
			if(schematicAsString == null)
			{
				result = new ServiceResult(Service.Type.SCHEMATIC, "Unable to find schematic images for " + equipment.getTypeDisplayName(), null);
				return result;
			}

			File fileToSave = getFileToSave(request.getDestinationFile());

			StringUtility.saveString(schematicAsString, fileToSave);
			if(request.getDestinationFile().exists())
			{
				result = new ServiceResult(Service.Type.SCHEMATIC, fileToSave);
			}
			else
			{
				result = new ServiceResult(Service.Type.SCHEMATIC, "Unable to create schematic.", new Exception("Unable to create schematic."));
			}

		}
		return result;
	}


	private File getFileToSave(File requestedFile)
	{
		// Only specification output avoids existing files; the recursion renames until it finds a
		// name that does not exist, for example pump, then pump.2, then pump.3.
		if(myRequest.makeForSpecification())
		{
			if(!requestedFile.exists())
			{
				return requestedFile;
			}
			else
			{
				File newFile = incrementNumberInFileName(requestedFile);
				return getFileToSave(newFile);
			}
		}
		else
		{
			return requestedFile;
		}
	}

	private File incrementNumberInFileName(File file)
	{
		char dotChar = '.';
		// A name with no dot gets ".2"; a name like "pump.2" becomes "pump.3". If the text after the
		// last dot is not an integer, the whole name is kept and ".2" is appended.
		int numberToAppend = 2;
		String fileNameWithoutExtension = FileUtility.removeExtension(file);
		int dotIndex = fileNameWithoutExtension.lastIndexOf(dotChar);
		if(dotIndex > -1)
		{
			String numberString = fileNameWithoutExtension.substring(dotIndex + 1);
			try
			{
				int currentNumber = Integer.parseInt(numberString);
				numberToAppend = currentNumber + 1;
				fileNameWithoutExtension = fileNameWithoutExtension.substring(0, dotIndex);
			}
			catch(NumberFormatException ex)
			{
				// Not a number: keep the whole name and append ".2".
			}
		}

		// The new file sits in the same parent folder and keeps the original file's extension
		// after the number.
		return new File(file.getParentFile(), fileNameWithoutExtension + dotChar + numberToAppend + FileNameUtils.getExtension(file));
	}

	/**
	 * Schematic-specific request settings on top of BaseRequest; makeForSpecification also
	 * switches on the numbered file naming in getFileToSave.
	 */
	public interface Request extends BaseRequest
	{
		public SchematicType getSchematicType();

		public boolean shouldRemoveJobBuilderShapes();

		public boolean makeForSpecification();
	}

}
