/*
 * Writes an XML "pic-def" file that describes an equipment's CCN picture settings. run checks that
 * the request is a CcnPicDefService.Request and calls createCcnPicDefFile. It then hands the
 * observer either the file result or a failure result that wraps the exception, and any other
 * request type goes to serviceError. createPicDefElement reads CCN properties through the
 * equipment's connection and adds elements in a fixed order: pic-type, the decisions, then
 * equipment, metric-equipment and view.
 */
package com.callazo.salamander.renderer.services.ccn;

import com.callazo.salamander.api.equipmentbuilder.CcnPicProperties;
import com.callazo.salamander.api.equipmentbuilder.EBConstants;
import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.EngineeringOption;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.renderer.RendererObserver;
import com.callazo.salamander.renderer.RendererResult;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceProgress;
import com.callazo.salamander.renderer.services.ServiceResult;

import java.io.File;
import java.util.List;

import org.dom4j.Element;

/**
 * Implements Service interface for rendering CcnPicDefFile
 */
public class CcnPicDefService implements Service, EBConstants {
	private Type myType = Type.CCN;
	/**
	 * Holds the last Request passed to run, and it stays set after the run finishes; getRequest
	 * returns null before the first valid request.
	 */
	private Request myRequest;
	private boolean busy;

	/**
	 * Supplies only the names; the equipment and the output folder come from BaseRequest through
	 * getEquipment and getRendererFolder.
	 */
	public interface Request extends BaseRequest {
		String getPicDefName();			// name of the xml file to export to
		String getEnglishEquipmentName();
		String getMetricEquipmentName();
		String getViewName();
	}
	
	public CcnPicDefService() {
	}

	public void startup(RendererObserver observer) {
		observer.startingService(myType);
	}

	public void stop(RendererObserver observer) {	
	}

	public void run(BaseRequest baseRequest, ServiceProgress serviceProgress) {
        RendererObserver observer = baseRequest.getObserver();
        // Progress 0 is reported before the type check, so even a rejected request gets one
        // progress report.
        observer.reportProgress(baseRequest, 0, serviceProgress.getOverallComplete());
		busy = true;
		if(baseRequest instanceof Request) {
			myRequest = (Request) baseRequest;
			RendererResult result;
			// Any Exception from the connection, the XML build or the save becomes a CCN failure
			// result, and requestComplete still fires, so the observer hears back for every valid
			// Request.
			try {
				result = createCcnPicDefFile(myRequest);
			} catch (Exception e) {
				result = new ServiceResult(Type.CCN, "Failed to create Schematic", e);
			}

			baseRequest.setResult(result);
			observer.requestComplete(baseRequest);
		}
		else {
			Exception exception = new Exception("Class not supported " + baseRequest);
			String message = "incorrect request is being made to the SchematicService";
			RendererResult result = new ServiceResult(myType, message, exception);
			observer.serviceError(myType, result);
		}
		busy = false;
	}

	public boolean isBusy() {
		return busy;
	}

	public BaseRequest getRequest() {
		return myRequest;
	}

	public Type getType() {
		return myType;
	}

	private RendererResult createCcnPicDefFile(Request request) throws Exception {
        Element picDefElement = createPicDefElement(request.getEquipment(),
													request.getEnglishEquipmentName(),
													request.getMetricEquipmentName(),
                                                    request.getViewName());
		// Example: a renderer folder /out and the name ahu.xml give /out/ahu.xml on Unix; the
		// result returns this same path.
		String picDefPath = request.getRendererFolder().getAbsolutePath() +
			File.separator + request.getPicDefName();
		Dom4JUtility.saveElementToFile(picDefElement, picDefPath, false);

		return(new ServiceResult(Type.CCN, new File(picDefPath)));
	}

	private Element createPicDefElement(Equipment equipment,
										String englishEquipmentName,
										String metricEquipmentName,
										String viewName) {

		SalConnection connection = equipment.getConnection();
		Element picDefElement = Dom4JUtility.createDocument("pic-def");
		CcnPicProperties equipmentProperties = connection.getCcnProperties(equipment);

		Element picTypeElement = picDefElement.addElement("pic-type");
		picTypeElement.setText(equipmentProperties.getPicType());

		// Each selected ICE adds zero, one or two decisions: one for the ICE itself and one for
		// its selected engineering option, each only when isValidDecision is true.
		List<ICE> iceList = equipment.getSelectedIces(true);
		for (ICE ice : iceList) {
			CcnPicProperties iceProperties = connection.getCcnProperties(ice);
			Element decisionElement;

			// Decisions from each selected ICE
			if (iceProperties.isValidDecision()) {
				decisionElement = picDefElement.addElement("decision");
				writeCcnProperty(decisionElement, iceProperties);
			}

			// Selected engineering option decision, if valid
			if (ice.hasEngineeringOptions()) {
				EngineeringOption option = ice.getSelectedEngineeringOption();
				CcnPicProperties optionProperties = connection.getCcnProperties(option);
				if (optionProperties.isValidDecision()) {
					decisionElement = picDefElement.addElement("decision");
					writeCcnProperty(decisionElement, optionProperties);
				}
			}
		}

		// Added after all decisions, so these three elements always come last; the names are
		// lower-cased, so "AHU-1" is written as "ahu-1".
		Element englishEquipmentElement = picDefElement.addElement("equipment");
		englishEquipmentElement.setText(englishEquipmentName.toLowerCase());

		Element metricEquipmentElement = picDefElement.addElement("metric-equipment");
		metricEquipmentElement.setText(metricEquipmentName.toLowerCase());

		Element viewElement = picDefElement.addElement("view");
		viewElement.setText(viewName.toLowerCase());
		
		return picDefElement;
	}

	/**
	 * Adds table, point and value in that order and skips any field that StringUtility.isEmpty
	 * reports as empty, so a decision can have fewer than three children.
	 */
	private static void writeCcnProperty(Element decisionElement,
                                         CcnPicProperties ccnPicProperties) {
		// add table
		String tableName = ccnPicProperties.getTableName();
		if (!StringUtility.isEmpty(tableName)) {
			Element tableElement = decisionElement.addElement("table");
			tableElement.setText(tableName);
		}

		// add point
		String pointName = ccnPicProperties.getPointName();
		if (!StringUtility.isEmpty(pointName)) {
			Element pointElement = decisionElement.addElement("point");
			pointElement.setText(pointName);
		}

		// add value
		String value = ccnPicProperties.getData();
		if (!StringUtility.isEmpty(value)) {
			Element valueElement = decisionElement.addElement("value");
			valueElement.setText(value);
		}
	}
}
