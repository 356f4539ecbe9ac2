/*
 * Builds and reuses cjv style elements from a stack of style context that callers grow and shrink
 * while walking input elements. Each push adds a rule name, a preset property map or an ignore
 * marker. On a request, the current stack plus a type string becomes a lookup key; the first time
 * a key is seen, a style element is built by merging the properties of each stack entry, bottom to
 * top, and added to the static traits element, and later requests with an equal key get the same
 * id. Rules parsed from input files are looked up before the base rules, which are loaded from a
 * serialized map chosen by locale and regenerated from CSS sheets if reading fails. Callers must
 * pair each push with removeComboInfo, and the bottom body entry is never popped.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.io.IOUtils;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * The class responsible for
 * 1) parsing the input files' style rules and storing them with the base styles from fpnorm.styles or fplarge.styles
 * 2) Generating output cjv style elements from the combination of those input file and base rules
 */
public class StyleManager implements IStyleManager
{
	/**
	 * Directory under the xml files directory that holds both serialized style maps and the CSS
	 * sheets they are built from.
	 */
	static final File jsp2cjvDir = new File(CJProductDirectories.getXmlfilesDir(), "xsl/lvl5/jsp2cjv");
	static final File serializedStyles = new File(jsp2cjvDir, "fpnorm.styles"); 
	/**
	 * Used instead of fpnorm.styles when the default locale is zh_tw, zh, ja or ko.
	 */
	static final File serializedLgStyles = new File(jsp2cjvDir, "fplarge.styles");
		
	/**
	 * Source sheets for StyleSerializer, paired by array index with the serialized files.
	 */
	static final File lgStyleSheet = new File(jsp2cjvDir, "graphics_controlstyles_lg.css");
	static final File styleSheet = new File(jsp2cjvDir, "graphics_controlstyles.css");
	
	/**
	 * Only argument main accepts; it regenerates both serialized files with stack traces printed.
	 */
	static final String serializeStylesCommand = "-serializeStyles";
	
	/**
	 * Receives every style element generated by retrieveStyleId.
	 */
	private final Element staticTraitsRef;
	/**
	 * Maps gql control names to the rule names pushed for them.
	 */
	private static final Map controlStartMap;
	/**
	 * Holds Strings (rule names and "."-prefixed classes), property Maps and IgnorePreviousCombos
	 * markers; the constructor pushes the body style name as the bottom entry.
	 */
	private final Stack combos;
	private final Map combosUsed = new HashMap(); 	//map of <List of String or Map, String>.  For each particular combination,
													//there will only ever be one generated style
													//Key: The style chain exactly as it appeared, followed by the type,
													//Value: The id of the generated style
	private Map base;  // map of <String, Style>; the base styles by style name
	/**
	 * HTML tag name to preset properties, pushed only when no stored rule has that tag name.
	 */
	private static final Map genericWrapperHtmlStyles;
	/**
	 * Insertion order is kept; entries here win over base entries with the same name.
	 */
	private final Map fromInput = new LinkedHashMap(); // the styles parsed from the input
	/**
	 * The setter accepts only 1 to 7.
	 */
	private int baseFontSize = 3;
	
	//Commonly used styles
	static final private Map BOLD =Collections.unmodifiableMap(StyleUtilities.parsePropertyString("font-weight: bold;"));
	static final private Map ITALIC = Collections.unmodifiableMap(StyleUtilities.parsePropertyString("font-style: italic;"));
	static final private Map MONOSPACE = Collections.unmodifiableMap(StyleUtilities.parsePropertyString(
			"font-size: 13px; font-family: Monospaced; "));
	static final private Map UNDERLINED = Collections.unmodifiableMap(StyleUtilities.parsePropertyString("text-decoration: underline;"));
	static final private Map EMPTY = Collections.unmodifiableMap(new HashMap());
	
	private static final String BODY = "body";

	/**
	 * Set from base after loading, and used when no rule named body is found at style time.
	 */
	private GenericStyle bodyStyle;

	/**
	 * Marker whose instances compare by identity, so each pushed marker yields a key of its own;
	 * when met while building a style, it discards the attributes gathered from lower entries.
	 */
	private class IgnorePreviousCombos
	{
		
	}

