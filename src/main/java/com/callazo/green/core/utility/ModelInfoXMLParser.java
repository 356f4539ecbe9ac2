package com.callazo.green.core.utility;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Parse the bacnetdefs.xml to create ModelInfo objects.
 */
public class ModelInfoXMLParser 
{
	public static final String VALUE_ATTRIBUTE = "value";
	private static final String REFERENCE_NAME_ATTRIBUTE = "reference-name";
	
	private DriverInfoXMLParser dInfoParser;
	
	/**
	 * Defaults to alc; the public constructor switches it to oem or carrier by product family, and
	 * the package constructor overwrites it with the vendor passed in.
	 */
	DeviceDefinition.Vendor vendor = DeviceDefinition.Vendor.alc;
	
	Element rootElement;
	
	public ModelInfoXMLParser(CJProduct.Family devType)
	{
		if(devType == CJProduct.Family.OEM_FDT)
			vendor = DeviceDefinition.Vendor.oem;
		else if(devType == CJProduct.Family.IVU_FDT)
			vendor = DeviceDefinition.Vendor.carrier;
		
		// The file is read once here, so every later getListFromDriver call works on this
		// in-memory tree rather than rereading the file.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		try 
		{
			SAXParser sp = spf.newSAXParser();
			SAXReader reader = new SAXReader(sp.getXMLReader());
			// Validation is off, so a file that does not match its DTD is still loaded as long as
			// it is well formed.
			reader.setValidation(false);
			File bacnetDefsFile = new File(CJProductDirectories.getResourcesDir(), "xmlfiles/bacnetdefs.xml");
			rootElement = getRootElement(reader, bacnetDefsFile);
		} 
		catch (ParserConfigurationException | SAXException | DocumentException e) {
			// Any parser setup or read failure becomes an unchecked exception, so construction
			// either fully succeeds or throws.
			throw new CJRuntimeException("failed to build  ModelNameXMLParser", e);
		} 
	}
	
	/**
	 * 
	 * @param reader - reader to read XML
	 * @param bDefsFile - XML file to be read
	 * @param vendor - Vendor of the devices.
	 */
	ModelInfoXMLParser(SAXReader reader, File bDefsFile, DeviceDefinition.Vendor vendor)
	{
		try
		{
			rootElement = getRootElement(reader, bDefsFile);
			// Set only after the read succeeds; on failure the constructor throws and the instance
			// is never seen.
			this.vendor = vendor;
		}
		catch(DocumentException e)
		{
			throw new CJRuntimeException("failed to build  ModelNameXMLParser", e);
		}
	}

	/**
	 * Get model info for a driver
	 * 
	 * @param driverPath  path of the driver
	 * @return A list of model info objects. 
	 */
	public List<ModelInfo> getListFromDriver(String driverPath)
	{
		// Replaced on every call, so getMaxCP afterwards answers for the most recently requested
		// driver only.
		dInfoParser = new DriverInfoXMLParser(driverPath, vendor);
		
		List<ModelInfo> modelInfos;
		try 
		{
			modelInfos =  mineRoot(driverPath);
		} 
		catch (Exception e) {
			modelInfos = new ArrayList<ModelInfo>();
		}
		return modelInfos;
	}
	
	/**
	 * Returns 0 until getListFromDriver has been called at least once.
	 */
	public int getMaxCP(String modelname)
	{
		if(dInfoParser != null)
		{
			return dInfoParser.getMaxCp(modelname);
		}
		return 0;
	}
	
	private Element getRootElement(SAXReader reader, File xmlFile) throws DocumentException
	{
		return reader.read(xmlFile).getRootElement();
	}

	private List<ModelInfo> mineRoot(String driverPath) 
	{										   
		List<ModelInfo> modelInfoList = new ArrayList<ModelInfo>();
		
		
		// Check that we have at least one thing
		if (rootElement.hasContent() == false)
			return modelInfoList;
		
		for (Object obj : rootElement.content())
		{
			if (obj instanceof Element == false)
				continue;
			
			Element element = (Element) obj;
			
			processVendors(driverPath, modelInfoList, element);
		}
		
		return modelInfoList;
	}

