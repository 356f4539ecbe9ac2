/*
 * Sends the wizard's location table to the browser as hierarchical-dataset XML and takes edits
 * back. getValue builds one row for each entry in the wizard's locationsToServe. A row holds the
 * fragment icon, node type, a geographic flag, the fragment name, the target's display name, its
 * path and icon, and an invalidPath flag. A path from changedLocationPaths, when present, replaces
 * the LocationInfo parent path. setValueImpl applies the client's change set to the dataset, and
 * updateRowCallback checks an edited location path and writes the resolved node into the matching
 * LocationInfo. The wizard is found through the browser session that belongs to the associator's
 * core data session.
 */
package com.callazo.green.web.wizards.clipping;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.controller.proxy.LocationInfo;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.pagebuilders.Icon;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.AbstractDataSourceException;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.wizards.WebWizard;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class ClippingLocationDatasource extends AbstractDataSource
{
    private static final CJTrace trace = new CJTrace(ClippingLocationDatasource.class);

    // dependencies
    private ClippingImportWebWizard wizard;

    public static final String FRAGMENT_ICON_FIELD = "fragmentIcon";
    public static final String NODETYPE = "nodeType";
    public static final String IS_GEO = "is_geo";
    public static final String FRAGMENT_FIELD = "fragment"; // name of node in tree being instanced
    public static final String LOCATION_FIELD = "location"; // target node for fragment
    public static final String LOCATION_PATH_ICON_FIELD = "locationPathIcon";
    public static final String LOCATION_PATH_FIELD = "locationPath";
    public static final String INVALID_PATH_FIELD = "invalidPath";

    /**
     * Maps a row key to a replacement path; any entry here wins over the LocationInfo parent path
     * in getValue.
     */
    private Map<String, String> changedLocationPaths = new HashMap<String, String>();
    /**
     * Text in the operator's locale from the "StaticText" resource, shown in brackets in the
     * location cell when a path does not resolve.
     */
    private String invalidPathText = null;

    public ClippingLocationDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator)
    {
        super(dataDefinitionTemplate, primAssociator);

        // The cast assumes the wizard registered for this browser session is a clipping import
        // wizard; any other kind throws ClassCastException.
        this.wizard = (ClippingImportWebWizard)
                WebWizard.getInstance((WebBrowserSession)primAssociator.getCoreDataSession().getUserSession());

        PropertyResource pr = new PropertyResource(wizard.getWbs().getOperator().getUserLocale(), "StaticText");
        invalidPathText = pr.lookup("Invalid_path");
    }


    /**
     * @return XML as a string representing the data in this datasource for the given Association
     */
    @Override
    public String getValue(Association assoc)
    {
        // Passes null query parameters; the two-argument form never reads them.
        return getValue(assoc, null);
    }

    /**
     * @param qparms the optional parsed query string (may be null)
     * @return XML as a string representing the data in this datasource for the given Association
     */
    @Override
    public String getValue(Association assoc, QueryParameters qparms)
    {
        final HierarchicalDataset hds = getDatasourceHds();

        // Resetting drops earlier rows, so each call rebuilds the dataset from the current table.
        hds.reset();
        hds.setRecurse(false);

        // Rows follow the Hashtable's key enumeration, not the order in which entries were added.
        Enumeration<String> keyEnum = wizard.getLocationsToServe().keys();
        while (keyEnum.hasMoreElements()) {
            String key = keyEnum.nextElement();
            LocationInfo info = wizard.getLocationsToServe().get(key);

            HierarchicalDatasetRow fragRow = null;
            // The row id is the table key, which updateRowCallback reads back through getId to
            // find the LocationInfo.
            fragRow = hds.createRow(key);

            HierarchicalDatasetCell fragIconCell = hds.createCell(FRAGMENT_ICON_FIELD);
            HierarchicalDatasetCell nodeTypeCell = hds.createCell(NODETYPE);
            HierarchicalDatasetCell isGeoCell = hds.createCell(IS_GEO);
            HierarchicalDatasetCell fragCell = hds.createCell(FRAGMENT_FIELD);
            HierarchicalDatasetCell locCell = hds.createCell(LOCATION_FIELD);
            HierarchicalDatasetCell locPathIconCell = hds.createCell(LOCATION_PATH_ICON_FIELD);
            HierarchicalDatasetCell locPathCell = hds.createCell(LOCATION_PATH_FIELD);
            HierarchicalDatasetCell invalidPathCell =hds.createCell(INVALID_PATH_FIELD);

            short nodeType = info.getFragmentNodeType();
            // category 16 marks geographic location node types
            String isGeoString = Boolean.toString(NodeType.isInCategory(nodeType, 16));
            isGeoCell.setValue(isGeoString);

            String nodeTypeString = NodeType.toString(nodeType);

            // The fragment icon comes from the session's current location, not from the fragment
            // itself.
            fragIconCell.setValue(Icon.getIconUrl(wizard.getWbs().getCurrentLocation()));
            nodeTypeCell.setValue(nodeTypeString);
            fragCell.setValue(info.getFragmentDisplayName());

            // show changed path, if any; otherwise show computed parent location path
            String changedPath = changedLocationPaths.get(key);
            // A failed icon lookup is ignored: the icon cell stays unset while the path is still
            // shown.
            if (changedPath != null) {
                try {
                    locPathIconCell.setValue(Icon.getIconUrl(wizard.getWbs().getCurrentLocation().evalToNode(changedPath)));
                } catch (CoreExpressionException e) {
                    // nothing to do, just doesn't show icon
                }
                locPathCell.setValue(changedPath);
            } else {
                try {
                    locPathIconCell.setValue(Icon.getIconUrl(wizard.getWbs().getCurrentLocation().evalToNode(info.getParentPath())));
                } catch (CoreExpressionException e) {
                    // nothing to do, just doesn't show icon
                }
                locPathCell.setValue(info.getParentPath());
            }

            // Defaults to false and turns true below only if the shown path fails to resolve.
            invalidPathCell.setValue("false");

            // have to evaluate each node to avoid nullException when sending to web browser
            try {
                // Whatever path ended up in the cell is resolved against the current location. If
                // it fails, the display name becomes the bracketed invalid text and the flag
                // becomes true, and updateRowCallback then refuses that row.
                CoreNode pathNode = wizard.getWbs().getCurrentLocation().evalToNode(locPathCell.getValue());
                locCell.setValue(pathNode.getDisplayName());
            } catch (CoreExpressionException e) {
                locCell.setValue("[" + invalidPathText + "]");
                invalidPathCell.setValue("true");
            }

            fragRow
                    .append(fragIconCell)
                    .append(nodeTypeCell)
                    .append(isGeoCell)
                    .append(fragCell)
                    .append(locCell)
                    .append(locPathIconCell)
                    .append(locPathCell)
                    .append(invalidPathCell);

            hds.append(fragRow);
        }

        return hds.asPrettyXml();
    }

    @Override
    protected void setValueImpl(Association assoc, XmlChangeSet changeSetFromClient)
            throws AbstractDataSourceException
    {
        getDatasourceHds().applyChanges(changeSetFromClient);
    }

    /**
     * Returns false without changes when the row has no id or the change set carries invalidPath
     * "true". A location path that resolves updates the row's LocationInfo. A path that does not
     * resolve, or a missing LocationInfo, raises AbstractDataSourceCallbackException. Values are
     * handled in list order, so a path listed before an invalidPath of "true" is already stored
     * when false is returned.
     */
    @Override
    public boolean updateRowCallback(OperationUpdate atomicUpdateTransaction,
                                     HierarchicalDatasetRow currentRow) throws AbstractDataSourceCallbackException
    {
        boolean keep = false;

        String fragToUpdate = currentRow.getId();
        if (fragToUpdate == null)
            return keep;

        XmlChangeValue[] changedValues = atomicUpdateTransaction.getLinearValueList();

        //look for atomic change of 'location' property
        wizard.getLibraryContainer();
        for (int x = 0; changedValues.length > x; x++)
        {
            XmlChangeValue xmlChangeValue = changedValues[x];
            String val = xmlChangeValue.getPrimitiveValue();

            if (xmlChangeValue.getPrimitiveId().equals(INVALID_PATH_FIELD))
            {
                // avoid attempt to use an invalid path
                if ("true".equals(val)) {
                    // note: don't display message here, it gets sent to the tree area instead of the bottom input panel
                    keep = false; // don't allow updating of the line
                    return keep;
                }
            }
            else if (xmlChangeValue.getPrimitiveId().equals(LOCATION_PATH_FIELD))
            {
                // Evaluate a path to see if it is valid...
                CoreNode newLocation = null;
                try {
                    newLocation = wizard.getWbs().getCurrentLocation().evalToNode(val);

                    // when have a valid path, show display name, fill in all values in the LocationInfo class...
                    LocationInfo info = wizard.getLocationsToServe().get(fragToUpdate);
                    if (info == null) {
                        throw new AbstractDataSourceCallbackException("Unable to find existing fragment info: ");
                    } else {
                        // Only a path that resolved reaches this point, so the path is marked
                        // valid.
                        info.setParentPath(val);
                        info.setParentNode(newLocation);
                        info.setParentDisplayName(newLocation.getDisplayName());
                        info.setValidPath(true);
                    }

                } catch (CoreExpressionException e) {
                    throw new AbstractDataSourceCallbackException("Unable to update location path: " + e.getMessage());
                }
            }
        }
        // Returns true even when no value in the list matched a known field.
        return true;
    }
}
