/*
 * Lists every operator group under the operator_groups configuration node, with each group's
 * members and roles indented beneath it. Members and roles are reference children whose target
 * attribute names the real node. References whose target can't be found are skipped with no
 * output.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Ogreport extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType    = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType    = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv    = 105;
        info.description = "Operator group info.";
        info.usage       =
            "ogreport";
    }

    public static CoreProcInfo getProcInfo()
    {
        return info;
    }



    public int builtinMain()
    {
        CoreNode ogroup = currentNode.getSession().getExpectedNode("/trees/config/operator_groups");
        // Any exception while walking the groups stops the report with exit code 2, after whatever
        // was already printed. One example is a group that has no members or roles child.
        try {
            for (CoreNode group : ogroup.getChildren()) {
                stdout.println("Group=" + group.getDisplayName());
                group.getChild("members").getChildren().forEach(this::showMember);
                group.getChild("roles").getChildren().forEach(this::showRole);
            }
            return 0;
        } catch (Exception e) {
            stderr.println("Invoke failed: " + e);
            return 2;
        }
    }

    private void showRole(CoreNode ref) {
        try {
            CoreNode role = ref.getCoreNodeAttribute(CoreNode.TARGET);
            stdout.println("\tRole=" + role.getDisplayName());
        } catch (CoreNotFoundException ignored) {

        }
    }

    private void showMember(CoreNode ref) {
        try {
            CoreNode member = ref.getCoreNodeAttribute(CoreNode.TARGET);
            // Node type 16 is labelled Operator, and every other target type is labelled Group.
            String type = (member.getNodeType() == 16) ? "Operator" : "Group";
            stdout.println("\t" + type + "=" + member.getDisplayName());
        } catch (CoreNotFoundException ignored) {

        }
    }

}
