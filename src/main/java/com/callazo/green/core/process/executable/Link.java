/*
 * Prints entries of the current session's link table for debugging, either every link with -list
 * or one link looked up by a numeric id. For a single link it also shows the reasons it changed
 * and, when it differs, the original link it replaced. printLink gives the one-line format that
 * all output uses.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.Collection;
import java.util.Iterator;

@SuppressWarnings("unused")
public class Link extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();
    static {
        info.userType  = CoreProcInfo.USERTYPE_DEVELOPER;
        info.helpType  = CoreProcInfo.HELPTYPE_DEVELOPER;
        info.description = "Show information about the link table";
        info.usage = "link [<id>|-list]";
    }
    public static final CoreProcInfo getProcInfo() { return info;}

    public int builtinMain(){
        // nextStringArgIs decides between the two forms; any other first argument goes on to be
        // read as an id.
        if (nextStringArgIs("-list")){
            // The link table belongs to the data session of the current node, so results depend on
            // where the user is positioned.
            Collection links = currentNode.getSession().linkTable.getAllLinks();
            Iterator it = links.iterator();
            while (it.hasNext()){
                LinkTable.LinkData data = (LinkTable.LinkData) it.next();
                printLink(data);
            }
        } else {
            // With no argument the id is -1, which leads to the "No link found" message unless the
            // table holds that id.
            int id = nextIntArg(-1);
            LinkTable.LinkData data = currentNode.getSession().linkTable.getLinkForDebug(id);
            if (data == null){
                stdout.println("No link found with id: " + id);
            }else{
                printLink(data);
                // A null reason string means the link has not changed, so only its own line is
                // printed.
                String changes = data.getChangeReasons();
                if (changes != null){
                    stdout.print("CHANGED (" + changes + ")");
                    LinkTable.LinkData olddata = data.getOldData();
                    // getOldData can return the same object; then there is no separate original,
                    // and only a line break ends the CHANGED line.
                    if (olddata != data){
                        stdout.println(" ORIGINAL LINK:");
                        printLink(olddata);
                    } else stdout.println();
                }
            }
        }
        return 0;
    }

    private void printLink(LinkTable.LinkData data) {
        // Format: id (type): from -> to.
        stdout.println(data.getId() + " (" + data.getType() +"): " + data.getFrom() + " -> " + data.getTo());
    }

}
