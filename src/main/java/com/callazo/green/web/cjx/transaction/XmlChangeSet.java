/*
 * Parses a CHANGES document into a list of row changes and writes it back out. Parsing reads the
 * root id as the table id and turns each row element into an XmlChange according to its action.
 * Change-reason rows are kept only as the changeReason string. It then empties the root, so the
 * document holds just the root element. Serializing re-adds the row elements of the current list
 * to the root, writes the document and empties the root again, all under the instance lock.
 * Changes added with addChange therefore appear in later output.
 */
package com.callazo.green.web.cjx.transaction;

import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;
import com.callazo.green.web.util.SecureXmlReader;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.util.UserDataElement;

public class XmlChangeSet
{
    private Document xmlDocumentOfHdsChanges = null;
    private ArrayList linearChangeList = new ArrayList();
    private String tableId = null;
    private String changeReason = null;

    public XmlChangeSet( String stringifiedXmlOfChanges)
    {
        initializeChangeSet( stringifiedXmlOfChanges);
    }

    public XmlChangeSet( String stringifiedXmlOfChanges, String tableId)
    {
        initializeChangeSet( stringifiedXmlOfChanges);
        this.tableId = tableId;
    }

    public void initializeChangeSet( String stringifiedXmlOfChanges)
    {
        try
        {
            // Null or empty input is replaced by an empty CHANGES root carrying the current
            // tableId.
            if ( stringifiedXmlOfChanges == null || stringifiedXmlOfChanges.length() < 1)
            {
                stringifiedXmlOfChanges = "<CHANGES id=\"" + tableId + "\"/>";
            }

            SecureXmlReader reader = new SecureXmlReader();
            xmlDocumentOfHdsChanges = reader.read(stringifiedXmlOfChanges);

            // Clearing lets this public initializer be called again to reload the set.
            linearChangeList.clear();

            tableId = xmlDocumentOfHdsChanges.getRootElement().attributeValue( HierarchicalDatasetDescriptor.ID_ATTR.toString());
            // A root without an id gives an empty table id rather than null.
            if ( tableId == null ) tableId = "";

            List childNodeNodes = xmlDocumentOfHdsChanges.getRootElement().elements( HierarchicalDatasetDescriptor.ROW_ELEMENT.toString());
            Iterator childNodeNodesIterator = childNodeNodes.iterator();
            while ( childNodeNodesIterator.hasNext())
            {
                // Rows whose action is not recognized come back null from the factory and are
                // dropped by addChange.
                addChange( xmlChangeFactory( (Element) childNodeNodesIterator.next()));
            }
            deconstitute();
        }
        catch ( DocumentException e)
        {
            // Parse errors are only printed, leaving an empty change list on an empty CHANGES
            // document when there was none before.
            e.printStackTrace();
            if ( xmlDocumentOfHdsChanges == null)
                xmlDocumentOfHdsChanges = DocumentHelper.createDocument(new UserDataElement("CHANGES"));
        }
    }

    private XmlChange xmlChangeFactory( Element changeNode)
    {
        XmlChange nextChangeTransaction = null;
        String action = changeNode.attributeValue( HierarchicalDatasetDescriptor.ACTION.toString());
        // A missing or empty action counts as an update.
        if ( action == null || action.length() == 0 || action.equalsIgnoreCase( "updated"))
        {
            nextChangeTransaction = new OperationUpdate( changeNode);
        }
        else if ( action.equalsIgnoreCase( HierarchicalDatasetDescriptor.ADD.toString()))
        {
            nextChangeTransaction = new OperationAdd( changeNode);
        }
        else if ( action.equalsIgnoreCase( HierarchicalDatasetDescriptor.DELETE.toString()))
        {
            nextChangeTransaction = new OperationDelete( changeNode);
        }
        else if ( action.equalsIgnoreCase( HierarchicalDatasetDescriptor.CHANGEREASON.toString()))
        {
            nextChangeTransaction = new OperationChangeReason( changeNode);
            // Only the first value of a change-reason row is kept, and the row itself is not added
            // to the list.
            changeReason = nextChangeTransaction.getLinearValueList()[0].getPrimitiveValue();
            nextChangeTransaction = null;
        }
        return nextChangeTransaction;
    }

    /**
     * Starts an empty set whose table id and change reason stay null.
     */
    public XmlChangeSet()
    {
        xmlDocumentOfHdsChanges = DocumentHelper.createDocument(new UserDataElement("CHANGES"));
    }

    public XmlChangeSet addChange( XmlChange newChange)
    {
        if ( newChange != null)
        {
            linearChangeList.add(newChange);
        }
        return this;
    }

    private void reconstitute()
    {
        Iterator listOfChangesIterator = linearChangeList.iterator();
        while ( listOfChangesIterator.hasNext())
            xmlDocumentOfHdsChanges.getRootElement().add( ( (XmlChange) listOfChangesIterator.next()).getChangeRootElement());

    }

    private void deconstitute()
    {
        // Removes the row elements so the document does not hold them between serializations.
        xmlDocumentOfHdsChanges.getRootElement().clearContent();
    }

    public String toString()
    {
        String retVal = null;
        synchronized (this)
        {
            // The lock keeps two concurrent serializations from interleaving their adds and clears
            // of the root's children.
            reconstitute();
            retVal = xmlDocumentOfHdsChanges.asXML();
            deconstitute();
        }
        return retVal;
    }

    public void prettyPrint( OutputStream out) throws IOException
    {
        OutputFormat outformat = OutputFormat.createPrettyPrint();
        // Text is not trimmed, so whitespace inside values survives pretty printing.
        outformat.setTrimText( false);
        XMLWriter writer = new XMLWriter( out, outformat);
        synchronized (this)
        {
            reconstitute();
            writer.write( xmlDocumentOfHdsChanges);
            deconstitute();
        }
        writer.flush();
    }

    public Iterator getLinearChangeListIterator()
    {
        return linearChangeList.iterator();
    }

    public String getTableId()
    {
        return tableId;
    }
    public int numberOfChanges()
    {
        return linearChangeList.size();
    }

    public String getChangeReason()
    {
        return changeReason;
    }

}
