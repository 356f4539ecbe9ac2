/*
 * Supplies a read-only dataset with two rows, the sample alarm message and the sample return
 * message, for the current location. The constructor resolves the location node, its
 * EventConfigManager and a locale-specific "StaticText" resource. getValue rebuilds the dataset
 * from these on each call and returns it as XML, and setValueImpl rejects every write.
 */
package com.callazo.green.web.events;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.core.utility.CentralValueUtil;
import com.callazo.green.web.Location;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.AbstractDataSourceException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

public class AlarmSampleMessagesDatasource extends AbstractDataSource {
    private CoreNode treeLocation = null;
    private EventConfigManager eventConfigManager = null;
    private PropertyResource langResource = null;

    public AlarmSampleMessagesDatasource(XmlTemplate dataDefinitionTemplate,
			PrimitiveAssociator primAssociator) {
		super(dataDefinitionTemplate, primAssociator);
		
		// When the associator is unhealthy, treeLocation, eventConfigManager and langResource all
		// stay null.
		if (primAssociator.isHealthy()) {
			CoreDataSession cds = primAssociator.getCoreDataSession();
			WebBrowserSession wbs = (WebBrowserSession) cds.getUserSession();
			Location location = wbs.getLocationObject();
			
			langResource = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
			
			// resolve the node whose alarm configuration supplies the sample messages
			try {
				treeLocation = location.getEvaluatedTreeLocation(cds);
				// A type-500 node maps to the same-named node under its equipment, a central value
				// node maps to its alarm node, and any other node is used as is.
				if (treeLocation.getNodeType()== 500) {
					String pathToAlertUnderEquip = "~equipment/" + treeLocation.getReferenceName();
					treeLocation = treeLocation.evalToNode(pathToAlertUnderEquip);
				} else if (CentralValueUtil.isCentralValue(treeLocation)){
					treeLocation = CentralValueUtil.getCentralValueAlarm(treeLocation);
				}
			} catch (Exception e) {
				CJProduct.logFault("Error getting tree location in AlarmSampleMessagesDatasource", e);
			}
			try {
				// This runs even when location resolution failed; a failure here is printed and
				// eventConfigManager stays null.
				eventConfigManager = EventRequestProcessor.getEventConfigManager(treeLocation);
			} catch (CJException e) {
				e.printStackTrace();
			}
		}
    }
    
	@Override
    protected void setValueImpl(Association assoc, XmlChangeSet clientChanges) throws AbstractDataSourceException {
        throw new AbstractDataSourceException("This datasource does not support the setting of values.");
    }

    @Override
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException {
        // The shared dataset is reset first so rows from an earlier call do not accumulate.
        getDatasourceHds().reset();
		getDatasourceHds().setId(getDatasourceId());
        getDatasourceHds().setRecurse(false);

        // Each row id matches its sampleMsgId cell. The header text comes from the localized
        // resource and the message from the event configuration.
        HierarchicalDatasetRow hdr = getDatasourceHds().createRow("sample_alarm_text");
        hdr.append(getDatasourceHds().createCell("sampleMsgId").setValue("sample_alarm_text"))
           .append(getDatasourceHds().createCell("sampleMsgHdr").setValue(langResource.lookup("sample_alarm_message")))
       	   .append(getDatasourceHds().createCell("sampleMsg").setValue(eventConfigManager.getAlarmText())).setDelayed(false);
        getDatasourceHds().append(hdr);
        hdr = getDatasourceHds().createRow("sample_return_text");
        hdr.append(getDatasourceHds().createCell("sampleMsgId").setValue("sample_return_text"))
        .append(getDatasourceHds().createCell("sampleMsgHdr").setValue(langResource.lookup("sample_return_message")))
        .append(getDatasourceHds().createCell("sampleMsg").setValue(eventConfigManager.getReturnText())).setDelayed(false);
        getDatasourceHds().append(hdr);

        return getDatasourceHds().asPrettyXml();
    }
}
