/*
 * Binds each row of a CCN carrier table to the network point whose URL matches the row's URL, and
 * offers the points as set-definition choices. The constructor resolves the equipment behind the
 * table, loads its points through a NetworkPointManager and fills four choice lists.
 * getSetDefinitionValueBinder then hands each row one of those lists, chosen from the row's
 * format. setValue moves the row's URL off the previously mapped point and onto the chosen one,
 * then raises changedValue. commit then rebuilds the lists, and their own change flags make
 * hasChanged report true until the lists are read again.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.ccn.tables.CcnColumn;
import com.callazo.green.ccn.tables.CcnRow;
import com.callazo.green.ccn.tables.CcnTableContainer;
import com.callazo.green.ccn.tables.formats.CcnFormat;
import com.callazo.green.comm.ccn.CcnUnits;
import com.callazo.green.common.CJDataType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.web.UrlBean;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.NetworkPointManager;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This class provides value binding for a point listing for the carrier table types.
 */
public class CcnPointMappingValueBinder extends ValueBinder implements NoCoreNodeValueBinder, SetDefinitionSupplier,Committer {
    private static final CJTrace trace = new CJTrace(CcnPointMappingValueBinder.class);
    private PropertyResource staticText;
    private static final String COM_ENABLED_NODE = "com_enabled";

    NetworkPointManager networkPointManager;
    
    /**
     * An in-memory set definition. elements maps each key to its display text for lookups, and
     * keyValues keeps the entries in insertion order. listChanged is raised by every modification
     * and lowered whenever either view is read, and it is what hasChanged reports.
     */
    private static class NetworkPointSetDefinition implements SetDefinitionValueBinder, NoCoreNodeSetDefinitionValueBinder, NoCoreNodeValueBinder {
        private LinkedHashMap elements = new LinkedHashMap();
        private List<SetDefinitionEntry> keyValues = new ArrayList<SetDefinitionEntry>();

        private boolean listChanged;

        public void setElements(List<SetDefinitionEntry> setDefEntries) {
            for (SetDefinitionEntry entries : setDefEntries) {
                elements.put(entries.getKey(), entries.getValue());
            }
            // The given list itself becomes keyValues, so later addElement calls append to the
            // caller's list. Existing entries in elements are kept, so call clearElements first to
            // get a fresh list.
            keyValues = setDefEntries;
            listChanged = true;
        }

        public void clearElements() {
            listChanged = true;
            keyValues.clear();
            elements.clear();
        }

        public void addElement(SetDefinitionEntry entry) {
            listChanged = true;
            keyValues.add(entry);
            elements.put(entry.getKey(), entry.getValue());
        }

        public boolean containsKey(String key) {
            return elements.containsKey(key);
        }
        
        public int size() {
            return elements.size();
        }

        @Override
        public List<SetDefinitionEntry> getKeyValuePairs( SetDefinitionAssociation setDefAssoc ) {
            listChanged = false;
            return keyValues;
        }

        @Override
        public LinkedHashMap getElements( SetDefinitionAssociation assoc ) {
            listChanged = false;
            return elements;
        }

        @Override
        public String getSetDefinitionExpression(SingleValuedAssociation assoc) {
            // Returns Object.toString, the class name plus an identity hash, so each of the four
            // lists yields a distinct expression.
            return toString();
        }
        

        @Override
        public void setAllowedRuleString(String allowedRuleString) {
        }

        @Override
        public String getAllowedRuleString() {
            return null;
        }

        @Override
        public void setAttributeForDisplay(NodeAttribute attributeForDisplay) {
        }

        @Override
        public NodeAttribute getAttributeForDisplay() {
            return null;
        }

        @Override
        public void setAttributeForKey(NodeAttribute attributeForKey) {
        }

        @Override
        public NodeAttribute getAttributeForKey() {
            return null;
        }

        @Override
        public void setupAssociation(Association assoc) {
        }

        @Override
        public boolean hasChanged(Association assoc, boolean pollForUpdates) {
            // Ignores both arguments; the outer binder calls it with a null association.
            return listChanged;
        }
    }

    /**
     * The four lists differ by filter. Numeric holds URL-editable points with a numeric data type,
     * and binary holds the other URL-editable points. allUserSelectable holds every URL-editable
     * point, and allChoices holds every network point. Each list starts with an empty key used for
     * unmapping.
     */
    private NetworkPointSetDefinition userSelectableNumericSetDefValueBinder = new NetworkPointSetDefinition();
    private NetworkPointSetDefinition userSelectableBinarySetDefValueBinder = new NetworkPointSetDefinition();
    private NetworkPointSetDefinition allUserSelectableSetDefValueBinder = new NetworkPointSetDefinition();
    private NetworkPointSetDefinition allChoicesSetDefValueBinder = new NetworkPointSetDefinition();

