/*
 * Shell builtin with two subcommands for delta nodes. gotomaster moves the shell's current node to
 * the delta master of a delta master, child or blob child. showinfo prints the DeltaInfo of a
 * delta master. Any other or missing subcommand returns the usage error.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.DeltaInfo;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.PrintWriter;

/**
 * Delta node utilities
 *
 */
public class Delta extends CoreBuiltinBase {
	public static final CoreProcInfo info = new CoreProcInfo();
	static {
		info.userType = CoreProcInfo.USERTYPE_DEVELOPER;
		info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;
		info.description = "Delta node utilities";
		info.usage =
			"delta [gotomaster|showinfo]";
	}

	public Delta() {}

    public static final CoreProcInfo getProcInfo() {
    	return info;
    }

    @Override
	public int builtinMain() {
        String command = nextStringArg("");

        if(command.equalsIgnoreCase("gotomaster")){
            try {
                if(currentNode.getIsDeltaMaster() || currentNode.getIsDeltaChild() || currentNode.getIsDeltaBlobChild()){
                    // Reassigning currentNode changes where the shell stands after the command. On
                    // an integrity error the error is printed and the node stays as it was.
                    currentNode = ((BaseNode)currentNode).getDeltaMaster();
                }
                else{
                    stdout.println("Cannot gotomaster from a non-delta node.");
                }
            } catch (CoreIntegrityException e) {
                stdout.println(e.toString());
            }
        }
        else if(command.equalsIgnoreCase("showinfo")){
            if(currentNode.getIsDeltaMaster()){
                // This local info hides the static info field for the rest of the block.
                DeltaInfo info = ((BaseNode)currentNode).getDeltaInfo();
                if(info == null){  // inaccessible or deleted DeltaMaster
                    currentNode.getChildren();  // need to fetch children before  DbidObject becomes available
                    Long deltaMasterDbid = currentNode.getDbidObject();
                    // Looks up the same node by dbid in the root session and takes the DeltaInfo
                    // from there, which is then dumped.
                    BaseNode rootSessionDeltaMaster = (BaseNode) CoreDataSession.getRootSession().getExpectedNode(deltaMasterDbid.longValue());
                    info = rootSessionDeltaMaster.getDeltaInfo();
                }
                info.dump(new PrintWriter(stdout));
            }
            else {
                stdout.println("Cannot showinfo on a non-delta-master node.");
            }
        }
        else{
            return usageError();
        }
        // Both subcommands return 0 even when they only printed a refusal.
        return 0;
    }
}
