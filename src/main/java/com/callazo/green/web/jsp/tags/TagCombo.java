/*
 * Renders a JSP drop-list control by storing its attributes in an indexed parameter array and
 * binding the named primitive to a single-valued association. It then registers a set definition
 * that supplies the list entries and writes the control through one of three template-driven
 * paths: scriptable JavaScript, editable HTML with script, or read-only text. generateCode_lvl5
 * runs the steps in order: optional set-definition value binder, primitive association,
 * set-definition registration, computed parameters, then output through OutputEngineers shared by
 * every instance. Errors at each stage are written to the page as a script-block message rather
 * than thrown. When an updater id exists afterwards, the parameter array is stored on that updater
 * and variable state is attached.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.NoSetDefinitionException;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.formatters.ListFormatter;
import com.callazo.green.web.coreaccess.valuebinders.SetDefValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionSupplier;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.StateTextSetDefValueBinder;
import com.callazo.green.web.jsp.OutputEngineer;
import com.callazo.green.web.jsp.OutputEngineeringException;
import com.callazo.green.web.jsp.controls.ComboUpdater;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.CharArrayWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.servlet.jsp.PageContext;

/**
 * Tag attributes live in tagHelper's parameter array, addressed by the INDEX_ constants;
 * setdefvaluebinder is the only attribute held in its own field.
 */