    private CcnTableContainer table;
    private CoreNode location;
    private CoreEquipmentNode ccnEquipment;

    private boolean hasEditPriv;
    /**
     * Raised by setValue and cleared by buildPointList; commit rebuilds the lists only while it is
     * set.
     */
    private boolean changedValue = false;

    public CcnPointMappingValueBinder(UserSession us, CcnTableContainer table) {
        location = ((WebBrowserSession)us).getCurrentTreeLocation();

        // if the URL carries several dbids, use the equipment of the first CCN equipment device among them
        UrlBean urlBean = ((WebBrowserSession)us).getLocationObject().getUrl();
        // Only a URL carrying more than one dbid is searched. The first dbid whose node has type
        // 73 supplies that node's parent as ccnEquipment, and dbids that cannot be found are
        // skipped. When none match, ccnEquipment stays null and findEquipmentFromTable walks the
        // tree instead.
        if (urlBean.hasDbids() && urlBean.getDbids().length > 1) {
            for (int i = 0; i < urlBean.getDbids().length; i++) {
                try {
                    Long dbid = urlBean.getDbids()[i];
                    CoreNode node = location.getSession().getNode(dbid);
                    if (node.getNodeType() == 73) {
                        ccnEquipment = (CoreEquipmentNode)node.getParent();
                        break;
                    }
                } catch (CoreNotFoundException ignored) {
                }
            }
        }

        hasEditPriv = location.hasEditPriv();
        this.table = table;

        // The current tree location must have node type 604 or 618; any other type fails
        // construction with a runtime exception.
        if (location.getNodeType()!= 604 && location.getNodeType()!= 618)
            throw new CJRuntimeException("Unexpected location for point mapping value binder, should be a Carrier table.  At " + location.getDisplayPath());

        staticText = new PropertyResource(us.getOperator().getUserLocale(), "StaticText");
        try {
            CoreEquipmentNode equipmentNode = findEquipmentFromTable(location);
            networkPointManager = new NetworkPointManager(equipmentNode);
            networkPointManager.initializePointLists();
        } catch (CoreNotFoundException e) {
            trace.error("Error finding equipment node", e);
            networkPointManager = new NetworkPointManager();
        }
        buildPointList();
    }

    public CoreEquipmentNode findEquipmentFromTable(CoreNode tableNode) throws CoreNotFoundException {
        // Equipment found from the URL's dbids in the constructor takes priority over walking the
        // tree.
        if (ccnEquipment != null) {
            return ccnEquipment;
        }

        // Locate the CCN hardware device node by walking up the tree from tableNode
        while ((tableNode != null)  && (tableNode.getNodeType() != 602) &&
                                       (tableNode.getNodeType() != 601)     ) {
            tableNode = tableNode.getParent();
        }
        // Passing the top of the tree without meeting node type 602 or 601 ends the search with
        // CoreNotFoundException.
        if (tableNode == null) throw new CoreNotFoundException("Can't find Carrier HW dev ancestor");

        // The equipment is the TARGET attribute of the ancestor's control_program child.
        return (CoreEquipmentNode) tableNode.getChild("control_program").getCoreNodeAttribute(CoreNode.TARGET);
    }

