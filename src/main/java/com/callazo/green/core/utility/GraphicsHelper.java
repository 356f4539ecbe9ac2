/*
 * Attaches a named graphic view to a node's action set, and lists the view graphics already
 * attached to it. setGraphicsName turns the name into a .jsp path under the system graphics/lvl5
 * directory and saves it through ActionSetFileManager. getGraphicsNames reads that manager's files
 * back, keeps those isViewFile accepts, and joins their names without extensions. Setting failures
 * are logged to the node's session as error 3000.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.pagebuilders.ActionSetFileInfo;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;

import java.io.File;
import java.util.List;

public class GraphicsHelper
{
    private static final CJTrace trace = new CJTrace(GraphicsHelper.class);
    /**
     * Suffixes that mark an action set file as a view; the match uses endsWith and is
     * case-sensitive.
     */
    private static String VIEW_EXTENSIONS[] = {".jsp", ".view"};

    public static boolean setGraphicsName(CoreNode node, String name)
    {
        try
        {
            // An empty name, or a node without the ACTION_SET attribute, still returns true with
            // nothing saved.
            if (!name.equals(""))
            {
                if (node.hasAttribute(CoreNode.ACTION_SET))
                {
                    ActionSetFileManager asfm = new ActionSetFileManager(node);
                    asfm.add(getFileFromName(name));
                    asfm.save();
                }
            }
            return true;
        }
        catch (CJException e)
        {
            node.getSession().logError(3000, e.toString());
            return false;
        }
        catch (CJRuntimeException re)
        {
            trace.error("Error setting ActionSet for graphic '"+name+"' on node '"+node.getDisplayName()+"' ("+node.getReferenceName()+").", re);
            node.getSession().logError(3000, re.toString());
            return false;
        }
    }

    private static File getFileFromName(String name)
    {
        // For example, name "pump" becomes <system dir>/graphics/lvl5/pump.jsp.
        return new File(Core.getSystemDirectory() + File.separator + "graphics" + File.separator + "lvl5" + File.separator + name + ".jsp");
    }

    public static String getGraphicsNames(CoreNode node)
    {
        File file;
        StringBuffer returnBuffer = new StringBuffer("");
        // Any other node gets an empty string.
        if (node.getNodeType() == 302 || node.getNodeType() == 207 || node.getTreeType() == 1) // graphics - only for these node types or the equipment tree.
        {
            List graphics;
            int startOfFileExtensionIndex = -1;
            if (node.hasAttribute(CoreNode.ACTION_SET))
            {
                ActionSetFileManager asfm = new ActionSetFileManager(node);
                graphics = asfm.getFiles();
                for (int index = 0; index < graphics.size(); index++)
                {
                    file = ((ActionSetFileInfo)graphics.get(index)).getFile();
                    if (file != null  && isViewFile(file))
                    {
                        // The name is cut at its first dot, so "pump.v2.jsp" yields "pump".
                        String graphicName = file.getName();
                        // Just keep the file name without the extension
                        if ((startOfFileExtensionIndex = graphicName.indexOf('.')) > -1)
                            returnBuffer.append(graphicName.substring(0, startOfFileExtensionIndex));
                        else
                            returnBuffer.append(graphicName);
                        // Whether a separator is added depends on the index in the whole list, not
                        // on whether a later file is a view. With [a.jsp, b.txt] the result is "a,
                        // ".
                        if (index+1 < graphics.size())
                            returnBuffer.append(", ");
                    }
                }
            }
        }
        return returnBuffer.toString();
    }

    public static boolean isViewFile(File file)
    {
        boolean file_is_view = false;
        String fileName = file.getName();
        // The loop stops at the first matching suffix.
        for (int index = 0; index < VIEW_EXTENSIONS.length && !file_is_view; index++)
        {
            if (fileName.endsWith(VIEW_EXTENSIONS[index])) // it's a view, and not some other action set file.
                file_is_view = true;
        }
        return file_is_view;
    }

}
