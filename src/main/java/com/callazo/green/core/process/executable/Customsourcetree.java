/*
 * Hidden maintenance command over tree roots whose type is user-definable. With -s it groups those
 * roots by tree type and prints each type held by more than one root, and with -d it deletes one
 * such root by path. Both actions start from getCustomSourceTrees, which filters the roots from
 * TreeType.getTreeRootCoreNodes through TreeType.isUserDefineable. Deletion is refused unless more
 * than 20 such roots exist, and a successful delete is committed on the session at once.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Customsourcetree extends CoreBuiltinBase {

    public final static CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
        info.description
            = "\r\nThis manual command exists to fix a particular issue for one customer." +
              "\r\nIt lists all the custom source trees that share the same tree type." +
              "\r\nIt allows the user to choose one of the trees for deletion.  Deleting" +
              "\r\na custom source tree will only succeed if there are more than the 20" +
              "\r\nallotted custom source trees available." +
              "\r\n" +
              "\r\nUse this command to display and delete custom source tree node(s) whose" +
              "\r\ntree type is used more than once.";
        info.usage =
              "customsourcetree [-s] [-d <path>]" + "\r\n"
            + "    -s        shows paths of trees that have the same tree type" + "\r\n"
            + "    -d <path> deletes the tree with the given path" + "\r\n"
        ;
    }
    public static CoreProcInfo getProcInfo() {
        return info;
    }


    @Override
    public int builtinMain() {
        try {
            // Arguments are lowercased before comparison, so -S and -D are accepted too; a missing
            // argument yields an empty string and falls to the unsupported branch.
            String param0 = nextStringArg("").toLowerCase();
            // -s is honoured only when nothing follows it, so "-s extra" is reported as
            // unsupported.
            if ("-s".equals(param0) && !hasMoreArgs()) {
                showPathsOfDuplicateTreeTypes();
            } else if ("-d".equals(param0)) {
                // The path is lowercased too, so validation and deletion both use the lowercased
                // form of what was typed.
                String path = nextStringArg("").toLowerCase();
                if (validPath(path)) {
                    deleteTree(path);
                } else {
                    stdout.println("\r\nInvalid path.\r\n");
                }
            } else {
                stdout.println("\r\nUnsupported command.\r\n");
            }
        } catch (Exception e) {
            return 2;
        }
        return 0;
    }

    private void showPathsOfDuplicateTreeTypes() {
        Set<CoreNode> customSourceTreeSet = getCustomSourceTrees();

        Map<Integer, List<PathAttr>> typeToPathMap = getDuplicatedTreeTypePaths(customSourceTreeSet);

        if (typeToPathMap.size() > 0) {
            displayPathsOfDuplicateTreeTypeNodes(typeToPathMap);
        } else {
            stdout.println("\r\nNo custom source trees found that had duplicate tree types.\r\n");
        }
    }

    /**
     * Get the set of custom source trees that can only be deleted if there are
     * more than 20 to pick from.
     * 
     * @return a set of CoreNodes of custom source trees
     */
    private Set<CoreNode> getCustomSourceTrees() {
        CoreDataSession session = currentNode.getSession();
        CoreNode[] trees = TreeType.getTreeRootCoreNodes(session);

        Set<CoreNode> customSourceTreeSet = new HashSet<CoreNode>();
        // Each root whose tree type passes isUserDefineable is kept, whatever that type is; the
        // 20-tree rule in deleteTree counts this whole set.
        for (CoreNode sourceTree : trees) {
            int treetype = sourceTree.getTreeType();

            if (TreeType.isUserDefineable(treetype)) {
                customSourceTreeSet.add(sourceTree);
            }
        }
        return customSourceTreeSet;
    }

    /**
     * Pairs a tree path with whether that tree has a view_attributes child, the flag the display
     * uses to mark corrupt entries.
     */
    private class PathAttr {
        PathAttr(String path, boolean hasViewAttributesChild) {
            this.path = path;
            this.hasViewAttributesChild = hasViewAttributesChild;
        }
        String path = "";
        boolean hasViewAttributesChild = false;
    }
    /**
     * Compares every pair of custom roots and files thisTree under its type whenever another root
     * shares that type. A root is appended once per other root of its type, so three roots of type
     * 7 give a list of six entries with each path twice. A type held by a single root never gets a
     * key, which is why an empty map means no shared types.
     */
    private Map<Integer, List<PathAttr>> getDuplicatedTreeTypePaths(Set<CoreNode> customSourceTreeSet) {
        Map<Integer, List<PathAttr>> typeToPathAttrMap = new HashMap<Integer, List<PathAttr>>();

        for (CoreNode thisTree : customSourceTreeSet) {
            int thisTreeType = thisTree.getTreeType();

            for (CoreNode thatTree : customSourceTreeSet) {
                // The identity check skips a tree matched against itself, which would otherwise
                // make every type look shared.
                if (thisTree == thatTree) {
                    continue;
                }
                int thatTreeType = thatTree.getTreeType();
                if (thisTreeType == thatTreeType) {
                    String thisPath = thisTree.getPath();
                    boolean hasViewAttributeChild = thisTree.hasChild("view_attributes");
                    PathAttr pathAttr = new PathAttr(thisPath, hasViewAttributeChild);


                    if (typeToPathAttrMap.containsKey(thisTreeType)) {
                        List<PathAttr> pathAttrList = typeToPathAttrMap.get(thisTreeType);
                        pathAttrList.add(pathAttr);
                    } else {
                        List<PathAttr> pathAttrList = new ArrayList<PathAttr>();
                        pathAttrList.add(pathAttr);
                        typeToPathAttrMap.put(thisTreeType, pathAttrList);
                    }
                }
            }
        }
        return typeToPathAttrMap;
    }

    /**
     * Prints one heading per shared tree type followed by its paths, in HashMap key order with no
     * sorting.
     */
    private void displayPathsOfDuplicateTreeTypeNodes(Map<Integer, List<PathAttr>> typeToPathAttrMap) {
        for (Integer treeType : typeToPathAttrMap.keySet()) {
            List<PathAttr> pathAttrList = typeToPathAttrMap.get(treeType);
            stdout.println("\r\nPaths to custom source trees that share the same tree type of " + treeType + ":");
            boolean corrupt = false;
            for (PathAttr pathAttr : pathAttrList) {
                // A missing view_attributes child marks that line with the corrupt-entry arrow.
                if (!pathAttr.hasViewAttributesChild) {
                    // A valid entry will always have a <view_attributes> child.
                    corrupt = true;
                }
                stdout.println("   path: '"+pathAttr.path + (corrupt ? "'     <== corrupt entry ==" : ""));
                // Reset so the mark applies to this path only.
                corrupt = false;
            }
        }
        stdout.println();
    }

    /**
     * A path is valid only if it names an existing node whose tree type is user-definable; a
     * CoreIntegrityException from the lookup counts as invalid rather than ending the command.
     */
    private boolean validPath(String path) {
        try {
            CoreDataSession session = currentNode.getSession();
            CoreNode node = session.getExpectedNode(path);
            return TreeType.isUserDefineable(node.getTreeType());
        } catch(CoreIntegrityException e) {
            return false;
        }


    }

    /**
     * Deletes the node at path after validPath has accepted it, but only when the total number of
     * custom roots, of any type, exceeds 20. With exactly 20 nothing is deleted and the message is
     * printed, while with 21 one may be removed, leaving 20.
     */
    private void deleteTree(String path) {
        CoreDataSession session = currentNode.getSession();
        CoreNode node = session.getExpectedNode(path);
        try {
            Set<CoreNode> sourceTrees = getCustomSourceTrees();
            if (sourceTrees.size() <= 20)
            {
                stdout.println("\r\nCannot delete source tree.  There must be more than 20 source trees" +
                                 "\r\n(which is an error situation) in order to delete one of them.  Contact" +
                                 "\r\nyour technical support.\r\n");
                return;
            }
            // commit writes the deletion through at once; a CoreDatabaseException from delete or
            // commit is printed on stdout and the command still returns 0.
            node.delete();
            session.commit();
            stderr.println("\r\nDeleted custom source tree with path '"+path+"'\r\n");
        } catch (CoreDatabaseException e) {
            stdout.println(e.getMessage());
        }
    }

}