    /**
     * Build the lists of allowable points
     */
    private void buildPointList() {
        // All four lists are emptied and refilled. This raises their change flags, so hasChanged
        // reports the rebuild.
        userSelectableNumericSetDefValueBinder.clearElements();
        userSelectableBinarySetDefValueBinder.clearElements();
        allUserSelectableSetDefValueBinder.clearElements();
        allChoicesSetDefValueBinder.clearElements();

        // For unmapping
        userSelectableNumericSetDefValueBinder.addElement(new SetDefinitionEntry("", staticText.lookup("_Not_Mapped_")));
        userSelectableBinarySetDefValueBinder.addElement(new SetDefinitionEntry("", staticText.lookup("_Not_Mapped_")));
        allUserSelectableSetDefValueBinder.addElement(new SetDefinitionEntry("", staticText.lookup("_Not_Mapped_")));

        // Only offer "Not Mapped" among all choices when there are editable points
        if (networkPointManager.getEditablePoints().size() > 0)
            allChoicesSetDefValueBinder.addElement(new SetDefinitionEntry("", staticText.lookup("_Not_Mapped_")));
        else allChoicesSetDefValueBinder.addElement(new SetDefinitionEntry("", ""));

        // Every network point goes into allChoices, keyed by its path and shown by its display
        // name. URL-editable points are also split into numeric or binary by data type, and added
        // to allUserSelectable.
        List<CoreNode> points = networkPointManager.getNetworkPoints();
        for (CoreNode point : points) {
            allChoicesSetDefValueBinder.addElement(new SetDefinitionEntry(point.getPath(), point.getDisplayName()));
            if (networkPointManager.isUrlEditable(point)) {
                if (CJDataType.isNumericDataType(networkPointManager.getDataType(point))) {
                    userSelectableNumericSetDefValueBinder.addElement(new SetDefinitionEntry(point.getPath(), point.getDisplayName()));
                } else {
                    userSelectableBinarySetDefValueBinder.addElement(new SetDefinitionEntry(point.getPath(), point.getDisplayName()));
                }
                allUserSelectableSetDefValueBinder.addElement(new SetDefinitionEntry(point.getPath(), point.getDisplayName()));
            }
        }
        // The rebuilt lists now reflect every mapping made so far, so the pending flag is cleared.
        changedValue = false;
    }

    /**
     * Indicate if a row's data can be displayed (rows with a missing name or value are not displayed)
     * @param rowId the id of the row to check
     * @return true if row data possibly can be displayed
     */
    public boolean canRowBeBound(String rowId) {
        // Starts false and becomes true only when the NAME column is non-blank and the VALUE
        // column is non-null. A CcnException on either read leaves it false. For example, a name
        // of "   " trims to length zero, so the row is not bound.
        boolean result = false;
        CcnRow row = table.getRow(rowId);
        try {
            // A null name means the row is not bound.
            String rowName = row.get(CcnColumn.NAME);
            if (rowName != null && rowName.trim().length() > 0) {
                try {
                    if (row.get(CcnColumn.VALUE) != null) result = true;
                } catch (CcnException ignored) {
                }
            }
        } catch (CcnException ignored) {
        }
        return result;
    }

