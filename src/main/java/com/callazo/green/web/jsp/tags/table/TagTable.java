/*
 * JSP tag that writes a script creating a ControlHtmlTable JavaScript control, embedding a shared
 * XSL file as a JavaScript string variable. The start handler opens the script, declares the XSL
 * variable, constructs the control and keeps a JavaScriptCodeBuilder in a field; nested
 * TagTableContent tags fetch that builder through getBuilder and append addContent calls to the
 * same output. The end handler appends the init call and closes the script, so start, nested
 * content, then end is the required order. The content list lives only between start and end.
 */
package com.callazo.green.web.jsp.tags.table;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.jsp.tags.BaseTagHelper;
import com.callazo.green.web.jsp.tags.BodyTagBase;
import com.callazo.green.web.jsp.tags.TagParentalInterface;
import com.callazo.green.web.trees.ContentHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;

import org.apache.commons.io.IOUtils;

/**
 * Generates the javascript needed to create a table.  Various UI handlers can be added
 * that control the display of the table content.
 */
public class TagTable extends BodyTagBase implements TagParentalInterface {
    /**
     * Inserted unquoted into the generated script as a variable name, so it must be a valid
     * JavaScript identifier.
     */
    String tableid;
    String realmid;
    String select;
    String type;
    List content;
    JavaScriptCodeBuilder builder;
    /**
     * Nine slots, filled by BaseTagHelper in the static block; each instance gets a value array of
     * the same length.
     */
    private static String[] paramNames = new String[9];

    StringWriter tableContentUIHandlers;

    static {
        BaseTagHelper.initBaseParamNames(paramNames);
    }

    public TagTable() {

        tagHelper.setParameterValueArray(new String[paramNames.length]);
    }


    public TagTable(PageContext pageContext) {
        this.pageContext = pageContext;
        tagHelper.setParameterValueArray(new String[paramNames.length]);
    }

    public String getTableid() {
        return tableid;
    }

    public void setTableid(String tableid) {
        this.tableid = tableid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRealmid() {
        return realmid;
    }

    public void setRealmid(String realmid) {
        this.realmid = realmid;
    }

    public String getSelect() {
        return select;
    }

    public void setSelect(String select) {
        this.select = select;
    }

    public List getContentHandlers() {
        return content;
    }

    public void addTableContent(ContentHandler ch) {
        // Only works between doStartTag_lvl5 and doEndTag_lvl5, since the list is created at start
        // and set to null by cleanup.
        content.add(ch);
    }


    public JavaScriptCodeBuilder getBuilder() {
        return builder;
    }


    public void setBuilder(JavaScriptCodeBuilder builder) {
        this.builder = builder;
    }


    protected void doRelease() {

        tagHelper = null;
    }


    protected void doStartTag_lvl5(Writer out) throws JspTagException {

        // create new arrayList to hold content.
        builder = new JavaScriptCodeBuilder(out);
        content = new ArrayList();

        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(out);
        builder.beginScript();
        // For tableid "orders" this declares orders_xsl holding the XSL text escaped as a
        // JavaScript string literal.
        builder.append("var " + getTableid() + "_xsl = \"" + CJIO.js(getXmlFromFile()) + "\";");
        builder.beginControl(getTableid(), "ControlHtmlTable");
        builder.addParameterNoComma(getTableid(), true);
        builder.addParameter(getPrimid(), true);
        // Passes the variable name orders_xsl, not the file text, which is why it goes in without
        // the flag used for the two values above it.
        builder.addParameter(getTableid() + "_xsl", false);
        builder.endControl(getTableid());
        builder.append("\n");
        // Case-sensitive and null-tolerant: only the exact value "multi" turns on multi-select.
        if ("multi".equals(this.getSelect())) {
            builder.append(getTableid() + ".setMultiSelect(true);\n");
        }
    }

    /**
     * The path is resolved against the product webroot; if the file cannot be read this returns
     * null rather than failing the tag.
     */
    private String getXmlFromFile() { // Read in the xsl file and return it as a String.

        File file = new File(CJProductDirectories.getWebrootDir(), "_common/lvl5/cjx/tablexform.xsl");
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CJIoUtils.streamCopy(in, out);
            return out.toString();
        } catch (IOException e) {
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    protected void doAfterBody_lvl5(Writer out) throws JspTagException {
    }

    protected void doEndTag_lvl5(Writer out, PrimitiveBinder primBinder) throws JspTagException {

        // init runs after every nested content tag has added its handler, then the script opened
        // at start is closed.
        builder.append(getTableid() + ".init();\n");
        builder.endScript();
        cleanup();

    }


    private void cleanup() {
        content = null;
    }


}
