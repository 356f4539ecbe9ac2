/*
 * Implements a command that searches from the current GEO node downward for location nodes whose
 * reports child holds a report with the given reference name, then lists or deletes those reports.
 * builtinMain parses the flags, the required report name and the optional regex filters, then
 * calls findReports. findReports walks the tree with an anonymous TreeWalker and collects the
 * matching report nodes. Without -c only the locations are printed; with -c each found report is
 * deleted and the session is committed once at the end.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Searches |GEO for 'reports' folders and deletes the report with the given reference name
 */
public class Deletelegacyreports extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();

    static {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 215;
        info.description = "Delete legacy reports here and below";
        info.usage =
                "    deletelegacyreports [-c] [-rp regex] [-dp regex] report_ref\n" +
                        "    -c            confirm deletion, otherwise will just show what it would do\n" +
                        "    -rp regex     select location (AREA and EQU) node using reference name match regex\n" +
                        "    -ep regex     select equipment type name match regex\n" +
                        "                  If both regex patterns are present then both must match";
    }

    public static final CoreProcInfo getProcInfo() {
        return info;
    }

    @Override
    public int builtinMain() {
        boolean confirmed = false;
        Pattern refPattern = null;
        Pattern equPattern = null;
        String reportRef = null;

        CoreNode startNode = getCurrentNode();
        // The command refuses to start outside tree 1 and exits with 1.
        if (!startNode.isInTree(1)) {
            stderr.println("Must be run in GEO tree");
            return 1;
        }

        // Flags may appear in any order around the report name. The first bare argument becomes
        // reportRef, and a second bare argument is an error with exit code 1. An invalid regex
        // makes Pattern.compile throw, and that exception is not caught in this method.
        while (hasMoreArgs()) {
            if (nextStringArgIs("-c")) {
                confirmed = true;
                continue;
            }

            if (nextStringArgIs("-rp")) {
                String refPatternString = nextStringArg(null);
                if (refPatternString == null) {
                    stderr.println("missing 'rp' pattern");
                    return 1;
                }
                refPattern = Pattern.compile(refPatternString);
                continue;
            }

            if (nextStringArgIs("-ep")) {
                String equPatternString = nextStringArg(null);
                if (equPatternString == null) {
                    stderr.println("missing 'ep' pattern");
                    return 1;
                }
                equPattern = Pattern.compile(equPatternString);
                continue;
            }

            if (reportRef != null) {
                stderr.println("unexpected argument '" + nextStringArg(""));
                return 1;
            }

            reportRef = nextStringArg(null);
        }

        if (reportRef == null) {
            stderr.println("Report reference name not specified");
            return 1;
        }

        try {
            List<CoreNode> reports = findReports(reportRef, refPattern, equPattern);
            if (reports.isEmpty()) {
                stdout.println("No reports found named '" + reportRef + "'");
            } else {
                stdout.println("Report found at:");
                for (CoreNode report : reports) {
                    // Each report's location is printed as its nearest ancestor of category 16.
                    CoreNode location = report.findAncestorOfCategory(16);
                    stdout.println("  " + location.getPath() + " (" + location.getDisplayName() + ")");

                    if (confirmed) {
                        report.delete();
                    }
                }
                if (confirmed) {
                    // Deletes are collected in the current session and committed once after the
                    // loop, so the printed count is the number of reports found.
                    getCurrentNode().getSession().commit();
                    stdout.println(reports.size() + " reports deleted");
                } else {
                    stdout.println("Run with '-c' confirm option to delete");
                }
            }
            return 0;
        } catch (CoreDatabaseException | TreeWalkerException e) {
            stderr.println("unexpected failure: " + e.getMessage());
            return 2;
        }
    }

    private List<CoreNode> findReports(String reportRef, Pattern refPattern, Pattern equPattern)
            throws TreeWalkerException {
        final List<CoreNode> reportNodesToDelete = new ArrayList<>();

        // The walker starts at the current node and recurses only into children of type 9 and
        // category 8192, so report folders under any other kind of child are never visited.
        new TreeWalker(true) {
            protected void process(CoreNode node) throws Exception {
                // Check if we have a 'reports' child...
                if (node.hasChild(RefName.REPORTS)) {
                    // and if we have a 'report' child with the target reference name
                    CoreNode reports = node.getExpectedChild(RefName.REPORTS);
                    if (reports.hasChild(reportRef)) {
                        CoreNode reportNode = reports.getExpectedChild(reportRef);

                        // then if we have a reference name pattern, is it matched by our location reference name
                        String locRef = node.getReferenceName();
                        // matches() requires the whole reference name to match: -rp "AHU.*"
                        // accepts AHU1 but not XAHU1.
                        if(refPattern != null && !refPattern.matcher(locRef).matches()) {
                            // Not matched, so skip this report
                            reportNode = null;
                        }

                        // and if we have identified an equipment type name pattern and node is EQU
                        if (node.isInCategory(8192)) {
                            // then we also need to check if the pattern is matched by our equipment definition name
                            String defName = ((CoreEquipmentNode)node).getDefinitionName();
                            // The equipment pattern is tested only on category 8192 nodes that
                            // have a definition name; other locations pass this filter. With both
                            // patterns set, a category 8192 node must satisfy both.
                            if (defName != null && equPattern != null && !equPattern.matcher(defName).matches()) {
                                // Not matched, so skip this report
                                reportNode = null;
                            }
                        }

                        if (reportNode != null) {
                            reportNodesToDelete.add(reportNode);
                        }
                    }
                }

                // continue search at any AREA or EQUIPMENT children, report locations must always be one or other
                super.walkChildrenList(node.getChildrenByType((short) 9));
                super.walkChildrenList(node.getChildrenByCategory(8192));
            }
        }.start(getCurrentNode());

        // Returns the reports in walk order; an empty list means nothing matched.
        return reportNodesToDelete;
    }
}
