/*
 * Implements the hidden fixnulls command, which repairs object names that contain a null character
 * in each node of type 207 or 253. Each equipment is opened in its own data session and every
 * object name is checked. A damaged name is rebuilt from reference names and the program number
 * when one of two computed patterns fits; otherwise each null is replaced with an underscore. If
 * anything changed, an equipment download is queued and the session committed. A failure on one
 * equipment is printed without stopping the rest.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.download.api.TaskSet;
import com.callazo.green.core.download.impl.Downloader;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.Iterator;
import java.util.List;

public class Fixnulls extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = info.USERTYPE_NORMAL;
        info.helpType = info.HELPTYPE_HIDDEN;
        info.userPriv = 251;
        info.description = "Corrects any object names that have been corrupted and contain an embedded null character.";
        info.usage = "fixnulls";
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Replaces embedded null characters in the object names of the given equipment
     * and downloads the equipment if any name was changed.
     *
     * @param node the equipment to be checked
     */
    protected void process(CoreEquipmentNode node)
    {
        CoreDataSession session = null;
        // The downloader and the new session are both released in the finally block, whether or
        // not the repair succeeds.
        Downloader downloader = new Downloader(node.getSession().getUserSession());
        try
        {
            // The equipment is fetched again in a session opened from the node's session, so each
            // equipment's edits are committed by its own session.
            session = CoreDataSession.open(node.getSession());
            CoreEquipmentNode eqNode = (CoreEquipmentNode)session.getCorrespondingCoreNode(node);
            
            List allObjs = eqNode.getAllObjectNodes();
            boolean updatedEq = false;
            Iterator it = allObjs.iterator();
            while ( it.hasNext() )
            {
                CoreObjectNode objectNode = (CoreObjectNode)it.next();
                String objectName = objectNode.getObjectName();
                // Only the first null is used to split the name into the beginning and end parts
                // below.
                int nullLocation = objectName.indexOf('\0');
                if ( nullLocation != -1 )
                {
                    CoreNode objectNodeParent = objectNode.getParent();
                    String objectNodeParentRefName = objectNodeParent.getReferenceName();
                    String objectNodeRefName = objectNode.getReferenceName();
                    String progNum = Integer.toString(eqNode.getProgramNumber());
                    // For example, with reference name zn_t, parent ahu1 and program number 3, the
                    // candidates are zn_t_3 and ahu1_zn_t_3.
                    String oldStyleCalcObjectName = objectNodeRefName + "_" + progNum;
                    String newStyleCalcObjectName = objectNodeParentRefName + "_" + objectNodeRefName + "_" + progNum;
                    String newObjectName = null;
                    // A candidate is accepted only if it has the same length as the damaged name
                    // and agrees with the text before and after the first null. For example, zn, a
                    // null, then t_3 splits into zn and t_3, and it matches zn_t_3 because both
                    // are 6 characters long.
                    String beginning = objectName.substring(0, nullLocation);
                    String end = objectName.substring(nullLocation + 1);
                    // Does objectname contain the reference name of the parent?
                    if ( oldStyleCalcObjectName.length() == objectName.length() )
                    {
                        // Just check start and end of objectname, because we know it is the right length.
                        if (  oldStyleCalcObjectName.startsWith(beginning) && oldStyleCalcObjectName.endsWith( end ) )
                            newObjectName = oldStyleCalcObjectName;
                    }
                    else if ( newStyleCalcObjectName.length() == objectName.length() )
                    {
                        // Just check start and end of objectname, because we know it is the right length.
                        if (  newStyleCalcObjectName.startsWith(beginning) && newStyleCalcObjectName.endsWith( end ) )
                            newObjectName = newStyleCalcObjectName;
                    }

                    // The new-style candidate is tried only when the old-style length differs, so
                    // an old-style candidate of the right length that does not match falls
                    // straight to this fallback. The fallback replaces every null with an
                    // underscore, not just the first.
                    if ( newObjectName == null )
                    {
                        newObjectName = objectName.replace('\0', '_');
                    }
                    stdout.println( "Changed object name " + objectName + " to " + newObjectName + ".");
                    objectNode.setObjectName(newObjectName);
                    updatedEq = true;
                }
            }
            // Download to equipment if necessary after all objects in that equipment are updated.
            if ( updatedEq )
            {
                // The download is queued through the suspended PARAM_DOWN action before the
                // commit. An exception there skips the commit and is printed.
                downloader.getAddSuspendedAction(TaskSet.PARAM_DOWN).performActionSingly(eqNode, Downloader.EQUIPMENT);
                session.commit();
            }
        }
        catch (Exception ex)
        {
            stderr.println(ex.toString());
        }
        finally
        {
            if (session != null)
            {
                session.close();
            }
            downloader.close();
        }
    }

    public int builtinMain()
    {
        // Nodes of types 207 and 253 are selected from the session, and each result is cast to
        // CoreEquipmentNode.
        short[] types = new short[] {207, 253};
        List children = currentNode.getSession().selectNodesByType(types);
        Iterator iter = children.iterator();
        while(iter.hasNext())
        {
            CoreEquipmentNode childNode = (CoreEquipmentNode) iter.next();
            process(childNode);
        }

        // The command returns 0 regardless of failures on single equipment, which process only
        // prints.
        stdout.println("Done finding all embedded null values.");

        return 0;
    }
}
