/*
 * Implements the find command, which walks the tree from the current node and prints each node
 * whose type or category matches the argument. It prints one node per line so the output can be
 * piped into foreach. The argument is tried first as a node type name and then as a category name.
 * An anonymous TreeWalker tests the resulting predicate, redirects nodes of types 2 and 71 to
 * their target, stops at category 8192 and otherwise descends only into accessible children of
 * category 48. With -v each line also carries the display name and definition details.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.List;
import java.util.function.Predicate;

public class Find extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
        info.description = "Finds items of type/category and prints the path.";
        info.usage = "find [-v] <type/category>\r\n" +
            "    -v will show type, display name and definition\r\n" +
            "    common types: SITE, BNET, BEQU, BHWD, BHWRD \r\n" +
            "    common cats: CAT_EQUIPMENT, CAT_HW_DEVICE, CAT_NETWORK, CAT_DRIVER\r\n" +
            "    will not go below equipment/driver\r\n" + 
            "    Works well with 'foreach' command!\r\n" + 
            "  example: find BHWRD | foreach bbmd read";
    }

    public static CoreProcInfo getProcInfo()
    {
        return info;
    }

    @Override
    public int builtinMain()
    {
        // The -v check comes before the type is read, so it must be given first. With no type, the
        // search defaults to CAT_EQUIPMENT.
        boolean verbose = nextStringArgIs("-v");
        String arg = nextStringArg("CAT_EQUIPMENT");
        Predicate<CoreNode> filter = findPredicate(arg);
        if (filter != null) {
            doForEach(filter, verbose);
        }
        else {
            stderr.println("unknown find type '" + arg + "'");
            // An unrecognized name yields no predicate, so the command returns 1 without walking.
            return 1;
        }

        return 0;
    }


    private void doForEach(final Predicate<CoreNode> predicate, final boolean verbose) {
        try {
            new TreeWalker(true) {
                private void outputItem(CoreNode node, boolean verbose) {
                    stdout.print(node.toString());
                    if (verbose) {
                        stdout.print(" " + node.getDisplayName());
                        // The definition details are best effort. If the definition attribute is
                        // missing, the CoreNotFoundException drops def, defdisp and type, but the
                        // line is still ended below.
                        try {
                            CoreNode def = node.getCoreNodeAttribute(CoreNode.DEFINITION);
                            stdout.print(" def=" + def.getReferenceName());
                            String displayName = def.getDisplayName();
                            if (displayName != null) {
                                stdout.print(" defdisp=" + displayName);
                            }
                            stdout.print(" type=" + NodeType.toString(node.getNodeType()));
                        } catch (CoreNotFoundException e) {
                            // no-op
                        }

                    }
                    stdout.println();
                }

                /**
                 * Prints the node if it matches, then walks its equipment and hardware device children.
                 *
                 * @param entry the node to be processed
                 * @throws Exception if there is some problem
                 */
                @Override
                protected void process(CoreNode entry) throws Exception {
                    // Swapping in the target before the test means a reference node is matched,
                    // printed and descended as the node it points to.
                    entry = getUseNode(entry);
                    if (predicate.test(entry)) {
                        outputItem(entry, verbose);
                    }

                    // don't do children of things in the microblock category.
                    if (entry.isInCategory(8192)) {
                        return;
                    }

                    // Only children in category 48 are visited, after filtering the list down to
                    // accessible nodes.
                    List<CoreNode> children = entry.getChildrenByCategory(48, true);
                    walkChildrenList(CoreNode.accessibleNodes(children));
                }
            }.start(getCurrentNode());
        } catch (TreeWalkerException e) {
            // A walk failure is printed to stdout, and builtinMain still returns 0.
            stdout.println("failed: " + e.getMessage());
        }
    }

    private CoreNode getUseNode(CoreNode node) {
        // Only node types 2 and 71 that carry a TARGET attribute are redirected. If resolving the
        // target throws, the original node is kept.
        if ((node.getNodeType() == 2 ||
                node.getNodeType() == 71) &&
                node.hasAttribute(CoreNode.TARGET))
            try {
                node = node.getCoreNodeAttribute(CoreNode.TARGET);
            }
            catch (CJException e) {
                // ignore
            }

        return node;
    }


    private Predicate<CoreNode> findPredicate(String target) {
        try {
            // Type names take precedence, so a string that is valid both as a node type and as a
            // category is matched by type.
            final short nodeType = NodeType.toNodeType(target);
            return coreNode -> coreNode.getNodeType() == nodeType;
        }
        catch (NodeType.NodeTypeException e) {
            // ignore -- maybe it is a category target.
        }
        try {
            final int category = NodeType.toCategory(target);
            return coreNode -> coreNode.isInCategory(category);
        } catch (NodeType.CategoryTypeException e) {
            // Null tells builtinMain that the string is neither a type nor a category.
            return null;
        }
    }
}
