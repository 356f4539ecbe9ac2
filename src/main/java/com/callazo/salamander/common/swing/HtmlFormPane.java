package com.callazo.salamander.common.swing;

import com.callazo.salamander.api.service.SalamanderResources;
import com.callazo.salamander.api.utility.StringUtility;

import java.awt.Component;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.FormView;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A small editor pane that lets you display and edit names of equipment, points, ect. in a simple web page form layout.
 */
public class HtmlFormPane
{
    protected JEditorPane editorPane;
    protected HashMap radioGroups = new HashMap();
    protected SalamanderResources languageInfo;
    protected AbstractButton submitButton;
    protected boolean hideSubmitButton = true;

    protected SubmitHandler submitHandler;

    public HtmlFormPane(SalamanderResources languageInfo)
    {
        this.languageInfo = languageInfo;
        initialize();
    }

    protected void initialize()
    {
        editorPane = new JEditorPane();
        editorPane.setEditable(false);
        editorPane.setEditorKit(new MyEditorKit());

        //Background Color
        editorPane.setBackground(UIManager.getColor("Panel.background"));
    }

    /**
     * Wraps the fragment in a form, loads it and clears the caret and selection; the hide flag is
     * stored after setText, so it takes effect only for submit buttons whose views are created
     * after this call.
     */
    public void setContent(String html, boolean hideSubmitButton)
    {
        html = wrapConfigurationText(html);
        editorPane.setText(html);
        editorPane.moveCaretPosition(0);

        editorPane.setSelectionStart(0);
        editorPane.setSelectionEnd(0);

        this.hideSubmitButton = hideSubmitButton;
    }

    private String wrapConfigurationText(String html)
    {
        // Every fragment gets its own submit input appended, so each form always has a button that
        // submit() can click.
        html = "<html><body><div style='vertical-align:middle'><form action='' method='get'>" + html + "<input type='submit' value='Save'></form></div></body></html>";
        return convertXHtmlToHtml(html);
    }

    private String convertXHtmlToHtml(String xhtml)
    {
        // Turns XHTML self-closing tags such as <br/> into <br> for the HTML parser; it replaces
        // every "/>" in the text, including any inside attribute values.
        return xhtml.replaceAll("/>", ">");
    }

    public JEditorPane getEditorPane()
    {
        return editorPane;
    }

    /**
     * Submit the form for "pushing" the data
     * @param handler Handler implementation for this call
     */
    public void submit(SubmitHandler handler)
    {
        // The handler is stored before the click so handleData reaches the caller that asked for
        // this submit; without a submit button nothing is sent and the handler is simply kept.
        submitHandler = handler;
        if (submitButton != null)
            submitButton.doClick();
    }

    /**
     * Data is available to call back to implementer of an interface implemented in the call to submit
     * @param data Data packet originating from the form data input fields 
     */
    protected void handleData(String data)
    {
        // Form data reaches this point still URL-encoded; only the characters listed in URLDecoder
        // are turned back here.
        data = URLDecoder.decode(data);
        if (null != submitHandler)
            submitHandler.submittedData(data);
    }
    
    /**
     * There are various un-natural string results that need to be replaced with the correct content
     * @param data String to clean up
     * @return A clean string suitable for use
     */    
    public String cleanUpDataFromForm(String data)
    {
        data = StringUtility.stringReplace(data, "%2F", "/");
        data = StringUtility.stringReplace(data, "%3A", ":");
        data = StringUtility.stringReplace(data, "+", " ");   
        return data;       
    }
    
    /**
     * Receives the decoded form data when the form is submitted.
     */
    public interface SubmitHandler
    {    
        void submittedData(String data);       
    }

    protected class MyEditorKit extends HTMLEditorKit
    {
        public ViewFactory getViewFactory()
        {
            return new MyHTMLFactory();
        }
    }

    protected class MyHTMLFactory extends HTMLEditorKit.HTMLFactory
    {
        /**
         * Routes input, select and textarea elements to MyFormView so their form data comes back
         * through handleData; all other elements get the standard views.
         */
        public View create(Element elem)
        {
            Object o = elem.getAttributes().getAttribute(StyleConstants.NameAttribute);
            if (o instanceof HTML.Tag)
            {
                HTML.Tag kind = (HTML.Tag)o;
                if (kind == HTML.Tag.INPUT || kind == HTML.Tag.SELECT || kind == HTML.Tag.TEXTAREA)
                    return new MyFormView(elem);
            }
            return super.create(elem);
        }
    }

    protected class MyFormView extends FormView
    {
        public MyFormView(Element element)
        {
            super(element);
        }

        protected void submitData(String data)
        {
            handleData(data);
        }

        protected void imageSubmit(String data)
        {
            handleData(data);
        }

        protected Component createComponent()
        {
            // Form controls are made non-opaque so the pane's panel background shows through them.
            JComponent comp = (JComponent) super.createComponent();
            comp.setOpaque(false);

            // the submit button is remembered so submit() can click it, but it is not placed in the view
            if (getElement().getName().equals("input"))
                if (getElement().getAttributes().getAttribute(HTML.Attribute.TYPE).equals("submit"))
                {
                    submitButton = (AbstractButton) comp;
                    submitButton.setVisible(!hideSubmitButton);
                    return null;
                }

            return comp;
        }
    }
}
