/*
 * Keeps a fragment of HTML-style markup whose input elements act as settings, together with a list
 * of named overrides of their values. addConfigurationText parses the markup, converts its units
 * and the units of the existing overrides, copies each input into a separate defaults element, and
 * appends the fragment under a root element. setValue turns a change into an override, or drops
 * the override and restores the default when the new value equals it. Overrides reach the markup
 * only when getConfigurationText or getConfigurationTextAsString writes them into the matching
 * inputs. getInputFields and getValue read the defaults with override values taking precedence,
 * while findInputByName reads the defaults alone.
 */
package com.callazo.salamander.foundation.project;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.units.HtmlUnitConverter;
import com.callazo.salamander.foundation.units.OverrideUnitConverter;
import com.callazo.salamander.foundation.units.Units;
import com.callazo.salamander.logging.SalamanderLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Element;

public class ConfigurationText extends Instance {
    private final static SalamanderLogger trace = new SalamanderLogger(ConfigurationText.class);

	/**
	 * Root element that every added fragment is appended to; its children form the returned markup
	 * and are what applyOverrides and restoreDefault edit.
	 */
	private Element configurationRoot = null;
    /**
     * Flat list of copies of the inputs found by retrieveDefaults; override writes go to the
     * root's inputs and never to these copies, which is what lets setValue and getValue compare
     * with and fall back to the original value.
     */
    private org.dom4j.Element defaults = null;
    /**
     * Overrides keyed by input name; setOverrides can replace the list, even with null, so the
     * methods that walk it check for null first.
     */
    private List<Overridable> overrides = new ArrayList<Overridable>();
    /**
     * Metric flag of the last added fragment; new overrides made by setOverride and
     * getDefaultsAsOverrides record it.
     */
    private boolean usingMetric = false;
    private SalConnection connection;

    public ConfigurationText(SalConnection connection)  {
        clearAllText();
        this.connection = connection;
    }

    /**
     * The connection is stored before addConfigurationText runs because the unit conversion it
     * triggers builds its converter from that connection.
     */
    public ConfigurationText(String text,  boolean isMetric, SalConnection connection) {
        this.usingMetric = isMetric;
        this.connection = connection;
        clearAllText();
        addConfigurationText(text, isMetric);
    }

    public boolean isUsingMetric() {
        return usingMetric;
    }

    /**
     * The overrides are copied one by one, so edits to the copy's overrides do not reach this
     * instance; the configuration element and the defaults are copied as well.
     */
    public ConfigurationText copy() {
        List<Overridable> overrides = new Vector<Overridable>();
		if (this.overrides != null) {
			for (Iterator<Overridable> i = this.overrides.iterator(); i.hasNext();) {
				Overridable override = i.next();
				Overridable copyOverride = override.copy();
				overrides.add(copyOverride);
			}
		}
		// The one-argument constructor starts with an empty root and defaults;
		// setConfigurationText then installs the copied root and rebuilds defaults from it, and
		// the next lines replace those rebuilt defaults with a copy of this instance's defaults,
		// which still hold any onclick and style attributes stripped from the root.
		ConfigurationText configurationText = new ConfigurationText(this.connection);
		configurationText.setOverrides(overrides);
		configurationText.setConfigurationText(this.configurationRoot.createCopy());
		configurationText.defaults = this.defaults.createCopy();
		return configurationText;	
    }


    /**
     * Null or empty text, or markup that fails to parse, yields an empty string; a parse failure
     * is only logged.
     */
    public String addConfigurationText(String xhtml, boolean makeMetric) {
        if (xhtml != null && xhtml.length() > 0)  {
            try {
                Element configurationElement = Dom4JUtility.convertStringToElement(xhtml);
                return addConfigurationText(configurationElement, makeMetric);
            }
            catch (Exception e) {
                trace.error("Failure in ConfigurationText method addConfigurationText().  " + e.getMessage());
            }
        }
        return "";
    }

    public String addConfigurationText(Element configElement,  boolean makeMetric) {
        if (configElement != null) {
            // The untouched copy is taken before unit conversion so the override converter can see
            // the markup both as received and as converted.
            Element rawSequenceElement = configElement.createCopy();
            this.convertUnits(configElement, makeMetric);
            this.convertOverrides(configElement, rawSequenceElement, makeMetric);

            this.usingMetric = makeMetric;
            // Defaults are copied from the converted markup but before onclick and style are
            // stripped below, so the copies keep those attributes; repeated adds append to the
            // existing defaults rather than replacing them.
            this.retrieveDefaults(configElement);
            this.configurationRoot.add(configElement);
            removeOnClickHandler(configElement);
            // The returned XML is the fragment after conversion and stripping, with no override
            // values applied.
            return configElement.asXML();
        }
        return "";
    }

