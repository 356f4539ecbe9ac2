/*
 * Renders a JSP tag that shows one image from a comma-separated list, chosen by the value of a
 * bound primitive. Every tag parameter lives in one index-addressed array held by tagHelper, and
 * paramNames gives the template placeholder name for each index. generateCode_lvl5 first parses
 * the image list and sets up the primitive association. It then emits either JavaScript, through
 * the ControlImages and Basic_JS templates, or plain HTML, through TagImages_HTML with the image
 * picked on the server. In both cases it ends by copying the parameter array into the registered
 * updater and attaching variable state.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.jsp.OutputEngineer;
import com.callazo.green.web.jsp.OutputEngineeringException;
import com.callazo.green.web.jsp.controls.ImagesUpdater;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;

import java.io.CharArrayWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;

public class TagImages extends TagBase implements AttributeNameConstants {
    private static final CJTrace trace = new CJTrace(TagImages.class);

    //variables
    private static Set<String> ALLOWED_TYPES = new HashSet<String>(Arrays.asList("PrimitiveNumber", "PrimitiveEnum"));

    //image parameters
    protected static final int INDEX_DEFAULTIMAGE = 9;
    protected static final int INDEX_IMAGELIST = 10;
    protected static final int INDEX_WIDTH = 11;
    protected static final int INDEX_HEIGHT = 12;
    protected static final int INDEX_USEMAP = 13;
    protected static final int INDEX_PROCESSVALUE = 14;
    protected static final int INDEX_IMAGELISTARR = 15;
    protected static final int INDEX_SHOWIMAGE = 16;
    protected static final int INDEX_WIDTHSTRING = 17;
    protected static final int INDEX_HEIGHTSTRING = 18;
    protected static final int INDEX_CLASS = 19;
    protected static final int INDEX_VALUE = 20;
    protected static final int INDEX_CONTROL_CODE = 21;
    protected static final int INDEX_PRIMITIVE_CODE = 22;

    /**
     * Sized 23, one more than the highest index (22), so a new INDEX_ constant needs this size
     * raised to match.
     */
    private static String[] paramNames = new String[23];

    /**
     * Static and built lazily on first use, so every TagImages instance shares the same three
     * engineers and the templates they were built from.
     */
    private static OutputEngineer htmlEngineer;
    private static OutputEngineer jsEngineer;
    private static OutputEngineer controlEngineer;

    static {
        // Base names fill the lower slots first, then slots 9 to 22 are named here; these names
        // must match the placeholders in the templates.
        BaseTagHelper.initBaseParamNames(paramNames);
        paramNames[INDEX_DEFAULTIMAGE] = "defaultimage";
        paramNames[INDEX_IMAGELIST] = "imagelist";
        paramNames[INDEX_WIDTH] = "width";
        paramNames[INDEX_HEIGHT] = "height";
        paramNames[INDEX_USEMAP] = "usemap";
        paramNames[INDEX_PROCESSVALUE] = "processvalue";

        paramNames[INDEX_IMAGELISTARR] = "imagelistarr";
        // internal parameters set programmatically
        paramNames[INDEX_SHOWIMAGE] = "showimage";
        paramNames[INDEX_WIDTHSTRING] = "widthstring";
        paramNames[INDEX_HEIGHTSTRING] = "heightstring";
        paramNames[INDEX_CLASS] = "class";
        paramNames[INDEX_VALUE] = "value";
        paramNames[INDEX_CONTROL_CODE] = "controlcode";
        paramNames[INDEX_PRIMITIVE_CODE] = "primitivecode";
    }

    public TagImages() {
        // Each instance gets its own value array of the same length as paramNames, so index i of
        // this array fills placeholder paramNames[i].
        tagHelper.setParameterValueArray(new String[paramNames.length]);
        // "images" appears in the failure messages built below, e.g. "Failure in : imagescontrol -
        // ...", and is passed to error text 3025.
        setControlinfo("images");
    }

    public void setDefaultimage(String defaultImage) {
        tagHelper.setParameter(INDEX_DEFAULTIMAGE, defaultImage);
    }

    public void setImagelist(String imagelist) {
        tagHelper.setParameter(INDEX_IMAGELIST, imagelist);
    }

    public void setWidth(String width) {
        tagHelper.setParameter(INDEX_WIDTH, width);
    }

    public void setHeight(String height) {
        tagHelper.setParameter(INDEX_HEIGHT, height);
    }

    public void setUsemap(String usemap) {
        tagHelper.setParameter(INDEX_USEMAP, usemap);
    }

    public void setProcessvalue(String processValue) {
        tagHelper.setParameter(INDEX_PROCESSVALUE, processValue);
    }

    public void setImagelistarr(String imagelistArr) {
        tagHelper.setParameter(INDEX_IMAGELISTARR, imagelistArr);
    }

    public void setShowimage(String showImage) {
        tagHelper.setParameter(INDEX_SHOWIMAGE, showImage);
    }

    public void setWidthstring(String widthString) {
        tagHelper.setParameter(INDEX_WIDTHSTRING, widthString);
    }

    public void setHeightstring(String heightString) {
        tagHelper.setParameter(INDEX_HEIGHTSTRING, heightString);
    }

    public String getDefaultimage() {
        return tagHelper.getParameter(INDEX_DEFAULTIMAGE);
    }

    public String getImagelist() {
        return tagHelper.getParameter(INDEX_IMAGELIST);
    }

    public String getWidth() {
        return tagHelper.getParameter(INDEX_WIDTH);
    }

    public String getHeight() {
        return tagHelper.getParameter(INDEX_HEIGHT);
    }

    public String getUsemap() {
        return tagHelper.getParameter(INDEX_USEMAP);
    }

    public String getProcessvalue() {
        return tagHelper.getParameter(INDEX_PROCESSVALUE);
    }

    public String getImagelistarr() {
        return tagHelper.getParameter(INDEX_IMAGELISTARR);
    }

    public String getShowimage() {
        return tagHelper.getParameter(INDEX_SHOWIMAGE);
    }

    public String getWidthstring() {
        return tagHelper.getParameter(INDEX_WIDTHSTRING);
    }

    public String getHeightstring() {
        return tagHelper.getParameter(INDEX_HEIGHTSTRING);
    }

    // internal use only
    private void setValue(String value) {
        // Holds the primitive's last value on the HTML path, where it is fed to ImagesUpdater to
        // choose the image.
        tagHelper.setParameter(INDEX_VALUE, value);
    }

    private void setControlCode(String controlCode) {
        tagHelper.setParameter(INDEX_CONTROL_CODE, controlCode);
    }

    private void setPrimitiveCode(String primitiveCode) {
        tagHelper.setParameter(INDEX_PRIMITIVE_CODE, primitiveCode);
    }

    private String getValue() {
        return tagHelper.getParameter(INDEX_VALUE);
    }

    private String getControlCode() {
        return tagHelper.getParameter(INDEX_CONTROL_CODE);
    }

    private String getPrimitiveCode() {
        return tagHelper.getParameter(INDEX_PRIMITIVE_CODE);
    }

    protected void doRelease() {
        // After this, any getter or setter on this tag dereferences a null helper until a new one
        // is assigned.
        tagHelper = null;
    }

    public void setParameters(Hashtable params) {
        // Base parameters are applied first, then only these six keys; a key absent from the table
        // yields null and clears that slot.
        super.setParameters(params);

        // set specific tag parameters
        setDefaultimage((String) params.get("defaultimage"));
        setImagelist((String) params.get("imagelist"));
        setWidth((String) params.get("width"));
        setHeight((String) params.get("height"));
        setUsemap((String) params.get("usemap"));
        setProcessvalue((String) params.get("processvalue"));
    }

    protected void generateCode_lvl5(Writer writer, PrimitiveBinder primBinder) {
        SingleValuedAssociation primAssociation = null;
        JavaScriptCodeBuilder builder = null;
        String[] imagelistArray = null;
        builder = new JavaScriptCodeBuilder(writer);

        // With no imagelist, imagelistArray stays null. For "a.gif,null,b.gif" it becomes
        // ["a.gif", null, "b.gif"]. StringTokenizer drops empty tokens, so "a.gif,,b.gif" gives
        // two entries and b.gif moves to position 1.
        if(getImagelist() != null)
        {
            StringTokenizer tokens = new StringTokenizer(getImagelist(),",");
            imagelistArray = new String[tokens.countTokens()];
            int i = 0;
            while(tokens.hasMoreTokens())
            {
                String iconElement = (String) tokens.nextElement();
                imagelistArray[i] = "null".equals(iconElement) ? null : iconElement;
                i++;
            }
        }

        try {
            // With a valuebinder the allowed-type set is empty; otherwise only PrimitiveNumber and
            // PrimitiveEnum primitives are passed as allowed.
            Set allowed = getValuebinder() != null ? Collections.EMPTY_SET : ALLOWED_TYPES;
            primAssociation = tagHelper.setupSingleValuedAssociation(primBinder, allowed, builder);
        } catch (CJPrimitiveRegistrationException e) {
            // A registration failure is traced and written as a script error, and the method
            // returns before anything is rendered or any updater is wired. SkipExpression returns
            // silently.
            trace.error(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()), e);
            builder.beginScript();
            builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
            builder.endScript();
            return;
        } catch (PrimitiveAssociator.SkipExpression e) {
            return;
        }

        // if processvalue is defined also set scriptable to true
        if (getProcessvalue() != null)
            setScriptable("true");

        // The scriptable flag picks the path: JavaScript that updates on the client, or static
        // HTML whose image is chosen now.
        if (BaseTagHelper.stringToBoolean(getScriptable())) {  // generate JavaScript

            try {
                // Stores a JavaScript array literal built from the parsed list, which may be null
                // when no imagelist was given, so the template can emit it.
                setImagelistarr(JavaScriptCodeBuilder.buildArray(imagelistArray));

                if (primAssociation != null) {
                    CharArrayWriter primWriter = new CharArrayWriter();
                    JavaScriptCodeBuilder primBuilder = new JavaScriptCodeBuilder(primWriter);
                    // The primitive's script goes into a separate buffer, not the page, so its
                    // text can be embedded through the primitivecode placeholder. The id returned
                    // becomes updateid, which the final block uses.
                    setUpdateid(primBuilder.appendAnyPrimitive(primAssociation, primBinder));
                    setPrimitiveCode(primWriter.toString());
                } else
                    setPrimitiveCode("");

                if (controlEngineer == null)
                    controlEngineer = new OutputEngineer(getTemplate("ControlImages"), paramNames);

                // The control template is rendered to a string first so that controlcode is
                // already filled in when Basic_JS renders the whole parameter array to the writer;
                // reversing these steps would leave that placeholder empty.
                controlEngineer.setIsFunction(true);
                String controlCode = controlEngineer.generateOutput(tagHelper.getParameterValueArray());
                setControlCode(controlCode);

                if (jsEngineer == null)
                    jsEngineer = new OutputEngineer(getTemplate("Basic_JS"), paramNames);
                jsEngineer.generateOutput(tagHelper.getParameterValueArray(), writer);

            } catch (CJPrimitiveRegistrationException e) {
                builder.beginScript();
                builder.invalidValueError(tagHelper.getErrorMsgText(e.getErrorNumber(), e.getErrorMessageParameters()));
                builder.endScript();
                return;
            } catch (Exception ex) {
                builder.beginScript();
                String msg = "Failure in : " + getControlinfo() + "control - " + ex.toString();
                if (trace.on) trace.error(msg);
                builder.invalidValueError(tagHelper.getErrorMsgText(3025, new String[]{getControlinfo()}));
                builder.endScript();
            }

        } else {
            // generate HTML
            if (getWidth() != null)
                setWidthstring("width=" + getWidth());
            else
                setWidthstring("");

            // Produces attribute text such as "height=40" when height is "40", or an empty string,
            // so the HTML template always has a value to substitute.
            if (getHeight() != null)
                setHeightstring("height=" + getHeight());
            else
                setHeightstring("");

            try {
                // The HTML path reads the association directly; if it is null, the resulting
                // exception is reported through the generic 3025 handler below.
                setValue(primAssociation.getLastValue());
                ImagesUpdater iUpdater = new ImagesUpdater();
                // The updater is registered with the association before it is configured, and its
                // id becomes updateid for the final block.
                setUpdateid(primAssociation.addUpdater(iUpdater));
                iUpdater.setDefaultImage(getDefaultimage());
                iUpdater.setImageListArray(imagelistArray);
                // The image to show is computed here from the current value, the default image and
                // the parsed list, and stored for the template.
                setShowimage(iUpdater.retrieveImageToShow(getValue()));

                if (htmlEngineer == null)
                    htmlEngineer = new OutputEngineer(getTemplate("TagImages_HTML"), paramNames);

                htmlEngineer.generateOutput(tagHelper.getParameterValueArray(), writer);
            } catch (OutputEngineeringException oee) {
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

        // Runs after both paths, including after the generic exception handlers, which do not
        // return. It copies the full parameter array into the updater so later updates render with
        // the same parameters.
        try {
            if (getUpdateid() != null) {
                // An updateid without an association is only traced, so no updater parameters or
                // variable state are attached.
                if (primAssociation == null) {
                    if (trace.on)
                        trace.error("Could not find primitive association containing updater " + getUpdateid());
                } else {
                    primAssociation.retrieveUpdater(getUpdateid())
                            .setParameterValues(tagHelper.getParameterValueArray());

                    // Attaches state only once the updater holds the current parameter values.
                    tagHelper.attachVariableState(pageContext, primAssociation, primBinder, writer);
                }
            }
        } catch (Exception ex) {
            builder.beginScript();
            String msg = "Failure in : " + getControlinfo() + "control - " + ex.toString();
            if (trace.on) trace.error(msg);
            builder.invalidValueError(tagHelper.getErrorMsgText(3025, new String[]{getControlinfo()}));
            builder.endScript();
        }
    }
}
