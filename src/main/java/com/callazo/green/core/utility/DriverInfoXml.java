/*
 * Reads driver metadata from an XML document and answers questions about the driver's models,
 * limits, firmware, networks and vendor ids. The XML comes either from a driver package on disk or
 * from a stream. The constructor keeps the root's reference-name and access-type and detaches the
 * driver_info and models children, and every later lookup walks those two subtrees by
 * reference-name attribute. Limit and firmware values are taken from the model chosen with
 * setModel when it has them, and otherwise from driver_info. So setModel must run first if
 * model-specific values are to win. The per-model network and vendor lookups take the model name
 * as an argument and have no fallback.
 */
package com.callazo.green.core.utility;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileNameUtils;
import com.callazo.green.common.RefName;
import com.callazo.green.common.foundation.permissions.SupportedVendors;
import com.callazo.green.common.foundation.permissions.VendorId;
import com.callazo.green.core.data.configurable.ConfigurableBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class DriverInfoXml implements DriverModelInfo
{
    private static final String REFERENCE_NAME_ATTRIBUTE = "reference-name";
    private static final String ACCESS_TYPE_ATTRIBUTE = "access-type";
    private static final String VALUE_ATTRIBUTE = "value";
    private static final String DRIVER_INFO = "driver_info";
    private static final String MODELS = "models";
    private static final String FIRMWARE = "firmware";
    private static final String VENDOR_ID = "vendor_id";
    private static final String LIMITS = "limits";
    private static final String MAX_CPS = "max_cps";
    private static final String DRIVER_EXT = ".driver";
    private static final String XML_EXT = ".xml";
    private static final String SUPPORTED_NETWORKS = "supported_networks";

    /**
     * Detached driver_info subtree and the fallback source for every model-or-default lookup; null
     * when the root has no such child.
     */
    private Element driverInfoElem;
    /**
     * Detached models subtree whose DIR children describe one model each; its presence alone makes
     * hasModels true.
     */
    private Element modelsElem;
    /**
     * Model chosen by setModel; null until then, or when the name matched no model, in which case
     * lookups use driver_info only.
     */
    private Element modelElem;

    private String definitionName;
    private String accessType;

    /**
     * Reads the driver info from an external driver file. This will load the "&lt;driver name&gt;.xml" file found in
     * the driver package.
     *
     * @param driverName name of the driver package. A ".driverx" package is looked for first, then a ".driver"
     *                   package.
     * @return driver info
     * @throws IOException if the driver was not found or could not be parsed
     */
    public static DriverInfoXml createFromDriverName(String driverName) throws IOException
    {
        File driverFile = getDriverFile(driverName);
        Element root = readXmlFromDriverFile(driverFile);
        return new DriverInfoXml(root);
    }

    /**
     * Reads the driver info from a driver.xml stream.
     *
     * @param driverXml the driver.xml stream
     * @return driver info
     * @throws IOException if the driver info could not be parsed
     */
    public static DriverInfoXml createFromDriverXmlStream(InputStream driverXml) throws IOException
    {
        Element root = readXmlFromStream(driverXml);
        return new DriverInfoXml(root);
    }

    private static File getDriverFile(String driverName) throws IOException
    {
        File driverFile;
        try
        {
            // DriverUtility gives null when neither a .driverx nor a .driver could be installed;
            // both that case and its CJException become IOException, so callers see one failure
            // type.
            driverFile = DriverUtility.getDriverFile(driverName);
            if (driverFile == null)
                throw new IOException("Driver file not found for " + driverName);
            return driverFile;


        }
        catch (CJException e)
        {
            throw new IOException("Driver file not found for " + driverName, e);
        }
    }

    public DriverInfoXml(Element root)
    {
        // Start with root element
        definitionName = root.attributeValue(REFERENCE_NAME_ATTRIBUTE);
        // A root without access-type reports "none" rather than null.
        accessType = root.attributeValue(ACCESS_TYPE_ATTRIBUTE, "none");

        // Children are found by their reference-name attribute, ignoring case, not by element
        // name.
        driverInfoElem = getChildByPath(root, DRIVER_INFO);
        // detach takes the element out of the root's tree, so the fields hold standalone subtrees.
        if (driverInfoElem != null)
            driverInfoElem = (Element)driverInfoElem.detach();

        modelsElem = getChildByPath(root, MODELS);
        if (modelsElem != null)
            modelsElem = (Element)modelsElem.detach();
    }

    public void setModel(String modelName)
    {
        // The field is overwritten even when the result is null, so an unknown or null name clears
        // any earlier selection.
        modelElem = getModelElem(modelName);
    }

    @Override
    public boolean hasModels()
    {
        return modelsElem != null;
    }

    @Override
    public Map<String, String> getModelNamesByChannelAndType(String deviceType)
    {
        ConfigurableBase.ModelInformation selectedModelInfo = new ConfigurableBase.ModelInformation();

        // Product channels and model vendors together form the allowed list, so a model is listed
        // if any of its vendor ids appears in either.
        List<String> supportedChannels = CJProduct.getSupportedChannels();
        supportedChannels.addAll(CJProduct.getSupportedModelVendors());
        return getModelNames(supportedChannels, deviceType);
    }

    @Override
    public String getDefinitionName()
    {
        return definitionName;
    }

    @Override
    public String getAccessType()
    {
        return accessType;
    }

    @Override
    public Map<String, String> getModelNames(List<String> channelsSupported)
    {
        // An empty device type turns the device-type filter off.
        return getModelNames(channelsSupported, "");
    }

    /**
     * Gets model names based on channel and device type (if provided)
     * @param channelsSupported List of supported channels
     * @param selectedDeviceType Optional device type to filter by
     * @return List of the actual model names
     */
    @Override
    public Map<String, String> getModelNames(List<String> channelsSupported, String selectedDeviceType)
    {
        if (!hasModels())
            return Map.of();

        try
        {
            // Only direct DIR children of models are taken as models.
            List<Element> modelNodes = getElements(modelsElem, "DIR");
            Map<String, String> modelNameList = new HashMap<>(modelNodes.size());
            for (Element modelElem : modelNodes)
            {
                String model = getAttribute(modelElem, VALUE_ATTRIBUTE);
                // The vendor id comes from the model's firmware/vendor_id or else from
                // driver_info's; if neither exists, getAttribute throws and the whole call returns
                // an empty map rather than a partial one.
                String vendorId = getAttribute(locateInModelOrDefault(modelElem, FIRMWARE, VENDOR_ID), VALUE_ATTRIBUTE);
                // With no path names the lookup returns the model element itself, so device-type
                // is read from the DIR element's own attribute.
                String deviceType = getAttribute(locateInModelOrDefault(modelElem), "device-type");
                SupportedVendors supportedVendors = new SupportedVendors(vendorId);

                for (VendorId supportedVendorId : supportedVendors.getVendorIds())
                {
                    // If several vendor ids of one model qualify, each put overwrites the previous
                    // one, so the model maps to the last qualifying id; a repeated model value
                    // likewise keeps the last DIR's entry.
                    if (channelsSupported.contains(supportedVendorId.getId()) && sameDeviceType(selectedDeviceType, deviceType))
                        modelNameList.put(model, supportedVendorId.getId());
                }
            }
            return modelNameList;
        }
        catch (CJException e)
        {
            return Collections.emptyMap();
        }
    }

    @Override
    public int getMinimumRamRequired() throws CJException
    {
        // min_ram_required under limits, model first and then driver_info; a missing value
        // attribute or non-numeric text makes parseInt throw NumberFormatException, which is not a
        // CJException.
        String attribute = getAttribute(locateInModelOrDefault(LIMITS, "min_ram_required"), VALUE_ATTRIBUTE);
        return Integer.parseInt(attribute);
    }

    @Override
    public String getCompatibleTypesValue() throws CJException
    {
        return getAttribute(locateInModelOrDefault(LIMITS, "compatible_product_types"), VALUE_ATTRIBUTE);
    }

    @Override
    public String getManifestFileName() throws CJException
    {
        // Three-level path firmware, manifest_file, file_name, resolved in the model before
        // driver_info.
        return getAttribute(locateInModelOrDefault(FIRMWARE, "manifest_file", "file_name"), VALUE_ATTRIBUTE);
    }

    @Override
    public int getMaxCps() throws CJException
    {
        // Same model-then-default rule and the same parsing as getMinimumRamRequired.
        String attribute = getAttribute(locateInModelOrDefault(LIMITS, MAX_CPS), VALUE_ATTRIBUTE);
        return Integer.parseInt(attribute);
    }

    /**
     * An empty filter or a model with an empty or missing device-type matches anything.
     */
    private boolean sameDeviceType(String selectedDeviceType, String deviceType)
    {
        if (selectedDeviceType == null || selectedDeviceType.isEmpty() || deviceType == null || deviceType.isEmpty()) {
            return true;
        }
        // Unlike the reference-name lookups, this comparison is case-sensitive.
        return selectedDeviceType.equals(deviceType);
    }

    private List<Element> getElements(Element elem)
    {
        return elem.elements();
    }

    private List<Element> getElements(Element elem, String type)
    {
        return elem.elements(type);
    }

    private Element locateInModelOrDefault(String... names)
    {
        return locateInModelOrDefault(modelElem, names);
    }

    private Element locateInModelOrDefault(Element modelElem, String... names)
    {
        // Example: if the selected model has limits/max_cps, that element is used; if it lacks it,
        // driver_info's limits/max_cps is used; null when neither has it.
        Element child = null;

        // Start from model if found
        if (modelElem != null)
            child = getChildByPath(modelElem, names);

        // But fall back to driver info if not found there
        if (child == null)
            child = getChildByPath(driverInfoElem, names);

        return child;
    }

    private Element getChildByPath(Element parent, String... names)
    {
        // Each name descends one level, and with no names the parent itself is returned; any
        // missing step makes the whole result null.
        Element child = parent;
        for (String name : names)
        {
            child = getChildByReferenceName(child, name);
            if (child == null)
                return null;
        }
        return child;
    }

    private Element getChildByReferenceName(Element parent, String name)
    {
        List<Element> children = getElements(parent);
        for (Element child : children)
        {
            // A child without reference-name gives null, which equalsIgnoreCase treats as no
            // match; the first matching child wins.
            String refName = child.attributeValue(REFERENCE_NAME_ATTRIBUTE);
            if (name.equalsIgnoreCase(refName))
                return child;
        }
        return null;
    }

    private Element getModelElem(String modelName)
    {
        if (!hasModels() || modelName == null)
            return null;

        List<Element> children = getElements(modelsElem, "DIR");
        for (Element child : children)
        {
            // The first DIR whose value equals the name, ignoring case, is chosen.
            String model = child.attributeValue(VALUE_ATTRIBUTE);
            if (modelName.equalsIgnoreCase(model))
                return child;
        }

        return null;
    }

    private String getAttribute(Element elem, String attributeName) throws CJException
    {
        // Only a missing element throws; a present element lacking the attribute returns null.
        if (elem == null)
            throw new CJException("Failed to find " + VALUE_ATTRIBUTE);
        return elem.attributeValue(attributeName);
    }

    private static Element readXmlFromDriverFile(File file) throws IOException
    {
        String driverName = FileNameUtils.removeExtension(file);
        // A .driverx package is a zip holding <name>.driver, which is itself a zip; a plain
        // .driver is read directly. These extension checks are case-sensitive.
        if (file.getName().endsWith(".driverx"))
        {
            // It is a .driverx file
            try (ZipFile driverxZipFile = new ZipFile(file))
            {
                // The nested .driver entry is streamed without extraction, and parsing finishes
                // inside the try, so the ZipFile is closed only afterwards.
                ZipEntry driverEntry = driverxZipFile.getEntry(driverName + DRIVER_EXT);
                if (driverEntry == null)
                    throw new IOException(file.getName() + " is not a valid .driverx file");
                return readXmlFromDriverFile(driverName, driverxZipFile.getInputStream(driverEntry));
            }
        }
        else if (file.getName().endsWith(DRIVER_EXT))
        {
            try (InputStream stream = new FileInputStream(file))
            {
                return readXmlFromDriverFile(driverName, stream);
            }
        }
        throw new IOException(file.getName() + " is not a " + DRIVER_EXT + " or .driverx file");
    }

    private static Element readXmlFromDriverFile(String driverName, InputStream driverZipStream) throws IOException
    {
        // Every occurrence of the discovered-driver suffix text is removed, so the XML entry name
        // is built from the bare driver name.
        driverName = driverName.replace(RefName.DISCOVERED_DRIVER_SUFFIX.toString(), "");
        ZipInputStream driverStream = new ZipInputStream(driverZipStream);

        ZipEntry entry;
        // Entries are scanned in order for an exact, case-sensitive <name>.xml. After getNextEntry
        // the ZipInputStream yields only that entry's bytes, so it can go straight to the parser.
        while ((entry = driverStream.getNextEntry()) != null)
        {
            if (entry.getName().equals(driverName + XML_EXT))
                return readXmlFromStream(driverStream);
        }
        throw new IOException(driverName + " is not a valid " + DRIVER_EXT + " file");
    }

    private static Element readXmlFromStream(InputStream driverStream) throws IOException
    {
        SAXReader reader = null;
        try
        {
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            reader = new SAXReader(parser.getXMLReader());
            // Secure processing is on and any DOCTYPE declaration is rejected, so a document
            // containing one fails to parse.
            reader.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setValidation(false);
            return reader.read(driverStream).getRootElement();
        }
        catch (Exception e)
        {
            // Any failure, whether building the parser or reading the document, surfaces as this
            // single IOException.
            throw new IOException("Failed to create xml parser for " + DriverInfoXml.class.getSimpleName() + ".");
        }
    }

    private Element getSupportedPortsElement(String modelName)
    {
        // Looks only in the named model, with no fallback to driver_info, and ignores the model
        // chosen by setModel.
        return getChildByPath(getChildByPath(getModelElem(modelName), LIMITS), SUPPORTED_NETWORKS);
    }

    private Element getVendorIdElement(String modelName)
    {
        // Same model-only lookup, along firmware and then vendor_id.
        return getChildByPath(getChildByPath(getModelElem(modelName), FIRMWARE), VENDOR_ID);
    }

    @Override
    public List<MediaType> getSupportedNetworks(String modelName) throws CJException
    {
        Element supportedNetworksElement;
        try
        {
            supportedNetworksElement = getSupportedPortsElement(modelName);
        }
        catch (Exception e)
        {
            // Any exception from the lookup is rethrown as CJException carrying only its message.
            throw new CJException(e.getMessage());
        }
        if (supportedNetworksElement == null)
            throw new CJException("Supported networks node was not found in driver info XML.");

        // The value is split on single spaces and empty pieces are dropped, so "A  B" gives ["A",
        // "", "B"] and then two entries through MediaType.fromString.
        return Arrays.stream(supportedNetworksElement.attributeValue(VALUE_ATTRIBUTE)
                        .split(" "))
                .filter(networkType -> !networkType.isEmpty())
                .map(MediaType::fromString)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> getVendorIds(String modelName) throws CJException
    {
        Element vendorIdElement;
        try
        {
            vendorIdElement = getVendorIdElement(modelName);
        }
        catch (Exception e)
        {
            throw new CJException(e.getMessage());
        }
        if (vendorIdElement == null)
            throw new CJException("Vendor ID node was not found in driver info XML.");

        // Split on commas without trimming: "1,,2" becomes ["1", "", "2"] and then ["1", "2"],
        // while "1, 2" keeps " 2" with its space.
        return Arrays.stream(vendorIdElement.attributeValue(VALUE_ATTRIBUTE)
                .split(","))
                .filter(vendorId -> !vendorId.isEmpty())
                .collect(Collectors.toList());
    }
}
