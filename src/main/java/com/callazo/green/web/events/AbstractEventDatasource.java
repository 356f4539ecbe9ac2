/*
 * Serves as the base for event-configuration datasources: it resolves the session's current tree
 * location and writes client edits back into the core node tree. The constructor sets treeLocation
 * and realLocation once, for subclasses to use. On an add, addRowCallback has the subclass build
 * the parent node through addParameterData, then handleInnerTables applies the nested "types",
 * "sources" and per-parameter tables beneath that parent. Type and source list changes are
 * recorded in the audit log. buildInnerTables and buildInnerCloneTables produce the matching
 * nested tables on the read side, and the static helpers turn alarm source and type query
 * parameters into collections for core event filtering.
 */
package com.callazo.green.web.events;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.Location;
import com.callazo.green.web.cjx.AbstractDataSource;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.DataSourceAuditLog;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.XmlChange;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

public abstract class AbstractEventDatasource extends AbstractDataSource {
    /**
     * Receives the comma-joined type or source lists written by doInnerAuditLog.
     */
    DataSourceAuditLog auditLog = new DataSourceAuditLog();
    protected PrimitiveAssociator primAssociator = null;
    /**
     * The evaluated session location, moved up to the equipment node when the location lies inside
     * equipment; it stays null when the associator is unhealthy or evaluation fails.
     */
    protected CoreNode treeLocation = null;
    /**
     * For node types 500 and 309 this is the same-named node under the equipment, otherwise the
     * same node as treeLocation before any equipment remapping.
     */
    protected CoreNode realLocation = null;
    
