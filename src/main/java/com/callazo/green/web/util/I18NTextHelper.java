/*
 * Looks up localized text for JSP pages from property resources. The resource is chosen either
 * from the page type stored in request scope or from a name the caller passes in. A name that
 * carries a path gets its own PropertyClassLoader, cached in request scope under attributes
 * derived from that name, so later lookups in the same request reuse it; plain names use a null
 * loader. Every path ends in getText, which builds the PropertyResource and does the lookup with
 * or without message parameters.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyClassLoader;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.URLUtilities;
import com.callazo.green.core.ui.UserSession;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

public class I18NTextHelper {
    private static final CJTrace trace = new CJTrace(I18NTextHelper.class);

    public String getTextByPageType(String key, Object[] parameters, PageContext context, String uiType, Locale loc){
        PropertyClassLoader loader = null;
        String resource = "StaticText";

        // Page types are matched without regard to case. "graphics" gets a per-page resource,
        // "main" uses "main", "dialog" uses "DialogText", and anything else, including a missing
        // type, uses "StaticText" with a null loader.
        String pagetype = (String)context.getAttribute("pagetype", PageContext.REQUEST_SCOPE);
        if(pagetype == null || pagetype.length() == 0){ 
            resource = "StaticText"; }
        else if(pagetype.equalsIgnoreCase("properties")){ 
            resource = "StaticText"; }
        else if(pagetype.equalsIgnoreCase("graphics")){
            loader = (PropertyClassLoader)context.getAttribute("graphicsresourceloader", PageContext.REQUEST_SCOPE);
            resource = (String)context.getAttribute("graphicsresourcename", PageContext.REQUEST_SCOPE);
            if(loader == null || resource == null){ //figure out loader if not found
                // For a request URI such as "/app/views/chart.jsp", the resource is the file name
                // with its JSP suffix removed by URLUtilities, and the loader is built for
                // "/app/views". Both are stored, so the next graphics lookup in this request skips
                // this work.
                String basepath = ((HttpServletRequest)context.getRequest()).getRequestURI();

                //cut jsp file and trim it down to just the path
                int lastFileSepIndex = basepath.lastIndexOf('/');
                resource = basepath.substring(lastFileSepIndex + 1);
                resource = URLUtilities.removeJSPSuffix(resource);
                basepath = basepath.substring(0, lastFileSepIndex);
                
                loader = new PropertyClassLoader(basepath);

                context.setAttribute("graphicsresourceloader", loader, PageContext.REQUEST_SCOPE);
                context.setAttribute("graphicsresourcename", resource, PageContext.REQUEST_SCOPE);
            }
        }else if(pagetype.equalsIgnoreCase("logic")){ 
            resource = "StaticText"; }
        else if(pagetype.equalsIgnoreCase("main")){
            resource = "main"; }
        else if(pagetype.equalsIgnoreCase("dialog")){
            resource = "DialogText"; }
        else{
            resource = "StaticText"; }

        return getText(key, parameters, resource, loc, loader);
    }

    public String getTextByPageType(String key, PageContext context, UserSession us){
        // A null user session yields null; otherwise the session's UI type and operator locale are
        // used, with no message parameters.
        if(us == null)
            return null;
        return getTextByPageType(key, null, context, us.getUIType(), us.getOperator().getUserLocale());
    }

    public String getTextByResource(String key, Object[] parameters, String resource, Locale loc){
        return getText(key, parameters, resource, loc, null);
    }
    
    public String getTextByResource(String key, Object[] parameters, String resource, PageContext context, Locale loc){
        PropertyClassLoader loader = null;
        
        // For a name like "reports/labels", the resource becomes "labels" and the loader's base
        // path becomes the system directory name followed by "/reports". A leading '/' is added
        // when missing, so "/reports/labels" gives the same path.
        if(resource.indexOf('/') >= 0){
            String origResource = resource; //resource gets modified, make sure we save it

            //check if loader is stored in the page context
            loader = (PropertyClassLoader)context.getAttribute(origResource + "resourceloader", PageContext.REQUEST_SCOPE);
            resource = (String)context.getAttribute(origResource + "resourcename", PageContext.REQUEST_SCOPE);
            if(resource == null || loader == null){ //figure out loader if not found
                //cut jsp file and trim it down to just the path
                int lastFileSepIndex = origResource.lastIndexOf('/');
                resource = origResource.substring(lastFileSepIndex + 1);
                String basepath = origResource.substring(0, lastFileSepIndex);
                if(basepath.length() > 0 && basepath.charAt(0) != '/'){
                    basepath = "/" + basepath;
                }
                
                basepath = Core.getSystemDirectory().getName() + basepath;
                
                loader = new PropertyClassLoader(basepath);

                context.setAttribute(origResource + "resourceloader", loader, PageContext.REQUEST_SCOPE);
                context.setAttribute(origResource + "resourcename", resource, PageContext.REQUEST_SCOPE);
            }
        }else{ //just a regular resource, use default loader
            loader = null;
        }
        
        return getText(key, parameters, resource, loc, loader);
    }
    
    public String getTextByResource(String key, String resource, PageContext context, UserSession us){
        if(us == null){
            return null; }
        return getTextByResource(key, null, resource, context, us.getOperator().getUserLocale());
    }
    
    //this method being private so that resource names with '/' can be parsed before calling this method
    private String getText(String key, Object[] parameters, String resource, Locale loc, PropertyClassLoader loader){
        PropertyResource propResource = new PropertyResource(loc, resource, loader);
        // A null or empty key is logged as an error and yields null before any lookup is made.
        if(key == null || key.length() == 0 || propResource == null){
            if(key == null){
                trace.error("TagI18NText cannot have a null key");
            }
            else{
                trace.error("TagI18NText's property resource cannot be null");
            }
            return null;
        }
        
        // Without parameters the plain lookup is used; with them the parameterized lookup fills
        // them into the text.
        if(parameters == null){
            return propResource.lookup(key);
        }else{
            return propResource.lookup(key, parameters);
        }
    }
}
