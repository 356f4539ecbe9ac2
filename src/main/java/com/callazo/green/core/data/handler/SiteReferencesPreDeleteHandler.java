/*
 * Before a node is deleted, finds its counterpart in each active tree selected by the constant
 * passed to whichTreesAreActive and deletes it, so those references go with it.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;

public class SiteReferencesPreDeleteHandler implements PreDeleteHandler
{
    public static final String SITE_REFERENCES_PRE_DELETE_KEY = "sitereferences";

    public void preDelete(String handlerKey, CoreNode childNode, String arg)
    {
        int sourceTrees[] = TreeType.whichTreesAreActive(1073741040);
        CoreNode nodeToDelete = null;
        for (int i = 0; i < sourceTrees.length; i++)
        {
            try
            {
                // Each tree is tried on its own: a tree with no counterpart, or one whose delete
                // throws a database error, is skipped and the loop moves on.
                nodeToDelete = childNode.findInTree(sourceTrees[i]);
                nodeToDelete.delete();
            }
            catch (CoreNotFoundException e)
            {
                // exception is thrown if not in tree..
            }
            catch (CoreDatabaseException e)
            {
                // exception is thrown if not a valid Site Reference..
            }
        }
    }
}
