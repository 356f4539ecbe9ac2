/*
 * Walks the node tree from the current node down and prints one named attribute for every node
 * that has it, optionally only where the value matches a given string. builtinMain parses the
 * flags and arguments into fields, and the inner FindWalker reads those fields as it visits each
 * node and then all of that node's children.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Showattr extends CoreBuiltinBase
{
    private boolean verbose;
    private boolean displayname = false;
	private String matchValue;
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = info.USERTYPE_DEVELOPER;
        info.helpType = info.HELPTYPE_DEVELOPER;
        info.description = "Final all values of an attribute from here and below";
        info.usage = "showattr -v <attr-name> [ <must match string> ]";
    }
    
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }
    
    private NodeAttribute attr;
    
    private class FindWalker extends TreeWalker
    {
        protected void process(CoreNode node) throws Exception
        {
            if (node.hasAttribute(attr))
            {
                String value = node.getAttribute(attr);

	            // A null match string accepts every node. Otherwise the value must equal it
	            // ignoring case, or start with it exactly; with "AB", the values "ab" and "ABC"
	            // match but "abc" does not.
	            if (matchValue == null || matchValue.equalsIgnoreCase(value) || (value != null && value.startsWith(matchValue)))
	            {
                    if (displayname)
                        stdout.print(node.getDisplayName() + " ");
                    if (verbose)
                        stdout.print(node.getFullPath() + "." + attr+ "=");
                    // For attributes other than VALUE, verbose output adds the node's value string
                    // after the attribute.
                    if (verbose && attr != CoreNode.VALUE)
                    {
                        stdout.print(node.getAttribute(attr) + " value=");
                        stdout.println(node.getValueString());
                    }
                    else
                        stdout.println(node.getAttribute(attr));
	            }
            }
            
            // Children are walked whether or not this node matched, so the search covers the whole
            // subtree.
            walkChildrenList(node.getChildren());
        }

    }
    
    @Override
    public int builtinMain()
    {
        // The flags are tested in this order: -v first, then -d.
        verbose = nextStringArgIs("-v");
        displayname = nextStringArgIs("-d");

        // Without arguments the attribute name is "value", and with no match string matchValue
        // stays null.
        String test = nextStringArg("value");
        matchValue = nextStringArg(null);
        attr = NodeAttribute.lookup(test);
        if (attr == null)
        {
            stderr.println("invalid attribute \"" + test + "\"");
            return 1;
        }

        TreeWalker walker = new FindWalker();
        
        try
        {
            walker.start(getCurrentNode());
        }
        catch (TreeWalkerException ex)
        {
            // A failed walk is reported, yet the command still returns 0.
            showException(ex);
        }
        
        return 0;
    }
}
