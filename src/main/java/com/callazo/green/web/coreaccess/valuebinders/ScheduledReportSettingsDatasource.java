/*
 * Supplies scheduled report settings to a template, hiding reports tied to a different tree
 * location. The constructor attaches a filter to the template and then records the session's
 * current tree location path. The filter reads that field each time it runs, so it sees the
 * recorded path.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.cjx.CoreDatasource;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.nodefilters.NodeFilter;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

public class ScheduledReportSettingsDatasource extends CoreDatasource
{

    private static final CJTrace trace = new CJTrace(ScheduledReportSettingsDatasource.class);
    private String curTreeLocation = "";
    //only show reports that have no location set or whose location equals the current tree location
    NodeFilter filter = new NodeFilter(){
        public boolean allowNode(CoreNode node) {
            try{
                CoreNode location = node.getChild("location");
                if ("".equals(location.getValueString()))// don't restrict if it's empty
                    return true;
                return curTreeLocation.equals(location.getValueString());
            }
            catch(CoreNotFoundException e){
                return false;
            }
        }
    };
    
    public ScheduledReportSettingsDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primBinder)
    {
        //Attach filter to the template.
        super(dataDefinitionTemplate, primBinder);
        dataDefinitionTemplate.setFilter(filter);
        // If the session is invalid the path stays empty, so only reports with an empty location
        // pass the filter.
        try{
            WebBrowserSession wbs = (WebBrowserSession)primBinder.getCoreDataSession().getUserSession();
            CoreNode curLocation = wbs.getRootUserSession().getCurrentTreeLocation();
            curTreeLocation = curLocation.getPath();
        }catch (CJInvalidSessionException e){

        }
    }
}
