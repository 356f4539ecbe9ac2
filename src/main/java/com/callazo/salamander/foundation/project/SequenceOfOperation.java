package com.callazo.salamander.foundation.project;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.units.HtmlUnitConverter;
import com.callazo.salamander.foundation.units.OverrideUnitConverter;
import com.callazo.salamander.foundation.units.Units;
import com.callazo.salamander.logging.SalamanderLogger;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Holds the sequence XHTML, a flat copy of every input element as the default values, and a list
 * of user overrides. Lookups report an override value in place of the default.
 */
public class SequenceOfOperation
        extends Instance {

    private static final SalamanderLogger trace = new SalamanderLogger(SequenceOfOperation.class);

    /**
     * the mutable instance of the sequence doc
     */
    private Element sequence = null;

    /**
     * the default html values
     */
    private Element defaults = null;

    /**
     * keep overrides separately as well
     */
    private List<Overridable> overrides = null;

    private boolean isUserDefined = false;
    private boolean usingMetric = false;

    private SalConnection connection;

    public SequenceOfOperation(SalConnection connection){
        // The document roots must exist before any text is added.
        clearAllText();
        this.connection = connection;
    }

    public SequenceOfOperation(String text, boolean isMetric, SalConnection connection) {
        usingMetric = isMetric;
        this.connection = connection;
        // The roots are recreated before adding text so the sequence and defaults start empty.
        clearAllText();
        addSequenceText(text, isMetric);
    }

    public boolean isUserDefined() {
        return this.isUserDefined;
    }

    public void setUserDefined(boolean userDefined) {
        isUserDefined = userDefined;
    }

    public boolean isUsingMetric() {
        return usingMetric;
    }

    /**
     * Override objects are copied, and so are the sequence element and the defaults. The copy's
     * usingMetric stays false.
     */
    public SequenceOfOperation copy() {
        Overridable myOverride;
        Overridable copyOverride;

        List<Overridable> myOverrides = new Vector<Overridable>();
        if (overrides != null){
            for (Overridable override : overrides) {
                myOverride = override;
                copyOverride = myOverride.copy();
                myOverrides.add(copyOverride);
            }
        }
        SequenceOfOperation sequence = new SequenceOfOperation(this.connection);
        sequence.setUserDefined(isUserDefined);
        sequence.setOverrides(myOverrides);
        sequence.setSequence(this.sequence.createCopy());
        sequence.defaults = this.defaults.createCopy();

        return sequence;
    }

    public String addCustomSequenceText(String xhtml) {
        try {
            Element xml = Dom4JUtility.convertStringToElement(xhtml);
            cleanUpCustomSequence(xml);
            return addSequenceText(xml, false);
        } catch (Exception e) {
            trace.error("Failure in SequenceOfOperation method addCustomSequenceText().  "
                    + e.getMessage());
        }
        // Parse or cleanup failures are logged and yield an empty string; nothing is added.
        return "";
    }

    /**
     * Textboxes don't print well onscreen, we'll replace any with the text box value
     */
    @SuppressWarnings("unchecked")
    private void cleanUpCustomSequence(Element xml) {
        String xpathExpression = "descendant::input";
        List inputList = xml.selectNodes(xpathExpression);
        Iterator iterator = inputList.iterator();

        String value;
        Element valueElement;
        Element inputElement;

        while (iterator.hasNext()) {
            inputElement = (Element) iterator.next();
            // The value is padded with a space on each side so the replacement text does not run
            // into neighbouring words.
            value = ' ' + inputElement.attributeValue("value") + ' ';
            valueElement = Dom4JUtility.createDocument("span");;
            valueElement.setText(value);
            Element parent = inputElement.getParent();
            Dom4JUtility.insertBefore(parent, valueElement, inputElement);
            parent.remove(inputElement);
         }
    }

    /**
     * Add the given section of XHTML to the sequence of operation. The section may include textboxes previously created
     * by this method, so both shorthand format and standard textbox format will be preserved.
     *
     * @param xhtml The HTML to be inserted in the sequence of operation
     * @parma makeMetric An indicator showing whether the HTML is to be converted into metric units or not
     */
    public String addSequenceText(String xhtml, boolean makeMetric) {
        if (xhtml != null && xhtml.length() > 0) {
            try {
                Element sequenceElement = Dom4JUtility.convertStringToElement(xhtml);
                return addSequenceText(sequenceElement, makeMetric);
            } catch (Exception e) {
                trace.error("Failure in SequenceOfOperation method addSequenceText().  " + e.getMessage());
            }
        }
        return "";
    }

    /**
     * Insert the given section of XHTML to the sequence of operation. The section may include textboxes previously
     * created by this method, so both shorthand format and standard textbox format will be preserved.
     *
     * @param sequenceElement The HTML to be inserted in the sequence of operation
     * @parma makeMetric An indicator showing whether the HTML is to be converted into metric units or not
     */
    public String addSequenceText(Element sequenceElement, boolean makeMetric) {
        if (sequenceElement != null) {
            // The untouched copy is taken before unit conversion so override conversion can
            // compare against the original values.
            Element rawSequenceElement = sequenceElement.createCopy();
            convertUnits(sequenceElement, makeMetric);
            convertOverrides(sequenceElement, rawSequenceElement, makeMetric);
            // The metric flag is set after conversion and before defaults are captured. Overrides
            // created from now on are tagged with it.
            usingMetric = makeMetric;
            // Defaults are captured after conversion, so they hold converted values. They are
            // taken before handlers are stripped, so the copies keep onclick and style.
            retrieveDefaults(sequenceElement);
            sequence.add(sequenceElement);
            removeOnClickHandler(sequenceElement);

            return sequenceElement.asXML();
        }
        return "";
    }

    /**
     * Conversion errors are logged and swallowed; the source is then added unconverted.
     */
    private void convertUnits(Element source, boolean makeMetric){
        try {
            HtmlUnitConverter converter = new HtmlUnitConverter(connection, Units.DisplayType.sequence);
            converter.convert(source,makeMetric);
        } catch (Exception e) {
            trace.error("Failure in SequenceOfOperation method convertUnits().  " + e.getMessage());
        }
    }

    private void convertOverrides(Element source, Element rawSequence, boolean makeMetric){
        try {
            OverrideUnitConverter converter = new OverrideUnitConverter();
            // When overrides is null it is passed on as null; the converter's handling of that is
            // not shown.
            converter.convert(overrides,source,rawSequence,makeMetric);
        } catch (Exception e) {
            trace.error("Failure in SequenceOfOperation method convertOverrides().  " + e.getMessage());
        }
    }

    public void clearAllText() {
        sequence = Dom4JUtility.createDocument("sequenceofoperation");
        defaults = Dom4JUtility.createDocument("defaults");
    }

    /**
     * True when no text has been added since the last clear.
     */
    public boolean isEmpty(){
        List children = sequence.elements();

        return children.size() == 0 ;
    }

    @SuppressWarnings("unchecked")
    private void removeOnClickHandler(Element sequenceElement) {
        String xpathExpression = "descendant::input";
        List inputs = sequenceElement.selectNodes(xpathExpression);
        Iterator iterator = inputs.iterator();
        Element inputElement;
        Attribute attr;

        while (iterator.hasNext()) {
            inputElement = (Element) iterator.next();
            attr = inputElement.attribute("onclick");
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
    private void retrieveDefaults(Element sequenceElement) {
        String xpathExpression = "descendant::input";
        List inputs = sequenceElement.selectNodes(xpathExpression);
        Iterator iterator = inputs.iterator();
        Element input;

        while (iterator.hasNext()) {
            input = (Element) iterator.next();
            defaults.add(input.createCopy());
        }
    }

    @SuppressWarnings("unchecked")
    private void applyOverrides() {
        Overridable overridable;
        String name;
        String value;
        Element htmlInput;
        String xpathExpression;

        if (overrides != null) {
            for (Overridable myOverridable: overrides){
                overridable = myOverridable;
                name = overridable.getName();
                value = overridable.getValue();
                // Names are put directly into XPath; a quote in a name breaks the expression. Only
                // the first input with that name is updated.
                xpathExpression = "descendant::input[@name='" + name + "']";
                htmlInput = (Element) sequence.selectSingleNode(xpathExpression);
                if (htmlInput != null) {
                    htmlInput.addAttribute("value", value);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public boolean setValue(String name, String newValue) {
        String defaultValue;
        String xpathExpression;
        boolean done = true;

        // Defaults are stored flat under the defaults root, so a child path by id is used here.
        // Other lookups in the sequence go by the name attribute instead.
        xpathExpression = "input[@id='" + name + "']";
        Element defaultValueElement = (Element) defaults.selectSingleNode(xpathExpression);

        if (defaultValueElement != null) {
            defaultValue = defaultValueElement.attributeValue("value") ;
            // Setting a value equal to the default, ignoring case, drops any override rather than
            // storing a duplicate. Returns false only when no default input has that id.
            if (newValue.equalsIgnoreCase(defaultValue)) {
                //remove any overrides
                removeOverride(name);
                // put the default back into the input, which still holds the override's value
                xpathExpression = "descendant::input[@name='" + name + "']";
                Element htmlInput = (Element) sequence.selectSingleNode(xpathExpression);
                if (htmlInput != null) {
                    htmlInput.addAttribute("value", defaultValue);
                }
            } else {
                //set the override
                setOverride(name, newValue);

            }
        } else
        {
            done = false;
        }

        return done;
    }

    @SuppressWarnings("unchecked")
    public String getValue(String name) {
        String value = "";
        String xpathExpression;
        Element defaultValueElement;
        Overridable overridable = findOverride(name);

        ////////////////return the override if it exists///////////
        if (overridable != null) {
            value = overridable.getValue();
        } else {
            //return the value of the html control with that name
            xpathExpression = "input[@id='" + name + "']";
            defaultValueElement = (Element) defaults.selectSingleNode(xpathExpression);
            if (defaultValueElement != null) {
                value = defaultValueElement.attributeValue("value");
            }
        }

        return value;
    }

    private void setOverride(String name, String newValue) {
        Override override;

        // Nothing is recorded while overrides is null, so setValue can return true yet keep no
        // value.
        if (overrides != null) {
            override = findOverride(name);
            if (override == null) {
                override = new Override("sequence", name, newValue,usingMetric);
                overrides.add(override);
            } else {
                override.setValue(newValue);
            }
        }
    }

    private void removeOverride(String name) {
        Overridable overridable;

        if (overrides != null) {
            overridable = findOverride(name);
            if (overridable != null) {
                overrides.remove(overridable);
            }
        }
    }

    public Override findOverride(String name){
        Override override = null;
        Override myOverride;
        String myName;

        if (overrides != null) {
            Iterator iterator = overrides.iterator();
            while (iterator.hasNext() && override == null){
                // The list is typed Overridable but every entry is cast to Override, so any other
                // implementation throws here.
                myOverride = (Override) iterator.next();
                myName = myOverride.getName();
                if (name.equalsIgnoreCase(myName)){
                    override = myOverride;
                }
            }
        }
        return override;
    }


    public List getOverrides(boolean onlyInSequence){
        List<Overridable> myOverrides;

        // Without filtering this returns the live list, or null if none was set.
        if (!onlyInSequence){
            myOverrides = overrides;
        } else{
            myOverrides = new Vector<Overridable>();
            String id;
            Override override;

            // Filters to overrides whose id matches a captured default input, in default order. An
            // input repeated in the defaults adds its override more than once.
            List inputs = defaults.elements("input");
            Element input;
            Iterator iterator = inputs.iterator();

            while (iterator.hasNext()) {
                input = (Element) iterator.next();
                id = input.attributeValue("id");
                override = findOverride(id);
                if (override != null){
                    myOverrides.add(override);
                }
            }
        }

        return myOverrides;
    }

    /**
     * Get only the sequence, use if you don't care about the id's or text surrounding the input elements.  Removes the
     * <div> tag if present.
     */
    public String getSequenceAsString() {
        applyOverrides();
        return this.getSequenceBody();
    }

    private String getSequenceBody() {
        if (isUserDefined) {
            return getCustomBody();
        } else {
            return Dom4JUtility.getChildrenAsString(sequence);
        }
    }

    private String getCustomBody() {
        String html = "";
        // Custom text is expected inside a top-level div; without one the body is empty.
        Element div = sequence.element("div");
        if (div != null) {
            String children = Dom4JUtility.getChildrenAsString(div);
            html = StringUtility.stringToNumericEntity(children, false); // Replace &amp;nbsp; with &#160
        }

        return html;
    }

    /**
     * Return the sequence text.  Also applies any session overrides present.
     */
    public Element getSequence() {
        applyOverrides();
        return this.sequence;
    }

    public void setSequence(Element sequenceElement) {
        // Clearing also discards the defaults, which are then rebuilt from the new element only.
        clearAllText();
        this.sequence = sequenceElement;
        retrieveDefaults(sequenceElement);
    }

    public void setOverrides(List<Overridable> overrides) {
        this.overrides = overrides;
    }

    /**
     * Return defaults as override objects.
     *
     * @param notAlreadyOverride For default input elements found in the sequence, Only return them if an override does
     *                           not already exist for the same input field.
     */
    public List getDefaultsAsOverrides(boolean notAlreadyOverride) {
        List<Overridable> defaultOverrides = new Vector<Overridable>();

        Override override;
        boolean addOverride;
        String name;
        String value;
        Element inputElement;
        Iterator iterator = defaults.elementIterator();

        while (iterator.hasNext()) {
            inputElement = (Element) iterator.next();
            // Overrides are keyed by the input's name here, while setValue looks up defaults by
            // id.
            name = inputElement.attributeValue("name");
            value = inputElement.attributeValue("value");
            addOverride = true;
            if (notAlreadyOverride) {
                Overridable overridable = findOverride(name);
                if (overridable != null) {
                    addOverride = false;
                }
            }
            if (addOverride) {
                override = new Override("sequence", name, value,usingMetric);
                defaultOverrides.add(override);
            }
        }

        return defaultOverrides;
    }

    /**
     * Return the new value of a textbox complete with some limited surrounding text.
     *
     * @param inputFieldName  The name attribute of the textbox in question
     * @param maxTextOnEachSide The maximum number of characters to show on each side of the textbox
     * @param newValue          New value to be set for the input field
     */
    @SuppressWarnings("unchecked")
    public String getSurroundingText(String inputFieldName, int maxTextOnEachSide, String newValue) {
        String text = "", before, after, xpathExpression;
        Element htmlInput;
        xpathExpression = "descendant::input[@name='" + inputFieldName + "']";
        htmlInput = (Element) sequence.selectSingleNode(xpathExpression);

        if (htmlInput != null) {
            after = "";

            //try for text in preceding sibling
            Element previousElement = Dom4JUtility.getPreviousSibling(htmlInput);
            if (previousElement != null) {
                before = StringUtility.abbreviate(previousElement.getText(), maxTextOnEachSide, false);
            }  else {
                // With no preceding element, the parent's text before the input is used instead.
                before = StringUtility.abbreviate(Dom4JUtility.getText(htmlInput.getParent(), htmlInput), maxTextOnEachSide, false);
            }
            before = before.trim();

            //try for text in following sibling
            Element nextElement = Dom4JUtility.getNextSibling(htmlInput);
            if (nextElement != null) {
                after = StringUtility.abbreviate(nextElement.getText(), maxTextOnEachSide, true);
            }

            // Only the before side gets a separating space; any spacing after the value comes from
            // the following text.
            text = before + ' ' + newValue + after;
        }

        return text;
    }

    /**
     * Get textbox elements form the sequence.
     */
    @SuppressWarnings("unchecked")
    public List<SequenceInputField> getInputFields() {
        List<SequenceInputField> inputFields = new Vector<SequenceInputField>();
        SequenceInputField field;
        Iterator defaultsIterator;
        Element inputElement;
        String name;
        String value;
        Overridable overridable;

        defaultsIterator = defaults.elementIterator();
        while (defaultsIterator.hasNext()) {
            inputElement = (Element) defaultsIterator.next();
            field = new SequenceInputField();
            field.setExpression(inputElement.attributeValue("identifier"));
            field.setName(inputElement.attributeValue("name"));
            field.setValue(inputElement.attributeValue("value"));
            field.setMinLeftDigits(Dom4JUtility.attributeValueAsInt(inputElement, "min_left_digits"));
            field.setMaxRightDigits(Dom4JUtility.attributeValueAsInt(inputElement, "max_right_digits"));
            field.setRoundToNearestHalf(Dom4JUtility.attributeValueAsBoolean(inputElement, "half_round"));
            field.setSizeInChars(Dom4JUtility.attributeValueAsInt(inputElement, "size"));
            inputFields.add(field);
        }

        if (overrides != null) {

            // Override values replace the defaults on fields matched by name, ignoring case. An
            // override with no matching field is ignored.
            for (Overridable myOverride: overrides) {
                overridable = myOverride;
                name = overridable.getName();
                value = overridable.getValue();
                field = findInputField(inputFields, name);
                if (field != null) {
                    field.setValue(value);
                }
            }
        }

        return inputFields;

    }

    public static SequenceInputField findInputField(List inputFields, String name) {
        SequenceInputField field = null;
        SequenceInputField myField;
        Iterator iterator = inputFields.iterator();

        while (iterator.hasNext() && field == null) {
            myField = (SequenceInputField) iterator.next();
            // A field with a null name throws here.
            if (myField != null && myField.getName().equalsIgnoreCase(name)) {
                field = myField;
            }
        }

        return field;
    }
}
