/*
 * Embeds an addon's content in an iframe inside a table that carries custom scroll bars.
 * doStartTag creates the helper and resolves the location. It then starts a fresh query string
 * seeded with loc, w_ctx and h_ctx, to which nested TagAddonParameter tags add entries through
 * addParameter while the body runs. Unless the time machine is started, doEndTag records the
 * "addon:url" key in a static set shared by all instances, which isValidAddonUrl checks. It then
 * writes the table opening, an iframe pointing at the addon content page, a ScrollPane script and
 * two scroll bars, and finally clears all per-tag state. Errors are written to the page as error
 * scripts.
 */
package com.callazo.green.web.jsp.tags.addon;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.cjx.xml.IdGenerator;
import com.callazo.green.web.jsp.controls.JavaScriptCodeBuilder;
import com.callazo.green.web.jsp.tags.BaseTagHelper;
import com.callazo.green.web.jsp.tags.TagScrollBar;
import com.callazo.green.web.util.SemanticTagEvalToNode;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.jetbrains.annotations.NotNull;

/**
 * This implementation of an iframe will display a web site in the addon framework.
 */
public class TagAddonInclude extends BodyTagSupport
{
	/**
	 * Used as the url when none is set, which makes the whitelist key "addon:include_content".
	 */
	public static final String DEFAULT_CONTENT_PATH = "include_content";
	//This Set keeps the "addon:url" keys of all addon contents that have been included.
	//It is checked by isValidAddonUrl.
	private static Set<String> validAddonUrls = Collections.synchronizedSet(new HashSet<String>());
	
	/**
	 * Each generated id names the iframe ("_p"), the two scroll bars ("_hb", "_vb") and the client
	 * ScrollPane variable.
	 */
	public static final IdGenerator ID_GEN = new IdGenerator("AOI");

	String addon;
	String url;
	String location;
	String width;
	String height;
	/**
	 * Created empty in doStartTag; it either stays empty or starts with "?" followed by "&"-joined
	 * pairs.
	 */
	StringBuilder parameters;
	
	BaseTagHelper tagHelper;
	
	public String getAddon()
	{
		return addon;
	}
	
	public void setAddon(String addon)
	{
		this.addon = addon;
	}
	
	public String getUrl()
	{
		return url;
	}
	public void setUrl(String url)
	{
		this.url = url;
	}
	public String getLocation()
	{
		return location;
	}
	public void setLocation(String location)
	{
		this.location = location;
	}
	public String getWidth()
	{
		return width;
	}
	public void setWidth(String width)
	{
		this.width = width;
	}
	public String getHeight()
	{
		return height;
	}
	public void setHeight(String height)
	{
		this.height = height;
	}
	/**
	 * These names are written by the tag itself; addParameter rejects them, while
	 * addReservedParameter does not check.
	 */
	public static Set reserved = new HashSet();
	static
	{
		reserved.add("loc");
		reserved.add("w_ctx");
		reserved.add("h_ctx");
		reserved.add("webctx");
	}
	/**
	 * Valid only between doStartTag and cleanup, since parameters exists only in that span.
	 */
	public void addParameter(String name, String value) throws CJException
	{
		if (reserved.contains(name))
		{
			throw new CJException("The parameter name \"" + name + "\" is reserved for internal use.");
		}
		addReservedParameter(name, value);
	}
	
	private void addReservedParameter(String name, String value)
	{
		// The first pair opens the query and later ones are joined: loc then w_ctx gives
		// "?loc=...&w_ctx=...".
		if (parameters.length() == 0)
		{
			parameters.append("?");
		}
		else
		{
			parameters.append("&");
		}
		// Only the value is URL-encoded through CJIO.urlQuery; the name is appended as given.
		parameters.append(name).append("=").append(CJIO.urlQuery(value));
	}
	