    /**
     * Make the association writable if the user may change the mapping
     * @param assoc the association
     */
    @Override
    public void setupAssociation(Association assoc) {
        // The association starts read-only and is made writable only when three things hold: the
        // user has edit privilege, the row's current value (a point path, or "" when unmapped) is
        // a key of allUserSelectable, and at least one point is editable. buildPointList always
        // adds "" to that list, so an unmapped row passes the middle test.
        assoc.setReadOnly();
        try {
            String value = getValue(assoc);
            boolean valueIsUserDefinable = allUserSelectableSetDefValueBinder.containsKey(value);
            if (hasEditPriv && valueIsUserDefinable && networkPointManager.getEditablePoints().size() > 0) {
                assoc.setWritable();
            }
        } catch (CoreExpressionException e) {
            // Do nothing, the value will be rejected as readonly
        }
    }

    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        // Reports true while any of the four lists has been modified and not yet read. The
        // association and the poll flag play no part.
        return  userSelectableNumericSetDefValueBinder.hasChanged(null, pollForUpdates) ||
                userSelectableBinarySetDefValueBinder.hasChanged(null, pollForUpdates) ||
                allUserSelectableSetDefValueBinder.hasChanged(null, pollForUpdates) ||
                allChoicesSetDefValueBinder.hasChanged(null, pollForUpdates);
    }

    /**
     * From an association, return a set definition from which the display will select.
     * @param assoc the association for which to find the setdef
     * @param location the location in the tree where the expression should be rooted
     * @return the appropriate set definition filtered by what values are user writable for that row and data type
     * @throws CJPrimitiveRegistrationException on error
     */
    @Override
    public SetDefinitionValueBinder getSetDefinitionValueBinder(SingleValuedAssociation assoc, CoreNode location) throws CJPrimitiveRegistrationException {
        // Only writable rows get a filtered list. Other rows fall through to allChoices, so any
        // point currently mapped can still be shown by name.
        if (assoc.isWritable()) {
            String rowId = assoc.getExpression();
            CcnFormat format = table.getRow(rowId).getFormat();

            // If the data type is a bit field or there is a legit setdef in the format then
            // return a binder that contains only the binary selectable points
            boolean hasLegitSetDef = true;
            // A format counts as having a real set definition when its path is the blanks
            // definition or evaluates to a node from the given location. A null path or a failed
            // evaluation clears the flag.
            try {
                String path = format.getSetDefPath();
                if ("/defs/ccn/cjc/datatypes/blanks".equalsIgnoreCase(path)) {
                    // the blanks setdef counts as legit
                } else if (path != null) {
                    location.evalToNode(path);
                } else {
                    hasLegitSetDef = false;
                }
            } catch (CJException e) {
                hasLegitSetDef = false;
            }

            // Rows with a set definition or data type 14 may map only to non-numeric points.
            // Otherwise, data type 3 with no units (null, unreadable, or the NONE display name)
            // may map to any user-selectable point, and every other case gets the numeric list.
            if (hasLegitSetDef || format.getDataType() == 14) {
                return userSelectableBinarySetDefValueBinder;
            } else {
                if (format.getDataType() == 3) {
                    String units = null;
                    try {
                        units = table.getRow(rowId).get(CcnColumn.UNITS);
                    } catch (CcnException ignored) {
                    }
                    if (units == null || CcnUnits.NONE.getDisplayNameKey(true).equals(units)) {
                        return allUserSelectableSetDefValueBinder;
                    }
                }
                // anything else is numeric
                return userSelectableNumericSetDefValueBinder;
            }
        }
        return allChoicesSetDefValueBinder;
    }

    @Override
    public void commit(Association assoc) {
        // The lists are rebuilt only after setValue has run since the last rebuild, so a commit
        // with no change leaves the lists and their change flags untouched.
        if (changedValue)
            buildPointList();
    }
    
    @Override
    public void setValue(Association assoc, String value) throws CJException {
        SingleValuedAssociation sva = (SingleValuedAssociation)assoc;

        // Clear the old mapping first; failures here don't stop the set operation
        String lastValue = sva.getLastValue();
        // Unmapping clears the old point's URL, disables its communication and restores its
        // display name from its definition node. An old path that no longer evaluates is skipped
        // without error.
        if (value != lastValue && lastValue != null && lastValue.length() > 0) {
            // there is a real value AND the value is changing
            try {
                CoreNode oldNode = location.evalToNode(lastValue);
                networkPointManager.setUrl(oldNode,"");
                networkPointManager.setCommEnabled(oldNode, false);
                oldNode.setDisplayName(oldNode.findMyDefNode().getDisplayName());
            } catch (CoreExpressionException ignored) {
            }
        }

        String rowId = sva.getExpression();
        CcnRow row = table.getRow(rowId);

        // Now map the new point
        String rowUrl = row.get(CcnColumn.URL);
        // The new point receives the row's URL, which is how getValue finds it again. An empty
        // value leaves the row unmapped.
        if (value != null && value.length() > 0) {
            try {
                CoreNode targetPoint = location.evalToNode(value);
                networkPointManager.setUrl(targetPoint, rowUrl);
                networkPointManager.setCommEnabled(targetPoint, true);
                String description = row.get(CcnColumn.DESCRIPTION);

                // if the name starts with a blank, trim it.
                if (description.indexOf(" ") == 0) description = description.trim();

                // A description beginning with a space is trimmed at both ends, so " Supply Temp "
                // becomes "Supply Temp"; any other description is used unchanged.
                targetPoint.setDisplayName(description);
            } catch (CJException e) {
                trace.error("Error setting up mapped point", e);
                // The failure is traced and rethrown before changedValue is set, so commit will
                // not rebuild the lists for this call.
                throw e;
            }
        }
        // Reached both for a new mapping and for an unmapping to an empty value, so commit
        // rebuilds the lists either way.
        changedValue = true;
    }
    
    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        SingleValuedAssociation sva = (SingleValuedAssociation)assoc;
        String rowId = sva.getExpression();
        CcnRow row = table.getRow(rowId);
        String rowUrl = null;
        try {
            rowUrl = row.get(CcnColumn.URL);
        } catch (CcnException e) {
            // A failure reading the URL column is rethrown as CoreExpressionException, which
            // setupAssociation catches to leave the row read-only.
            throw new CoreExpressionException("Can't find URL column for row", e);
        }

        // A row with no URL, or whose URL matches no network point, reads as "", the unmapping
        // key. Otherwise the value is the mapped point's path, the same key the lists use.
        if (rowUrl == null || rowUrl.length() == 0)
            return "";

        CoreNode point = networkPointManager.getPointWithUrl(rowUrl);
        if (point == null)
            return "";

        return point.getPath();
    }
}
