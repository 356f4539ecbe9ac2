/*
 * Builds the key-to-label map of report formats offered for selection. It first adds the set
 * definition's own child nodes, keyed by the default key attribute and labelled by display name.
 * It then adds formats advertised by addon scheduled report providers whose tables are reachable
 * from the user's current tree location. Addon formats get numeric string keys that continue from
 * the number of default entries. The addon lookup runs inside a read action on a system connection
 * chosen for the session's operator.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.MissingOperatorException;
import com.callazo.green.addonsupport.access.ReadAction;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.Tree;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UIReportRunner;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.datatable.TableReference;
import com.callazo.green.datatable.provider.ScheduledReportProvider;
import com.callazo.green.datatable.provider.ScheduledReportProvidersManager;
import com.callazo.green.datatable.provider.TableProvider;
import com.callazo.green.datatable.registry.DataTableRegistry;
import com.callazo.green.datatable.registry.DataTableRegistryFactory;
import com.callazo.green.directaccess.DirectAccessInternal;
import com.callazo.green.web.coreaccess.CoreSetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/*
Implement a set definition from all the existing report types, including the formats offered by addon report providers.
 */
public class ReportFormatSetDefinitionValueBinder extends SetDefValueBinder {

    public ReportFormatSetDefinitionValueBinder() {
    }


    /**
     * Default formats are added before addon formats, so addon entries follow them in the returned
     * map and their numeric keys start after the default entry count.
     */
    public LinkedHashMap getElements(SetDefinitionAssociation assoc) {
        LinkedHashMap keyValueList = new LinkedHashMap();                     //So that the elements will stay in their keyed order
        CoreDataSession cds = ((CoreSetDefinitionAssociation)assoc).getNode().getSession();
        Operator operator = cds.getOperator();

        // The set definition's child nodes supply the built-in formats; getDefaultKeyAttribute
        // picks which attribute becomes each map key.
        List<CoreNode> defs = super.getChildren(assoc);
        NodeAttribute key = getDefaultKeyAttribute();
        addDefaultFormats(keyValueList, defs, key);
        addAddonReportFormats(keyValueList, operator, getLocationNode(cds));
        return keyValueList;
    }

    /**
     * The user session must be a WebBrowserSession or the cast throws ClassCastException; its
     * current tree location decides which addon tables are searched.
     */
    private CoreNode getLocationNode(CoreDataSession cds) {
        UserSession us = cds.getUserSession();
        WebBrowserSession wbs = (WebBrowserSession)us;
        return wbs.getCurrentTreeLocation();
    }

    private void addDefaultFormats(LinkedHashMap keyValueList, List<CoreNode> defs, NodeAttribute key) {
        NodeAttribute display = CoreNode.DISPLAY_NAME;

        for(CoreNode def: defs) {
            String nodeKey = def.getAttribute(key);
            String nodeString = def.getAttribute(display);
            // Children lacking either the key or the display name are skipped. A repeated key
            // replaces the earlier label but keeps the earlier position, because re-putting into a
            // LinkedHashMap keeps insertion order.
            if(nodeKey != null && nodeString != null){
                keyValueList.put(nodeKey, nodeString);
            }
        }
    }

