package com.callazo.green.core.xml;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;

import java.util.List;

/**
 * CoreXmlWriter writes the system database as an xml stream.
 * 
 */
public final class CoreXmlWriter 
{
    private static final CJTrace trace = new CJTrace(CoreXmlWriter.class);

    /** The output line stream to write the XML to */
    private XmlPrintWriter out;

    /** The current indent level */
    private int indent;
    
    /** When true, every node is included with no regard for whether it is a filtered node, such as a mount point*/
    private boolean allNodes;

    /** When false, we will spawn a new session for each individual equipment instance as needed */
    private boolean oneSession = false;

    /**
     *  Create an instance of the XML writer.
     *  @param out XmlPrintWriter to receive the XML being generated
     *  @param indent Starting indent level
     */
    public CoreXmlWriter(final XmlPrintWriter out, final int indent)
    {
        this(out, indent, false);
    }
    
    public CoreXmlWriter(final XmlPrintWriter out, final int indent, final boolean allNodes)
    {
        this.out = out;
        this.indent = indent;
        this.allNodes = allNodes;
    }

    public void setOneSession(boolean oneSession)
    {
        this.oneSession = oneSession;
    }

    /**
     * Output main database. 
     */
    public void write()
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();
            // Context 0 is used so the database is read the same way on every call.
            session.setContext(0);
            writeHelper(session.getRoot(), indent);
        }
        catch (final CoreDatabaseException e)
        {
        	if (trace.general)
        		trace.error("Unexpected exception while writing main database to XML: ", e);
        	throw new CJRuntimeException(e.toString());
        }
        finally
        {
        	if (session != null)
        		session.close();
        }
    }

    /**
     * Continuation method for write method. This writes one node.
     */
    public void write(final CoreNode node)
    {
    	writeHelper(node, indent);
    }

    private void writeHelper(CoreNode node, int indent)
    {
    	short nodeType = node.getNodeType();
    	// Type 41 nodes are left out along with their whole subtree.
    	if (nodeType == 41)
    		return;
    	
        // Whether the element is written self-closing depends on this flag, so the start tag and
        // closing tag must agree with it.
        boolean recurse = node.hasChildren();
        // Requestor can override filter rules
        if ( !allNodes )
        {
            if (node.getIsMountPoint())
            {
                    recurse = false;
            }
            else if (node.getHasTempChildrenOnly())
            {
                // If a node has only temporary children, do not recurse.
                recurse = false;
            }
        }
        final String tagName = NodeType.toString(nodeType);
        out.indent(indent);
        out.print("<");
        out.print(tagName);
        ((BaseNode)node).writeXmlAttributes(out, indent);
        if (recurse)
            out.print(" >");
        else
            out.print(" />");
        out.println();
        if (recurse)
        {
        	// equipment instance category
        	if (oneSession || !node.isInCategory(67108864))
            {
                writeChildrenToXml(node, indent);
            }
            else
            {
                if (trace.general)
                {
                    trace.info("Encountered Equipment Instance. Working on temporary session");
                }

                CoreDataSession tempSession = null;
                try
                {
                    tempSession = CoreDataSession.open();
                    tempSession.setContext(0);
                    // The node is looked up again by dbid so its children come through the new
                    // session.
                    CoreNode tempSesssionNode = tempSession.getExpectedNode(node.getDbidObject().longValue());
                    writeChildrenToXml(tempSesssionNode, indent);
                }
                catch (CoreDatabaseException e)
                {
                    String msg = "Exception when creating a new session to write equipment instance :" + e.toString();
                    if (trace.general)
                        trace.error(msg);
                    // Failure is logged and writing goes on; the element is still closed, so it
                    // may appear with no children.
                    node.getSession().logError(0, msg); //use original session for logging error
                }
                finally
                {
                    if (tempSession != null)
                    {
                        tempSession.close();
                    }
                }
            }

            out.indent(indent);
            out.print("</");
            out.print(tagName);
            out.print(">");
            out.println();
        }
    }

    private void writeChildrenToXml(CoreNode node, int indent)
    {
        // Children are written in sorted order so output is the same from run to run.
        final List children = CoreNode.sort(node.getChildren());
        final int size = children.size();
        for (int i = 0; i < size; ++i)
        {
            final CoreNode child = (CoreNode) children.get(i);
            // Each level is indented two more than its parent.
            writeHelper(child, indent + 2);
        }
    }
}
