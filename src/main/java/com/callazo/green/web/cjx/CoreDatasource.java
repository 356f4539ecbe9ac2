/*
 * Builds a hierarchical dataset of tables, rows and cells from core nodes, keeps it in step with
 * core changes, and writes client edits back to the core. Loading is lazy: the first getValue call
 * turns the root node's filtered children into rows and each template value into a cell or a
 * nested table. Every row, cell and table gets an entry in the values-to-key map and a watch
 * registered on the shared change-watch context under the same LinearMapEntryId. The watch
 * callbacks look that key up again to refresh cells or to add or flag rows, and set hasChanged,
 * which postChanges reports to the binder. Client change sets reach the core through the add,
 * delete and update row callbacks, and update validation failures are kept for validate to return.
 */
package com.callazo.green.web.cjx;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDataValueFormatException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.ChangeSetWatcher;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.ChangeWatcher;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;
import com.callazo.green.web.cjx.data.HierarchicalDatasetNode;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.data.LinearHdsMapEntry;
import com.callazo.green.web.cjx.data.LinearMapEntryId;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChange;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.cjx.xml.IdGenerator;
import com.callazo.green.web.cjx.xml.NodeTemplate;
import com.callazo.green.web.cjx.xml.Templatable;
import com.callazo.green.web.cjx.xml.ValueTemplate;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.CoreAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.coreaccess.valuebinders.FieldBinder;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the data source and also as a value binder and core change watcher. Row and cell
 * callbacks synchronize on this instance.
 */
public class CoreDatasource extends AbstractDataSource implements FieldBinder, ChangeWatcher, ChangeSetWatcher {
    private static final CJTrace trace = new CJTrace(CoreDatasource.class);

    /**
     * Set by either getValue overload after the first load, so the table is built from the core
     * only once per instance.
     */
    boolean initialized = false;

    /**
     * Supplies row ids for rows created without a client-supplied id, such as rows loaded from the
     * core or added by watch callbacks.
     */
    IdGenerator idGen = new IdGenerator("xp");

    /**
     * Set by updateRowCallback when a value fails validation, and cleared at the start of
     * setValueImpl.
     */
    ValidationDetails invalidAssocDetails = null;

    /**
     * While a failed update is recorded, every association and value gets those stored failure
     * details instead of a fresh check.
     */
    public ValidationDetails validate(Association assoc, String stringValue) {
        if (invalidAssocDetails != null) {
            return invalidAssocDetails;
        }
        return super.validate(assoc, stringValue);
    }

    /**
     * Creates value binders from template binder names and reads number restrictions for cells.
     */
    ControlDataAccessHelper dataAccessHelper = new ControlDataAccessHelper();

    /**
     * Watch context of the associator's core data session. Every table, row and cell registers its
     * watch here, and close() closes it.
     */
    ChangeWatchContext notifier;

    /**
     * Create a core-backed hierarchical dataset.
     * @param valueDefinition the xmltemplate containing the node representing this dataset in the frame xml
     * @param associator the associator for this dataset
     */
    public CoreDatasource(XmlTemplate valueDefinition, PrimitiveAssociator associator) {
        super(valueDefinition, associator);
        // The context is looked up per core data session. Registering as a change-set watcher lets
        // preChanges and postChanges reset and report the hasChanged flag that the per-node
        // callbacks set.
        notifier = ChangeWatchContext.getWatchContext(associator.getCoreDataSession());
        notifier.addChangeSetWatcher(this);
    }

    protected void setValueImpl(Association assoc, XmlChangeSet changeSetFromClient) throws AbstractDataSourceException {
        // Clears the previous validation failure first, so validate falls back to the superclass
        // unless this change set records a new failure.
        invalidAssocDetails = null;
        // The dataset applies the client's change set to its current table. The row callbacks
        // below are this datasource's handlers for the add, delete and update operations.
        getDatasourceHds().applyChanges(changeSetFromClient, getDatasourceHds().getCurrentTable());
    }

    /**
     * Creates a new row by cloning the core node named by the add operation's clone id under the table's core node.
     * See also: <code>deleteRowCallback()</code>
     * @param atomicAddTransaction the description of the add being applied to this datasource.
     * @param parentTable the table the row is being added to.
     * @return the new row
     * @throws AbstractDataSourceCallbackException thrown if no clone id is given, the clone node can't be found or the new reference name is invalid
     */
    public HierarchicalDatasetRow addRowCallback(OperationAdd atomicAddTransaction, HierarchicalDatasetTable parentTable) throws AbstractDataSourceCallbackException {

        CoreNode cloneNode = null;
        String newCloneRefName = null;

        String cloneNodeId = atomicAddTransaction.getCloneId();
        // The table's map entry holds the table's core node, which becomes the parent of the
        // cloned node.
        CoreLinearHdsMapEntry coreEntry = ((CoreLinearHdsMapEntry) parentTable.getDataSourceMapping());
        CoreNode parentNode = coreEntry.getMappedCoreNode();
        CoreLinearHdsMapEntry rootEntry = (CoreLinearHdsMapEntry) parentTable.getDataSourceMapping();

        // A clone id is required. With a null or empty id, or a table with no mapping, the add is
        // rejected.
        if (cloneNodeId != null && cloneNodeId.length() > 0 && rootEntry != null) {

            try {
                // The clone source is found by evaluating the template's clone path from the
                // table's core node, then taking the child whose name is the clone id.
                cloneNode = rootEntry.getMappedCoreNode().evalToNode(getValueDefinition().getPathToClones()).getChild(cloneNodeId);
            } catch (CJException e) {
                throw new AbstractDataSourceCallbackException("Cannot find core node to clone new row from: cloneid=" + cloneNodeId, e);
            }
            try {
                // The new node's name starts from the clone's reference name and is made unique
                // among the parent's children. It is validated before anything is written to the
                // core.
                newCloneRefName = parentNode.makeUniqueRefName(cloneNode.getReferenceName());
                RefName.validate(newCloneRefName);
            } catch (CJDataValueException e) {
                throw new AbstractDataSourceCallbackException("Invalid reference name: " + e.getMessage(), e);
            }
            // Only now is the core changed: the clone is copied under the table's node with the
            // unique name.
            CoreNode newChildNode = cloneNode.clone(parentNode, newCloneRefName);

            // Reusing the add operation's id as the row id keeps the client's row id and the
            // server row in agreement. createRow also registers the row and its cells for change
            // events.
            HierarchicalDatasetRow newRow = createRow(newChildNode, (XmlTemplate) coreEntry.getTemplate(), atomicAddTransaction.getId());

            return newRow;
        } else {
            throw new AbstractDataSourceCallbackException("No clonenode id specified.");
        }
    }

