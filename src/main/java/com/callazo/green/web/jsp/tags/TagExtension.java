/*
 * Renders an add-on's HTML control inside a JSP page. When the tag closes, it resolves the
 * extension named by extName, finds that extension's HTML control provider and wraps the
 * provider's output in a fixed-size inline div. The tag body is split into serialized control
 * properties and an optional trailing style element. The properties are read through a serializer
 * rooted at the generated view's path and upgraded with the provider's upgrade tasks for this
 * control; together with the parsed text style, the ids and the size they form a control
 * description. A writer helper gives the provider the page writer, that description, a web context
 * built from the session's current location and facet, and a resource bundler for the operator's
 * locale. doStartTag must run before doEndTag, because it creates the tag helper that supplies the
 * user session.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.Tree;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.view.control.ControlStyle;
import com.callazo.green.addonsupport.view.control.properties.ControlStorage;
import com.callazo.green.addonsupport.view.control.properties.serialization.reader.web.SimplifiedControlStorageSerializer;
import com.callazo.green.addonsupport.view.control.properties.serialization.reader.web.SimplifiedControlStorageSerializerFactory;
import com.callazo.green.addonsupport.view.control.properties.upgrade.SingleVersionUpgradeTask;
import com.callazo.green.addonsupport.view.control.properties.upgrade.StandardUpgradeBuilderFactory;
import com.callazo.green.addonsupport.view.control.properties.upgrade.StandardUpgradeSpecification;
import com.callazo.green.addonsupport.web.URLBase;
import com.callazo.green.addonsupport.web.WebContext;
import com.callazo.green.addonsupport.web.control.ControlDescription;
import com.callazo.green.addonsupport.web.control.HTMLControlProvider;
import com.callazo.green.addonsupport.web.control.HTMLControlWriterHelper;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources.ResourceBundleFactoryFactory;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition.resources.ResourcePackFactory;
import com.callazo.green.common.CJIO;
import com.callazo.green.directaccess.LocationReference;
import com.callazo.green.directaccess.LocationReferenceFactory;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.ExtensionProviderList;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.jsp.tags.extension.ControlDescriptionImpl;
import com.callazo.green.web.jsp.tags.extension.ControlStyleImpl;
import com.callazo.green.web.jsp.tags.extension.HTMLControlWriterHelperImpl;
import com.callazo.green.web.jsp.tags.extension.IFrameHTMLControlWriterFactory;
import com.callazo.green.web.jsp.tags.extension.ResourceBundler;
import com.callazo.green.web.jsp.tags.extension.ResourceBundlerFactory;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.webserver.NoSuchWebExtensionException;
import com.callazo.green.webserver.TomcatServer;
import com.callazo.green.webserver.TomcatServerSingleton;
import com.callazo.green.webserver.WebExtension;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jetbrains.annotations.NotNull;

public class TagExtension extends BodyTagSupport {

    /**
     * Looked up once per tag instance under the "html-control-provider" key. doEndTag picks the
     * entry for the resolved extension, and when there is none it gets null and writes a message
     * instead of failing.
     */
    private final ExtensionProviderList<HTMLControlProvider> controlProviders =
            ExtensionManager.getProviderList("html-control-provider", HTMLControlProvider.class);

    //  Attributes.
    protected String   id;
    protected String   extName;
    protected String   controlId;
    /**
     * Width and height stay strings: they are written straight into the div and iframe styles with
     * a px suffix, and createControlDescription parses them with Integer.parseInt, so a
     * non-numeric value throws NumberFormatException there.
     */
    protected String   width;
    protected String   height;
    /**
     * Passed with the provider's upgrade tasks to readControlStorage when the body's properties
     * are read.
     */
    protected String   fileVersion;

    //  Helper class declarations.
    private BaseTagHelper tagHelper;

    public String getExtName() {
        return extName;
    }

    public void setExtName(String extName) {
        this.extName = extName;
    }

    public String getId() {
        return id;
    }

    // Set the id attribute
    public void setId(String id) {
        this.id = id;
    }

    public String getControlId() {
        return controlId;
    }

    // Set the controlId attribute
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public String getWidth() {
        return width;
    }

    // Set the width attribute
    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    // Set the height attribute
    public void setHeight(String height) {
        this.height = height;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    // Set the fileVersion attribute
    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }
        
    @Override
    public int doStartTag()
            throws JspException {
       
        // Perform initialization
        tagHelper = new BaseTagHelper();
        // The helper created here is the only source of the user session for doEndTag and
        // includeContent, so this must run before either of them.
        tagHelper.initialization(pageContext);

        return super.doStartTag();
    }
    //  Method to handle the end of the tag.
    @Override
    public int doEndTag() throws JspException {

        PlatformUserSession pus = tagHelper.getUs();
        // queryProviderForHTML casts the session to WebBrowserSession, so any other session type
        // fails the tag before anything is written.
        if (!(pus instanceof  WebBrowserSession)) {
            throw new JspException("User session is not a web-based type");
        }
        Extension extension = findExtension(extName);
        HTMLControlProvider provider = controlProviders.getProvider(extension);

        try {
            // The div is opened before the provider check so that both the provider's HTML and the
            // fallback message sit in the same sized box; both branches then reach the closing
            // tag.
            pageContext.getOut().write("<div style=\"width: " + width + "px;height: " + height + "px; display: inline-block;\">");

            if (provider != null) {
                queryProviderForHTML((WebBrowserSession) pus, extension, provider);
            } else {
                pageContext.getOut().write("No HTML Control Provider found for add-on " + extName);
            }
            pageContext.getOut().write("</div>");

            return Tag.EVAL_PAGE;
        } catch (IOException | InvalidLocationException e) {
            // Output failures and an unresolvable current location both reach the page as a
            // JspException.
            throw new JspException(e);
        }
    }

    /**
     * Builds, in turn, the control description from the body, the web context, the resource
     * bundler and the writer helper, then lets the provider write. A false return means the
     * provider did not handle this definition, and a notice naming the definition id is written
     * instead.
     */
    private void queryProviderForHTML(WebBrowserSession pus, Extension extension, HTMLControlProvider provider) throws IOException, InvalidLocationException {
        Locale locale = getLocale(pus);

        final ControlDescription cd = readControlDescriptionFromContent(provider);

        final WebContext webContext = getWebContext(pus);

        ResourceBundler resourceBundler = createResourceBundler(extension, provider, locale);

        HTMLControlWriterHelper htmlControlWriterHelper = createHTMLControlWriterHelper(pageContext.getOut(), extension, cd, webContext, resourceBundler);

        if (!provider.writeControlHTML(htmlControlWriterHelper)) {
            pageContext.getOut().write("Unknown control definition " + cd.getDefinitionId());
        }
    }

    private Locale getLocale(WebBrowserSession session) {
        return session.getOperator().getUserLocale();
    }

    private HTMLControlWriterHelper createHTMLControlWriterHelper(Writer outputWriter, Extension extension, ControlDescription cd, WebContext webContext, ResourceBundler resourceBundler) {
        WebExtension webExtension = findWebExtension(extension);
        // The context path of the add-on's web extension is handed to the writer helper along with
        // a factory for iframe writers.
        String contextPath = webExtension.getContextPath();
        return new HTMLControlWriterHelperImpl(contextPath, outputWriter, cd, webContext, resourceBundler, new IFrameHTMLControlWriterFactory());
    }

    private ResourceBundler createResourceBundler(@NotNull Extension extension, @NotNull HTMLControlProvider provider, @NotNull Locale locale) {
        ResourceBundlerFactory resourceBundlerFactory = new ResourceBundlerFactory(new ResourcePackFactory(new ResourceBundleFactoryFactory()));
        // Bundles are created from the extension's source file with the provider's own class
        // loader, so lookups happen on the add-on's classpath for the given locale.
        return resourceBundlerFactory.create(extension.getSourceFile(), provider.getClass().getClassLoader(), locale);
    }

    @NotNull
    private WebExtension findWebExtension(@NotNull Extension extension) {
        TomcatServer tomcatServer = TomcatServerSingleton.get();
        // These RuntimeExceptions are not among the exceptions doEndTag catches, so they leave the
        // tag unwrapped.
        if(tomcatServer == null) {
            throw new RuntimeException("Webserver engine not running");
        }
        try {
            return tomcatServer.getWebExtensionFor(extension);
        } catch (NoSuchWebExtensionException e) {
            throw new RuntimeException("Not called from web extension", e);
        }
    }

    private WebContext getWebContext(PlatformUserSession pus) throws InvalidLocationException {
        // The location reference and facet are captured once, when the context is built, so the
        // anonymous WebContext works from the location in effect while this tag renders.
        LocationReference locationRef = LocationReferenceFactory.fromNode(pus.getCurrentLocation());
        Facet facet = pus.getLocationObject().getCurrentFacet();

        return new WebContext() {
            @Override
            @NotNull
            public String createCompatibleUrl(@NotNull String url) {
                // Adds five queries to the given URL: loc (the action instance's location path),
                // act (the action name), cat (the category name), inst (the instance name) and tab
                // (the facet name).
                URLBase redirectUrl = new URLBase(url);
                redirectUrl.addQuery("loc", facet.getParentActionInstance().getLocationPath());
                redirectUrl.addQuery("act", facet.getParentActionInstance().getParentActionCategory().getParentAction().getName());
                redirectUrl.addQuery("cat", facet.getParentActionInstance().getParentActionCategory().getName());
                redirectUrl.addQuery("inst", facet.getParentActionInstance().getName());
                redirectUrl.addQuery("tab", facet.getName());
                return redirectUrl.toString();
            }

            @NotNull
            public Location getLinkedFromLocation(@NotNull Tree inTree) throws UnresolvableException {
                // Resolves the captured location in whatever tree the caller passes; failure
                // surfaces as UnresolvableException.
                return locationRef.resolve(inTree);
            }
        };
    }

    private ControlDescription readControlDescriptionFromContent(HTMLControlProvider provider) throws IOException {
        SimplifiedControlStorageSerializerFactory simplifiedControlStorageSerializerFactory = new SimplifiedControlStorageSerializerFactory();
        String requestUrl = ((HttpServletRequest) pageContext.getRequest()).getRequestURI().toString();

        String fileNameAtEndOfUrl = "view_en.jsp";
        int numberOfCharactersToRemove = fileNameAtEndOfUrl.length();
        // Strips the length of "view_en.jsp" (11 characters) from the end of the request URI:
        // "/gen/page/view_en.jsp" (21 characters) becomes "/gen/page/". A URI shorter than 11
        // characters makes substring throw StringIndexOutOfBoundsException.
        String pathToGeneratedView = requestUrl.substring(0, requestUrl.length() - numberOfCharactersToRemove);
        SimplifiedControlStorageSerializer serializer = simplifiedControlStorageSerializerFactory.create(pathToGeneratedView);

        Map<Integer, SingleVersionUpgradeTask> allUpgradeTasks = getUpgradeTasks(provider);

        String content = getBodyContent().getString();

        // Splits at the first "<style ": a body "A=1<style font-size=\"12\"/>" gives properties
        // "A=1" and style "<style font-size=\"12\"/>". Without a style element, the whole body is
        // properties and the style stays empty, which yields the default text style.
        int index = content.indexOf("<style ");
        String properties = content;
        String style = "";
        if (index >= 0) {
            style = properties.substring(index);
            properties = properties.substring(0, index);
        }

        ControlStorage controlStorage = serializer.readControlStorage(properties, fileVersion, allUpgradeTasks);
        ControlStyle textStyle = readControlTextStyle(style);
        return createControlDescription(controlStorage, textStyle);
    }

    private ControlStyle readControlTextStyle(String styleStr) {
        ControlStyleImpl textStyle = new ControlStyleImpl();
        try {
            // A null or empty string skips parsing and returns a ControlStyleImpl with its default
            // values.
            if (styleStr != null && !styleStr.isEmpty()) {
                Element element = getStyleAsXml(styleStr);
                // A missing font-size attribute gives null to Integer.parseInt, which throws
                // NumberFormatException; only IOException is caught below. Bold and italic are set
                // only for exactly "true", and underline only for text-decoration "underline".
                textStyle
                        .setFontName(element.getAttributeValue("font-family"))
                        .setFontSize(Integer.parseInt(element.getAttributeValue("font-size")))
                        .setBold("true".equals(element.getAttributeValue("bold")))
                        .setItalic("true".equals(element.getAttributeValue("italic")))
                        .setUnderlined("underline".equals(element.getAttributeValue("text-decoration")))
                        .setForegroundColor(element.getAttributeValue("color"))
                        .setBackgroundColor(element.getAttributeValue("background-color"));
            }
            return textStyle;
        } catch (IOException e) {
            // Malformed XML, wrapped as IOException by getStyleAsXml, does not fail the tag; the
            // default style is returned.
            return textStyle;
        }
    }

    public Element getStyleAsXml(String xmlSnippet) throws IOException{
        try {
            SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities or DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The snippet is encoded with the platform default charset before the parser reads the
            // bytes.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(xmlSnippet.getBytes());
            Document build = builder.build(byteArrayInputStream);
            // The root is the style element itself, whose attributes readControlTextStyle reads.
            return build.getRootElement();
        } catch (JDOMException e) {
            throw new IOException("Unable to read XML", e);
        }
    }

    @NotNull
    private ControlDescriptionImpl createControlDescription(ControlStorage controlStorage, ControlStyle textStyle) {
        int widthInt = Integer.parseInt(width);
        int heightInt = Integer.parseInt(height);
        // The constructor takes controlId before id; swapping them would exchange the definition
        // id and the instance id.
        return new ControlDescriptionImpl(controlId, id, controlStorage, textStyle, widthInt, heightInt);
    }

    private Extension findExtension(String name) {
        // A leading underscore marks a builtin extension and is stripped: "_charts" looks up
        // builtin "charts", while "charts" looks up add-on "charts". A null name throws
        // NullPointerException here.
        final Extension.Type type = name.startsWith("_") ? Extension.Type.builtin : Extension.Type.addon;
        String originalOrSuffixPartOfName = name;

        if(type == Extension.Type.builtin) {
            originalOrSuffixPartOfName = name.substring(1);
        }

        return ExtensionManager.getStartedExtension(type, originalOrSuffixPartOfName);
    }

    private Map<Integer, SingleVersionUpgradeTask> getUpgradeTasks(HTMLControlProvider provider) {
        // Each call starts a fresh specification over an empty map, lets the provider register its
        // upgrade tasks, then keeps only those registered for this tag's controlId.
        StandardUpgradeSpecification upgradeSpecification = new StandardUpgradeSpecification(new HashMap<>(),
                new StandardUpgradeBuilderFactory());

        provider.populateUpgradeTasks(upgradeSpecification);

        return upgradeSpecification.getAllUpgradeTasks(controlId);
    }

    // Helper method for dumping exception into the response.
    private void generateError(Exception e) {
        // Writes the exception message as a client-side invalid-value error inside a script block,
        // then prints the stack trace to standard error.
        JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(pageContext.getOut());
        builder.beginScript();
        builder.invalidValueError(e.getMessage());
        builder.endScript();
        e.printStackTrace();
    }

    /**
     * URL of the page that hosts add-on content inside the iframe.
     */
    protected String getIframeUrl() {
        return "/_common/lvl5/includes/addons/addon_content.jsp";
    }

    /**
     * Helper method to make an included content call.
     */
    protected void includeContent(String addon, String contentUrl, String scriptId) throws ServletException, IOException {
       //create iframe to load addon content
        String url = getIframeUrl() + "?addon=" + addon + "&wbs=" +
                          tagHelper.getUs().getId() + "&url=" + CJIO.urlQuery(contentUrl);

        // The iframe gets the same pixel size as the tag's width and height attributes.
        String styles = "width:" + getWidth() + "px; height:" + getHeight() + "px;";
        String disableDefaultIframeScrolling = "scrolling=\"no\"";

        // Scrolling is re-enabled only when the session attribute is exactly Boolean.TRUE; an
        // absent attribute keeps scrolling="no".
        Boolean isMobile = (Boolean) pageContext.getSession().getAttribute("isMobile");
        if (Boolean.TRUE.equals(isMobile)) { // enable scrolling for mobile devices
            disableDefaultIframeScrolling = "";
        }
        // The iframe id is scriptId + "_p", the same pane id that createScrollEnd hands to
        // ScrollPane.
        String iframeStr = "<iframe id=\"" + scriptId + "_p" + "\" src=\"" + url + "\" style=\"" + styles +
                "\" allowtransparency=\"true\" " + disableDefaultIframeScrolling + " frameborder=\"0\"></iframe>";
        pageContext.getOut().write(iframeStr);
    }

    // Helper method
    private void createScrollBegin(String scriptId) throws IOException{
        // Opens the outer table and the content cell; createScrollEnd closes both, so the two
        // calls must be paired around the content.
        appendText("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n" +
                "  <tr>\n" +
                "   <td style=\"width:" + getWidth() + "; height:" + getHeight() + ";\">\n");
    }

    // Helper method
    private void createScrollEnd(String scriptId) throws IOException, JspException{
        // The ScrollPane script ties the pane "_p" to the bars "_hb" and "_vb"; those ids must
        // match the iframe and the scroll bars rendered below.
        appendText("<script>var " +scriptId+"=new ScrollPane(" + "\"" + scriptId + "_p" + "\", " +
                "\"" + scriptId + "_hb" + "\", " +
                "\"" + scriptId + "_vb" + "\", " +
                "\"null\", " +
                "\"null\", " +
                "true);</script>");

        appendText("   </td>\n" +
            "   <td style=\"line-height:1px; font-size:1px; vertical-align:top; width:14px; height:" + getHeight() +
            "px\"  class=\"printHide\">\n");

        // The vertical bar fills the 14px column to the right of the content cell.
        createScrollBar(scriptId+"_vb", "true");

        appendText( "   </td>\n" +
                    " </tr>\n" +
                    " <tr>\n" +
                    "   <td style=\"line-height:1px; font-size:1px; vertical-align:top; width:" + getWidth() +
                    "px; height:14px\" class=\"printHide\">\n");

        // The horizontal bar fills the 14px bottom row, and the cell after it is a 14x14 corner
        // filler.
        createScrollBar(scriptId+"_hb", "false");

        appendText("   </td>\n" +
                "   <td style=\"width:14px; height:14px;\"> </td>\n" +
                " </tr>\n" +
                "</table>" );

    }


    // Helper method for rendering a scroll bar tag into the payload.
    private void createScrollBar(String id, String vert) throws JspException {

        // Drives a TagScrollBar through start, after-body and end by hand, using this page's
        // context so it writes to the same output, and releases it afterwards.
        TagScrollBar scrollVBar = new TagScrollBar();
        scrollVBar.setPageContext(pageContext);
        scrollVBar.setId(id);
        scrollVBar.setVertical(vert);

        scrollVBar.doStartTag();
        scrollVBar.doAfterBody();
        scrollVBar.doEndTag();

        scrollVBar.release();
    }


    // Helper method to reduce the pain of constantly writing to the output channel.
    private void appendText(String text) throws IOException {
        pageContext.getOut().write(text);
    }


    // Method to cleanup the tag.
    public void cleanup() {
        // Attributes.
        id      = null;
        extName = null;
        controlId = null;
        width = null;
        height = null;
        // Helpers.
        tagHelper.release();
        // tagHelper.release() throws NullPointerException if cleanup runs without a prior
        // doStartTag, or runs twice.
        tagHelper = null;
    }
}
