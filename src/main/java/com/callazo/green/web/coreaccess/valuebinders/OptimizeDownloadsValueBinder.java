/*
 * Reads and writes two per-site download flags through OptimizeDownloadSettings, choosing the flag
 * by comparing the association's attribute by identity. Values travel as "true" or "false".
 * getSites lists candidate site paths under /trees/network.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.utility.OptimizeDownloadSettings;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

import java.util.ArrayList;
import java.util.List;

public class OptimizeDownloadsValueBinder extends PrimitiveValueBinder {
    private final static CJTrace trace = new CJTrace(OptimizeDownloadsValueBinder.class);
    OptimizeDownloadSettings optimize = new OptimizeDownloadSettings();

    @Override
    public String getValue(Association assoc) throws CoreExpressionException{

        CoreAssociation coreAssoc = (CoreAssociation) assoc;
        // The association's node must be a CoreSiteNode, or the cast throws ClassCastException.
        CoreSiteNode site = (CoreSiteNode)coreAssoc.getNode();

        if(coreAssoc.getAttribute() == CoreNode.OPTIMIZE_PIC_DOWNLOAD){
            return String.valueOf(optimize.isOptimizePics(site));
        } else if(coreAssoc.getAttribute() == CoreNode.DOWNLOAD_VIEWS){
            return String.valueOf(optimize.isDownloadProgrammableViews(site));
        }
        // Any other attribute reads as null.
        return null;
    }


    @Override
    public void setValue(Association assoc, String val)  {
        // Only the exact string "true" enables the flag; null, "TRUE" or any other text disables
        // it. Other attributes are ignored.
        boolean optimizeVal ="true".equals(val);
        CoreAssociation coreAssoc = (CoreAssociation) assoc;
        CoreSiteNode site = (CoreSiteNode)coreAssoc.getNode();

        if(coreAssoc.getAttribute() == CoreNode.OPTIMIZE_PIC_DOWNLOAD){
            optimize.setOptimizePics(site, optimizeVal);
        } else if(coreAssoc.getAttribute() == CoreNode.DOWNLOAD_VIEWS){
            optimize.setDownloadProgrammableViews(site, optimizeVal);
        }
    }

    
    public List<String> getSites(CoreDataSession cds){
        // Takes children of the given type under trees/network, sorts them, and keeps the paths of
        // those not discovered, in sorted order.
        List<CoreNode> sites = cds.getRoot().getExpectedChild("trees").getExpectedChild("network").getChildrenByType((short) 105);
        List<String> paths = new ArrayList<String>();

        sites = CoreNode.sort(sites);

        for(CoreNode site : sites){
            if(!site.isDiscovered()) {
                paths.add(site.getPath());
            }
        }
        return paths;
    }


}