    /**
     * Unregisters the row and its cells and deletes the row's core node.
     *
     * @param atomicDeleteTransaction the transaction description, not used.
     * @return true
     * @throws AbstractDataSourceCallbackException thrown if there is a problem deleting the row's CoreNode
     */
    public boolean deleteRowCallback(OperationDelete atomicDeleteTransaction, HierarchicalDatasetRow currentRow) throws AbstractDataSourceCallbackException {

        // A null row counts as already deleted and reports success.
        if (currentRow != null) {
            // the map entry holds the CoreNode for this row
            CoreLinearHdsMapEntry coreHdsMapEntry = (CoreLinearHdsMapEntry) currentRow.getDataSourceMapping();
            try {
                // Cells and then the row leave the key map and lose their watches before the core
                // node is deleted. A later nodeDelete for this row's key then finds no entry and
                // does nothing.
                Iterator iterator = currentRow.getCells().iterator();
                while (iterator.hasNext()) {
                    HierarchicalDatasetCell valueCell = (HierarchicalDatasetCell) iterator.next();
                    unregister(valueCell);
                }

                unregister(currentRow);

                // Only a CoreDatabaseException from the core delete is turned into a callback
                // failure. Unregistering happens first and is not undone.
                coreHdsMapEntry.getMappedCoreNode().delete();
            } catch (CoreDatabaseException e) {
                throw new AbstractDataSourceCallbackException("Can't delete core node: " + e.getMessage(), e);
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Works in two passes: every writable cell is set first, then every cell is validated. A value
     * that fails validation has therefore already been set when the failure is reported.
     */
    public boolean updateRowCallback(OperationUpdate updateTransaction, HierarchicalDatasetRow currentRow) throws AbstractDataSourceCallbackException {
        try {
            XmlChangeValue[] updatedCells = updateTransaction.getLinearValueList();

            //BEGIN SETTER/COMMITTER CODE
            for (int i = 0; i < updatedCells.length; i++) {
                // find the cell by id and set its value if writable
                LinearHdsMapEntry mapEntry = currentRow.getLinearMapEntryByIdOfChild(updatedCells[i].getPrimitiveId());
                // Primitive ids that match no cell in this row are skipped in both passes.
                if (mapEntry != null) {
                    Association primAssoc = ((CoreLinearHdsMapEntry) mapEntry).getCjxValueToCoreAssociation();
                    // Read-only associations are not written, but they are still validated in the
                    // second pass.
                    if (primAssoc.isWritable()) {
                        primAssoc.setValue(updatedCells[i].getPrimitiveValue());
                    }
                }
            }

            //BEGIN VALIDATION CODE
            for (int i = 0; i < updatedCells.length; i++) {
                LinearHdsMapEntry mapEntry = currentRow.getLinearMapEntryByIdOfChild(updatedCells[i].getPrimitiveId());
                if (mapEntry != null) {
                    Association primAssoc = ((CoreLinearHdsMapEntry) mapEntry).getCjxValueToCoreAssociation();
                    ValidationDetails validationDetails = primAssoc.validate(updatedCells[i].getPrimitiveValue());
                    if (validationDetails.isFailure()) {
                        // Stored so that validate() keeps returning these details until the next
                        // setValueImpl. The first failing cell stops the loop.
                        invalidAssocDetails = validationDetails;
                        throw new AbstractDataSourceCallbackException("Could not set value " + primAssoc.getId() + " to " + updatedCells[i].getPrimitiveValue() + " in table " + getDatasourceId());
                    }
                }
            }

            // After a successful update, cell values are reread from the core without flagging
            // them changed, so the client is not sent its own edit back.
            refreshRow(currentRow);
            return true;
        } catch (CJDataValueFormatException e) {
            // Raised by setValue when a client string cannot be converted to the association's
            // value format.
            throw new AbstractDataSourceCallbackException("Could not update the CoreDataSession ", e);
        }
    }

    /**
     * Rereads every cell of the row with markChanged false, so values are updated but no cell is
     * flagged. The per-cell results are ignored.
     */
    public void refreshRow(HierarchicalDatasetRow currentRow) {
        List cells = currentRow.getCells();
        Iterator iterator = cells.iterator();
        while (iterator.hasNext()) {
            HierarchicalDatasetCell hdsCell = (HierarchicalDatasetCell) iterator.next();
            refreshCell(hdsCell, false);
        }
    }

    /**
     * Returns true only when the cell's value was replaced and markChanged is true. For example,
     * current "5" and latest "7" with markChanged true set the value to "7", flag the cell and
     * return true. With markChanged false the value still becomes "7" but the method returns
     * false. A cell with no mapping, or an expression error, leaves the cell alone and returns
     * false.
     */
    public boolean refreshCell(HierarchicalDatasetCell hdsCell, boolean markChanged) {
        LinearHdsMapEntry mapEntry = hdsCell.getDataSourceMapping();
        if (mapEntry != null) {
            try {
                String latest = null;
                PrimitiveAssociation primAssoc = ((CoreLinearHdsMapEntry) mapEntry).getCjxValueToCoreAssociation();
                // Dependent cells re-resolve their expression against the parent row's node,
                // because the node it points to may have changed since the cell was registered.
                if (primAssoc.isDependent() && hdsCell.getParentRow() != null) {
                    CoreLinearHdsMapEntry coreLinearHdsMapEntry = (CoreLinearHdsMapEntry) hdsCell.getDataSourceMapping();
                    CoreNode rowNode = ((CoreLinearHdsMapEntry) hdsCell.getParentRow().getDataSourceMapping()).getMappedCoreNode();
                    CoreNode.ExpInfo cellExpInfo = rowNode.evalToExpInfo(primAssoc.getExpInfo().exp);

                    // Unregister, update, register: the old entry and its watch are removed under
                    // the old key, and the new key is built from the newly resolved node.
                    // Registering first would make unregister remove the new entry.
                    unregister(hdsCell);
                    primAssoc.setExpInfo(cellExpInfo);
                    primAssoc.setExpression(PrimitiveAssociation.makeExpressionKey(cellExpInfo));
                    register(hdsCell, primAssoc, coreLinearHdsMapEntry.getTemplate());

                    latest = primAssoc.getLatestValue();
                } else {
                    latest = primAssoc.getLatestValue();
                }

                String current = hdsCell.getValue();

                // A null current value always counts as different, so it is replaced even when the
                // latest value is also null.
                if (current != null && current.equals(latest)) {
                    // same value
                    return false;
                } else {
                    hdsCell.setChanged(markChanged);
                    hdsCell.setValue(latest);
                    return markChanged;
                }

            } catch (CoreExpressionException e) {
                trace.error("Failed to update the row", e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Makes the given node fresh, then every mapped association: field binders refresh themselves,
     * value attributes get their node made fresh.
     * @param assoc
     * @param flags
     * @param waitTimeMillis
     * @throws CJException
     */
    public void refreshFieldValue(CoreAssociation assoc, int flags, long waitTimeMillis) throws CJException {
        // The given association's node is refreshed first, then every mapped entry is visited.
        assoc.getNode().makeFresh(flags, waitTimeMillis);
        LinearHdsMapEntry[] entryArray = getValuesToKeyMap().getEntries();
        for (int i = 0; i < entryArray.length; i++) {
            // Row and table entries are created with a null association and are skipped by the
            // null check.
            PrimitiveAssociation coreAssoc = ((CoreLinearHdsMapEntry) entryArray[i]).getCjxValueToCoreAssociation();
            if (coreAssoc != null) {
                if (coreAssoc.getValueBinder() instanceof FieldBinder) {
                    ((FieldBinder) coreAssoc.getValueBinder()).refreshFieldValue(coreAssoc, flags, waitTimeMillis);
                } else if (coreAssoc.getAttribute() == CoreNode.VALUE) {
                    coreAssoc.getNode().makeFresh(flags, waitTimeMillis);
                }
            }
        }
    }

    /**
     * Reports ready unless some association bound through a FieldBinder says it is not. An empty
     * key map gives true.
     */
    public boolean isFieldValueReadyForChange(CoreAssociation assoc) {
        LinearHdsMapEntry[] entryArray = getValuesToKeyMap().getEntries();
        for (int i = 0; i < entryArray.length; i++) {
            PrimitiveAssociation coreAssoc = ((CoreLinearHdsMapEntry) entryArray[i]).getCjxValueToCoreAssociation();
            if (coreAssoc != null && coreAssoc.getValueBinder() instanceof FieldBinder) {
                boolean ready = ((FieldBinder) coreAssoc.getValueBinder()).isFieldValueReadyForChange(coreAssoc);
                if (!ready) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Loads the table on the first call and returns null on every call. The XML is produced by the
     * overload that takes query parameters.
     */
    public String getValue(Association rootNodePrimAssoc) throws CoreExpressionException {
        if (!initialized) {
            try {
                ((CoreAssociation) rootNodePrimAssoc).getNode().makeFresh(0, 1000);
            } catch (CJException e) {
                e.printStackTrace();
            }
            loadTable((CoreAssociation) rootNodePrimAssoc, getDatasourceHds().getCurrentTable(), getValueDefinition());
            initialized = true;
        }
        return null;
    }

    /**
     * Provide the xml representation of this hierarchical data structure, or the invalid values
     * if the query asks for validation.
     * @param assoc the association of the dataset's root node.
     * @param qparms
     * @return the string of xml.
     */
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException {
        if (!initialized) {
            // This path loads without first refreshing the root node.
            loadTable((CoreAssociation) assoc, getDatasourceHds().getCurrentTable(), getValueDefinition());
            initialized = true;
        }
        // Any "validate" parameter turns the request into a validation query. It returns early,
        // skipping clearChanges, sorting and serialization.
        QueryParameter[] validations = qparms.getParameters("validate");
        if (validations.length > 0) {
            return handlePreValidationQuery(validations);
        }

        clearChanges();
        // Sorting only happens when the template names a sort column. The matching sorter is
        // installed in createTableFramework.
        if (getValueDefinition().getSortColumn() != null) {
            getDatasourceHds().getCurrentTable().sort();
        }

        if (trace.verbose) {
            trace.info("got Values for " + this.getDatasourceId());
        }

        return getDatasourceHds().asPrettyPrunedXml(HierarchicalDataset.DELAYED_NODES);
    }

    /**
     * Each "validate" parameter carries rowid, primid and value. For example, rowid r1, primid p2
     * and a failing value x give one element INVALID with rowid="r1" primid="p2" value="x" and the
     * failure message. Unknown rows or ids are skipped, so an all-valid query yields an empty
     * INVALID_VALUES element.
     */
    private String handlePreValidationQuery(QueryParameter[] validations) {
        StringBuffer response = new StringBuffer("<INVALID_VALUES>");

        for (int i = 0; i < validations.length; i++) {
            QueryParameter validateSet = validations[i];
            String rowid = validateSet.getParameter("rowid").getValue();
            String primid = validateSet.getParameter("primid").getValue();
            String value = validateSet.getParameter("value").getValue();

            HierarchicalDatasetRow currentRow = getDatasourceHds().findHdsRowElementBy(rowid);
            if (currentRow != null) {
                LinearHdsMapEntry mapEntry = currentRow.getLinearMapEntryByIdOfChild(primid);
                if (mapEntry != null) {
                    PrimitiveAssociation primAssoc = ((CoreLinearHdsMapEntry) mapEntry).getCjxValueToCoreAssociation();
                    ValidationDetails validationDetails = primAssoc.validate(value);
                    if (validationDetails.isFailure()) {
                        response.append("<INVALID rowid=\"");
                        response.append(rowid);
                        response.append("\" primid=\"");
                        response.append(primid);

                        // With a null value the value attribute is left out; rowid and primid are
                        // written as given.
                        if (value != null) {
                            response.append("\" value=\"");
                            // The value and the message are XML-escaped through CJIO.xml.
                            response.append(CJIO.xml(value));
                        }

                        response.append("\" message=\"");
                        // The failure message is built for the user session of the associator's
                        // core session.
                        response.append(CJIO.xml(validationDetails.createFailureMessage(getAssociator().getCoreDataSession().getUserSession() )));
                        response.append("\"/>");

                    }
                }
            }
        }

        response.append("</INVALID_VALUES>");
        return response.toString();
    }


    /**
     * Builds the table framework, appends one row per child that passes the template filter, and
     * then maps the table itself. Nested tables from addTableAsCell reach this method too, so
     * loading recurses through the templates.
     */
    private void loadTable(CoreAssociation assoc, HierarchicalDatasetTable table, XmlTemplate tableTemplate) {
        CoreNode rootDatasourceNode = assoc.getNode();

        createTableFramework(assoc, table, tableTemplate);

        List nodes = getNodeList(rootDatasourceNode);

        Iterator iterator = nodes.iterator();

        while (iterator.hasNext()) {
            CoreNode coreNode = (CoreNode) iterator.next();
            if (tableTemplate.getFilter().allowNode(coreNode)) {
                table.append(createRow(coreNode, tableTemplate, null));
            }
        }
        // Table keys are the root node's dbid plus "_table", for example 42 gives "42_table". The
        // suffix keeps a table key apart from row keys, which are the bare dbid string.
        LinearMapEntryId mapEntryId = new LinearMapEntryId(rootDatasourceNode.getDbid()+"_table");
        // The table entry has no association, so it is skipped by the association loops in
        // refreshFieldValue and isFieldValueReadyForChange.
        LinearHdsMapEntry entry = new CoreLinearHdsMapEntry(mapEntryId, null, rootDatasourceNode, tableTemplate);
        getValuesToKeyMap().add(entry);
        table.setDataSourceMapping(entry);
        // The watch uses an empty attribute set. Its key is the one childAdd and childMove look up
        // to find this table.
        notifier.addWatch(mapEntryId, rootDatasourceNode.getDbidObject(), Collections.EMPTY_SET, this, true);

    }

    private void createTableFramework(CoreAssociation assoc, HierarchicalDatasetTable table, XmlTemplate tableTemplate) {
        CoreNode rootDatasourceNode = assoc.getNode();

        // MAXLENGTH on the root node limits the rows. A value that is not an integer makes
        // parseInt throw out of table loading.
        if (rootDatasourceNode.hasAttribute(CoreNode.MAXLENGTH)) {
            setMaxRows(Integer.parseInt(rootDatasourceNode.getAttribute(CoreNode.MAXLENGTH)));
        }

        // Clone rows are built from the clone container found relative to the rootDatasourceNode
        try {
            // Both declared exceptions of buildClones are CJExceptions, so any clone lookup
            // failure ends here.
            buildClones(table, tableTemplate, rootDatasourceNode);
        } catch (CJException e) {
            // a missing clone container is not an error; the table just gets no clones
            if (trace.verbose) {
                trace.info("Failed to create clone structure at \"" + tableTemplate.getPathToClones() + "\" for " + tableTemplate.getPrimId(), e);
            }
        }

        if (tableTemplate.getSortColumn() != null) {
            // Sort order uses the comparator of the column named by the sort column, built for the
            // operator's locale.
            Locale locale = rootDatasourceNode.getSession().getUserSession().getOperator().getUserLocale();
            table.addSorter(tableTemplate.getSortColumn(), tableTemplate.getColumnById(tableTemplate.getSortColumn()).getSortComparitor(locale));
            table.setCurrentSort(tableTemplate.getSortColumn());
        }
    }

    /**
     * Finds the nodes that become the rows of the table; may be overridden for other ways of finding them.
     * @param baseNode the node to find all of the children you want in the table for.
     * @return the sorted children of baseNode
     */
    public List getNodeList(CoreNode baseNode) {
        return baseNode.getSortedChildren();
    }

    /**
     * Cells are added in template order. Only node templates whose filter accepts the row's node
     * contribute, and a value whose expression cannot be evaluated is skipped while the remaining
     * values are still added.
     */
    private void addCellsToRow(HierarchicalDatasetRow newHdsRow, CoreNode coreNodeForThisRow, XmlTemplate template, boolean forClones) {
        Iterator iterator = template.getNodeTemplates().iterator();
        while (iterator.hasNext()) {
            NodeTemplate nodeTemplate = (NodeTemplate) iterator.next();
            if (nodeTemplate.getFilter().allowNode(coreNodeForThisRow)) {
                Iterator valueTemplateIterator = nodeTemplate.getChildValues().iterator();
                while (valueTemplateIterator.hasNext()) {
                    ValueTemplate valueTemplate = (ValueTemplate) valueTemplateIterator.next();
                    try {
                        // Values described by an XmlTemplate become nested tables; all others
                        // become plain cells.
                        if (valueTemplate instanceof XmlTemplate) {
                            addTableAsCell((XmlTemplate) valueTemplate, newHdsRow, coreNodeForThisRow, forClones);
                        } else {
                            addCell(valueTemplate, newHdsRow, coreNodeForThisRow, forClones);
                        }
                    } catch (CoreExpressionException e) {
                        // something missing - the cell is skipped
                    }
                }
            }
        }
    }

    /**
     * Creates the HierarchicalDatasetRow for a core node, registers it for changes and adds its cells.
     * @param coreNodeForThisRow the corenode that this row represents.
     * @param template the table template
     * @param id an id of the row, or null to generate one (it will be passed to the client and all changes will be communicated with this id)
     * @return the new row
     */
    private HierarchicalDatasetRow createRow(CoreNode coreNodeForThisRow, XmlTemplate template, String id) {


        if (id == null) {
            // Rows loaded from the core or added by watch callbacks get a generated id. Client
            // adds pass their own id.
            id = idGen.generateId();
        }
        HierarchicalDatasetRow row = getDatasourceHds().createRow(id);
        // The row starts not delayed. Each delayed value or nested table then sets the flag, so
        // one delayed cell makes the whole row delayed.
        row.setDelayed(false);

        // Row keys are the node's dbid as a string. childAdd builds the same form from the child
        // dbid to detect rows it already has.
        LinearMapEntryId mapEntryId = new LinearMapEntryId(coreNodeForThisRow.getDbidObject().toString());
        LinearHdsMapEntry entry = new CoreLinearHdsMapEntry(mapEntryId, null, coreNodeForThisRow, template);
        row.setDataSourceMapping(entry);
        getValuesToKeyMap().add(entry);
        // The row is registered and watched before its cells are added, so the row's entry exists
        // when the cells register theirs.
        notifier.addWatch(mapEntryId, coreNodeForThisRow.getDbidObject(), Collections.EMPTY_SET, this,true);

        addCellsToRow(row, coreNodeForThisRow, template, false);

        return row;
    }

    private void addCell(ValueTemplate valueTemplate, HierarchicalDatasetRow newHdsRow, CoreNode coreNodeForThisRow, boolean forClones) throws CoreExpressionException {
        // Uses the template's binder if one can be created, otherwise the associator's default
        // binder.
        ValueBinder currentValueBinder = createValueBinder(valueTemplate);
        if (currentValueBinder == null) {
            currentValueBinder = getAssociator().getDefaultValueBinder();
        }

        PrimitiveAssociation coreAssoc = createCellAssociation(valueTemplate, coreNodeForThisRow, currentValueBinder);
        HierarchicalDatasetCell cell = getDatasourceHds().createCell(valueTemplate.getPrimId());
        newHdsRow.setDelayed(newHdsRow.getDelayed() || valueTemplate.isDelayed());

        // Min/max, resolution, precision, length, charset and null rules are copied only for
        // associations on the value attribute.
        if (coreAssoc.usesValueAttr()) {
            addRestrictionsToCell(cell, coreAssoc);
        }

        cell.setDelayed(valueTemplate.isDelayed());
        // Clone cells take their read-only flag from the template alone. Live cells are also
        // read-only when their association is not writable.
        if (forClones) {
            cell.setReadOnly(valueTemplate.isReadonly());
        } else {
            cell.setReadOnly(!coreAssoc.isWritable() || valueTemplate.isReadonly());
        }
        // The cell starts with the association's latest value, so a freshly built row already
        // shows core data.
        cell.setValue(coreAssoc.getLatestValue());

        newHdsRow.append(cell);
        // Clone cells are not registered, so they get no key map entry, no data source mapping and
        // no watch.
        if (!forClones) {
            register(cell, coreAssoc, valueTemplate);
        }
    }

    /**
     * Returns null when the template names no binder or when creating it throws. Callers choose
     * their own fallback.
     */
    protected ValueBinder createValueBinder(ValueTemplate valueTemplate) {
        ValueBinder currentValueBinder = null;
        if (valueTemplate.getBinder() != null) {
            try {
                currentValueBinder = dataAccessHelper.createValueBinder(valueTemplate.getBinder());
            } catch (Exception e) {
                // problems with the template - the caller falls back to a default value binder
            }
        }
        return currentValueBinder;
    }


    /**
     * The template expression is evaluated relative to the row's node, so each row's cells point
     * at that row's data.
     */
    protected PrimitiveAssociation createCellAssociation(ValueTemplate valueTemplate, CoreNode rowNode, ValueBinder vb) throws CoreExpressionException {
        CoreNode.ExpInfo expInfo = rowNode.evalToExpInfo(valueTemplate.getExpression());
        PrimitiveAssociation coreAssoc = new PrimitiveAssociation(valueTemplate.getPrimId(), expInfo, vb);
        // Binders of this kind set up the new association themselves before it is used.
        if (vb instanceof NoCoreNodeValueBinder) {
            ((NoCoreNodeValueBinder) vb).setupAssociation(coreAssoc);
        }

        // The dependent flag makes refreshCell re-resolve the expression against the row node on
        // every refresh.
        coreAssoc.setDependent(valueTemplate.isDependent());
        return coreAssoc;
    }

    private void register(HierarchicalDatasetCell cell, PrimitiveAssociation assoc, Templatable valueTemplate) {
        // Cell keys join node dbid, attribute key and binder class name with underscores, for
        // example 42_ATTR_BinderClass. Two cells on the same node, attribute and binder class get
        // equal keys.
        LinearMapEntryId key = new LinearMapEntryId(assoc.getNode().getDbidObject() + "_" + assoc.getAttribute().getKey() + "_" + assoc.getValueBinder().getClass().getSimpleName());

        LinearHdsMapEntry entry = new CoreLinearHdsMapEntry(key, assoc, assoc.getNode(), valueTemplate);
        cell.setDataSourceMapping(entry);
         getValuesToKeyMap().add(entry);
        // A null attribute list watches all attributes. nodeAttrChange and childChange then look
        // up this key to find the cell.
        notifier.addWatchForAllAttributes(key, assoc.getNode().getDbidObject(),null,  this, true);
        if (trace.verbose) {
            trace.info("Registered for changes to cell for node " + assoc.getNode());
        }
    }

    private void unregister(HierarchicalDatasetNode node) {
        // Requires the node to carry a core map entry. The entry's own id and node dbid remove
        // both the map entry and the watch.
        CoreLinearHdsMapEntry entry = (CoreLinearHdsMapEntry) node.getDataSourceMapping();
        getValuesToKeyMap().remove(entry);
        notifier.removeWatch(entry.getMapEntryId(), entry.getMappedCoreNode().getDbidObject());
    }

    /**
     * Cells are unregistered before the row, in the same order as deleteRowCallback.
     */
    private void unregisterRow(HierarchicalDatasetRow row) {
        Iterator iter = row.getCells().iterator();
        while (iter.hasNext()) {
            HierarchicalDatasetCell cell = (HierarchicalDatasetCell) iter.next();
            unregister(cell);
        }

        unregister(row);
    }

    /**
     * Nested tables become a single cell of the row. Without a binder from the template, this
     * datasource binds them.
     */
    private void addTableAsCell(XmlTemplate template, HierarchicalDatasetRow newHdsRow, CoreNode coreNodeForThisRow, boolean forClones) throws CoreExpressionException {
        ValueBinder currentValueBinder = createValueBinder(template);

        // without a binder from the template this datasource binds the nested table
        if (currentValueBinder == null) {
            currentValueBinder = this;
        }
        PrimitiveAssociation coreAssoc = createCellAssociation(template, coreNodeForThisRow, currentValueBinder);

        // The nested table takes its id and indexed column from its template.
        HierarchicalDatasetTable cellTable = getDatasourceHds().createTable();
        cellTable.setIndexedColumn(template.getIndexedColumn());
        cellTable.setId(template.getPrimId());
        // Clone rows get only the framework (clones, sorting, row limit) and no rows or watches.
        // Live rows load the nested table fully, registering its rows and cells.
        if (forClones) {
            createTableFramework(coreAssoc, cellTable, template);
        } else {
            loadTable(coreAssoc, cellTable, template);
        }
        newHdsRow.setDelayed(newHdsRow.getDelayed() || template.isDelayed());
        newHdsRow.append(cellTable);
    }

    /**
     * Reads the clone container through a separately opened core session. Its children that pass
     * the template filter become clone rows named by their reference names, built with forClones
     * so nothing is registered. The session is closed in the finally block even when the lookup
     * throws, and exceptions go on to createTableFramework.
     */
    private void buildClones(HierarchicalDatasetTable myParentDatasetTable, XmlTemplate template, CoreNode rootDatasourceNode) throws CoreExpressionException, CoreDatabaseException {
        CoreDataSession noFieldSession = null;
        try {
            noFieldSession = CoreDataSession.open();
            // the clone nodes are read through a separate session, which is closed when done
            CoreNode cloneContainerNode = noFieldSession.getCorrespondingCoreNode(rootDatasourceNode.evalToNode(template.getPathToClones()));
            Iterator cloneNodeIter = cloneContainerNode.getChildren().iterator();
            while (cloneNodeIter.hasNext()) {
                CoreNode cloneNode = (CoreNode) cloneNodeIter.next();
                if (template.getFilter().allowNode(cloneNode)) {
                    HierarchicalDatasetRow aCloneRow = myParentDatasetTable.createCloneRow(cloneNode.getReferenceName());
                    addCellsToRow(aCloneRow, cloneNode, template, true);
                    myParentDatasetTable.appendClone(aCloneRow);
                }
            }
        } finally {
            if (noFieldSession != null) {
                noFieldSession.close();
            }
        }
    }

    private void addRestrictionsToCell(HierarchicalDatasetCell hdsCellToUpdate, PrimitiveAssociation assoc) {
        CoreNode node = assoc.getNode();
        // Numeric limits come from the helper. Length, charset and allow-null are read straight
        // from node attributes.
        ControlDataAccessHelper.NumberRestrictions restrictions = dataAccessHelper.getNumberRestrictions(node);

        hdsCellToUpdate.setMinimum(restrictions.primitiveMinimum);
        hdsCellToUpdate.setMaximum(restrictions.primitiveMaximum);
        hdsCellToUpdate.setResNumerator(restrictions.primitiveResNum);
        hdsCellToUpdate.setResDenominator(restrictions.primitiveResDenom);
        hdsCellToUpdate.setResTolerance(restrictions.primitiveResTolerance);
        hdsCellToUpdate.setPrecision(restrictions.primitivePrecision);
        hdsCellToUpdate.setMaxLength(node.getAttribute(CoreNode.MAXLENGTH));
        hdsCellToUpdate.setCharset(node.getAttribute(CoreNode.CHARSET));
        hdsCellToUpdate.setAllowNull(node.getAttribute(CoreNode.ALLOWNULL));
    }

    public XmlChange onSourceDataEvent() {
        // no change is returned here
        return null;
    }

    /**
     * Finds the row by client row id and returns the association held in the named cell's map
     * entry. A missing row throws CellNotFoundException.
     */
    public Association getCellAssociation(String rowId, String primId) throws CellNotFoundException {

        HierarchicalDatasetRow row = getDatasourceHds().findHdsRowElementBy(rowId);
        if (row == null) {
            throw new CellNotFoundException("Could not find CoreNode for table row with id of " + rowId);
        }
        HierarchicalDatasetCell cell = row.getCell(primId);
        return ((CoreLinearHdsMapEntry) cell.getDataSourceMapping()).getCjxValueToCoreAssociation();
    }

    /**
     * Returns the core node mapped to a row. A missing row id throws CoreNotFoundException.
     */
    public CoreNode getCoreNodeForRow(String rowId) throws CoreNotFoundException {
        HierarchicalDatasetRow row = getDatasourceHds().findHdsRowElementBy(rowId);
        if (row == null) {
            throw new CoreNotFoundException("Could not find CoreNode for table row with id of " + rowId);
        }
        return ((CoreLinearHdsMapEntry) row.getDataSourceMapping()).getMappedCoreNode();
    }


    public String getDelayedValues(Association assoc, QueryParameters qparms) {
        // Expects at least one "delayed" parameter, whose value is the row id whose delayed cells
        // are returned.
        return getDatasourceHds().getDelayedCellsByRowId(qparms.getParameters("delayed")[0].getValue());
    }

    /**
     * Set by the per-node callbacks when they change the dataset. Cleared by preChanges and at the
     * end of postChanges.
     */
    boolean hasChanged = false;
    public void preChanges() {
        hasChanged = false;
    }

    /**
     * When something changed since preChanges, the datasource id is reported as the only changed
     * primitive id. The associator must be a PrimitiveBinder.
     */
    public void postChanges() {
        if (hasChanged) {
            if (trace.verbose) {
                trace.info("Something changed in " + getDatasourceId() + " for " + getAssociator().getCoreDataSession().getUserSession().getId());
            }
            // report this datasource as changed to the binder
            List changed = new ArrayList();
            changed.add(getDatasourceId());
            ((PrimitiveBinder) getAssociator()).changedPrimIds(changed);
        }
        hasChanged = false;
    }

    /**
     * Handles a child appearing under a watched table node. A child that already has a row entry,
     * or that the table filter rejects, is ignored, so repeated adds make no duplicate row. A new
     * row is appended, flagged with the ADD action and its cells refreshed with markChanged true.
     * A child that cannot be loaded is only logged.
     */
    public void childAdd(final Object parentKey, final Long parentDbid, final Long childDbid) {
        synchronized (this) {
            try {
                final LinearMapEntryId tableKey = (LinearMapEntryId) parentKey;
                final CoreLinearHdsMapEntry tableEntry = (CoreLinearHdsMapEntry) getValuesToKeyMap().findEntry(tableKey);
                if (tableEntry != null) {
                    // Only table entries take new rows. Row and cell keys that reach here are
                    // ignored.
                    if (tableEntry.getHdsNode() instanceof HierarchicalDatasetTable) {
                        final HierarchicalDatasetTable table = (HierarchicalDatasetTable) tableEntry.getHdsNode();

                        // Built the same way as createRow's row key, so an existing row for this
                        // child is found.
                        final LinearMapEntryId rowKey = new LinearMapEntryId(childDbid.toString());
                        final CoreLinearHdsMapEntry rowEntry = (CoreLinearHdsMapEntry) getValuesToKeyMap().findEntry(rowKey);
                        final XmlTemplate tableTemplate = (XmlTemplate) tableEntry.getTemplate();

                        final CoreNode rowNode = getAssociator().getCoreDataSession().getNode(childDbid);
                        if (rowEntry == null && tableTemplate.getFilter().allowNode(rowNode)) {
                            HierarchicalDatasetRow newRow = createRow(rowNode, tableTemplate, null);

                            if (trace.verbose) {
                                trace.info("created row " + newRow.getId() + " (" + rowNode.getPath() + ") in table " + table.getId() + " (" + rowNode.getDbid() + ")");
                            }
                            table.append(newRow);
                            newRow.setChanged(true);
                            newRow.setAction(HierarchicalDatasetDescriptor.ADD);

                            Iterator newRowIter = newRow.getCells().iterator();
                            while (newRowIter.hasNext()) {
                                HierarchicalDatasetCell hdsCell = (HierarchicalDatasetCell) newRowIter.next();
                                refreshCell(hdsCell, true);
                            }

                            hasChanged = true;

                            if (trace.verbose) {
                                trace.info("ChangeWatcher - Child added in " + getDatasourceId() + " " + rowNode.getReferenceName());
                            }
                        }

                    }
                }

            } catch (CoreNotFoundException e) {
                trace.error("Could not process a childAdd from core", e);
            }
        }

    }

    /**
     * Only cell entries are refreshed. The cell counts as changed only when its value actually
     * differs.
     */
    public void childChange(Object registrationKey, Long parentDbid) {
        synchronized (this) {
            LinearMapEntryId key = (LinearMapEntryId) registrationKey;
            CoreLinearHdsMapEntry valueEntry = (CoreLinearHdsMapEntry) getValuesToKeyMap().findEntry(key);
            if (valueEntry != null) {
                if (valueEntry.getHdsNode() instanceof HierarchicalDatasetCell) {
                    HierarchicalDatasetCell cell = (HierarchicalDatasetCell) valueEntry.getHdsNode();
                    if (refreshCell(cell, true)) {
                        hasChanged = true;
                    }
                }
            }
        }
    }

    /**
     * For a row entry, every cell is refreshed and flagged. Any cell whose value differs marks the
     * datasource changed.
     */
    public void nodeReload(Object nodeKey, Long nodeDbid, NodeAttribute attr) {
        LinearMapEntryId key = (LinearMapEntryId) nodeKey;
        CoreLinearHdsMapEntry nodeEntry = (CoreLinearHdsMapEntry) getValuesToKeyMap().findEntry(key);
        if (nodeEntry != null) {
            if (nodeEntry.getHdsNode() instanceof HierarchicalDatasetRow) {
                HierarchicalDatasetRow node = (HierarchicalDatasetRow) nodeEntry.getHdsNode();

                Iterator newRowIter = node.getCells().iterator();
                while (newRowIter.hasNext()) {
                    HierarchicalDatasetCell hdsCell = (HierarchicalDatasetCell) newRowIter.next();
                    if (refreshCell(hdsCell, true)) {
                        hasChanged = true;
                        if (trace.verbose) {
                            trace.info("ChangeWatcher - Child reloaded in " + getDatasourceId() + " " + nodeEntry.getMappedCoreNode());
                        }
                    }
                }
            }
        }

    }

    /**
     * The whole cell value is reread through refreshCell, whichever attributes are listed as
     * changed.
     */
    public void nodeAttrChange(Object registrationKey, Long dbid, List<NodeAttribute> changedAttributes) {
        synchronized (this) {

            LinearMapEntryId key = (LinearMapEntryId) registrationKey;
            CoreLinearHdsMapEntry valueEntry = (CoreLinearHdsMapEntry) getValuesToKeyMap().findEntry(key);
            if (valueEntry != null) {
                if (valueEntry.getHdsNode() instanceof HierarchicalDatasetCell) {
                    HierarchicalDatasetCell cell = (HierarchicalDatasetCell) valueEntry.getHdsNode();
                    if (refreshCell(cell, true)) {
                        if (trace.verbose) {
                            trace.info("ChangeWatcher - Cell value in " + getDatasourceId() + " for " + valueEntry.getMappedCoreNode() + " changed to \"" + cell.getValue() +"\"");
                        }
                        hasChanged = true;
                    }
                }
            }
        }

    }

    /**
     * The core node is looked up only for the trace message; a node that cannot be found is
     * ignored.
     */
    public void nodeDelete(Object nodeKey, Long nodeDbid) {
        synchronized (this) {
            CoreNode delNode = null;
            try {
                delNode = getAssociator().getCoreDataSession().getNode(nodeDbid);
            } catch (CoreNotFoundException e) {
            }

            LinearMapEntryId key = (LinearMapEntryId) nodeKey;
            CoreLinearHdsMapEntry nodeEntry = (CoreLinearHdsMapEntry) getValuesToKeyMap().findEntry(key);
            if (nodeEntry != null) {
                // Only row entries are handled. The row stays in its table but is unregistered and
                // flagged with the DELETE action, so the client removes it.
                if (nodeEntry.getHdsNode() instanceof HierarchicalDatasetRow) {
                    HierarchicalDatasetRow node = (HierarchicalDatasetRow) nodeEntry.getHdsNode();
                    if (trace.verbose) {
                        trace.info("deleted row " + node.getId() + " (" + (delNode != null ? delNode.getPath() : "null") + ") in table " + getDatasourceId() + " (" + nodeDbid.toString() + ")");
                    }
                    unregisterRow(node);
                    node.setChanged(true);
                    node.setAction(HierarchicalDatasetDescriptor.DELETE);
                    hasChanged = true;
                    if (trace.verbose) {
                        trace.info("ChangeWatcher - Deleted row in " + getDatasourceId());
                    }
                }
            }
        }

    }

    /**
     * Like childAdd, but without checking for an existing row under the child's key. Any moved-in
     * child that passes the filter gets a new row flagged ADD.
     */
    public void childMove(final Object toParentKey, final Long toParentDbid, final Long childDbid) {
        synchronized (this) {
            try {
                LinearMapEntryId key = (LinearMapEntryId) toParentKey;
                CoreLinearHdsMapEntry tableEntry = (CoreLinearHdsMapEntry) getValuesToKeyMap().findEntry(key);
                if (tableEntry != null) {
                    if (tableEntry.getHdsNode() instanceof HierarchicalDatasetTable) {

                        final CoreNode node = getAssociator().getCoreDataSession().getNode(childDbid);
                        HierarchicalDatasetTable table = (HierarchicalDatasetTable) tableEntry.getHdsNode();
                        XmlTemplate tableTemplate = (XmlTemplate) tableEntry.getTemplate();

                        if (tableTemplate.getFilter().allowNode(node)) {
                            HierarchicalDatasetRow newRow = createRow(node, tableTemplate, null);
                            if (trace.verbose) {
                                trace.info("moved row " + newRow.getId() + " (" + node.getPath() + ")");
                            }
                            table.append(newRow);

                            newRow.setChanged(true);
                            newRow.setAction(HierarchicalDatasetDescriptor.ADD);
                            Iterator newRowIter = newRow.getCells().iterator();
                            while (newRowIter.hasNext()) {
                                HierarchicalDatasetCell hdsCell = (HierarchicalDatasetCell) newRowIter.next();
                                refreshCell(hdsCell, true);
                            }
                            if (trace.verbose) {
                                trace.info("ChangeWatcher - Child moved into " + getDatasourceId() + " " + node.getReferenceName());
                            }
                            hasChanged = true;
                        }

                    }
                }
            } catch (CoreNotFoundException e) {
                trace.error("Could not process a childMove from core", e);
            }
        }

    }

    /**
     * A move is handled as a delete of the row from its old table. A row appears in the new table
     * only through childMove on a watched table.
     */
    public void nodeMove(Object nodeKey, Long nodeDbid, Long toParentDbid) {
        nodeDelete(nodeKey, nodeDbid);
    }

    /**
     * Property changes have no effect on the dataset.
     */
    public void propertyChange(Object registrationKey, Long mbDbid, List<? extends Constant> changedAttributes) {

    }

    /**
     * The watch context is closed before the superclass closes.
     */
    public void close() {
        if (notifier != null) {
            notifier.close();
        }
        super.close();
    }
}