     /**
      * Conversion failures are logged and swallowed, so the fragment continues in whatever state
      * the converter left it.
      */
     private void convertUnits(Element source,  boolean makeMetric)   {
         try {
             HtmlUnitConverter converter = new HtmlUnitConverter(connection, Units.DisplayType.sequence);
             converter.convert(source, makeMetric);
         }
         catch (Exception e) {
             trace.error("Failure in ConfigurationText method convertUnits().  " + e.getMessage());
         }
    }

     private void convertOverrides(Element source, Element rawConfigurationText,  boolean makeMetric) {
         try {
             OverrideUnitConverter converter = new OverrideUnitConverter();
             // Only overrides present at this point are handed over with both forms of the markup;
             // overrides added later through setValue never pass through this converter.
             converter.convert(this.overrides, source, rawConfigurationText, makeMetric);
         }
         catch (Exception e) {
             trace.error("Failure in ConfigurationText method convertOverrides().  " + e.getMessage());
         }
    }

    /**
     * Only the root and defaults are reset; the override list and the metric flag are kept.
     */
    public void clearAllText() {
        this.configurationRoot = Dom4JUtility.createDocument("configuration_text");
        this.defaults = Dom4JUtility.createDocument("defaults");
    }

    /**
     * Only child elements count, so a root holding nothing but text reports empty.
     */
    public boolean isEmpty() {
        List children = this.configurationRoot.elements();
        return (children.size() == 0);
    }