	static 
	{
		// Built in order because the heading loop needs BOLD and the other shared maps to exist
		// already.
		Map tempMap;
		//Maps control element names to the style rule names pushed onto the Stack. Other elements are pushed onto
		//the Stack as preset property Maps or as Strings
		tempMap = new HashMap();
		tempMap.put("gql:charstr", StyleUtilities.CHARSTR);
		tempMap.put("gql:number", StyleUtilities.NUMBER);
		tempMap.put("gql:minsec", StyleUtilities.DURATION);
		tempMap.put("gql:droplist", StyleUtilities.DROPLIST);
		tempMap.put("gql:date", StyleUtilities.DATE);
		tempMap.put("gql:time", StyleUtilities.TIME);
		tempMap.put("gql:textarea", StyleUtilities.TEXTAREA);
		tempMap.put("gql:bacnetoid", StyleUtilities.BACNETOID);
		tempMap.put("gql:imagearealabel", StyleUtilities.IMAGEAREALABEL);
		
		controlStartMap = Collections.unmodifiableMap(tempMap);
		
		//combo map must be in .lower case only
		Map monospaceItalicCombo = new HashMap();
		monospaceItalicCombo.putAll(MONOSPACE);
		monospaceItalicCombo.putAll(ITALIC);
		
		tempMap = new HashMap();
		tempMap.put("p", EMPTY);
		tempMap.put("span", EMPTY);
		tempMap.put("a", EMPTY);
		tempMap.put("nobr", EMPTY);
		tempMap.put("b", BOLD);
		tempMap.put("strong", BOLD);
		tempMap.put("cite", ITALIC);
		tempMap.put("dfn", ITALIC);
		tempMap.put("em", ITALIC);
		tempMap.put("i", ITALIC);
		tempMap.put("code", MONOSPACE);
		tempMap.put("kbd", MONOSPACE);
		tempMap.put("samp", MONOSPACE);
		tempMap.put("tt", MONOSPACE);
		tempMap.put("u", UNDERLINED);
		// Monospace and italic properties merged into one map for the var tag.
		tempMap.put("var", Collections.unmodifiableMap(monospaceItalicCombo));
		tempMap.put("th", Collections.unmodifiableMap(StyleUtilities.parsePropertyString("font-size: 16px; font-weight: bold;")));
		HashMap fontSizeMap = new HashMap();
		fontSizeMap.put("font-size", "/*big*/");
		tempMap.put("big", Collections.unmodifiableMap(fontSizeMap));
		fontSizeMap = new HashMap();
		fontSizeMap.put("font-size", "/*small*/");
		tempMap.put("small", Collections.unmodifiableMap(fontSizeMap));
		
		// h1 gets Size.absoluteSizes index 5 and h6 index 0; for example i=2 reads index 4.
		for(int i=1; i<=6; i++)
		{
			HashMap headingMap = new HashMap();
			headingMap.putAll(BOLD);
			headingMap.put("font-size", 
					Size.absoluteSizes.get(6-i));
			tempMap.put("h"+i, Collections.unmodifiableMap(headingMap));
		}
		
		genericWrapperHtmlStyles = Collections.unmodifiableMap(tempMap);
	}

	/**
	 * loadBaseRules must run first because it sets bodyStyle, whose name becomes the stack's
	 * bottom entry; a base map with no body entry leaves bodyStyle null and makes the push throw.
	 */
	public StyleManager(Element staticTraits, Locale defaultLocale)
	{
		this.staticTraitsRef = staticTraits;
		combos = new Stack();
		loadBaseRules(defaultLocale);
		combos.push(bodyStyle.getName());
	}
	
	/* (non-Javadoc)
	 * @see com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager#storeRules(java.lang.String)
	 */
	public void storeRules(String input)
	{
		StyleUtilities.storeRules(input, fromInput, base);
	}
	
	/* (non-Javadoc)
	 * @see com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager#storeRules(java.io.File)
	 */
	public void storeRules(File input)
	{
		// Only the display styles extracted from the file are parsed as rules.
		StringBuffer content = StyleUtilities.extractDisplayStyles(input);
		storeRules(content.toString());
	}
	
	/* (non-Javadoc)
	 * @see com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager#retrieveStyleIdForText()
	 */
	public String retrieveStyleIdForText()
	{
		return retrieveStyleId(".text");
	}
	
