/*
 * Implements a developer command that lists the pages configured on nodes of four data trees. It
 * writes one comma-separated line per distinct page URI, either to the console or to a text file
 * under the system directory. commandMain picks the output, and listJsps(String) opens the file.
 * listJsps(Writer) walks the geographic, network, groups and config trees in turn through
 * walkTreeLookingForUniquePages, which recurses over children while processNode filters nodes and
 * writes their pages. One HashMap keyed by URI is shared across all four walks, so a page already
 * printed for one tree is not repeated for a later one.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Lsjsps extends CoreCommandBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    public static final CoreProcInfo getProcInfo() {return info;}
    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Lists all Jsps in the system.";
        info.usage = "lsjsps     ........................Lists all Jsp files in the system.\r\n" +
                     "           -file.< file>............Writes the Jsp filelist to < file>.\r\n";
    }

    /*
            Command methods
    */

    public int commandMain()
    {
        int   rc     = 0;
        // Only the first argument decides the mode. -file needs a second argument naming the
        // output file, no argument prints to the console, and any other word returns 1 without
        // output.
        String      option = nextStringArg("");

        stdout.println("");
        if (option.equalsIgnoreCase("-file"))
        {
            rc = listJsps( nextStringArg("") );
        }
        else if (option.length() == 0)
        {
            rc = listJsps( stdout );
        }
        else
        {
            return 1;
        }
        return rc;
    }

    public int listJsps( String filename )
    {
        Writer jspOutFile = null;

        if ((filename == null) || (filename.length() == 0)) {
            stdout.println("A filename must be provided");
            return 1;
        }

        try
        {
            File    outFile = new File( CoreProduct.getSystemDir(), filename );
            // The output file must lie under the system directory and end in .text for this
            // assertion to pass, so -file jsps.text qualifies.
            assertDescendencyAndExtension(CoreProduct.getSystemDir(), ".text", outFile);
            jspOutFile  = new FileWriter( outFile );
        }
        catch ( IOException ioex )
        {
            stderr.println( new StringBuilder().append("Unable to open [").append(filename).append("] for writing.").toString() );
            return 1;
        }
        // listJsps(Writer) closes the file
        return listJsps( jspOutFile );
    }

    public int listJsps( Writer out )
    {
        try
        {
            CoreNode   root = CoreDataSession.getRootSession().getRoot();
            HashMap    map = new HashMap();

            // Each tree root is found by path and passed by database id. It goes with the category
            // value that nodes in that tree must carry for processNode to include them.
            walkTreeLookingForUniquePages( root.evalToNode("/trees/geographic").getDbidObject(),
                                           16,
                                           map,
                                           out );
            walkTreeLookingForUniquePages( root.evalToNode("/trees/network").getDbidObject(),
                                           32,
                                           map,
                                           out );
            walkTreeLookingForUniquePages( root.evalToNode("/trees/groups").getDbidObject(),
                                           2048,
                                           map,
                                           out );
            walkTreeLookingForUniquePages( root.evalToNode("/trees/config").getDbidObject(),
                                           16777216,
                                           map,
                                           out );
        }
        catch (CoreExpressionException ex)
        {
            showException( ex );
        }
        finally {
            // The console writer belongs to the rest of the command and must stay open, so only a
            // file writer is closed here.
            if (out != null && out != stdout) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    // just close
                }
            }
        }
        // Returns 0 even when a tree path fails to evaluate; the exception is only shown.
        return 0;
    }

    private void walkTreeLookingForUniquePages( Long location, int treeCategory, HashMap pages, Writer out )
    {
        CoreDataSession           cs  = null;

        try
        {
            // Each recursion level opens its own data session to load its node by id, and closes
            // it once that node's subtree is done.
            cs               = CoreDataSession.open();

            CoreNode currentLoc = cs.getNode(location);

            // Children are visited only when processNode returns true. A node without view
            // privilege, a node outside the category, or a node whose page listing throws
            // therefore cuts off its whole subtree.
            if ( processNode( currentLoc, treeCategory, pages, out ) )
            {
                List     children = currentLoc.getChildren();
                Iterator iter     = children.iterator();

                while (iter.hasNext())
                {
                   CoreNode child = (CoreNode)iter.next();

                   walkTreeLookingForUniquePages( child.getDbidObject(), treeCategory, pages, out );
                }
            }
        }
        catch (Exception ex)
        {
            showException( ex );
        }
        finally
        {
            cs.close();
        }
    }

    private boolean processNode(CoreNode locationNode,
                                int treeCategory,
                                HashMap map,
                                Writer out)
    {
        try {
            if (!locationNode.hasViewPriv()) {
                return false;
            }

            // Node type check without effect
            if (    (locationNode.getNodeType() == 5) ||
                    (locationNode.getNodeType() == 9) ||
                    (locationNode.getNodeType() == 207)) {
            }

            if ( !locationNode.isInCategory(treeCategory) ) {
              return false;
            }

            ActionSetFileManager    manager = new ActionSetFileManager(locationNode);
            Iterator                iterator;

            for (iterator = manager.getActionInfo().iterator(); iterator.hasNext();)
            {
                ActionInfo  page = (ActionInfo) iterator.next();
                try
                {
                  // The English relative URI is the deduplication key. A second node with the same
                  // URI adds nothing, and a page whose URI lookup throws is skipped silently.
                  String uri = page.getRelativeUri("lvl5", Locale.ENGLISH.toString());

                  if (map.get(uri) == null) {
                      // Each line holds the full path, action, action category, action instance
                      // and facet. Flushing after every line keeps the output written so far if a
                      // later node fails.
                      out.write(locationNode.getFullPath() + "," +
                                page.getAction() + "," +
                                page.getActionCategory() + "," +
                                page.getActionInstance() + "," +
                                page.getFacet() + "\n");
                    map.put(uri, page);

                    out.flush();
                  }
                }
                catch ( Exception ex )
                {
                  // broken uri...  okay ignore it.
                }
            }
       }
       catch (Exception ex)
       {
           showException( ex );
           return false;
       }
       return true;
    }
}