    public AbstractEventDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator) {
    	super(dataDefinitionTemplate, primAssociator);
    	this.primAssociator = primAssociator;
    	// Location lookup depends on a live core data session, so an unhealthy associator leaves
    	// both location fields null.
    	if (primAssociator.isHealthy()) {
			CoreDataSession cds = primAssociator.getCoreDataSession();
			WebBrowserSession wbs = (WebBrowserSession) cds.getUserSession();
			Location location = wbs.getLocationObject();
			
			// for node types 500 and 309 the real location is the matching node under the equipment,
			// otherwise locations inside equipment are mapped to the equipment itself
			try {
				treeLocation = location.getEvaluatedTreeLocation(cds);
				realLocation = treeLocation;
				if (treeLocation.getNodeType() == 500 || treeLocation.getNodeType() == 309) {
					String pathToAlertUnderEquip = "~equipment";
					// realLocation must be evaluated before treeLocation is reassigned on the next
					// line; swapping them would resolve "~equipment/<name>" from the equipment
					// node instead of the original location. Example: a type-500 node named "r"
					// gives realLocation "~equipment/r" and treeLocation "~equipment".
					realLocation = treeLocation.evalToNode("~equipment/" + treeLocation.getReferenceName());
					treeLocation = treeLocation.evalToNode(pathToAlertUnderEquip);
				} else {
					if (treeLocation.isInEquipment())
						treeLocation = treeLocation.evalToNode("~equipment");
				}
			} catch (Exception e) {
				// A failure in any step is logged and the constructor carries on, leaving each
				// field with whatever had been assigned before the failure.
				CJProduct.logFault("Error getting tree location in " + this.getDatasourceId(), e);
			}
		}
    }
    
    @Override
    public HierarchicalDatasetRow addRowCallback(OperationAdd atomicAddTransaction, HierarchicalDatasetTable parentTable) throws AbstractDataSourceCallbackException {
    	// adds a new row of data
    	// we assume that the row needs to be added to the existing data
    	// we assume that this is called within a transaction

        CoreNode parent = null;
        try {
            // The parent must exist before the inner tables are applied, because handleInnerTables
            // looks up its limit_to_types, limit_to_sources and parameters children.
            parent = addParameterData(atomicAddTransaction);
            handleInnerTables(atomicAddTransaction, parent);
        } catch (Exception e) {
            // Every exception, checked or runtime, from either step is wrapped with an empty
            // message and the original as cause.
            throw new AbstractDataSourceCallbackException("", e);
        }


        return null;
    }

    /**
     * This method should be implemented by the subclass to handle the specifics of adding the parameter data.
     * @param transaction The transaction whose atomic operations need to be processed.
     * @throws InvalidLocationException
     */
    protected abstract CoreNode addParameterData(OperationAdd transaction) throws InvalidLocationException, CoreExpressionException, CJDataValueException;

    
    /**
     * Fills table from the children of location: first one clone row ("tc" for a type list, "sc"
     * otherwise) holding an empty "value" cell, then one data row per child.
     */
    protected void buildInnerTables(CoreNode location, HierarchicalDatasetTable table) {    	
    	HierarchicalDatasetRow hdr = null;
       	HierarchicalDatasetCell cell = null;
        Iterator items = location.getChildren().iterator();
        CoreNode node;
        // A location whose reference name is "limit_to_types", compared without regard to case, is
        // read as a type list, and any other is read as a source list.
        boolean isTypeParameter = location.getReferenceName().equalsIgnoreCase("limit_to_types");
        
        if (isTypeParameter)
        	hdr = table.createCloneRow("tc");
        else
        	hdr = table.createCloneRow("sc");
        
        cell = getDatasourceHds().createCell("value");
        hdr.append(cell);

        table.appendClone(hdr);

        while (items.hasNext()) {
            node = (CoreNode)items.next();
            // The row id is "x" + the grandparent-side dbid + "_" + the child's reference name,
            // for example dbid 42 and child "7" give "x42_7". The change handlers later take the
            // text after the last underscore ("7") as the child's reference name.
            hdr = table.createRow("x" + location.getParent().getDbid() + "_" + node.getReferenceName());

            cell = getDatasourceHds().createCell("value");
            
            // Type rows also carry a "name" cell holding the category display name, placed before
            // the value cell; source rows carry only the value.
            if (isTypeParameter) {
            	cell.setValue(getTypeCellValue(node));
            	HierarchicalDatasetCell nameCell = getDatasourceHds().createCell("name").setValue(getTypeNameCellValue(node));
            	hdr.append(nameCell);
            } else {
            	cell.setValue(getSourceCellValue(node));
            }
            
            hdr.append(cell);

            table.append(hdr);
        }
    }

    
    /**
     * Attaches empty "types" and "sources" tables to hdr, with the same "tc" and "sc" clone-row
     * shapes that buildInnerTables produces but with no data rows.
     */
    protected void buildInnerCloneTables(HierarchicalDatasetRow hdr) {
    	HierarchicalDatasetTable types = null;
    	HierarchicalDatasetTable sources = null;
    	
    	types = getDatasourceHds().createTable();
    	types.setId("types");
    	sources = getDatasourceHds().createTable();
    	sources.setId("sources");

    	HierarchicalDatasetRow innerHdr = null;
    	HierarchicalDatasetCell cell = null;
    	
        innerHdr = types.createCloneRow("tc");
        cell = getDatasourceHds().createCell("value");
        innerHdr.append(cell);

        types.appendClone(innerHdr);
        
        innerHdr = sources.createCloneRow("sc");
        cell = getDatasourceHds().createCell("value");
        innerHdr.append(cell);

        sources.appendClone(innerHdr);
        
    	hdr.append(types);
    	hdr.append(sources);
    }
    

    /**
     * Routes each changed nested table by its id. "types" and "sources" update the parent's limit
     * lists, and any other id names a child of the parent's "parameters" node.
     */
    protected void handleInnerTables(XmlChange xmlChange, CoreNode parent) throws CoreDatabaseException, CJDataValueException {
    	// If changes were made to the list of types, we must update the proper
    	// parent parameter with these records
    	XmlChangeSet[] addedSets = xmlChange.getLinearTableList();

    	for (int x = 0 ; x < addedSets.length ; x++) {
    		XmlChangeSet changeSet = addedSets[x];
    		
    		if (changeSet.getTableId().equals("types")) {    			
    			boolean somethingChanged = false;
    			
    			CoreNode types = parent.getExpectedChild("limit_to_types");    			
    			Iterator changes = changeSet.getLinearChangeListIterator();
    			
    			while (changes.hasNext()) {
    				XmlChange change = (XmlChange)changes.next();
        			if (handleTypesData(change, types))
        				somethingChanged = true;  			
    			}
    			// The flag is set only by additions that carry values or by deletions, because
    			// handleTypesData returns false for other actions; only then are the use flag and
    			// the audit entry updated.
    			if (somethingChanged) {
    				// We need to set the parent "use_limit_to_types" value and log the list of types
    				parent.getExpectedChild("use_limit_to_types").setBooleanAttribute(CoreNode.VALUE, types.hasChildren());
    				doInnerAuditLog(types, false);
    			}
    		} else if (changeSet.getTableId().equals("sources")) {
    			boolean somethingChanged = false;
    			
    			CoreNode sources = parent.getExpectedChild("limit_to_sources");
    			Iterator changes = changeSet                                    .getLinearChangeListIterator();
    			
    			while (changes.hasNext()) {
    				XmlChange change = (XmlChange)changes.next();
	    			if (handleSourcesData(change, sources))
	    				somethingChanged = true;
    			} 
    			if (somethingChanged) {
    				// We need to set the parent "use_limit_to_sources" value and log the list of sources
    				parent.getExpectedChild("use_limit_to_sources").setBooleanAttribute(CoreNode.VALUE, sources.hasChildren());
    				doInnerAuditLog(sources, true);
    			}
    		} else {
    			Iterator changes = changeSet.getLinearChangeListIterator();
    			
    			while (changes.hasNext()) {
    				XmlChange change = (XmlChange)changes.next();
		    		// The parameters child and the target table node are looked up again for each
		    		// change in the set.
		    		CoreNode copyTo = parent.getExpectedChild("parameters");		    			
		    		CoreNode node = copyTo.getExpectedChild(changeSet.getTableId());
		    			
		    		if (change.getAction().equalsIgnoreCase("added")) {
		    			XmlChangeValue[] changeValues = change.getLinearValueList();
		    			
		    			// A new child is created only when the change carries values. Values whose
		    			// primitive id does not name a child of the new node are skipped.
		    			if (changeValues.length > 0) {
		    				CoreNode newSource = node.createNewChild();

		    				for (int y = 0 ; y < changeValues.length ; y++) {
		    					XmlChangeValue changeValue = changeValues[y];
		    					
		    					if (newSource.hasChild(changeValue.getPrimitiveId())) {
		    						CoreNode child = newSource.getExpectedChild(changeValue.getPrimitiveId());
		    						
		    						// Children of node type 3 take the value as their TARGET
		    						// attribute, and all other children get a validated value
		    						// string.
		    						if (child.getNodeType() == 3) 
		    							child.setAttribute(CoreNode.TARGET, changeValue.getPrimitiveValue());
		    						else 
		    							child.setValueStringAfterValidation(changeValue.getPrimitiveValue());
		    					}
		    				}
		    			}
		    		} else if (change.getAction().equalsIgnoreCase("deleted")) {
		    			// The suffix after the last underscore follows the row-id convention of
		    			// buildInnerTables. With no underscore, lastIndexOf returns -1 and the
		    			// whole id is used.
		    			int underbar = change.getId().lastIndexOf('_');

		    			node.getExpectedChild(change.getId().substring(underbar + 1)).delete();
		    		} else {
		    			// Any action other than added or deleted is treated as an edit of the
		    			// existing child named by the id suffix, using the same per-value rules as
		    			// an addition.
		    			int underbar = change.getId().lastIndexOf('_');
		    			XmlChangeValue[] changeValues = change.getLinearValueList();
		
		    			if (changeValues.length > 0) {
		    				CoreNode newSource = node.getExpectedChild(change.getId().substring(underbar + 1));
		    				
		    				for (int y = 0 ; y < changeValues.length ; y++) {
		    					XmlChangeValue changeValue = changeValues[y];
		    					
		    					if (newSource.hasChild(changeValue.getPrimitiveId())) {
		    						CoreNode child = newSource.getExpectedChild(changeValue.getPrimitiveId());
		    						
		    						if (child.getNodeType() == 3) 
		    							child.setAttribute(CoreNode.TARGET, changeValue.getPrimitiveValue());
		    						else 
		    							child.setValueStringAfterValidation(changeValue.getPrimitiveValue());
		    					}
		    				}
		    			}
		    		}
    			}
    		}
    	}
    }

    /**
     * Joins the child values in sorted-child order with ", " (values "a" and "b" give "a, b"; no
     * children give ""). The result is logged under limit_to_sources or limit_to_types.
     */
    private void doInnerAuditLog(CoreNode parent, boolean isSource) {
    	StringBuffer listValue = new StringBuffer();
    	
    	for (Iterator iterator = parent.getSortedChildren().iterator() ; iterator.hasNext() ;) {
    		CoreNode coreNode = (CoreNode)iterator.next();
    		
    		if (isSource) 
    			listValue.append(getSourceCellValue(coreNode));
    		else
    			listValue.append(getTypeCellValue(coreNode));
    		
    		if (iterator.hasNext())
    			listValue.append(", ");
    	}
    	
    	// do the audit log entry
        if (isSource) 
	        // @aclog pdso Limited To Sources
	        auditLog.logValueChange("limit_to_sources", listValue.toString());
        else
	        // @aclog pdso Limited To Types
	        auditLog.logValueChange("limit_to_types", listValue.toString());
    }
    
    
    /**
     * An added change creates one child per value, each holding a validated value string. A
     * deleted change removes the child named by the id suffix. Returns true only if a child was
     * created or deleted, so an added change with no values or any other action returns false and
     * leaves sources unchanged.
     */
    protected boolean handleSourcesData(XmlChange xmlChange, CoreNode sources) throws CJDataValueException, CoreDatabaseException {
    	boolean somethingChanged = false;
    	
		if (xmlChange.getAction().equalsIgnoreCase("added")) {
			XmlChangeValue[] changeValues = xmlChange.getLinearValueList();

			for (int x = 0 ; x < changeValues.length ; x++) {
				XmlChangeValue change = changeValues[x];
				CoreNode newSource = sources.createNewChild();
				
				newSource.setValueStringAfterValidation(change.getPrimitiveValue());
				somethingChanged = true;
			}
		} else if (xmlChange.getAction().equalsIgnoreCase("deleted")) {
			int underbar = xmlChange.getId().lastIndexOf('_');
			sources.getExpectedChild(xmlChange.getId().substring(underbar + 1)).delete();
			somethingChanged = true;
		} 		

		return somethingChanged;
    }

    
    /**
     * Works like handleSourcesData, except each new child stores its value as a category TARGET
     * through setTypeCellValue.
     */
    protected boolean handleTypesData(XmlChange xmlChange, CoreNode types) throws CJDataValueException, CoreDatabaseException {
    	boolean somethingChanged = false;
		if (xmlChange.getAction().equalsIgnoreCase("added")) {
			XmlChangeValue[] changeValues = xmlChange.getLinearValueList();
			for (int x = 0 ; x < changeValues.length ; x++) {
				XmlChangeValue change = changeValues[x];
				CoreNode newType = types.createNewChild();
				setTypeCellValue(newType, change.getPrimitiveValue());
				somethingChanged = true;
			}
		} else if (xmlChange.getAction().equalsIgnoreCase("deleted")) {
			int underbar = xmlChange.getId().lastIndexOf('_');
			types.getExpectedChild(xmlChange.getId().substring(underbar + 1)).delete();
			somethingChanged = true;
		} 		

		return somethingChanged;
    }

    private String getTypeCellValue(CoreNode node) {
    	// Drops as many leading characters as the EVENT_CATEGORIES + "/" prefix has, so the target
    	// must start with that prefix. This is the inverse of setTypeCellValue, which adds the
    	// prefix.
    	return node.getAttribute(CoreNode.TARGET).substring((RefName.EVENT_CATEGORIES + "/").length());
    }
    
    private void setTypeCellValue(CoreNode node, String value) throws CJDataValueException {
    	node.setAttribute(CoreNode.TARGET, RefName.EVENT_CATEGORIES + "/" + value);
    }
    
    private String getSourceCellValue(CoreNode node) {
    	return node.getValueString();
    }
    
    private String getTypeNameCellValue(CoreNode node) {
    	CoreNode category = null;
		try {
			// The TARGET attribute is evaluated as an expression relative to node; if it cannot be
			// resolved, the name cell gets null.
			category = node.evalToNode(node.getAttribute(CoreNode.TARGET));
	    	return category.getDisplayName();
		} catch (CoreExpressionException e) {
			return null;
		}
    }

	/**
	 * Resolves the node a row refers to: the row's "full_path" cell is evaluated relative to
	 * currentNode, and a row without that cell maps to currentNode itself. Expression errors
	 * propagate.
	 */
	protected CoreNode getActiveNode(HierarchicalDatasetRow currentRow, CoreNode currentNode) throws CoreExpressionException {
		CoreNode changedNode;
		try {
			HierarchicalDatasetCell cell = currentRow.getCell("full_path");
		    changedNode = currentNode.evalToNode(cell.getValue());
		} catch (CellNotFoundException e) {
			changedNode = currentNode;
		}
		return changedNode;
	}
    
    /**
     * Returns null when every source is selected and no full list is needed, which lets the caller
     * apply no source filter. Otherwise it returns a set holding the ALL_SELECTED marker (when
     * everything is selected) plus every comma-separated token of each "alarmSourceId" parameter.
     * Duplicates collapse in the set.
     */
    public static Collection getAlarmSourceIds(QueryParameters qparms, boolean needsFullList) {
    	// search params to convert into data needed by core
		HashSet sources = null;
		
		QueryParameter qParamSourceAllSelected = qparms.getParameter("alarmSourceId_allSelected");
		// The all-selected flag counts only when the parameter is present and equals "true" in any
		// letter case.
		boolean allSelected = qParamSourceAllSelected != null && "true".equalsIgnoreCase(qParamSourceAllSelected.getValue());
		
		if (needsFullList || !allSelected) {
			sources = new HashSet();
			// mark that everything was selected so we know how to filter
	        if (allSelected) {
	        	sources.add(EventConfigManager.ALL_SELECTED);
	        }
	        QueryParameter[] qParmsArray = qparms.getParameters("alarmSourceId");
	        for (int i = 0; i < qParmsArray.length; i++) {
	            StringTokenizer st = new StringTokenizer(qParmsArray[i].getValue(), ",");
	            while (st.hasMoreTokens()) {
	            	// this could have returned a name or an ID, so check for the ID
	            	String src = st.nextToken();
	            	// A token that getSourceByID resolves is replaced by the returned name, and an
	            	// unresolved token is kept as given.
	            	String srcName = AlarmSourceDatasource.getSourceByID(src);
	            	if (srcName != null)
	            		sources.add(srcName);
	            	else
	            		sources.add(src);
	            }
	        }
		}
        return sources;
    }
    
    /**
     * Without a full list, this returns null whenever all sources are selected.
     */
    public static Collection getAlarmSourceIds(QueryParameters qparms) {
    	return getAlarmSourceIds(qparms,false);
    }

    /**
     * Follows the same rules as getAlarmSourceIds for "alarmTypeId", except tokens are added
     * unchanged with no ID lookup.
     */
    public static Collection getAlarmTypeIds(QueryParameters qparms, boolean needsFullList) {
    	// search params to convert into data needed by core
    	HashSet types = null;
		QueryParameter qParamTypeAllSelected = qparms.getParameter("alarmTypeId_allSelected");
		boolean allSelected = qParamTypeAllSelected != null && "true".equalsIgnoreCase(qParamTypeAllSelected.getValue());
		if (needsFullList || !allSelected) {
			types = new HashSet();
			// mark that everything was selected so we know how to filter
	        if (allSelected) {
	            types.add(EventConfigManager.ALL_SELECTED);
	        }
	        QueryParameter[] qParmsArray = qparms.getParameters("alarmTypeId");
	        for (int i = 0; i < qParmsArray.length; i++) {
	            StringTokenizer st = new StringTokenizer(qParmsArray[i].getValue(), ",");
	            while (st.hasMoreTokens()) {
	                types.add(st.nextToken());
	            }
	        }
		}
        return types;
    }
    
    /**
     * Without a full list, this returns null whenever all types are selected.
     */
    public static Collection getAlarmTypeIds(QueryParameters qparms) {
    	return getAlarmTypeIds(qparms,false);
    }
}