public class TagCombo
                        extends TagBase
{
        private static final CJTrace trace = new CJTrace(TagCombo.class);

        /**
         * Indices used in both paramNames and the value array; the highest (21) fixes the array
         * size of 22.
         */
        protected static final int INDEX_ATTRIBNAMEKEY = 9;
        protected static final int INDEX_ATTRIBNAMEDISPLAY = 10;
        protected static final int INDEX_DISPLAYWIDTH = 11;
        protected static final int INDEX_SETDEF = 12;
        protected static final int INDEX_SETDEFID = 13;
        protected static final int INDEX_CLASS = 14;
        protected static final int INDEX_VALUE = 15;
        protected static final int INDEX_CONTROL_CODE = 16;
        protected static final int INDEX_PRIMITIVE_CODE = 17;
        protected static final int INDEX_MASTERVALUE = 18;
        protected static final int INDEX_INNERBASE_UC = 19;
        protected static final int INDEX_IMAGEBUTTON_UC = 20;
        protected static final int INDEX_TEXTSTYLEINFO = 21;

        // data member(s)
        private static String[] paramNames;

        /**
         * Binder name given as a tag attribute; createSetDefValueBinderObject turns it into
         * setdefValueBinderObject through tagHelper.
         */
        private String    setdefvaluebinder;

        static {
            // Names and values are handed to OutputEngineer side by side, so each name must sit at
            // the same index as its value.
            paramNames = new String[22];
            BaseTagHelper.initBaseParamNames(paramNames);
            paramNames[INDEX_ATTRIBNAMEKEY] = "attribnamekey";
            paramNames[INDEX_ATTRIBNAMEDISPLAY] = "attribnamedisplay";
            paramNames[INDEX_DISPLAYWIDTH] = "displaywidth";
            paramNames[INDEX_SETDEF] = "setdef";
            paramNames[INDEX_SETDEFID] = "setdefid";
            paramNames[INDEX_CLASS] = "class";
            paramNames[INDEX_VALUE]= "value";
            paramNames[INDEX_CONTROL_CODE] = "controlcode";
            paramNames[INDEX_PRIMITIVE_CODE] = "primitivecode";
            paramNames[INDEX_MASTERVALUE] = "mastervalue";
            paramNames[INDEX_INNERBASE_UC] = "innerbaseuc"; // uc is user category
            paramNames[INDEX_IMAGEBUTTON_UC] = "imagebuttonuc"; // uc is user category
            paramNames[INDEX_TEXTSTYLEINFO] = "textstyleinfo";

            // The output engineers are created on first use.
        }

        public TagCombo()
        {
            super();
            // Value array matches paramNames in length (22), so every INDEX_ constant is a valid
            // slot.
            tagHelper.setParameterValueArray(new String[paramNames.length]);
            setControlinfo("droplist");
        }
        /**
         * Used outside normal container setup: the page context is assigned directly, with the
         * same array allocation and control type as the no-argument constructor.
         */
        public TagCombo(PageContext pc)
        {
            pageContext = pc;
            tagHelper.setParameterValueArray(new String[paramNames.length]);
            setControlinfo("droplist");
        }

        public void setAttribnamekey(String s)
        {
           tagHelper.setParameter(INDEX_ATTRIBNAMEKEY, s);
        }
        public void setAttribnamedisplay(String s)
        {
           tagHelper.setParameter(INDEX_ATTRIBNAMEDISPLAY, s);
        }
        public void setDisplaywidth(String s)
        {
           tagHelper.setParameter(INDEX_DISPLAYWIDTH, s);
        }
        public void setSetdef(String s)
        {
           tagHelper.setParameter(INDEX_SETDEF, s);
        }
        public void setSetdefid(String s)
        {
           tagHelper.setParameter(INDEX_SETDEFID, s);
        }

        public String getAttribnamekey()
        {
          return tagHelper.getParameter(INDEX_ATTRIBNAMEKEY);
        }
        public String getAttribnamedisplay()
        {
          return tagHelper.getParameter(INDEX_ATTRIBNAMEDISPLAY);
        }
        public String getDisplaywidth()
        {
          return tagHelper.getParameter(INDEX_DISPLAYWIDTH);
        }
        public String getSetdef()
        {
          return tagHelper.getParameter(INDEX_SETDEF);
        }
        public String getSetdefid()
        {
          return tagHelper.getParameter(INDEX_SETDEFID);
        }

        private void setValue(String s)
        {
           tagHelper.setParameter(INDEX_VALUE, s);
        }
        private void setStyleClass(String s)
        {
            tagHelper.setParameter(INDEX_CLASS, s);
        }
        private void setControlCode(String s)
        {
            tagHelper.setParameter(INDEX_CONTROL_CODE, s);
        }
        private void setPrimitiveCode(String s)
        {
            tagHelper.setParameter(INDEX_PRIMITIVE_CODE, s);
        }
        private void setMasterValue(String s)
        {
            tagHelper.setParameter(INDEX_MASTERVALUE, s);
        }
        private void setInnerBaseUC(String s)
        {
            tagHelper.setParameter(INDEX_INNERBASE_UC, s);
        }
        private void setImageButtonUC(String s)
        {
            tagHelper.setParameter(INDEX_IMAGEBUTTON_UC, s);
        }
       private void setTextstyleinfo(String s)
       {
           tagHelper.setParameter(INDEX_TEXTSTYLEINFO, s);
       }
        public void setSetdefvaluebinder(String s)
        {
           setdefvaluebinder = s;
        }
        public String getSetdefvaluebinder()
        {
            return setdefvaluebinder;
        }

        /**
         * Hashtable.get yields null for an absent key, which leaves that parameter null.
         */
        public void setParameters(Hashtable hash)
        {
            super.setParameters(hash);

            setAttribnamekey((String)hash.get("attribnamekey"));
            setAttribnamedisplay((String)hash.get("attribnamedisplay"));
            setDisplaywidth((String)hash.get("displaywidth"));
            setUsercategory((String)hash.get("usercategory"));
            setSetdef((String)hash.get("setdef"));
        }

        /**
         * The return after each failed stage means no control markup is written once an error
         * script has been emitted.
         */
        protected void generateCode_lvl5(Writer out, PrimitiveBinder primBinder)
        {
            // Cleared on every render so a binder built for an earlier use of this tag is not
            // reused.
            setdefValueBinderObject = null;

            String      idOfPrimitiveSetDef = null;
            SingleValuedAssociation     primAssociation = null;
            SetDefinitionAssociation    setDefRegistered = null;

            JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(out);

            // Only the editable path sets a width style; the scriptable and read-only templates
            // get an empty string.
            setTextstyleinfo("");

            // Recorded before any processing, because setdef can change later: it is cleared when
            // an updater is configured, and only when the tag did not supply it.
            boolean isSetDefUserAssigned = false;

            if (getSetdef() != null)
                isSetDefUserAssigned = true;

            try {
                    createSetDefValueBinderObject();
            }
            catch (Exception e)
            {
                // Unknown failure
                builder.beginScript();
                String msg = "Failure in : " + getControlinfo() + "control - " + e.toString();
                if (trace.on) trace.error(msg);

                // Message 3025 is the generic control failure, reused by the final catch below.
                builder.invalidValueError(tagHelper.getErrorMsgText(3025, new String[]{getControlinfo()}));
                setdefValueBinderObject = null;
                builder.endScript();
                return;
            }

            // An expression primitive cannot supply its own list, so an explicit setdef attribute
            // is required here (message 3026).
            if (primBinder.isExpression(getPrimname()) && getSetdef() == null) {
                builder.beginScript();
                String msg = "Failure in : " + getControlinfo() + "control - No set definition found.";
                if (trace.on) trace.error(msg);

                builder.invalidValueError(tagHelper.getErrorMsgText(3026, new String[]{getControlinfo()}));
                builder.endScript();
                return;
            }
            try {
                // SkipExpression ends the tag silently with no output at all, unlike registration
                // errors, which write a message.
                primAssociation = tagHelper.setupSingleValuedAssociation(primBinder, Collections.EMPTY_SET, builder);
            } catch (CJPrimitiveRegistrationException e)
            {
                trace.error(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()), e);
                builder.beginScript();
                builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
                builder.endScript();
                return;
            } catch (PrimitiveAssociator.SkipExpression e) {
                // processing has been aborted, ignore.
                return;
            }

            // The braceless if covers only the try/catch; with no association and no user setdef,
            // no set definition is registered.
            if (primAssociation != null || isSetDefUserAssigned)
                try
                {
                    setDefRegistered = createSetDefAssociation(primAssociation, primBinder, getSetdefid());
                    idOfPrimitiveSetDef = ((Association)setDefRegistered).getId();
                } catch (CJPrimitiveRegistrationException e)
                {
                    builder.beginScript();
                    builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
                    builder.endScript();
                    return;
                }

                // Runs in both cases; when the if was skipped, idOfPrimitiveSetDef is still null,
                // so setdefid is cleared.
                setSetdefid(idOfPrimitiveSetDef);

            try {
                // Scriptable takes precedence; otherwise editable (true unless stated) plus a
                // writable association gives the drop list, and anything else the read-only text.
                if (BaseTagHelper.stringToBoolean(getScriptable()))
                   writeScriptableCode(primAssociation, setDefRegistered, out);
                else if (BaseTagHelper.stringToBooleanDefaultTrue(getEditable()) && primAssociation.isWritable())
                   writeConvertibleHtmlCode(primAssociation, setDefRegistered, builder, out);
                else
                   writeNonEditableHtmlCode(primAssociation, setDefRegistered, out);


                // if this tag is a widget updater
                if (getUpdateid() != null) {
                    // updateid is normally set by the write methods above from the id that
                    // addUpdater or appendAnyPrimitiveWithSetDef returns.
                    if (primAssociation == null) {
                        if (trace.on) trace.error("Could not find primitive association containing updater " + getUpdateid());
                    } else {
                        //update this primitive updater's param set to
                        //remove the anonymous values set by setupSingleValuedAssociation()
                       if (!isSetDefUserAssigned)
                          setSetdef(null);
                       setSetdefid(null);

                       // The updater gets the parameter array as it stands after the output and
                       // the clearing above.
                       primAssociation.retrieveUpdater(getUpdateid())
                               .setParameterValues(tagHelper.getParameterValueArray());

                       tagHelper.attachVariableState(pageContext, primAssociation, primBinder, out);
                    }
                }
            } catch (OutputEngineeringException oee) {
                // Engineering failures carry their own error number and parameters; any other
                // exception falls to the generic 3025 below.
                builder.beginScript();
                builder.invalidValueError(tagHelper.getErrorMsgText(oee.getErrorNumber(), oee.getErrorMessageParameters()));
                builder.endScript();
            } catch (Exception ex) {
                builder.beginScript();
                String msg = "Failure in : " + getControlinfo() + "control - " + ex.toString();
                if (trace.on) trace.error(msg);
                builder.invalidValueError(tagHelper.getErrorMsgText(3025, new String[]{getControlinfo()}));
                builder.endScript();
            }
        }

        /**
         * The primitive code is written into the array before the ControlCombo template runs, so
         * that template receives it. The generated control code is then stored before Basic_JS
         * runs, so the final template receives it too.
         */
        private void writeScriptableCode(SingleValuedAssociation  primAssociation,
                                         SetDefinitionAssociation setDefRegistered,
                                         Writer                   out)
        throws OutputEngineeringException, Exception
        {
            OutputEngineer    controlEngineer = null;
            // Write the control code and primitive code
            if (primAssociation != null) {
                CharArrayWriter primWriter = new CharArrayWriter();
                JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
                // Writes the primitive together with its set definition and takes the returned id
                // as this tag's updateid.
                setUpdateid(primBuilder.appendAnyPrimitiveWithSetDef(primAssociation, setDefRegistered));
                setPrimitiveCode(primWriter.toString());
            }
            else if (setDefRegistered != null)
            {
                // Reached only when a user setdef was registered without a primitive association;
                // just the set definition is emitted.
                CharArrayWriter primWriter = new CharArrayWriter();
                JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
                primBuilder.appendPrimitiveSetDefinition(setDefRegistered);
                setPrimitiveCode(primWriter.toString());
            }
            else
                setPrimitiveCode("");

            // Created once and shared by all instances; the template is read only on first use.
            if (cntrlComboEngineer == null)
                cntrlComboEngineer = new OutputEngineer(getTemplate("ControlCombo"), paramNames);
            controlEngineer = cntrlComboEngineer;

            controlEngineer.setIsFunction(true);
            // Generated into a string, not the page, because it becomes the controlcode parameter
            // for Basic_JS.
            String controlCode = controlEngineer.generateOutput(tagHelper.getParameterValueArray());
            setControlCode(controlCode);

            // Write out the javascript code
            if (jsEngineer == null)
                jsEngineer = new OutputEngineer(getTemplate("Basic_JS"), paramNames);
            jsEngineer.generateOutput(tagHelper.getParameterValueArray(), out);
        }

        /**
         * Shows the current value as plain text through a ComboUpdater. The association must be
         * non-null here, since addUpdater and getLastValue are called on it.
         */
        private void writeNonEditableHtmlCode(SingleValuedAssociation primAssociation,
                                              SetDefinitionAssociation setDefRegistered,
                                              Writer out )
        throws OutputEngineeringException, Exception
        {
            // The "Other" label comes from the StaticText resources in the operator's locale.
            Locale locale = getUserSession().getOperator().getUserLocale();
            PropertyResource pr = new PropertyResource(locale, "StaticText");

            ComboUpdater comboUpdater = new ComboUpdater();
            ComboListFormatter formater = new ComboListFormatter(setDefRegistered);
            formater.setOtherText(pr.lookup("Other"));
            // Values missing from the list show the "Other" label, and a null value is configured
            // to show "?".
            formater.setDisplayIfValueNull("?");

            comboUpdater.setFormatter(formater);
            setUpdateid(primAssociation.addUpdater(comboUpdater));

            // Example: category null, usercategory "blue" gives
            // "ControlCombo-WidgetTextDisplay-base blue-base ".
            String           trueCategory = getCategory() == null ? "ControlCombo" : getCategory();
            String           classes = trueCategory + "-WidgetTextDisplay-base ";
            if (getUsercategory() != null)
                classes = classes + getUsercategory() + "-base ";

            // value holds the display text passed through CJIO.html, while mastervalue keeps the
            // raw key.
            String key = primAssociation.getLastValue();
            setValue(CJIO.html(formater.toDisplayString(key)));
            setMasterValue(key);
            setStyleClass(classes);

            if (htmlEngineer == null)
                htmlEngineer = new OutputEngineer(getTemplate("TagCombo_HTML"), paramNames);

            htmlEngineer.generateOutput(tagHelper.getParameterValueArray(), out);

        }

        /**
         * Writes the editable drop list: the set-definition script if needed, the CSS classes, the
         * width style, the primitive and control code, then the TagCombo_HTMLJS template.
         */
        private void writeConvertibleHtmlCode(SingleValuedAssociation     assoc,
                                              SetDefinitionAssociation setDefRegistered,
                                              JavaScriptCodeBuilder    builder,
                                              Writer                   out )
        throws OutputEngineeringException, Exception
        {
            // The set definition's script is written once, only while its association reports it
            // is not yet initialized.
            if (!((Association)setDefRegistered).isInitialized())
            {
                builder.beginScript();
                builder.appendPrimitiveSetDefinition(setDefRegistered);
                builder.endScript();
            }

            Locale locale = getUserSession().getOperator().getUserLocale();
            PropertyResource pr = new PropertyResource(locale, "StaticText");

            ComboUpdater comboUpdater = new ComboUpdater();
            ComboListFormatter formater = new ComboListFormatter(setDefRegistered);
            formater.setOtherText(pr.lookup("Other"));
            formater.setDisplayIfValueNull("?");

            comboUpdater.setFormatter(formater);
            // Marks this updater as driving the editable markup rather than the read-only text.
            comboUpdater.setUsesConvertableHtml(true);
            setUpdateid(assoc.addUpdater(comboUpdater));

            String           trueCategory = getCategory() == null ? "ControlCombo" : getCategory();

            // Example: category null, usercategory "blue" gives "ControlCombo-WidgetDropList-base
            // blue-base ControlCombo-WidgetDropList-writable blue-writable ".
            String classes = trueCategory + "-WidgetDropList-base " +
                             (getUsercategory() != null ? getUsercategory() + "-base " : "") +
                             trueCategory + "-WidgetDropList-writable " +
                             (getUsercategory() != null ? getUsercategory() + "-writable " : "");
            // The disabled classes are appended only when the disabled attribute parses as true.
            if (BaseTagHelper.stringToBoolean(getDisabled())) {
                classes = classes + trueCategory + "-WidgetDropList-disabled ";
                if (getUsercategory() != null) {
                    classes = classes + getUsercategory() + "-disabled ";
                }
            }
            setStyleClass(classes);
            // The inner-base and image-button classes exist only for a user category; otherwise
            // those parameters keep their earlier values.
            if (getUsercategory() != null) {
                setInnerBaseUC(getUsercategory() + "-innerbase");
                setImageButtonUC(getUsercategory() + "-WidgetImageButton-base");
            }
            setValue(CJIO.html(formater.toDisplayString(assoc.getLastValue())));
            setMasterValue(assoc.getLastValue());

            // The width comes from the raw value length, not from the display text. Example: a
            // 9-character value gives max(9,2)+1 = 10, so width 10*0.6 = 6.0em. A null or empty
            // value still gets room for 3 characters.
            String value = assoc.getLastValue();
            double valueSize = Math.ceil(value == null ? 0 : value.length());
            double minsize = Math.max(valueSize, 2) + 1;
            setTextstyleinfo("style=\"width:" + (minsize * .6) + "em\"");

            CharArrayWriter primWriter = new CharArrayWriter();
            JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
            // Unlike the scriptable path, this call's returned id is not kept; the updateid from
            // addUpdater above stays in effect.
            primBuilder.appendAnyPrimitiveWithSetDef(assoc, setDefRegistered, true, "this.mastervalue");
            setPrimitiveCode(primWriter.toString());
            // setIsFunction is applied here only when this path creates the shared engineer; the
            // scriptable path sets it on each call.
            if (cntrlComboEngineer == null) {
                cntrlComboEngineer = new OutputEngineer(getTemplate("ControlCombo"), paramNames);
                cntrlComboEngineer.setIsFunction(true);
            }

            String controlCode = cntrlComboEngineer.generateOutput(tagHelper.getParameterValueArray());
            setControlCode(controlCode);

            // Separate shared engineer from htmlEngineer, because the editable and read-only paths
            // use different templates.
            if (htmljsEngineer == null)
                htmljsEngineer = new OutputEngineer(getTemplate("TagCombo_HTMLJS"), paramNames);
            htmljsEngineer.generateOutput(tagHelper.getParameterValueArray(), out);
        }

        /**
         * List formatter whose display for an unknown key is a configurable "Other" text instead
         * of the base class's result.
         */
        private class ComboListFormatter
                extends ListFormatter {

            String otherText;

            public ComboListFormatter(LinkedHashMap keyValuePairs) {
                super(keyValuePairs);

            }

            public ComboListFormatter(SetDefinitionAssociation setdefAssoc)
                    throws NoSetDefinitionException {
                super(setdefAssoc);
            }

            /**
             * Example: with keys {"A","B"}, value "C" returns otherText, while "A" and null go to
             * ListFormatter.
             */
            public String toDisplayString(String value) {
                if (!hasKey(value) && value != null) {
                    return otherText;
                } else {
                    return super.toDisplayString(value);
                }
            }

            public String getOtherText() {
                return otherText;
            }

            public void setOtherText(String otherText) {
                this.otherText = otherText;
            }
        }

        SetDefinitionValueBinder setdefValueBinderObject;
        /**
         * Does nothing when no binder name was given. On failure the error is logged and
         * setdefValueBinderObject stays null, so createSetDefAssociation picks a default binder.
         */
        private void createSetDefValueBinderObject()
        {
            if ( !"".equals(setdefvaluebinder) && setdefvaluebinder != null)
                try
                {
                    setdefValueBinderObject = tagHelper.createSetDefinitionValueBinder(setdefvaluebinder);
                } catch ( Exception e )
                {
                    if (trace.on) trace.error(e.toString(), e);
                    // Clears the inherited valuebinder attribute, not setdefvaluebinder.
                    setValuebinder(null);
                }
        }

        /**
         * Chooses a value binder, sets its key and display attributes, and registers the set
         * definition, either from the base association or from the setdef path. baseAssoc may be
         * null when only a user setdef exists.
         */
        private SetDefinitionAssociation createSetDefAssociation(SingleValuedAssociation baseAssoc, PrimitiveAssociator primAssociator, String id)
        throws CJPrimitiveRegistrationException
        {
            SetDefinitionAssociation setDefRegistered = null;
            NodeAttribute key = null;
            if (getAttribnamekey() != null)
                key = NodeAttribute.lookup(getAttribnamekey());
            NodeAttribute display = null;
            if (getAttribnamedisplay() != null)
                display = NodeAttribute.lookup(getAttribnamedisplay());

            // Binder choice, first match wins: the one built from the setdefvaluebinder attribute,
            // then a state-text binder, then one supplied by the association's value binder, and
            // finally a plain SetDefValueBinder.
            if (setdefValueBinderObject == null) {
                // The state-text binder applies when either the setdef attribute or the bound
                // node's DEFINITION attribute is "~parent/state_text", ignoring case.
                if (baseAssoc instanceof PrimitiveAssociation
                    && ("~parent/state_text".equalsIgnoreCase(getSetdef())
                        || "~parent/state_text".equalsIgnoreCase(
                                   ((PrimitiveAssociation)baseAssoc).getNode().getAttribute
                                   (CoreNode.DEFINITION))))

                    setdefValueBinderObject = new StateTextSetDefValueBinder(false);
                else if (baseAssoc != null && baseAssoc.getValueBinder() instanceof SetDefinitionSupplier)
                    setdefValueBinderObject = ((SetDefinitionSupplier)baseAssoc.getValueBinder()).getSetDefinitionValueBinder(
                        baseAssoc, primAssociator.getNode());
                // Also covers a SetDefinitionSupplier that returns null.
                if (setdefValueBinderObject == null)
                    setdefValueBinderObject = new SetDefValueBinder();
            }

            // A null key or display attribute means the tag left that name unset.
            setdefValueBinderObject.setAttributeForKey(key);
            setdefValueBinderObject.setAttributeForDisplay(display);

            // Without a setdef attribute the set definition is derived from the base association;
            // otherwise it is registered by the setdef path.
            if (getSetdef() == null)
                setDefRegistered = tagHelper.registerSetDefinition(primAssociator, baseAssoc,  setdefValueBinderObject, id);
            else
                setDefRegistered = tagHelper.registerSetDefinition(primAssociator, getSetdef(), setdefValueBinderObject, id);

            // Records the base association as a user of the set definition; this may pass null
            // when there is no association.
            if (setDefRegistered != null)
                setDefRegistered.addWhoUses(baseAssoc);

            return setDefRegistered;
        }

    /**
     * Drops the helper and both binder values so a reused tag instance starts without them.
     */
    protected void doRelease()
    {
        tagHelper = null;
        setdefvaluebinder = null;
        setdefValueBinderObject = null;
    }

    /**
     * Shared by every TagCombo and built lazily on first use, one per template: TagCombo_HTML,
     * TagCombo_HTMLJS, Basic_JS and ControlCombo.
     */
    private static OutputEngineer htmlEngineer;
    private static OutputEngineer htmljsEngineer;
    private static OutputEngineer jsEngineer;
    private static OutputEngineer cntrlComboEngineer;
}
