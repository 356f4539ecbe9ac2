/*
 * Serves a location's user event notes as a hierarchical dataset and writes edits back to the note
 * nodes. getValue fills the dataset with clone template rows from /defs/core/notes and one row per
 * note; note rows also hold nested types and sources tables. Every row has a ref_name cell and
 * value cells whose expressions are paths relative to the note. The delete and update callbacks
 * use ref_name to find the note in the notes container of the row's active node, then evaluate
 * cell expressions against it. addParameterData clones a template by its clone id, and
 * setValueImpl brackets the change set with audit logging.
 */
package com.callazo.green.web.events;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.event.EventRequestProcessor;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.OperationAdd;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.OperationUpdate;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class MessageDatasource extends AbstractEventDatasource
{

	public MessageDatasource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primAssociator)
	{
		super(dataDefinitionTemplate, primAssociator);
	}

    
    protected CoreNode addParameterData( OperationAdd atomicAddTransaction)
    	throws InvalidLocationException,CoreExpressionException, CJDataValueException
    {
        // The notes container is created on first use; deleteRowCallback removes it again once its
        // last note is gone.
        CoreNode notes = EventConfigManager.getOrCreateEventNotes(treeLocation);
        // The new note's name is derived from the clone id and made unique within the container.
        String refName = notes.makeUniqueRefName(atomicAddTransaction.getCloneId());
        CoreNode clone = treeLocation.evalToNode("/defs/core/notes/" + atomicAddTransaction.getCloneId());
        CoreNode note = CoreNodeUtility.cloneCoreNode(clone, notes, refName);
        auditLog.logAdd(refName);

        XmlChangeValue[] addedValues = atomicAddTransaction.getLinearValueList();
        for (int x=0;addedValues.length>x;x++)
        {
            XmlChangeValue xmlChangeValue = addedValues[x];
            // Values with no expression have no target under the note and are skipped; a null
            // value is stored as an empty string.
            if (xmlChangeValue.getExpression()!=null && xmlChangeValue.getExpression().length()!=0)
            {
                CoreNode node = note.evalToNode(xmlChangeValue.getExpression());
                node.setValueStringAfterValidation((xmlChangeValue.getPrimitiveValue()==null?"":xmlChangeValue.getPrimitiveValue()));
                auditLog.logValueChange(xmlChangeValue.getExpression(), node.getValueString());
            }
        }
        return note;
    }

    public boolean deleteRowCallback(OperationDelete atomicDeleteTransaction,
                                     HierarchicalDatasetRow currentRow) throws AbstractDataSourceCallbackException
    {
        CoreNode deletedNode = null;
        try
        {
            CoreNode currentNode = primAssociator.getNode();
            CoreNode changedNode = getActiveNode(currentRow, currentNode);
            CoreNode notes = changedNode.getExpectedChild(RefName.EVENT_NOTES);
            // The row's ref_name cell, written by buildRow, names the note inside the container.
            deletedNode = notes.getExpectedChild(currentRow.getCell("ref_name").getValue());

            // The path is read before delete so the audit entry can still name the removed note.
            String fullPath = deletedNode.getPath();
            deletedNode.delete();
            // An emptied container is removed too, and addParameterData recreates it on the next
            // add.
            if ( !notes.hasChildren() )
                notes.delete();
            auditLog.logDelete(fullPath);
            return false;
        }
        catch (Exception e)
        {
            // Any exception from the lookups or the deletion is wrapped with the message "Delete
            // failed".
            throw new AbstractDataSourceCallbackException("Delete failed", e);
        }
    }

    public boolean updateRowCallback(OperationUpdate atomicUpdateTransaction, HierarchicalDatasetRow currentRow)
            throws  AbstractDataSourceCallbackException
    {
        CoreNode parent;
        // A null row makes the update do nothing.
        if (currentRow!=null)
        {
            try
            {
                CoreNode currentNode = primAssociator.getNode();
                CoreNode changedNode = getActiveNode(currentRow, currentNode);
                String parentString = currentRow.getCell("ref_name").getValue();
                parent = changedNode.getExpectedChild(RefName.EVENT_NOTES).getExpectedChild(parentString);

                XmlChangeValue[] changedValues = atomicUpdateTransaction.getLinearValueList();
                auditLog.logUpdate(parent.getReferenceName());

                for (int x=0;changedValues.length>x;x++)
                {
                    XmlChangeValue xmlChangeValue = changedValues[x];
                    CoreNode node = null;
                    node = parent.evalToNode(xmlChangeValue.getExpression());

                    // The old value is read before the set so the audit entry can record both
                    // values. Nodes flagged IS_NOT_AUDITED are still changed but are not logged.
                    String oldValue = node.getValueString();
                    node.setValueStringAfterValidation(xmlChangeValue.getPrimitiveValue());
                    if ( ! node.getFlag(CoreNode.IS_NOT_AUDITED))
                        auditLog.logValueChange(xmlChangeValue.getExpression(), node.getValueString(), oldValue);
                }
                // Changes to the nested tables are handled against the same note, after its own
                // values are set.
                handleInnerTables(atomicUpdateTransaction, parent);
            }
            catch (Exception e)
            {
                throw new AbstractDataSourceCallbackException("", e);
            }
        }
        return false;
    }

    public String getValue(Association assoc, QueryParameters qparms)
            throws CoreExpressionException
    {
        // The dataset is reset first so rows from an earlier call are not carried over.
        getDatasourceHds().reset();

        Collection types = getAlarmTypeIds(qparms, true);
        Collection sources = getAlarmSourceIds(qparms, true);

        int key = 0;

        try
        {
            EventConfigManager eventConfigManager = EventRequestProcessor.getEventConfigManager(realLocation);
            List messages = eventConfigManager.getUserNotes(types, sources);

            Iterator messagesIter = messages.iterator();

            getDatasourceHds().setId("tableId");
            getDatasourceHds().setRecurse(false);

            // Clone rows are built before the data rows, so the table offers every template under
            // /defs/core/notes for adding.
            buildClones(treeLocation.evalToNode("/defs/core/notes"));

            while (messagesIter.hasNext())
            {
                CoreNode message = (CoreNode) messagesIter.next();
                // Row ids run md0, md1, ... in the order getUserNotes returns the notes.
                HierarchicalDatasetRow hdr = getDatasourceHds().createRow("md" + key++, !message.hasEditPriv());
                buildRow(message, realLocation, hdr);
                getDatasourceHds().append(hdr);
            }
        }
        catch (Exception e)
        {
            throw new CoreExpressionException("", e);
        }
        return getDatasourceHds().asPrettyXml();
    }

    protected void setValueImpl(Association assoc, XmlChangeSet xmlChangeSet)
            throws AbstractDataSourceCallbackException
    {
        try
        {
            // Stop runs in finally, so logging ends on the same session even when applying the
            // change set throws.
            auditLog.startLogging(primAssociator.getCoreDataSession());
            getDatasourceHds().applyChanges(xmlChangeSet);
        }
        finally
        {
            auditLog.stopLogging(primAssociator.getCoreDataSession());
        }
    }

    private void buildClones(CoreNode cloneLocation)
    {
        HierarchicalDatasetRow hdr = null;
        List messageClones = cloneLocation.getChildren();
        Iterator messages = messageClones.iterator();
        while (messages.hasNext())
        {
            CoreNode message = (CoreNode) messages.next();
            // The clone row is keyed by the template's reference name, so a clone id equal to this
            // name resolves to this template when addParameterData appends it to /defs/core/notes.
            hdr = getDatasourceHds().createCloneRow(message.getReferenceName());
            buildRow(message, hdr);
            // Clone rows take their nested tables from buildInnerCloneTables rather than from
            // limit children, and they get no location cells.
            buildInnerCloneTables(hdr);
            getDatasourceHds().getCurrentTable().appendClone(hdr);
        }
    }

    private void buildRow(CoreNode message, CoreNode treeLocation, HierarchicalDatasetRow hdr)
    {
        HierarchicalDatasetTable types = null;
        HierarchicalDatasetTable sources = null;

        CoreNode typesNode = message.getExpectedChild("limit_to_types");
        CoreNode sourcesNode = message.getExpectedChild("limit_to_sources");

        // Each note row holds two nested tables, types and sources, built from the note's
        // limit_to_types and limit_to_sources children and added before the value cells.
        types = getDatasourceHds().createTable();
        types.setId("types");
        sources = getDatasourceHds().createTable();
        sources.setId("sources");
        buildInnerTables(typesNode, types);
        hdr.append(types);
        buildInnerTables(sourcesNode, sources);
        hdr.append(sources);

        buildRow(message, hdr);
        // A note whose path does not contain the current location's path lives elsewhere, and its
        // owner is the grandparent above the notes container. With location /a/b, a note at
        // /a/notes/n1 gets location and full_path cells for /a, while /a/b/x/notes/n1 gets none.
        if (message.getPath().indexOf(treeLocation.getPath()) < 0)
        {
            hdr.append(getDatasourceHds().createCell("location", true, message.getParent().getParent().getDisplayPath()));
            hdr.append(getDatasourceHds().createCell("full_path", true, message.getParent().getParent().getPath()));
        }
    }

    private void buildRow(CoreNode message, HierarchicalDatasetRow hdr)
    {
        List children = message.getChildren();
        Iterator childrenIterator = children.iterator();
        while (childrenIterator.hasNext())
        {
            CoreNode child = (CoreNode) childrenIterator.next();

            // only value children of the note become cells
            if (child.getNodeType() == 407)
            {
                addCell(child, message, hdr);
            }
        }
        // node_type and ref_name follow the value cells; ref_name is the key the delete and update
        // callbacks use to find the note again.
        hdr.append(getDatasourceHds().createCell("node_type", false, NodeType.toString(message.getNodeType())));
        hdr.append(getDatasourceHds().createCell("ref_name", false, message.getReferenceName()));
    }

    private void addCell(CoreNode messageValue, CoreNode message, HierarchicalDatasetRow hdr)
    {
        HierarchicalDatasetCell messageCell = null;
        messageCell = getDatasourceHds().createCell(messageValue.getReferenceName());
        messageCell.setValue(messageValue.getValueString() == null ? "" : messageValue.getValueString());
        // The expression is the value's path relative to the note, which the add and update steps
        // evaluate against the note to reach this child.
        messageCell.setExpression(messageValue.getRelativePath(message));
        messageCell.setDelayed(false);
        hdr.append(messageCell);
    }
}