    @SuppressWarnings("unchecked")
    private void removeOnClickHandler(Element configElement) {
        // Every input under the fragment, at any depth, loses its onclick and style attributes;
        // other elements keep theirs.
        String xpathExpression = "descendant::input";
        List inputs = configElement.selectNodes(xpathExpression);
        for (Object input : inputs) {
            Element inputElement = (Element) input;
            Attribute attr = inputElement.attribute("onclick");
            if (attr != null) {
                inputElement.remove(attr);
            }
            attr = inputElement.attribute("style");
            if (attr != null) {
                inputElement.remove(attr);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void retrieveDefaults(Element configTextElement) {
        String xpathExpression = "descendant::input";
        List inputs = configTextElement.selectNodes(xpathExpression);
        for (Object node : inputs) {
            Element input = (Element) node;
			// Copies are appended flat under defaults, so findInputElement can search with a
			// child-only path; if two inputs share an id, lookups find the first one added.
			defaults.add(input.createCopy());
		}
    }

    @SuppressWarnings("unchecked")
    private void applyOverrides() {
        // Each override is written into the first input in the root whose name attribute equals
        // the override name exactly; an override with no matching input is skipped.
        if (this.overrides != null) {
            for (Overridable overridable : this.overrides) {
                String name = overridable.getName();
                String value = overridable.getValue();
                String xpathExpression = "descendant::input[@name='" + name + "']";
                Element htmlInput = (Element) this.configurationRoot.selectSingleNode(xpathExpression);
                if (htmlInput != null) {
					// For checkboxes the value decides the checked attribute: a match on the
					// unchecked value wins even if the checked value also matches, a match on the
					// checked value adds it, and any other value falls back to checked_by_default.
					// With checked_value "1", unchecked_value "0" and checked_by_default "true",
					// an override of "5" leaves the box checked.
					if (ConfigurationInputField.ControlType.checkbox.toString().equals(htmlInput.attributeValue("type"))) {
						if (value.equals(htmlInput.attributeValue("unchecked_value"))) {
							Attribute checkedAttribute = htmlInput.attribute("checked");
							if (checkedAttribute != null) {
								htmlInput.remove(checkedAttribute);
							}
						}
						else if (value.equals(htmlInput.attributeValue("checked_value"))) {
							htmlInput.addAttribute("checked", "checked");
						}
                        else {
                            String isDefaultChecked = htmlInput.attributeValue("checked_by_default");
                            if (Boolean.parseBoolean(isDefaultChecked)) {
							    htmlInput.addAttribute("checked", "checked");
                            }
                            else {
                                // This removes any "checked" attribute already on the input.
                                Attribute checkedAttribute = htmlInput.attribute("checked");
                                if (checkedAttribute != null) {
                                    htmlInput.remove(checkedAttribute);
                                }

                            }
						}
					}
					else {
						// Non-checkbox inputs take the override as their value attribute.
						htmlInput.addAttribute("value", value);
					}
                }
            }
        }
    }

	/**
	 * The name is looked up as an id among the defaults but as a name attribute in the root, so
	 * both attributes must carry it. With a default of "72", setting "72" drops the override and
	 * rewrites the root input at once, while "75" only records an override that shows in the
	 * markup after the next getConfigurationText or getConfigurationTextAsString. Returns false
	 * and changes nothing when no default has that id.
	 */
	public boolean setValue(String name, String newValue) {
		org.dom4j.Element defaultValueElement = this.findInputElement(name);
		if (defaultValueElement != null) {
			String defaultValue = defaultValueElement.attributeValue("value");
			if (defaultValue.equalsIgnoreCase(newValue)) {
				this.removeOverride(name);
				this.restoreDefault(name, defaultValueElement);
			}
			else {
				this.setOverride(name, newValue);
			}
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private org.dom4j.Element findInputElement(String name) {
		// A child-only path is enough because defaults holds the copied inputs directly.
		String xpathExpression = "input[@id='" + name + "']";
		return (org.dom4j.Element) this.defaults.selectSingleNode(xpathExpression);
	}

	public ConfigurationInputField findInputByName(String name) {
		org.dom4j.Element inputElement = this.findInputElement(name);
		return createInputField(inputElement);
    }

	@SuppressWarnings("unchecked")
	public String getValue(String name) {
		// An override, matched by name ignoring case, takes precedence over the default's value
		// attribute; with neither, the result is an empty string.
		String value = "";
		Overridable overridable = this.findOverride(name);
		if (overridable != null) {
			value = overridable.getValue();
		}
		else {
			String xpathExpression = "input[@id='" + name + "']";
			org.dom4j.Element defaultValueElement = (org.dom4j.Element) this.defaults.selectSingleNode(xpathExpression);
			if (defaultValueElement != null) {
				value = defaultValueElement.attributeValue("value");
			}
		}
		return value;
    }

	@SuppressWarnings("unchecked")
	private void setOverride(String name, String newValue) {
        if (this.overrides != null) {
            // A new override carries the current metric flag, while an existing one keeps its own
            // and only takes the new value; with a null list nothing is recorded.
            Override override = this.findOverride(name);
            if (override == null) {
                override = new Override("configuration_text", name, newValue, this.usingMetric);
                this.overrides.add(override);
            }
            else {
                override.setValue(newValue);
            }
        }
    }

	private void removeOverride(String name) {
        if (this.overrides != null) {
			Overridable overridable = this.findOverride(name);
			if (overridable != null) {
				this.overrides.remove(overridable);
			}
		}
    }

	/**
	 * Value and checked are reset from the default copy; when the default has no checked
	 * attribute, dom4j's addAttribute with a null value removes that attribute from the root
	 * input.
	 */
	private void restoreDefault(String name, org.dom4j.Element defaultElement) {
		String xpathExpression = "descendant::input[@name='" + name + "']";
		Element htmlInput = (Element) this.configurationRoot.selectSingleNode(xpathExpression);
		if (htmlInput != null) {
			htmlInput.addAttribute("value", defaultElement.attributeValue("value"));
			htmlInput.addAttribute("checked", defaultElement.attributeValue("checked"));
		}
	}

	@SuppressWarnings("unchecked")
	public Override findOverride(String name) {
		Override override = null;
		if (this.overrides != null) {
			Iterator iterator = this.overrides.iterator();
			while(iterator.hasNext() && override == null) {
				Override myOverride = (Override) iterator.next();
				String myName = myOverride.getName();
				if (name.equalsIgnoreCase(myName)) {
					override = myOverride;
				}
			}
		}
		return override;
	}

	public List<Overridable> getOverrides() {
        // The live list is returned, so changes to it change this instance.
        return this.overrides;
    }

    public String getConfigurationTextAsString() {
        // Override values are written into the root in place before serialising, so the stored
        // markup keeps them afterwards.
        applyOverrides();
        return getConfigurationTextBody();
    }

    private String getConfigurationTextBody() {
        return Dom4JUtility.getChildrenAsString(this.configurationRoot);
    }

    /**
     * The result is the live root after overrides are applied, not a copy.
     */
    public Element getConfigurationText()  {
        applyOverrides();
        return this.configurationRoot;
    }

    /**
     * The element becomes the root directly, with no unit conversion and no stripping of onclick
     * and style; the old defaults are cleared first and then rebuilt from its inputs.
     */
    public void setConfigurationText(Element configurationTextElement) {
        clearAllText();
        this.configurationRoot = configurationTextElement;
        this.retrieveDefaults(configurationTextElement);
    }

    public void setOverrides(List<Overridable> overrides) {
        this.overrides = overrides;
    }

    @SuppressWarnings("unchecked")
    public List getDefaultsAsOverrides(boolean notAlreadyOverride) {
        List<Overridable> defaultOverrides = new Vector<Overridable>();
        Iterator iterator = this.defaults.elementIterator();
        while (iterator.hasNext()) {
            Element inputElement = (Element) iterator.next();
            String name = inputElement.attributeValue("name");
            String value = inputElement.attributeValue("value");

			boolean addOverride = true;
			if (notAlreadyOverride) {
				Overridable overridable = this.findOverride(name);
				if (overridable != null) {
					addOverride = false;
				}
			}
			if (addOverride) {
				Override override = new Override("configuration_text", name, value, this.usingMetric);
				defaultOverrides.add(override);
			}
		}
        return defaultOverrides;
    }

    @SuppressWarnings("unchecked")
    public String getSurroundingText(String inputFieldName, int maxTextOnEachSide, String newValue) {
        String text = "";
        String xpathExpression = "descendant::input[@name='" + inputFieldName + "']";
        Element htmlInput = (Element) this.configurationRoot.selectSingleNode(xpathExpression);
        if (htmlInput != null) {
            String before = "";
            String after = "";
            Element previousElement = Dom4JUtility.getPreviousSibling(htmlInput);
			if (previousElement != null) {
				before = StringUtility.abbreviate(previousElement.getText(), maxTextOnEachSide, false);
			}
			else {
				before = StringUtility.abbreviate(Dom4JUtility.getText(htmlInput.getParent(), htmlInput), maxTextOnEachSide, false);
			}
			before = before.trim();

			Element nextElement = Dom4JUtility.getNextSibling(htmlInput);
			if (nextElement != null) {
				after = StringUtility.abbreviate(nextElement.getText(), maxTextOnEachSide, true);
			}
			text = before + " " + newValue + after;
        }
        return text;
    }

    @SuppressWarnings("unchecked")
    public List<ConfigurationInputField> getInputFields() {
        // One field is built per default in document order, then each override's value is laid
        // onto the field with the same name, ignoring case; overrides with no field are ignored.
        List<ConfigurationInputField> inputFields = new Vector<ConfigurationInputField>();
        Iterator defaultsIterator = this.defaults.elementIterator();
        while (defaultsIterator.hasNext()) {
            Element inputElement = (Element) defaultsIterator.next();
            ConfigurationInputField field = createInputField(inputElement);
            inputFields.add(field);
        }
        if (this.overrides != null) {
            for (Overridable overridable : this.overrides) {
                String name = overridable.getName();
                String value = overridable.getValue();
                ConfigurationInputField field = findInputField(inputFields, name);
                if (field != null) {
                    field.setValue(value);
                }
            }
        }
        return inputFields;
    }

    private ConfigurationInputField createInputField(Element inputElement) {
        ConfigurationInputField field = new ConfigurationInputField();
        // The input must carry value_array, which readExpressionsFromInputElement splits.
        field.setExpressionList(readExpressionsFromInputElement(inputElement));
        field.setName(inputElement.attributeValue("name"));
        field.setBehavior(inputElement.attributeValue("behavior"));

		// Only "true", in any case, in checked_by_default selects checked_value; anything else,
		// including a missing attribute, selects unchecked_value. Every non-checkbox input is
		// treated as a text field.
		if (ConfigurationInputField.ControlType.checkbox.toString().equals(inputElement.attributeValue("type"))) {
			field.setControlType(ConfigurationInputField.ControlType.checkbox);
			field.setCheckedValue(inputElement.attributeValue("checked_value"));
			field.setUncheckedValue(inputElement.attributeValue("unchecked_value"));
            if (Boolean.parseBoolean(inputElement.attributeValue("checked_by_default"))) {
                field.setValue(inputElement.attributeValue("checked_value"));
            }
            else {
			    field.setValue(inputElement.attributeValue("unchecked_value"));
            }
		}
		else {
			field.setControlType(ConfigurationInputField.ControlType.text);
			field.setValue(inputElement.attributeValue("value"));
			field.setSizeInChars(Dom4JUtility.attributeValueAsInt(inputElement, "size"));
		}
        return field;
    }

    private List<String> readExpressionsFromInputElement(Element inputElement) {
        List<String> expressionList = new ArrayList<String>();
        String valuesAttribute = inputElement.attributeValue("value_array");
        // String.split drops trailing empty pieces, so "a;b;" gives two entries while "a;;b" keeps
        // an empty middle entry; an empty attribute gives one empty string.
        String[] valuesArray = valuesAttribute.split(";");
        for (String expression : valuesArray) {
            expressionList.add(expression);
        }
        return expressionList;
    }

	@SuppressWarnings({"SuspiciousMethodCalls"})
	public static ConfigurationInputField findInputField(List inputFields, String name) {
		ConfigurationInputField field = null;
		Iterator iterator = inputFields.iterator();
		while(iterator.hasNext() && field == null) {
			ConfigurationInputField myField = (ConfigurationInputField) iterator.next();
			if (myField != null && myField.getName().equalsIgnoreCase(name)) {
				field = myField;
			}
		}
		return field;
	}
}