    private void addAddonReportFormats(final LinkedHashMap<String, String> keyValueList, Operator operator, final CoreNode locationNode) {
        // The size is read once, before any addon entry is added, so numbering starts from the
        // default count: with three defaults the first addon key is "4".
        final int keyValueSize = keyValueList.size();
        try {
            DirectAccess directAccess = DirectAccess.getDirectAccess();
            SystemConnection connection = getConnection(operator, directAccess);
            connection.runReadAction ( (ReadAction) systemAccess -> {
                CoreNode locationToSearch = locationNode;
                try {
                    // When the location belongs to equipment in the CMnet protocol category, the
                    // search starts from that equipment instead; a CoreNotFoundException leaves
                    // the search at the location itself.
                    boolean isCMnet = locationNode.findMyEquipment().isInCategory(NodeType.PROTOCOL_CMNET);
                    if(isCMnet) {
                        //search from the equipment that holds this location
                        locationToSearch = locationNode.findMyEquipment();
                    }
                } catch (CoreNotFoundException ignored) {
                    locationToSearch = locationNode;
                }

                Tree tree = determineTree(locationToSearch,systemAccess);
                // The search node's path is evaluated from the geographic root, then resolved to a
                // Location within the tree chosen from the search node's tree type.
                Location path = systemAccess.getGeoRoot().toNode().evalToNode(locationToSearch.getPath()).resolveToLocation(tree);
                DataTableRegistry dataTableRegistry =  new DataTableRegistryFactory().create();
                com.callazo.green.addonsupport.access.Operator addonOperator = connection.getOperator();
                List<TableReference> tableReferences = dataTableRegistry.getTablesForLocation (addonOperator, path);
                // The running index is passed into and returned from each call, so keys keep
                // increasing across all providers instead of restarting per table.
                int lastIndex = keyValueSize;
                for (TableReference tableReference : tableReferences) {
                    lastIndex = mineOutMimeType(keyValueList, dataTableRegistry, lastIndex, tableReference);
                }
            });

        } catch (ActionExecutionException | SystemException e) {
            // Only ActionExecutionException and SystemException are caught here; the map keeps the
            // defaults and any addon entries put before the failure, since entries go straight
            // into it.
            locationNode.getSession().logInfo(3000, "could not get report formats from addons/builtins");
        }
    }

    private Tree determineTree(CoreNode locationToSearch, SystemAccess systemAccess) {
        // Tree type 1 maps to the geographic tree and 2 to the network tree; any other type throws
        // IllegalStateException.
        switch(locationToSearch.getTreeType()){
            case 1:
                return systemAccess.getGeoRoot().getTree();
            case 2:
                return systemAccess.getNetRoot().getTree();
            default:
                throw new IllegalStateException("Cannot determine tree for location '" + locationToSearch.getPath() + "'");
        }
    }

    private SystemConnection getConnection(Operator operator, DirectAccess directAccess) {
        SystemConnection connection;
        // The "[system]" login, matched case-insensitively, uses the root connection; other
        // operators get their own connection, and a MissingOperatorException falls back to the
        // root connection.
        if("[system]".equalsIgnoreCase(operator.getLoginName())){
            connection = directAccess.getRootSystemConnection();
        }else{
            try {
                connection = ((DirectAccessInternal)directAccess).getOperatorSystemConnection(operator.getLoginName());
            } catch (MissingOperatorException e) {
                connection = directAccess.getRootSystemConnection();
            }
        }
        return connection;
    }

    /**
     * Returns the last key number used; a provider using default table rendering, or offering
     * nothing new, returns lastIndex unchanged.
     */
    private int mineOutMimeType(LinkedHashMap<String, String> keyValueList, DataTableRegistry dataTableRegistry, int lastIndex, TableReference tableReference) throws CJException {
        try {
            TableProvider tableProvider = dataTableRegistry.findProvider(tableReference.getReferenceName());
            ScheduledReportProvider provider = ScheduledReportProvidersManager.findProvider(tableProvider.getId());
            if (provider.useDefaultTableRendering()) {
                //providers using the default table rendering add no formats of their own
                return lastIndex;
            }
            String[] supportedMimeTypes = provider.supportedMimeTypes();
            List<String> mimeTypes = Arrays.asList(supportedMimeTypes);
            for(String mimeType: mimeTypes){
                // Mime types the report runner already knows are skipped, and labels are compared
                // in upper case. With lastIndex 5, a provider offering two new types adds keys "6"
                // and "7" and returns 7. A type already present as a label, in any letter case,
                // adds nothing.
                if(!UIReportRunner.isKnownType(mimeType)){
                    if(!keyValueList.containsValue(mimeType.toUpperCase())) {
                        keyValueList.put(Integer.toString(++lastIndex), mimeType.toUpperCase());
                    }
                }
            }
            return lastIndex;
        } catch (Exception e) {
            throw new CJException("could not mine out mime types",e);
        }
    }
}
