/*
 * Loads a conversion table from XML that links eikon microblocks and their properties to webctrl
 * ones, then answers name lookups and converts property values. The constructor parses the file
 * once. It reads the mapped-translations tables into a TranslationLord, then turns each microblock
 * element into one EikonWebctrlProperties object, stored under both its lowercased eikon name and
 * its lowercased webctrl name, plus any optional origin and extents offsets. Value conversion in
 * convertType runs three steps in a fixed order: trim a float suffix, apply the mapped
 * translation, then apply the coded translation.
 */
package com.callazo.logicbuilder.foundation.serialize.xeikonformat.utility;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

import java.awt.Point;
import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class ConversionLord {
	/**
	 * Both maps hold the same EikonWebctrlProperties objects, keyed by different lowercased names.
	 */
	private HashMap<String, EikonWebctrlProperties> eikonKeyedProperties;
	private HashMap<String, EikonWebctrlProperties> webctrlKeyedProperties;
	/**
	 * Keyed by the microblock's webctrl attribute exactly as written in the file, not lowercased,
	 * and null when that attribute is absent.
	 */
	private HashMap<String, OriginAndExtentsOffsets> offsetsMap;
	private TranslationLord translationLord;

	private static final String MICROBLOCK_ROOT = "microblocks";
	private static final String MICROBLOCK = "microblock";
	public static final String PROPERTY = "property";
	private static final String EIKON = "eikon";
	public static final String WEBCTRL = "webctrl";
	private static final String ATTRIBUTE = "attribute";
	private static final String MAPPED_TRANSLATION_ROOT = "mapped-translations";
	private static final String MAPPED_TRANSLATION = "mapped-translation";
	private static final String CODED_TRANSLATION = "coded-translation";
	private static final String PRE_PROCESS = "pre-process";
	private static final String POST_PROCESS = "post-process";
	private static final String TYPE = "type";
	public static final String FLOAT_TO_INTEGER_CODED_TRANSLATION = "float-to-integer";
	public static final String PREFIX_ZERO_CODED_TRANSLATION = "prefix-zero";
	public static final String ROUND_TO_FOUR_DECIMAL_CODED_TRANSLATION = "round-to-four-decimals";

	// offset sub-element
	public static final String OFFSETS = "offsets";
	public static final String ORIGIN_X = "origin-x";
	public static final String ORIGIN_Y = "origin-y";
	public static final String EXTENTS_X = "extents-x";
	public static final String EXTENTS_Y = "extents-y";

	/**
	 * The same instance is handed out for every microblock without offsets, so a caller that
	 * mutates it changes the result for all later lookups.
	 */
	public static final Point EMPTY_POINT = new Point(0, 0);

	/**
	 * Reads conversion.xml from the foundation resources directory.
	 */
	public ConversionLord() {
		initialize(new File(Foundation.RESOURCES_DIRECTORY, "conversion.xml"));
	}

	public ConversionLord(File conversionFile) {
		initialize(conversionFile);
	}

	/**
	 * The maps are created before parsing, so a file that fails to load leaves an object whose
	 * lookups find nothing rather than throwing. In that case translationLord stays null.
	 */
	private void initialize(File conversionFile) {
		eikonKeyedProperties = new HashMap<String, EikonWebctrlProperties>();
		webctrlKeyedProperties = new HashMap<String, EikonWebctrlProperties>();
		offsetsMap = new HashMap<String, OriginAndExtentsOffsets>();
		Element root;
		try {
			// Get a org.jdom.Document
			SAXBuilder saxBuilder = new SAXBuilder();
			// do not resolve external entities
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = saxBuilder.build(conversionFile);
			root = doc.getRootElement();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// first lets grab the mapped-translations element before we
		// enter the microblocks
		Element translationsRoot = root.getChild(MAPPED_TRANSLATION_ROOT);
		readTranslations(translationsRoot);

		Element microblocksRoot = root.getChild(MICROBLOCK_ROOT);
		Iterator iterator = microblocksRoot.getChildren(MICROBLOCK).iterator();
		while (iterator.hasNext()) {
			Element microblockElement = (Element) iterator.next();
			processMicroblockElement(microblockElement);
		}
	}

	/**
	 * Each child of mapped-translations becomes a Translations named by its name attribute, and
	 * each of that child's children adds one eikon-to-webctrl value pair in file order. A later
	 * table with the same name replaces the earlier one.
	 */
	private void readTranslations(Element translationsRoot) {
		translationLord = new TranslationLord();

		Iterator translationElementIterator = translationsRoot.getChildren().iterator();
		while (translationElementIterator.hasNext()) {
			Element translationsElement = (Element) translationElementIterator.next();
			String translationsName = translationsElement.getAttributeValue("name");
			Translations translations = new Translations(translationsName);
			Iterator valueIterator = translationsElement.getChildren().iterator();
			while (valueIterator.hasNext()) {
				Element valueElement = (Element) valueIterator.next();
				Translation translation = new Translation(valueElement.getAttributeValue("eikon"), valueElement.getAttributeValue("webctrl"));
				translations.add(translation);
			}

			translationLord.add(translationsName, translations);
		}
	}

	/**
	 * A later microblock with an already used eikon or webctrl name overwrites the earlier entry
	 * in that map. Properties are appended in file order, and that order is what
	 * getConversionInfos returns.
	 */
	private void processMicroblockElement(Element microblockElement) {
		String eikonMicroblockName = microblockElement.getAttributeValue(EIKON);
		String webctrlMicroblockName = microblockElement.getAttributeValue(WEBCTRL);
		EikonWebctrlProperties mbean = new EikonWebctrlProperties(eikonMicroblockName, webctrlMicroblockName);
		eikonKeyedProperties.put(mbean.getEikonMicroblockName(), mbean);
		webctrlKeyedProperties.put(mbean.getWebctrlMicroblockName(), mbean);

		Iterator iterator = microblockElement.getChildren(PROPERTY).iterator();
		while (iterator.hasNext()) {
			Element propertyElement = (Element) iterator.next();
			String eikonName = propertyElement.getAttributeValue(EIKON);
			String webctrlPath = propertyElement.getAttributeValue(WEBCTRL);
			String type = propertyElement.getAttributeValue(TYPE);
			String webctrlAttribute = propertyElement.getAttributeValue(ATTRIBUTE);
			String mappedTranslation = propertyElement.getAttributeValue(MAPPED_TRANSLATION);
			String codedTranslation = propertyElement.getAttributeValue(CODED_TRANSLATION);
			String preProcess = propertyElement.getAttributeValue(PRE_PROCESS);
			String postProcess = propertyElement.getAttributeValue(POST_PROCESS);
			mbean.setProperty(eikonName, new PathInstance(webctrlPath, webctrlAttribute), type, mappedTranslation, codedTranslation, preProcess, postProcess);
		}

		processOffsets(webctrlMicroblockName, microblockElement);
	}

	/**
	 * Microblocks without an offsets child get no entry, and the offset getters then return
	 * EMPTY_POINT. Each attribute read passes 0 as its fallback.
	 */
	private void processOffsets(String webctrlMicroblockName, Element microblockElement) {
		Element offsetsElement = microblockElement.getChild(OFFSETS);
		if (offsetsElement == null)
			return;

		int originX = JDomUtility.getAttributeAsInt(offsetsElement, ORIGIN_X, 0);
		int originY = JDomUtility.getAttributeAsInt(offsetsElement, ORIGIN_Y, 0);
		int extentsX = JDomUtility.getAttributeAsInt(offsetsElement, EXTENTS_X, 0);
		int extentsY = JDomUtility.getAttributeAsInt(offsetsElement, EXTENTS_Y, 0);
		OriginAndExtentsOffsets offsets = new OriginAndExtentsOffsets(originX, originY, extentsX, extentsY);
		offsetsMap.put(webctrlMicroblockName, offsets);
	}

	/**
	 * The microblock name is lowercased, but the property name is compared exactly, with case. An
	 * unknown microblock gives a null map entry, and the resulting exception is caught, so the
	 * caller gets null whether the microblock or the property is missing.
	 */
	public ConversionInfo convertPropertyToWebCtrl(String webctrlMicroblockName, String eikonPropertyName) {
		try {
			webctrlMicroblockName = webctrlMicroblockName.toLowerCase();
			EikonWebctrlProperties eikonWebctrlProperties = webctrlKeyedProperties.get(webctrlMicroblockName);
			return eikonWebctrlProperties.getTranslationInfo(eikonPropertyName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The property entries of a microblock in file order, or an empty list for a microblock not in
	 * the table (written to an .eiw file by the microblock writer).
	 */
	public List<ConversionInfo> getConversionInfos(String webctrlMicroblockName) {
		EikonWebctrlProperties eikonWebctrlProperties = webctrlKeyedProperties.get(webctrlMicroblockName.toLowerCase());
		if (eikonWebctrlProperties == null) {
			return new ArrayList<ConversionInfo>();
		}
		// This is the table's own list, not a copy, so changes made by a caller alter later
		// lookups.
		return eikonWebctrlProperties.info;
	}

	/**
	 * Lowercases before the lookup because all keys were lowercased when loaded. Returns null for
	 * an unknown name.
	 */
	public String convertMicroblockToWebctrl(String eikonMicroblockName) {
		eikonMicroblockName = eikonMicroblockName.toLowerCase();
		EikonWebctrlProperties eikonWebctrlProperties = eikonKeyedProperties.get(eikonMicroblockName);
		if (eikonWebctrlProperties == null) {
			return null;
		}
		return eikonWebctrlProperties.getWebctrlMicroblockName();
	}

	/**
	 * Same as convertMicroblockToWebctrl, but looks up by webctrl name and returns the eikon name.
	 */
	public String convertMicroblockToEikon(String webctrlMicroblockName) {
		webctrlMicroblockName = webctrlMicroblockName.toLowerCase();
		EikonWebctrlProperties eikonWebctrlProperties = webctrlKeyedProperties.get(webctrlMicroblockName);
		if (eikonWebctrlProperties == null) {
			return null;
		}
		return eikonWebctrlProperties.getEikonMicroblockName();
	}

	/**
	 * Allows a conversion between eikon and webctrl attribute types. 
	 *
	 * @param webctrlMicroblockName Name of webctrl microblock
	 * @param info ConversionInfo object
	 * @param value value from xeikon block
	 * @param xeikonType type from xeikon microblock
	 * @return "converted" value
	 */
	public String convertType(String webctrlMicroblockName, ConversionInfo info, String value, String xeikonType) {
		// only convert values of known microblocks
		EikonWebctrlProperties eikonWebctrlProperties = webctrlKeyedProperties.get(webctrlMicroblockName == null ? null : webctrlMicroblockName.toLowerCase());
		if (eikonWebctrlProperties != null) {
			String webCtrlType = info.getWebctrlType();
			// Only for an integer-like webctrl type combined with a FLOAT source. For example,
			// "12.0" becomes "12", while "12.5" keeps its fraction and passes on unchanged.
			if (webCtrlType != null && ("INT".equalsIgnoreCase(webCtrlType) || "UINT".equalsIgnoreCase(webCtrlType) || "ENUM".equalsIgnoreCase(webCtrlType)
					|| "ULONG".equalsIgnoreCase(webCtrlType) || "UBYTE".equalsIgnoreCase(webCtrlType)) && "FLOAT".equalsIgnoreCase(xeikonType)) {
				// some of the eikon blocks specify float notation but the webctrl destination is an
				// integer type.  In that case, lets just lose the .0
				if (value.endsWith(".0")) {
					value = value.substring(0, value.lastIndexOf(".0"));
				}
			}

			String mappedTranslation = info.getMappedTranslation();
			// The value must exactly match an eikon value in the named table. An unknown table
			// name or an unmatched value both end in the RuntimeException rather than passing the
			// raw value on.
			if (mappedTranslation != null) {
				String newValue = translationLord.get(mappedTranslation, value);
				if (newValue == null) {
					throw new RuntimeException("Unable to translate Eikon value (" + value + ") for " + webctrlMicroblockName + " (mapped translation type: " + mappedTranslation + ")");
				}
				value = newValue;
			}

			String codedTranslation = info.getCodedTranslation();
			// Runs last, so it operates on the value produced by any mapped translation.
			value = translateViaCode(codedTranslation,value);
		}
		return value;
	}

	/**
	 * Allows a conversion between eikon and webctrl attribute types. Conversion is
	 * based on a coded translation.
	 *
	 * @param codedTranslation name of the coded translation, may be null
	 * @param value value from xeikon block
	 * @return "converted" value
	 */
	private String translateViaCode(String codedTranslation, String value) {
		// Unknown or null translation names return the value unchanged. Unparseable numbers for
		// the float-based translations throw NumberFormatException to the caller.
		if (codedTranslation == null) {
			return value;
		}
		if (codedTranslation.equals(FLOAT_TO_INTEGER_CODED_TRANSLATION)) { // float-to-integer
			float floatValue = Float.parseFloat(value);
			// The cast truncates toward zero, so "3.9" gives "3" and "-3.9" gives "-3".
			int integer = (int) floatValue;
			return Integer.toString(integer);
		}
		if (codedTranslation.equals(PREFIX_ZERO_CODED_TRANSLATION)) { // prefix-zero
			// For example, "5" becomes "05". No length check is made, so "05" becomes "005".
			return "0" + value;
		}
		if (ROUND_TO_FOUR_DECIMAL_CODED_TRANSLATION.equals(codedTranslation)) { // round-to-four-decimals
			// The value is parsed as a float, so precision beyond float is lost before rounding.
			// For example, "1.234567" formats as "1.2346" with the default DecimalFormat rounding.
			float floatValue = Float.parseFloat(value);
			// The instance uses the default locale, so the decimal separator in the result follows
			// that locale. Grouping is turned off so large values carry no thousands separators.
			NumberFormat numberFormat = NumberFormat.getNumberInstance();
			numberFormat.setGroupingUsed(false);
			numberFormat.setMaximumFractionDigits(4);
			return numberFormat.format(floatValue);
		}

		return value;
	}

	/**
	 * Holds the property rows for one microblock pair. Both names are stored lowercased to match
	 * the case-insensitive lookups in the outer class.
	 */
	private class EikonWebctrlProperties {
		private String eikonMicroblockName;
		private String webctrlMicroblockName;
		private List<ConversionInfo> info = new ArrayList<ConversionInfo>();

		public EikonWebctrlProperties(String eikonMicroblockName, String webctrlMicroblockName) {
			// The eikon name is required here, because toLowerCase on a missing attribute throws
			// during loading.
			this.eikonMicroblockName = eikonMicroblockName.toLowerCase();
			if (webctrlMicroblockName != null) {
				this.webctrlMicroblockName = webctrlMicroblockName.toLowerCase();
			} else {
				// A microblock without a webctrl attribute is registered under its eikon name in
				// the webctrl map as well.
				this.webctrlMicroblockName = this.eikonMicroblockName;
			}
		}

		/**
		 * Linear scan that stops at the first row whose eikon path equals the name, with case.
		 * Later duplicates are never returned, and null means no match.
		 */
		private ConversionInfo getTranslationInfo(String eikonPropertyName) {
			ConversionInfo conversionInfo = null;
			Iterator<ConversionInfo> iterator = info.iterator();
			while (iterator.hasNext() && conversionInfo == null) {
				conversionInfo = iterator.next();
				if (!conversionInfo.eikonPath.equals(eikonPropertyName)) {
					conversionInfo = null;
				}
			}
			return conversionInfo;
		}

		public void setProperty(String eikon, Path webctrlPath, String type, String mappedTranslation, String codedTranslation, String preProcess, String postProcess) {
			info.add(new ConversionInfo(eikon, webctrlPath, type, mappedTranslation, codedTranslation, preProcess, postProcess));
		}

		public String getEikonMicroblockName() {
			return eikonMicroblockName;
		}

		public String getWebctrlMicroblockName() {
			return webctrlMicroblockName;
		}

	}

	/**
	 * One property row from the file: the eikon property name, the webctrl path and attribute, the
	 * webctrl type, and the optional translation and process names, any of which may be null.
	 */
	public class ConversionInfo {
		private Path webctrlPath;
		private String webctrlType; // type for webctrl
		private String eikonPath;
		private String mappedTranslation;
		private String codedTranslation;
		private String preProcess;
		private String postProcess;

		public ConversionInfo(String eikonPath, Path webctrlPath, String webctrlType, String mappedTranslation, String codedTranslation, String preProcess, String postProcess) {
			super();
			this.codedTranslation = codedTranslation;
			this.eikonPath = eikonPath;
			this.webctrlPath = webctrlPath;
			this.webctrlType = webctrlType;
			this.mappedTranslation = mappedTranslation;
			this.preProcess = preProcess;
			this.postProcess = postProcess;
		}

		public String getEikonPath() {
			return eikonPath;
		}

		public String getWebctrlType() {
			return webctrlType;
		}

		public Path getWebctrlPath() {
			return webctrlPath;
		}

		public String getMappedTranslation() {
			return mappedTranslation;
		}

		public String getCodedTranslation() {
			return codedTranslation;
		}

		public String getPreprocess() {
			return preProcess;
		}

		public String getPostProcess() {
			return postProcess;
		}
	}

	/**
	 * One value pair from a mapped-translation table.
	 */
	private class Translation {
		String eikon;
		String webctrl;

		public Translation(String eikon, String webctrl) {
			this.eikon = eikon;
			this.webctrl = webctrl;
		}

		public String getEikonValue() {
			return eikon;
		}

		public String getWebctrlValue() {
			return webctrl;
		}
	}

	private class Translations {
		String name;
		List<Translation> translations = new ArrayList<Translation>();

		public Translations(String name) {
			this.name = name;
		}

		public void add(Translation value) {
			translations.add(value);
		}

		/**
		 * Returns the webctrl value of the first pair, in file order, whose eikon value matches
		 * exactly, or null when none matches.
		 */
		public String getValue(String eikonValue) {
			for (Translation nextValue : translations) {
				if (nextValue.eikon.equals(eikonValue))
					return nextValue.webctrl;
			}
			return null;
		}
	}

	/**
	 * Named value tables, filled once while loading and read by convertType.
	 */
	private class TranslationLord {
		private Map<String, Translations> translationsMap = new HashMap<String, Translations>();

		public void add(String name, Translations translations) {
			translationsMap.put(name, translations);
		}

		public Translations get(String name) {
			return translationsMap.get(name);
		}

		/**
		 * Returns null both for an unknown table name and for an unmatched value. convertType
		 * treats both the same way.
		 */
		public String get(String name, String eikonValue) {
			Translations translations = translationsMap.get(name);
			if (translations == null)
				return null;
			return translations.getValue(eikonValue);
		}
	}

	/**
	 * The key is used exactly as given, without lowercasing, so it must match the spelling of the
	 * webctrl attribute in the file. Unknown names get EMPTY_POINT.
	 */
	public Point getOriginOffset(String webctrlDefinitionName) {
		OriginAndExtentsOffsets originAndExtentsOffsets = offsetsMap.get(webctrlDefinitionName);
		if (originAndExtentsOffsets == null)
			return EMPTY_POINT;
		// Returns the stored Point itself, so changes made by a caller persist in the table.
		return originAndExtentsOffsets.originOffset;
	}

	/**
	 * Same lookup rules as getOriginOffset, for the extents offset.
	 */
	public Point getExtentsOffset(String webctrlDefinitionName) {
		OriginAndExtentsOffsets originAndExtentsOffsets = offsetsMap.get(webctrlDefinitionName);
		if (originAndExtentsOffsets == null)
			return EMPTY_POINT;
		return originAndExtentsOffsets.extentsOffset;
	}

	/**
	 * Pairs the two offsets read from a microblock's offsets element.
	 */
	private class OriginAndExtentsOffsets {
		private Point originOffset;
		private Point extentsOffset;

		public OriginAndExtentsOffsets(int originOffsetX, int originOffsetY, int extentsOffsetX, int extentsOffsetY) {
			originOffset = new Point(originOffsetX, originOffsetY);
			extentsOffset = new Point(extentsOffsetX, extentsOffsetY);
		}
	}
}