	private void processVendors(String driverPath, List<ModelInfo> modelInfoList, Element element) {
		// Check if Tag name is "VENDOR" and reference matches our vendor
		if (!"VENDOR".equals(element.getName()))
			return;
		// Vendor match ignores case, so reference-name "ALC" matches vendor alc; a missing
		// attribute never matches.
		if (!vendor.toString().equalsIgnoreCase(element.attributeValue(REFERENCE_NAME_ATTRIBUTE)))
			return;
		
		for (Object vdrContentObject: element.content())
		{
			// skip text and other non-element content
			if (vdrContentObject instanceof Element == false)
				continue;
	
			Element dirElement = (Element) vdrContentObject;
		
			// Only the first directory element is processed
			if ("DIR".equals(dirElement.getName())) // names are case sensitive
			{
				processDeviceTypes(driverPath, modelInfoList, dirElement);
				return;
			}
		}
	}

	/**
	 * Expects two levels below DIR: device type elements, then devices; deeper nesting is not
	 * searched.
	 */
	private void processDeviceTypes(String driverPath, List<ModelInfo> modelInfoList, Element dirElement) 
	{
		// Iterate thru the device types
		for (Object deviceTypeObj: dirElement.content())
		{
			if (deviceTypeObj instanceof Element==false)
				continue;
			
			Element deviceTypeElement = (Element) deviceTypeObj;

			for (Object deviceObj : deviceTypeElement.content())
			{
				if (deviceObj instanceof Element) {
					processDevice(driverPath, modelInfoList, (Element)deviceObj);
				}
			}
		}
	}

	// Process a device of possibly interest
	private void processDevice(String driverPath, List<ModelInfo> modelInfoList, Element deviceObj)
	{
		// check if device is BHWRDDEF or BHWDDEF 
        if ("BHWRDDEF".equals(deviceObj.getName()) || "BHWDDEF".equals(deviceObj.getName()) ) {
        	
        	Optional<Element> infoOptional = findChild(deviceObj, "info");
        	
        	if (infoOptional.isEmpty()) {
        		return;
        	}
        	
        	// look for 'model_name' type
        	Element infoElement = infoOptional.get();

        	Optional<Element> modelNameOptional = findChild(infoElement, "model_name");
        	
        	if (modelNameOptional.isEmpty()) {
        		return;
        	}
        	
        	Element modelNameElement = modelNameOptional.get();
			
			// search for "default_driver_name" type
        	Optional<Element> driverNameOptional = findChild(infoElement, "default_driver_name");
        	if (driverNameOptional.isEmpty())
                return;
        	Element driverNameElement = driverNameOptional.get();
        	
			//Get the family part from driver name -> drv_trane_369 -> drv_trane
			String driverName = driverPath;
			
			// For "drv_trane_369" this gives "drv_trane". A path lacking "drv_" makes indexOf -1
			// and substring throws, which getListFromDriver turns into an empty list.
			String start = driverName.substring(driverName.indexOf("drv_"),driverName.lastIndexOf('_'));
			// is this the driver we are looking for?
			if (driverNameElement.attributeValue(VALUE_ATTRIBUTE).contains(start) == false)
				return;
			
			//create the ModelInfo object and populate it
			ModelInfo mInfo = new ModelInfo();
			
			mInfo.setModelName(modelNameElement.attributeValue(VALUE_ATTRIBUTE));
			mInfo.setDefaultDriverName(driverNameElement.attributeValue(VALUE_ATTRIBUTE));
			
			// Valid here because getListFromDriver creates dInfoParser before mining.
			int maxCP = dInfoParser.getMaxCp(mInfo.getModelName());
			mInfo.setMaxCps(maxCP);

			modelInfoList.add(mInfo);
		}
	}

	/**
	 * Returns the first direct child with the given reference-name; a child without that attribute
	 * throws a NullPointerException.
	 */
	private Optional<Element> findChild(Element parent, String refName) {
		for (Iterator<Element> it = parent.elementIterator(); it.hasNext(); )
		{
			Element child = it.next(); 
			
			if (child.attributeValue(REFERENCE_NAME_ATTRIBUTE).equals(refName))
				return Optional.of(child);
		}
		return Optional.empty();
	}
}
