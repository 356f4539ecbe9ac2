/*
 * Renders a link tag: the opening anchor at the start tag, then the link text and closing anchor
 * at the end tag. doStartTag_lvl5 picks a builder by the type attribute. Navigation uses the
 * inherited href builder, source links climb to an equipment node and resolve its source, popups
 * resolve an action set down to a facet, and add-on links use the page as a plain target. Most
 * failures become an empty JavaScript anchor, sometimes with a script that raises the error in the
 * browser. doAfterBody keeps the trimmed body for doEndTag_lvl5, whose finally block calls
 * doRelease to reset most of the state.
 */
package com.callazo.green.web.jsp.tags;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionLocation;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.ActionSetCache;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.util.SemanticTagEvalToNode;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;

import org.jetbrains.annotations.NotNull;

/**
 * This class is used to produce all kinds of link references.
 */
public class TagLink
        extends LinkBodyTagBase {
    private final static CJTrace trace = new CJTrace(TagLink.class);

    /**
     * For navigation and popups a node path or expression taken relative to the current location;
     * for source links the tree type; for add-on and unknown types the raw href.
     */
    private String path;
    private String page;
    /**
     * Compared case-insensitively with the TYPE_ constants; null means navigation.
     */
    private String type;
    /**
     * Written as the anchor's class attribute; doStartTag_lvl5 replaces null or empty with
     * linkText.
     */
    private String category;
    /**
     * Set by doAfterBody and read by doEndTag_lvl5; null or empty there means the evaluated node's
     * display name is used instead.
     */
    private String bodyValue = null;

    /**
     * Together with instance and facet, narrows an action lookup below the page: navigation and
     * source links pass them on, popups resolve them as a chain.
     */
    private String actioncat;
    private String instance;
    private String facet;
    /**
     * When set, the popup looks up the action set "custom" + altpath instead of "action-set".
     */
    private String altpath;
    /**
     * Extra members for the popup's options object; null selects 'savesize':'logic' and the logic
     * popup sizes.
     */
    private String urlparams;


    public void setPath(String path) {
        this.path = path;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setActioncat(String actioncat) {
        this.actioncat = actioncat;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public void setFacet(String facet) {
        this.facet = facet;
    }

    public void setAltpath(String altpath) {
        this.altpath = altpath;
    }

    public void setUrlparams(String urlparams) {
        this.urlparams = urlparams;
    }

    public String getPath() {
        return path;
    }

    public String getPage() {
        return page;
    }

    public String getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public String getActioncat() {
        return actioncat;
    }

    public String getInstance() {
        return instance;
    }

    public String getFacet() {
        return facet;
    }

    public String getAltpath() {
        return altpath;
    }

    public String getUrlparams() {
        return urlparams;
    }


    public final static String CATEGORY_LINKTEXT = "linkText";
    public final static String TYPE_NAVIGATION = "navigation";
    public final static String TYPE_SOURCE = "source";
    public final static String TYPE_INTERACTIVEPOPUP = "interactivepopup";
    public final static String TYPE_INTERACTIVEPOPUP_INTERNAL = "interactivepopup_internal";
    public final static String TYPE_OPTIONSPOPUP = "optionspopup";
    public final static String TYPE_ADDONPOPUP = "add-on-popup";
    public final static String TYPE_ADDON = "add-on";

    /**
     * Only one builder runs per call, and its markup is written as-is; closing text comes later
     * from doEndTag_lvl5.
     */
    public void doStartTag_lvl5(Writer out)
            throws JspTagException {
        String result;

        //if not set, set to CATEGORY_LINKTEXT
        if (category == null || category.length() == 0) {
            category = CATEGORY_LINKTEXT;
        }

        if (type == null || type.equalsIgnoreCase(TYPE_NAVIGATION)) {
            result = createLink(path, page, category, actioncat, instance, facet);
        } else if (type.equalsIgnoreCase(TYPE_SOURCE)) {
            result = createSourceLink(path, page, actioncat, instance, facet);
        } else if (type.equalsIgnoreCase(TYPE_INTERACTIVEPOPUP)) {
            result = createInteractivePopupLink(path, urlparams, false);
        } else if (type.equalsIgnoreCase(TYPE_INTERACTIVEPOPUP_INTERNAL)) {
            result = createInteractivePopupInternalLink(path, urlparams);
        } else if (type.equalsIgnoreCase(TYPE_ADDONPOPUP)) {
            result = createAddOnLink(true, path);
        } else if (type.equalsIgnoreCase(TYPE_ADDON)) {
            result = createAddOnLink(false, path);
        } else if (type.equalsIgnoreCase(TYPE_OPTIONSPOPUP)) {
            result = createInteractivePopupLink(path, urlparams, true);
        } else {
            // Any other type value writes the path unevaluated as the href, e.g. path "x.html"
            // gives <A class="linkText" href="x.html" >.
            result = "<A class=\"" + category + "\" href=\"" + path + "\" >";
        }

        // fall back to an empty link
        if (result == null) {
            result = "<A href=\"JavaScript: \" >";
        }

        try {
            out.write(result); // write the link to page
        } catch (IOException ioex) {
            // IOException is wrapped so the JSP caller sees a tag exception carrying the original
            // message.
            throw new JspTagException("IO Error in doStartTag_lvl5" + ioex);
        }
    }

    /**
     * Returns the HTML for an add-on link
     * @param popup true for a pop-up link, false for a navigation link
     * @param page the add-on page
     * @return the HTML for an add-on link
     */
    private String createAddOnLink(boolean popup, String page) {
        // A popup add-on opens in a new window (_blank), otherwise it replaces the top frame
        // (_top). The click runs top.prepareAddOnNav() and returns its result; by HTML rules a
        // false result cancels the navigation.
        StringBuilder result = new StringBuilder();

        result.append("<a target=\"");
        if ( popup )
            result.append("_blank");
        else
            result.append("_top");

        result.append("\" class=\"linkText\" onclick=\"return top.prepareAddOnNav();\" href=\"" + page + "\">");

        return result.toString();
    }

    /**
     * The superclass builds the href from the path and action attributes. Runtime CJ errors are
     * logged only when tracing is verbose and then thrown on. A checked CJException is not thrown:
     * its message is returned in place of the markup.
     */
    protected String createLink(String pathString,
                                String actionString,
                                String cat,
                                String actioncatString,
                                String instanceString,
                                String facetString) {
        try {
            final String hrefInfo = super.createLink(pathString, actionString, cat, actioncatString, instanceString, facetString);
            return new StringBuffer("<A class=\"").append(cat).append("\" href=\"").append(hrefInfo).append("\" />").toString();

        } catch(CJRuntimeException e) {
            if ( trace.verbose ) {
                trace.error( e.getMessage(), e );
            }
            // rethrow run time exceptions
            throw e;

        } catch(CJException e) {
            return e.getMessage();
        }
    }

    /**
     * Creates a link to the source. Note: Source links cannot have URLParams currently.
     *
     * @return string containing link
     */
    private String createSourceLink(String treeType,
                                    String actionString,
                                    String actioncatString,
                                    String instanceString,
                                    String facetString) {
        // The data session opened here is closed by try-with-resources on every return. The link
        // uses the category field, not a parameter, for its class.
        PlatformUserSession userSession = getUserSession();

        String result;
        try (CoreDataSession cds = CoreDataSession.open(userSession)) {
            CoreNode demandNode = userSession.getLocationObject().getEvaluatedTreeLocation(cds);
            // Captured before the walk so the error message names the original location, not the
            // last parent tried.
            String demandNodePath = demandNode.getPath();

            // walk up to the nearest equipment node (category 8192)
            while (demandNode != null && !demandNode.isInCategory(8192)) {
                demandNode = demandNode.getParent();
            }
            if (demandNode == null) {
                String errorString = "Link to source at \"" + demandNodePath + "\" is not at an equipment and does not have an equipment as a parent";
                trace.error(errorString);
                return createErrorLink(errorString);
            }

            try {
                CoreNode sourceNode = getSourceForEquipment((CoreEquipmentNode) demandNode, treeType);
                // The resolved source node's path goes back through the navigation builder,
                // keeping the caller's page, action category, instance and facet.
                result = createLink(sourceNode.getPath(), actionString, category, actioncatString, instanceString, facetString);
            } catch (CoreNotFoundException ex) {
                trace.error("Could not create source link", ex);
                return createErrorLink(ex.toString());
            }
            return result;
        } catch (Exception ex) {
            String errorString = "Could not create a source link for the current location";
            trace.error(errorString, ex);
            return createErrorLink(errorString);
        }
    }

    /**
     * First evaluates ~changetree(treeType) from the equipment and follows the TARGET attribute of
     * that node's parent. If the expression fails, it looks for a logical source-tree parent and
     * accepts it only when that parent's parent is named avsaddress, then evaluates ~equipment.
     * The not-in-tree exception thrown inside the fallback is caught by its own catch, so callers
     * on that path always get the "no default source rules" message.
     */
    public static CoreNode getSourceForEquipment(CoreEquipmentNode node, String treeType) throws CoreNotFoundException {
        try {
            CoreNode sourceNode = node.evalToNode("~changetree(" + treeType + ")");
            return sourceNode.getParent().getCoreNodeAttribute(CoreNode.TARGET); // moving up to /ahu will then follow the target to the equipment
        } catch (CoreExpressionException cee) {
            // if we didn't find it in the source tree perhaps we're already an avsaddr --> so try to resolve through
            // the logical structure
            try {
                // The tree type is lowercased only for this logical lookup; the first expression
                // uses it unchanged.
                CoreNode sourceNode = CoreNode.findLogicalSourceTreeParent(node, treeType.toLowerCase());

                if (sourceNode == null || !sourceNode.getParent().getReferenceName().equals("avsaddress"))
                    throw new CoreNotFoundException("Link to " + treeType + " source at \"" + node.getFullPath() + "\" failed because this equipment is not in the " + treeType + " tree");
                else
                    return sourceNode.evalToNode("~equipment");

            } catch (Exception ex) {
                throw new CoreNotFoundException("Link to " + treeType + " source at \"" + node.getFullPath() + "\" failed because this equipment is not in the " + treeType + " tree and this system does not have default source rules defined for that tree");
            }
        }
    }

    /**
     * Creates a link to an interactive popup logic page (Internal subframe) so that navigation of logic editor
     * properly works.
     */
    private String createInteractivePopupInternalLink(String pathString, String additionalParams) {
        // Builds the URL from a UrlBean with the fixed action-set name and the tag's page,
        // actioncat, instance and facet, with the flag set to true. The original additionalParams
        // is passed on, so null still selects the logic popup sizes. CJException gives an error
        // link with no message.
        String text;
        String params;
        try {
            pathString = processNodeString(pathString);
            text = additionalParams != null ? additionalParams : "'savesize':'logic'";
            params = text;

            UrlBean urlBean = new UrlBean(pathString, "action-set", getPage(), getActioncat(), getInstance(), getFacet(), true);
            String encodedUrlPath = LocationRequest.encodeLocationUri(urlBean);
            final String urlPath = CJIO.urlPath(encodedUrlPath);
            return createLinkTextForUrlPath(additionalParams, params, urlPath);
        } catch (CJException ex) {
            return createErrorLink(null);
        }
    }

    /**
     * Creates a link to an interactive popup logic page.
     */
    private String createInteractivePopupLink(String pathString, String additionalParams, boolean forOptions) {
        // The action set cache is closed by try-with-resources on every return.
        try (ActionSetCache actionSetCache = new ActionSetCache()) {
            String newPath;
            try {
                // An invalid location yields only the empty anchor, without the script that later
                // failures add.
                newPath = processNodeString(pathString);
            } catch (InvalidLocationException ilex) {
                return createErrorLink(null);
            }

            PlatformUserSession userSession = getUserSession();

            // The location is evaluated with the associator's data session; the popup path is then
            // resolved from it, semantic tags included.
            final CoreNode evaluatedTreeLocation = userSession.getLocationObject().getEvaluatedTreeLocation(userSession.getAssociator().getCoreDataSession());
            final CoreNode dbPathNode = SemanticTagEvalToNode.evalToNodeWithTags(evaluatedTreeLocation, newPath);
            final ActionSet actionSet = actionSetCache.getActionSet(dbPathNode, altpath == null ? "action-set" : "custom" + altpath);

            Action action = null;
            ActionInstance actionInstance = null;
            ActionCategory actionCat = null;
            Facet gatewayFacet = null;

            final ActionLocation actionLocation = new ActionLocation(dbPathNode);
            // Each level is looked up only if the one above was found and its attribute is set.
            // For example, a page and actioncat that resolve with no instance attribute stop at
            // actionCat.
            if (page != null) {
                action = actionSet.getActionByName(page, actionLocation);
                if (action != null && actioncat != null) {
                actionCat = action.getActionCategoryByName(actioncat, actionLocation);
                if (actionCat != null && instance != null) {
                        actionInstance = actionCat.getActionInstanceByName(instance);
                        if (actionInstance != null && facet != null) {
                            gatewayFacet = actionInstance.getFacetByName(facet, actionLocation);
                        }
                    }
                }
            }

            // Falls back from the deepest level that resolved. In the example above,
            // actionCat.getFallbackFacet supplies the facet; with nothing resolved, the action
            // set's fallback is used.
            if (gatewayFacet == null) {
                // does not have these or don't have an AEC for this instance, then find 'fallback'
                if (actionInstance == null) {
                    if (actionCat == null) {
                        if (action == null) {
                            gatewayFacet = actionSet.getFallbackFacet(actionLocation);
                        } else {
                            gatewayFacet = action.getFallbackFacet(actionLocation);
                        }
                    } else {
                        gatewayFacet = actionCat.getFallbackFacet(actionLocation);
                    }
                } else {
                    gatewayFacet = actionInstance.getFallbackFacet(actionLocation);
                }
            }

            final String text;
            final String params;
            text = "";
            // Because text is empty, params is just urlparams or the default 'savesize':'logic'.
            params = text + (additionalParams != null ? additionalParams : "'savesize':'logic'");

            // The options dialog reads the names of all four levels. Page, actioncat, instance and
            // facet must therefore all resolve; otherwise the exception is handled by the catch
            // below as an error link naming the path.
            if (forOptions) {
                UrlBean urlBean = new UrlBean(dbPathNode.getPath(), actionSet.getLocationPath(), action.getName(),
                        actionCat.getName(), actionInstance.getName(), gatewayFacet.getName(), false);
                return createSytemSetupFromUrlBean(urlBean);
            }
            // The popup URL is encoded from the chosen facet alone, so the action levels reach it
            // only through the facet they selected.
            final String encodedUrlPath = LocationRequest.encodeLocationUri(gatewayFacet);
            final String urlPath = CJIO.urlPath(encodedUrlPath);
            return createLinkTextForUrlPath(additionalParams, params, urlPath);
        } catch (Exception ex) {
            String errorString = "Could not create a link to pop up an interactive logic page for microblock \"" + pathString + "\"";
            trace.error(errorString, ex);
            return createErrorLink(errorString);
        }
    }

    @NotNull
    private String createSytemSetupFromUrlBean(UrlBean urlBean) {
        StringBuilder linkText = new StringBuilder();

        linkText.append("<A class=\"");
        linkText.append(getCategory());
        linkText.append("\" href=\"JavaScript:frameManager.Dialogs.openDualFrame('SystemOptions',{'leftPage':'/_common/lvl5/setup/options/navtableframe_options.jsp',");
        linkText.append("'rightPage':'" + LocationRequest.encodeLocationUri("/trees/config/system", null, null, null, null, null) + "',");
        linkText.append("'pageCount':top.main.getPageCount(),'displayAcceptCancel':'true', 'showTree':'config',");
        linkText.append("'actionBean':escape('" + CJIO.js(LocationRequest.encodeLocationUri(urlBean)) + "')},");
        linkText.append("{'width':'1000', 'height':'500', 'modal':'false'},");
        linkText.append("{'title':main.globalLangInfo.systemOptions},null");
        linkText.append(");\" >");
        return linkText.toString();
    }

    @NotNull
    private String createLinkTextForUrlPath(String additionalParams, String params, String urlPath) {
        StringBuilder linkText = new StringBuilder();
        linkText.append("<A class=\"");
        linkText.append(getCategory());
        linkText.append("\" href=\"JavaScript:frameManager.Dialogs.openFrame('popLink', '");
        linkText.append(urlPath);
        linkText.append("', {" + params + "}, ");
        if (additionalParams != null) {
            linkText.append("{'modal':'yes', 'width':'700', 'height':'600'}, null, null");
        } else {
            linkText.append("{'modal':'yes', 'width':main.popupsizes['logicW'], 'height':main.popupsizes['logicH']}, null, null");
        }
        linkText.append(");\" >");
        return linkText.toString();
    }


    /**
     * A null message gives only the empty anchor. Otherwise a script follows that throws
     * CJException.InvalidValue in the browser, with the message escaped for a single-quoted
     * JavaScript string.
     */
    protected String createErrorLink(String errorMessage) {
        String link = "<A href=\"JavaScript: \">";
        if (errorMessage != null)
            link += "<script>throw new CJException.InvalidValue('" + CJIO.js(errorMessage) + "');</script>";
        return link;
    }

    /**
     * Handles the body content. This can be either One of the following:
     * The old style of <CJAV5:link>...</CJAV5:link> where ... is the body content having prefix or,
     * the default of body content evaluated point if no body content is supplied.
     *
     * @return SKIP_BODY; the work is done at the end tag.
     */
    public int doAfterBody() throws JspException {
        // The body is trimmed, so a whitespace-only body becomes empty and the end tag falls back
        // to the node's display name.
        try {
            BodyContent bodyContent = getBodyContent();
            if (bodyContent != null) {
                bodyValue = bodyContent.getString();
                bodyValue = bodyValue.trim();
            }
        } catch (Exception ex) {
            throw new JspException("Invalid body content");
        }
        return SKIP_BODY;
    }


    /**
     * Ends this custom tag evaluation.
     *
     * @param out         The resultant JspWriter that content should be written to via write statements.
     * @param primBinder  The primitive binder for this object that is needed to help evaluate any tags or the display of a node.
     */
    public void doEndTag_lvl5(Writer out, PrimitiveBinder primBinder)
            throws JspTagException {
        // A non-empty body wins. Otherwise the path is evaluated from the binder's node and that
        // node's display name becomes the link text.
        try {
            if (bodyValue == null || bodyValue.equals("")) // if no body object present just put out something from the evaluated node.
            {
                try {
                    // Throws CoreExpressionException for bad path or tag or semantic tag value.
                    CoreNode current = primBinder.getNode();
                    //Get the new node given the template/rooted node and the evaluated user defined
                    CoreNode node = SemanticTagEvalToNode.evalToNodeWithTags(current, path);
                    bodyValue = node.getDisplayName();
                } catch (CoreExpressionException e) {
                    // When the path does not evaluate, a remote tag with a non-empty path shows
                    // the raw path; in any other case a single space keeps the anchor non-empty.
                    if (isRemote && path != null && path.length() != 0)
                        bodyValue = path; // put out the raw path
                    else {
                        bodyValue = " ";
                    }
                }
            }

            out.write(bodyValue);
            out.write("</A>");
        } catch (IOException ioex) {
            throw new JspTagException("Error in TagLink: " + ioex.toString());
        } finally {
            // Runs after every end tag, even when writing fails, so the next use does not inherit
            // this tag's attributes.
            doRelease();
        }
    }


    /**
     * Clears the superclass state first, then every attribute field except altpath and urlparams,
     * which keep their values until set again.
     */
    public void doRelease() {
        super.doRelease();
        this.path = null;
        this.page = null;
        this.type = null;
        this.category = null;
        this.bodyValue = null;
        this.actioncat = null;
        this.instance = null;
        this.facet = null;
    }
}