	 /*
	  * Called when the start tag is hit.
	  */
	@Override
	public int doStartTag() throws JspException
	{
		//create an instance of the tagHelper
		tagHelper = new BaseTagHelper();
		// Must run before getUs, which the location lookup below and doEndTag depend on.
		tagHelper.initialization(pageContext);
		
		//This is the list of url parameters that will be used in the iframe's url.
		parameters = new StringBuilder();
		
		//Get the user session.
		PlatformUserSession us = tagHelper.getUs();
		//If we do not have a location, we will use the current location to keep this component
		//backwards compatible.
		try
		{
			// The location field is overwritten with a path: the current location's path, or the
			// path of the node the expression evaluates to relative to the current location.
			if (getLocation() == null)
			{
				setLocation(us.getCurrentLocation().getPath());
			}
			else
			{
				//Evaluate expressions, then take the result, and get the path.
				setLocation(SemanticTagEvalToNode.evalToNodeWithTags(us.getCurrentLocation(),getLocation()).getPath());
			}
	    }
	    catch (CoreExpressionException e)
	    {
		    // On an evaluation failure the reserved parameters are not added, so the body and end
		    // tag still run with an empty query string.
		    generateError(e);
		    return super.doStartTag();
	    }
		
		//Put the required context parameters in the query string.
		addReservedParameter("loc", getLocation());
		addReservedParameter("w_ctx", getWidth());
		addReservedParameter("h_ctx", getHeight());
		
		return super.doStartTag();
		
	}
	
	
	 /*
	  * Called when the end tag is hit after all children are handled.
	  */
	@Override
	public int doEndTag() throws JspException 
	{
		//Generate the include if this is not time machine.
		if (tagHelper.getUs().isTimeMachineStarted())
			return EVAL_PAGE;

		if (getUrl() == null)
		{
			setUrl(DEFAULT_CONTENT_PATH);
		}
		try
		{
			// A new id is generated for each include, so several includes on one page get distinct
			// element ids.
			String scriptId = ID_GEN.generateId();
			
			createScrollBegin(scriptId);
			
			// The query string is appended to the path, for example url "page" gives
			// "/page?loc=...&w_ctx=...&h_ctx=...".
			includeContent(getAddon(), "/" + getUrl() + parameters, scriptId);
			
			createScrollEnd(scriptId);

		}
		catch(Exception e)
		{
			// Any exception, including one thrown after part of the table is written, ends in an
			// error script after whatever markup was already output.
			generateError(e);
			
		}
		finally
		{
			// Runs on success and failure alike, but not on the time-machine early return above.
			cleanup();
		}
		
		return EVAL_PAGE;
		
	}
	
	private void generateError(Exception e)
	{
		// The message goes to the page as a script, and the stack trace goes to standard error.
		JavaScriptCodeBuilder builder = new JavaScriptCodeBuilder(pageContext.getOut());
		builder.beginScript();
		builder.invalidValueError(e.getMessage());
		builder.endScript();
		e.printStackTrace();
	}
	
	/**
	 * Protected, so a subclass can point the iframe at a different page.
	 */
	protected String getIframeUrl()
	{
		return "/_common/lvl5/includes/addons/addon_content.jsp";
	}

    @NotNull
    private static String constructKey(String addonName, String testUrl)
    {
        // Strips at most one slash at each end, so ("blog", "/news/") gives "blog:news".
        if (testUrl.startsWith("/"))
			testUrl = testUrl.substring(1);
		if (testUrl.endsWith("/"))
			testUrl = testUrl.substring(0, testUrl.length() - 1);

        return addonName + ":" + testUrl;
    }

    public static boolean isValidAddonUrl(String addonName, String testUrl)
    {
        String key = constructKey(addonName, testUrl);
        // True only if some include has already recorded this pair; the static set is shared by
        // all instances and nothing here removes entries.
        return validAddonUrls.contains(key);
    }