	/**
	 * With the stack [body, ".header"] and type ".text", the key is [body, ".header", ".text"];
	 * list equality compares entries, so property maps match by content.
	 */
	private String retrieveStyleId(String type)
	{
		List currentCombo = Collections.unmodifiableList(combos);
		List comboCopy = new ArrayList();
		comboCopy.addAll(currentCombo);
		comboCopy.add(type);
		
		if(combosUsed.containsKey(comboCopy))
		{
			return (String)combosUsed.get(comboCopy);
		}
		else
		{
			Element style = OutputElementUtilities.generateCjvElement("style");
			String id = OutputElementUtilities.generateId("style");
			style.setAttribute("id", id);
			
			// A separate copy is stored because comboCopy loses its last entry next; without it
			// the stored key would change and later lookups would miss.
			combosUsed.put(new ArrayList(comboCopy), id);
			
			// Only the stack entries are passed on, while the type selects the part of multipart
			// styles.
			String tag = (String)comboCopy.remove(comboCopy.size()-1); //the type appended last
			appendStyleAttributes(style, comboCopy, tag);
			
			staticTraitsRef.addContent(style);
			
			return id;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager#retrieveStyleIdForControl(org.jdom.Element)
	 */
	public String retrieveStyleIdForControl(Element element)
	{
		// Only gql elements can be styled here.
		if(!element.getNamespace().equals(InputElementUtilities.GQL))
			throw new IllegalArgumentException("Element "+element.getName()+" not allowed for retrieveStyleIdForControl");
		
		// Counts the entries pushed here: one for the element when it pushes one, and one more
		// when there is a category attribute. The loop below pops that many so the stack is left
		// as the caller had it.
		int addedCombos = combos.size();
		pushElementInfo(element);
		addedCombos = combos.size() - addedCombos;
		
		String categoryName = element.getAttributeValue("category");
		if(categoryName!=null)
		{
			addedCombos++;
			pushInfo("."+categoryName);
		}
		// The type is the element's extended name, not ".text".
		String id = retrieveStyleId(InputElementUtilities.getExtendedElementName(element));
		
		for(; addedCombos>0; addedCombos--)
			removeComboInfo();
		
		return id;
	}
	
	/* (non-Javadoc)
	 * @see com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager#pushClassInfo(java.lang.String)
	 */
	public void pushClassInfo(String styleClass)
	{
		pushInfo("."+styleClass);
	}
	
	/* (non-Javadoc)
	 * @see com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager#pushCategoryInfo(java.lang.String)
	 */
	public void pushCategoryInfo(String categoryName)
	{
		// A category is pushed the same way as a class.
		pushClassInfo(categoryName);
	}
	
	/* (non-Javadoc)
	 * @see com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager#pushStyleProperties(java.lang.String)
	 */
	public void pushStyleProperties(String propertyString)
	{
		pushInfo(StyleUtilities.parsePropertyString(propertyString));
	}
	
	/* (non-Javadoc)
	 * @see com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager#pushIgnoreAbove()
	 */
	public void pushIgnoreAbove()
	{
		pushInfo(new IgnorePreviousCombos());
	}
	
	/* (non-Javadoc)
	 * @see com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager#pushElementInfo(org.jdom.Element)
	 */
	public void pushElementInfo(Element element)
	{
		String extName = InputElementUtilities.getExtendedElementName(element);
		if(element.getNamespace().equals(InputElementUtilities.GQL))
		{
			//the hard-coded styles should be applied based on the input
			if(controlStartMap.containsKey(extName))
			{
				String ruleStart = (String) controlStartMap.get(extName);
				// A rule start ending in a hyphen, such as "x-", is pushed as "x".
				if(ruleStart.endsWith("-"))
					ruleStart = ruleStart.substring(0, ruleStart.length()-1);
				pushInfo(ruleStart);
			}
		}
		else if(element.getNamespace().equals(Namespace.NO_NAMESPACE))
		{
			// A stored rule named after the tag beats the preset map, and an unknown tag pushes
			// its name, which finds no rule later and adds nothing; elements in other namespaces
			// push nothing.
			if(fromInput.containsKey(extName) ||
					base.containsKey(extName) ||
					!genericWrapperHtmlStyles.containsKey(extName))
				pushInfo(extName);
			else
				pushInfo(genericWrapperHtmlStyles.get(extName));
		}
	}
	
	/* (non-Javadoc)
	 * @see com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager#removeComboInfo()
	 */
	public void removeComboInfo()
	{
		// Keeps the bottom body entry, so surplus pops do nothing.
		if(combos.size()>1)
			combos.pop();
	}

	/**
	 * Each stack entry becomes its own property map, handed to StylePropertyHandler one property
	 * at a time, so lower entries are written before higher ones.
	 */
	private void appendStyleAttributes(Element cjvStyle, List currentCombo, String type)
	{
		List previousMultiparts = new ArrayList();

		//for this combination, get the style from the styleManager and append it
		for(Iterator iterator = currentCombo.iterator(); iterator.hasNext(); )
		{
			Map outputProperties = new HashMap();
			Object next = iterator.next();
			if(next instanceof Map)
				outputProperties.putAll((Map)next);
			else if(next instanceof IgnorePreviousCombos)
			{	
				//remove all previous attributes, only keeping the ID, if present
				List attributes = cjvStyle.getAttributes();
				// Clears the attributes set by earlier entries, keeping the id that
				// retrieveStyleId already set.
				for(Iterator iter = attributes.iterator(); iter.hasNext(); )
				{
					Attribute attr = (Attribute) iter.next();
					if(!attr.getName().equals("id"))
						iter.remove();
				}
				//then append "body" style to the now empty element
				GenericStyle bodyStyle = retrieveStyleByName(BODY);
				if(bodyStyle == null)
					bodyStyle = this.bodyStyle;
				
				outputProperties.putAll(bodyStyle instanceof MultipartStyle ? 
						((MultipartStyle)bodyStyle).getOutputPropertyMap(type) : 
						bodyStyle.getOutputPropertyMap());
			}
			else //assume it is a string
			{	
				// Lower-casing means ".Header" and ".header" find the same rule.
				String name = ((String)next).toLowerCase();
				
				GenericStyle style = retrieveStyleByName(name);
				if(style == null)
					continue;
				else if(style instanceof MultipartStyle)
				{
					// Before its properties are read, each multipart style calls compareToBase
					// with every multipart style met earlier in this combination.
					for(Iterator previousMultipartStyleIter = previousMultiparts.iterator();
								previousMultipartStyleIter.hasNext(); )
					{
						GenericStyle previousStyle = (GenericStyle) previousMultipartStyleIter.next();
						style.compareToBase(previousStyle);						
					}
					previousMultiparts.add(style);
				}
				outputProperties.putAll(style instanceof MultipartStyle ? 
						((MultipartStyle)style).getOutputPropertyMap(type) : 
							style.getOutputPropertyMap());					
			}		
			
			for(Iterator iter = outputProperties.entrySet().iterator(); iter.hasNext(); )
			{
				Map.Entry entry = (Map.Entry) iter.next();
				appendStyleAttribute(cjvStyle, (String)entry.getKey(), (String)entry.getValue());
			}	
		}
	}

	/**
	 * Looks in the input rules first and then the base rules, returning null when neither has the
	 * name.
	 */
	private GenericStyle retrieveStyleByName(String name)
	{
		GenericStyle style = (GenericStyle) fromInput.get(name);
		if(style == null)
		{
			style = (GenericStyle) base.get(name);
		}
		else if(base.containsKey(name))
		{
			//if both are present, only write the differences
			style.compareToBase((GenericStyle)base.get(name));
		}
		//if style is still null, it is just not there
		return style;
	}

	private void appendStyleAttribute(Element style, String propertyName, String propertyValue) {
		StylePropertyHandler.getInstance().appendCjvProperty(style, propertyName, propertyValue);
	}

	private void pushInfo(Object adjInfo)
	{
		combos.push(adjInfo);
	}
	
	/**
	 * The locale string is compared ignoring case, so zh_TW picks the large styles while zh_CN
	 * does not, since only plain zh matches.
	 */
	private void loadBaseRules(Locale defaultLocale)
	{
		final File stylesFile;
		
		if(defaultLocale.toString().equalsIgnoreCase("zh_tw") || defaultLocale.toString().equalsIgnoreCase("zh") 
			|| defaultLocale.toString().equalsIgnoreCase("ja") || defaultLocale.toString().equalsIgnoreCase("ko"))
		{
			stylesFile = serializedLgStyles;
		}
		else
		{
			stylesFile = serializedStyles;
		}
		
		ObjectInputStream ois = null;
		
		try
		{
			ois = new ObjectInputStream(new FileInputStream(stylesFile));
			base = (Map)ois.readObject();
			// The finally block still runs after this return, which is what sets bodyStyle.
			return;
		}
		catch(Exception ignore)
		{
			/*If things go wrong, regenerate styles files before throwing*/
			StyleSerializer serializer = new StyleSerializer();
			serializer.loadAndSerializeStyles(false);

			try {
				IOUtils.closeQuietly(ois);
				
				ois = new ObjectInputStream(new FileInputStream(stylesFile));
				base = (Map)ois.readObject();
			} catch (Exception e) {
				throw new NullPointerException("No base styles found");
			}
		}
		finally
		{
			if(ois!=null)
			{
				try
				{
					ois.close();
				}
				catch (IOException e) {}
			}
			// Runs on both the first-read and the retry path.
			bodyStyle = (Style) base.get(BODY);
		}

	}
	
	/* (non-Javadoc)
	 * @see com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager#getBaseFontSize()
	 */
	public int getBaseFontSize()
	{
		return baseFontSize;
	}
	
	/**
	 * Values outside 1 to 7 throw instead of being clamped.
	 */
	private void setBaseFontSize(int baseFontSize)
	{
		if(baseFontSize>=1 && baseFontSize<=7)
			this.baseFontSize=baseFontSize;
		else
			throw new IllegalArgumentException("basefont size must be between 1 and 7 inclusive");
	}
	
	public static void main(String[] args)
	{
		if(args.length>0)
		{
			if(args[0].equals(serializeStylesCommand))
			{
				StyleSerializer serializer = new StyleSerializer();
				serializer.loadAndSerializeStyles(true);
			}
			else
			{
				System.out.println("help: "+args[0]+" is not a supported command");
			}
		}		
	}

	private static class StyleSerializer {
		
		/**
		 * For each sheet, parses its display styles into an ordered map with no base map, then
		 * serializes that map; an error on one pair is printed only when asked and does not stop
		 * the other.
		 */
		void loadAndSerializeStyles(boolean printErrors)
		{
			BufferedInputStream bis;
			ObjectOutputStream oos;
			
			File[] styleSheets = new File[]{lgStyleSheet, styleSheet};
			File[] serializeTos = new File[]{serializedLgStyles, serializedStyles};
			
			for(int i = 0; i<styleSheets.length; i++)
			{
				File styleSheetFile = styleSheets[i];
				File serializeTo = serializeTos[i];
				
				bis = null;
				oos = null;
				try
				{
					Map styleMap = new LinkedHashMap();
					StringBuffer styleSheetContent = StyleUtilities.extractDisplayStyles(styleSheetFile);
					StyleUtilities.storeRules(styleSheetContent.toString(), styleMap, null);
					oos = new ObjectOutputStream(new FileOutputStream(serializeTo));
					oos.writeObject(styleMap);			
				}
				catch(Exception e)
				{
					if(printErrors)
						e.printStackTrace();
				}
				finally
				{
					IOUtils.closeQuietly(oos);
					IOUtils.closeQuietly(bis);
				}
			}
		}		
	}
	
	/**
	 * Writes each style's string form followed by a blank line, in the map's iteration order.
	 */
	public static void writeStyleMapToHumanReadableFile(File file, Map styleMap) throws IOException
	{
		FileWriter writer = new FileWriter(file);
		try
		{
			StringBuilder builder = new StringBuilder();
			for(Object style : styleMap.values())
			{
				builder.append(style+"\n\n");
			}
			writer.write(builder.toString());
		}
		finally
		{
			if(writer!=null)
				writer.close();
		}
	}
	
	/**
	 * After this the next StyleManager fails its first read and so rebuilds both files.
	 */
	public static void deleteGeneratedFiles()
	{
		serializedStyles.delete();
		serializedLgStyles.delete();			
	}
}
