/*
 * Serves webapp (add-on) management queries for the browser UI. handleQuery reads the "command"
 * parameter, maps it to a Command, and sends it to listing, servlet listing or a lifecycle action.
 * Each branch uses a new WebserverProxy and loads the returned beans into an HDS container as rows
 * id_0, id_1 and so on. It then clears change flags, sorts by the request parameters and returns
 * the container as one payload. Lifecycle actions write an audit log entry and then return a fresh
 * list so the client sees the new state, while change sets yield an empty list.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.ajax.payload.XValueChangesetPayload;
import com.callazo.green.web.ajax.payload.XValueQueryPayload;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.tools.webapp.HdsWebappContainer;
import com.callazo.green.web.tools.webapp.HdsWebappServletContainer;
import com.callazo.green.web.tools.webapp.HdsWebappStatusContainer;
import com.callazo.green.web.tools.webapp.ServletBean;
import com.callazo.green.web.tools.webapp.WebappBean;
import com.callazo.green.web.tools.webapp.WebserverProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WebappRegistrant extends CjxRegistrant
{
    private final static CJTrace trace = new CJTrace(WebappRegistrant.class); 
    public static final String   command = "command";
    
    /**
     * Values are matched by exact name against the "command" request parameter, so their spelling
     * is part of the client protocol. Only start, stop, remove and undeploy carry message keys;
     * for the others both getters return null.
     */
    public enum Command {
        list,
        start("StartSuccessful", "StartFailed"),
        stop("StopSuccessful", "StopFailed"),
        remove("RemoveSuccessful", "UndeployFailed"),
        undeploy("UndeploySuccessful", "UndeployFailed"),
        disable,
        enable,
        servlets,
        deploy,;
        
        /**
         * StaticText resource keys; webappCommand looks up only the failure key, filling it with
         * the webapp name and the product name.
         */
        private String successKey;
        private String failureKey;

        Command()
        {
        }
        
        Command(String successKey, String failureKey)
        {
            this.successKey = successKey;
            this.failureKey = failureKey;
        }

        public String getSuccessKey()
        {
            return successKey;
        }

        public String getFailureKey()
        {
            return failureKey;
        }
    }

    public WebappRegistrant(WebBrowserSession wbs)
    {
        super(wbs);
    }

    public List handleQuery(XValueQueryPayload queryPayload)
    {
        if(trace.general)
            trace.info("handleQuery: queryPayload=[" + queryPayload.toString() + "]");
        QueryParameters parms = queryPayload.getParms();
        // valueOf is case-sensitive and throws IllegalArgumentException for an unknown name, for
        // example "Start" rather than "start".
        Command webAppCommand = Command.valueOf(parms.getParameter(command).getValue());
        if(trace.general)
            trace.info("handleQuery. command=[" + webAppCommand + "]");
        switch (webAppCommand)
        {
            case list:
                return list(parms);
            case servlets:
                return listServlets(parms);  // undocumented
            case start:
            case stop:
            case remove:
            case undeploy:
                return webappCommand(webAppCommand, parms);
            // disable, enable and deploy reach this branch and produce no payloads.
            default:
                return new ArrayList<>();  // no response...probably bad
        }
    }

    /**
     * Lists the servlets of the webapp named by the Name column parameter, but only in developer
     * products; elsewhere the list is empty. If the proxy call or any row step throws, the error
     * is traced and the list stays empty, because the payload is added only after every row is
     * built.
     */
    public List<SimpleXmlStringPayload> listServlets(QueryParameters params)
    {
        List<SimpleXmlStringPayload> webAppPayloadList = new ArrayList<>();
        if(CoreProduct.isDeveloper())
        {
            if (trace.general)
                trace.info("details request:" + params.asXml());

            String webappName = params.getParameter(HdsWebappContainer.ColId.Name.eval()).getValue();
            HdsWebappServletContainer webappDetailHds = new HdsWebappServletContainer(wbs);
            try
            {
                WebserverProxy webserver = new WebserverProxy();
                List<ServletBean> servletBeanList = webserver.getServlets(webappName);
                int id=0;
                for (ServletBean webappBean : servletBeanList)
                {
                    // Row keys come from a running counter, so the first servlet is id_0 and the
                    // second id_1.
                    webappDetailHds.addRow("id_" + id++, webappBean);
                }
                webappDetailHds.clearChangeFlags();
                webappDetailHds.sort(params);
                webAppPayloadList.add(webappDetailHds.asPayload());
            }
            catch(Exception e)
            {
                if(trace.on)
                    trace.error("A problem occurred list webapps.", e);
            }
            if (trace.general)
                trace.info("findAssigned request complete, returning [" + webappDetailHds.rowCount() + "]");
        }
        return webAppPayloadList;
    }

    /**
     * Lists the available webapps for the operator's locale. An optional dirSizeFor parameter
     * names one webapp whose directory sizes are filled in before it is added. Without that
     * parameter no sizes are filled in, since equals(null) is false. Any failure is traced and an
     * empty list is returned.
     */
    public List<SimpleXmlStringPayload> list(QueryParameters sortParams)
    {
        if(trace.general)
            trace.info("list request:" + sortParams.asXml());
        
        QueryParameter dirSizeForParam = sortParams.getParameter("dirSizeFor");
        String dirSizeFor = dirSizeForParam == null? null : dirSizeForParam.getValue();

        List<SimpleXmlStringPayload> webAppPayloadList = new ArrayList<>();
        HdsWebappContainer webappHds = new HdsWebappContainer(wbs);
        try
        {
            WebserverProxy webserver = new WebserverProxy();
            final boolean isDeveloper = CJProduct.isDeveloper();
            List<WebappBean> webappBeanList = webserver.getAvailableWebapps(isDeveloper, wbs.getOperator().getUserLocale());

            // Pre-sorts before rows get their ids: in developer products internal webapps come
            // first, then all are ordered by display name. Example: internal "Zeta" precedes
            // non-internal "Alpha", while two non-internal ones order as "Alpha" then "Zeta".
            Collections.sort(webappBeanList, new Comparator<WebappBean>()
            {
                public int compare(WebappBean o1, WebappBean o2)
                {
                    if(isDeveloper)
                    {
                        if(o1.isInternal() && !o2.isInternal())
                            return -1;
                        
                        if(o2.isInternal() && !o1.isInternal())
                            return 1;
                    }

                    return o1.getDisplayName().compareTo(o2.getDisplayName());
                }
            });

            int id=0;
            for (WebappBean webappBean : webappBeanList)
            {
                if (webappBean.getName().equals(dirSizeFor))
                    webserver.fillInDirSizes(webappBean);

                webappHds.addRow("id_" + id++, webappBean);
            }
            webappHds.clearChangeFlags();
            // After the rows are added, the container is sorted again with the client's sort
            // parameters.
            webappHds.sort(sortParams);
            webAppPayloadList.add(webappHds.asPayload());
        }
        catch(Exception e)
        {
            if(trace.on)
                trace.error("A problem occurred list webapps.", e);
        }
        if(trace.general)
            trace.info("Webapp list request complete, returning [" + webappHds.rowCount() + "]");
        return webAppPayloadList;
    }

    /**
     * Runs start, stop, remove or undeploy on the webapp named by the Name column parameter and
     * returns the refreshed list. An IOException from the proxy keeps the list and adds a status
     * payload with the localized failure message. Any other exception, including one thrown while
     * building that failure reply, is traced and yields an empty list.
     */
    public List<SimpleXmlStringPayload> webappCommand(Command webappCommand, QueryParameters params)
    {
        try
        {
            String webappName = params.getParameter(HdsWebappContainer.ColId.Name.eval()).getValue();
            WebserverProxy webserver = new WebserverProxy();
            try
            {
                // Stays "?" for a command outside the four handled cases, which then only logs and
                // relists.
                String auditType = "?";
                switch(webappCommand)
                {
                    case start:
                        webserver.enableAddOn(webappName);
                        auditType = "Enabled";
                        break;
                    case stop:
                        webserver.disableAddOn(webappName);
                        auditType = "Disabled";
                        break;
                    case remove:
                        // The boolean selects whether the add-on's data is removed as well: remove
                        // passes true and undeploy passes false, matching the audit text.
                        webserver.removeAddOn(webappName, true);
                        auditType = "Removed data and";
                        break;
                    case undeploy:
                        webserver.removeAddOn(webappName, false);
                        auditType = "Removed only";
                        break;
                }
                // The audit text combines the action and the name, for example stop on "reports"
                // logs "Disabled add-on 'reports'".
                AuditLog.logComment(wbs.getOperator(), null, auditType + " add-on '" + webappName + "'");
                return list(params);
            }
            catch (IOException e)
            {
                HdsWebappStatusContainer webappStatus = new HdsWebappStatusContainer();
                PropertyResource staticText = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
                webappStatus.setMessage(staticText.lookup(webappCommand.getFailureKey(), new Object[]{webappName, CJProduct.getDistProductName()}));
                List<SimpleXmlStringPayload> webAppPayloadList = list(params);
                webAppPayloadList.add(webappStatus.asPayload());
                return webAppPayloadList;
            }
        }
        catch(Exception e)
        {
            if(trace.on)
                trace.error("A problem occurred list webapps.", e);
        }
        return new ArrayList<>();
    }

    /**
     * Change sets are accepted but ignored; the reply is always an empty list.
     */
    public List<SimpleXmlStringPayload> handleChange(XValueChangesetPayload changesetPayload)
    {
        return new ArrayList<>();
    }
}