    protected void includeContent(String addon, String contentUrl, String scriptId) throws ServletException, IOException
	{
        // The key is built from the addon and url fields, not the method arguments, and url has
        // already been defaulted.
        String whiteList = constructKey(getAddon(), getUrl());
		validAddonUrls.add(whiteList);

		// The content URL is encoded so that its own "?" and "&" do not split this outer query;
		// the addon name is not encoded.
		String url = getIframeUrl()+"?addon=" + addon +
                "&wbs=" + tagHelper.getUs().getId() +
                "&url=" + CJIO.urlQuery(contentUrl);
        // The iframe starts hidden and the onload handler shows it once its content has loaded.
        String styles = "width:"+ getWidth()+"px; height:" + getHeight() + "px; visibility:hidden;";
        String onload = "onload=\"this.style.visibility = 'visible';\"";
        String disableDefaultIframeScrolling = "scrolling=\"no\"";

        Boolean isMobile = (Boolean) pageContext.getSession().getAttribute("isMobile");
        // When the session flags a mobile client, the scrolling="no" attribute is dropped.
        if(isMobile != null && isMobile) {
            disableDefaultIframeScrolling = "";
        }

        String iframeStr =
			"<iframe id=\""+scriptId+"_p\" src=\"" +url+"\" style=\"" + styles + "\" allowtransparency=\"true\" "+ onload + " " + disableDefaultIframeScrolling+" frameborder=\"0\"></iframe>";
		pageContext.getOut().write(iframeStr);
	}
	
	private void createScrollBegin(String scriptId) throws IOException, JspException
	{
		//add source editing scrollable pane
		this.appendText(
		    "<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">\n" +
		    "  <tr>\n" +
		    "   <td style=\"width:"+getWidth()+"; height:"+getHeight()+";\">\n" );
	}
	
	private void createScrollEnd(String scriptId) throws IOException, JspException
	{
	    // Emitted after the iframe and before both scroll bars; the ids passed match the "_p",
	    // "_hb" and "_vb" elements built from the same scriptId.
	    appendText("<script>var " + scriptId + "=new ScrollPane(\"" + scriptId + "_p\", \"" + scriptId + "_hb\", \"" + scriptId+ "_vb\", \"null\", \"null\", true);</script>");

	    appendText(
	    "   </td>\n" +
	    "   <td style=\"line-height:1px; font-size:1px; vertical-align:top; width:14px; height:"+getHeight()+"px\"  class=\"printHide\">\n"
	);
	    createScrollBar(scriptId +"_vb","true");
	       
	    appendText(
	    "   </td>\n"+
	    " </tr>\n" +
	    " <tr>\n" +
	    "   <td style=\"line-height:1px; font-size:1px; vertical-align:top; width:"+getWidth()+"px; height:14px\" class=\"printHide\">\n");
            
	    createScrollBar(scriptId+"_hb","false");
	    appendText(
	    "   </td>\n"+
	    "   <td style=\"width:14px; height:14px;\"> </td>\n"+
	    " </tr>\n" +
	    "</table>");
	}
	
	private void createScrollBar(String id, String vert) throws JspException
	{
		//add scroll bars for source editing
		TagScrollBar scrollVBar = new TagScrollBar();
		// The scroll bar tag is driven by hand through its whole lifecycle on this page context,
		// so its markup goes into the same output stream.
		scrollVBar.setPageContext(pageContext);
		scrollVBar.setId(id);
		scrollVBar.setVertical(vert);
		scrollVBar.doStartTag();
		scrollVBar.doAfterBody();
		scrollVBar.doEndTag();
		scrollVBar.release();
	}
	
	private void appendText(String text) throws IOException
	{
		pageContext.getOut().write(text);
	}
	
	public void cleanup()
	{
		// Clearing every field means a later use of this instance starts without the previous
		// include's attributes or query string.
		addon = null;
		url = null;
		location = null;
		width = null;
		height = null;
		parameters = null;
		// Requires doStartTag to have run, since it dereferences the helper created there.
		tagHelper.release();
		tagHelper = null;
	}
}
