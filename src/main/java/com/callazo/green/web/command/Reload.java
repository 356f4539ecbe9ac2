/*
 * Reloads control program definitions after checking the operator's privilege and making sure no
 * interactive "jedi" session is open. With "-recurse" at a node that is not equipment or a driver,
 * it collects definitions from the subtree, or all definitions at the geographic root, and lists
 * them in the popup. Otherwise it reloads the one definition of the current equipment or driver.
 * The reload itself runs on a new thread with its own data session, so execute returns 0 at once
 * and the outcome reaches the user through session notifications.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeLockedException;
import com.callazo.green.core.data.CoreTreeNode;
import com.callazo.green.core.data.EquipmentValidationException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ConvertResources;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class Reload extends AbstractCommand {
    /**
     * Timing of the background reload is logged only when this trace's detail flag is on.
     */
    private static final CJTrace trace = new CJTrace(Reload.class);

    /**
     *
     * @return Return int value denoting exit status of this class.
     *         Protocol for return values is found in AbstractCommandContext
     *
     * @see AbstractCommandContext
     */
    public int execute() throws Exception {
        ManualCommandContext thisContext = (ManualCommandContext)commandContext;
        final WebBrowserSession wbs = thisContext.wbs;
        Operator oper = wbs.getOperator();

        if (!oper.hasFunctionalPrivilege( 224 )) {
            wbs.notifyUserOfError(3001, "Operator " + oper.getDisplayName() +
                           " does not have Program Operations privilege to perform 'reload'.", new String[]{"reload"});
            return 2;
        }

        // Any single interactive session of UI type "jedi" blocks the reload with error 3035.
        if (findInteractiveJediSession()) {
            wbs.notifyUserOfError(3035, "Reload control program is not allowed while concurrent SiteBuilder is open.", new String[]{"SiteBuilder"});
            return 2;
        }

        final List<CoreEquipmentNode> defsToReload;

        // These three categories decide both whether recursion is allowed and whether the
        // single-definition branch accepts the node.
        final boolean curNodeIsEquOrDrv = (thisContext.node.isInCategory( 8192 ) || thisContext.node.isInCategory( 1048576 )
                                           || thisContext.node.isInCategory( 4096 ));

        // The argument match is case-insensitive, and "-recurse" given at equipment, a driver or a
        // category 4096 node falls to the single-definition branch instead.
        if ("-recurse".equalsIgnoreCase(thisContext.args) && !curNodeIsEquOrDrv) {
            addToPopup(thisContext, "Reloading control programs below "+ thisContext.node.getDisplayName()+ ": ");

            // at the geographic tree root every definition is reloaded
            if (thisContext.node.getNodeType()== 5 && ((CoreTreeNode)(Object)thisContext.node).isGeoTreeRoot() ) {
                defsToReload = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions( thisContext.node.getSession() );
            } else {
                final java.util.Set<CoreEquipmentNode> defs = new HashSet<CoreEquipmentNode>();
                // Nodes in category 2105344 contribute their DEFINITION attribute and are not
                // descended into; other nodes walk their category 6 children. The HashSet keeps a
                // definition shared by several instances only once.
                TreeWalker treeWalker = new TreeWalker(true)
                {
                    protected void process(CoreNode node) throws Exception {
                        if(node.isInCategory( 2105344)) {
                            defs.add((CoreEquipmentNode) node.getCoreNodeAttribute( CoreNode.DEFINITION));
                        }
                        else {
                            walkChildrenList(node.getChildrenByCategory( 6, true));
                        }
                    }
                };
                treeWalker.start(thisContext.node);
                defsToReload =new ArrayList<CoreEquipmentNode>(defs);
            }
            // An empty result returns status 0 with a popup line and starts no worker thread.
            if (defsToReload.isEmpty()) {
                addToPopup(thisContext, "No control programs found, nothing to do");
                return 0;
            }
                // Sorting by reference name fixes both the order of the "Preparing" popup lines
                // and the order in which performReload processes the definitions.
                Collections.sort(defsToReload, new Comparator<CoreNode>() {
                    public int compare(CoreNode cn1, CoreNode cn2) {
                        return cn1.getReferenceName().compareTo(cn2.getReferenceName());
                    }
                });

            for (CoreEquipmentNode eqDef : defsToReload)
                addToPopup( thisContext, "Preparing to reload " + eqDef.getReferenceName());

            addToPopup( thisContext, "A seperate message will be provided when these control programs have finished reloading." );
        } else { // just equipments
            CoreNode equipNode = thisContext.node;
            if (!curNodeIsEquOrDrv){
                wbs.notifyUser(3006, "You must be at an equipment or driver to reload the control program");
                return 2;
            }
            // A category 4096 node is replaced by its driver before the DEFINITION attribute is
            // read.
            if (thisContext.node.isInCategory( 4096 )) {
                equipNode = thisContext.node.findMyDriver( );
            }

            // A singleton list keeps the thread and performReload on the same list-based path as
            // the recursive case.
            defsToReload  = Collections.singletonList( (CoreEquipmentNode) equipNode.getCoreNodeAttribute( CoreNode.DEFINITION ) );
        }

        // Call to remove bundles will cause File I/O operations.
        // This call needs to be put on a worker thread to
        // return to the command Servlet quickly.

        new Thread(new Runnable() {
            public void run() {
                long startTime = 0L;

                if(trace.detail) {
                    trace.info("Equipment reload is being timed.");
                    startTime = System.currentTimeMillis();
                }

                performReload(defsToReload, wbs);

                if(trace.detail) {
                    long endTime = System.currentTimeMillis();
                    long elapsedTimeMillis = endTime - startTime;
                    // The long division truncates before conversion to float, so 150000 ms prints
                    // minutes "2" and seconds 150.0.
                    float minutes = elapsedTimeMillis/60000;
                    float seconds = elapsedTimeMillis/1000;
                    DecimalFormat df = new DecimalFormat("0.##");
                    trace.info("Equipment reload took: Time in minutes: " + df.format(minutes) + "  Time in seconds: " + seconds);
                }
            }
        }).start();

        return 0;
    }

    /**
     * Works in its own session opened with CoreDataSession.open(1) rather than the request's
     * session, so each definition is first mapped to its counterpart in that session. The session
     * is committed once after the loop and is closed in finally whatever happens.
     */
    private void performReload(List<CoreEquipmentNode> defsToReload, WebBrowserSession wbs) {
        CoreDataSession session = null;
        try {
            session = CoreDataSession.open(1);

            // Call to remove bundles will cause File I/O operations.
            PropertyResource.clearAllBundles();

            ConvertResources.convertResourcesInDirectory("resources",true);

            for (CoreEquipmentNode eqDef : defsToReload) {
                try {
                    CoreEquipmentNode workEqDef = (CoreEquipmentNode)session.getCorrespondingCoreNode(eqDef);
                    List instances = CoreEquipmentNode.getEquipmentInstances(workEqDef);
                    final NetworkStatus networkStatus = new NetworkStatus();
                    // If any instance of a definition is busy, the user is told to try later and
                    // the whole method returns without committing, so earlier definitions in the
                    // loop are not committed either.
                    if(networkStatus.isAnyBusy(instances)) {
                        PropertyResource pr = new PropertyResource(wbs.getOperator().getUserLocale(), "StaticText");
                        String msg = pr.lookup("System_Changes_in_Progress_try_later");
                        wbs.notifyUserOfError(3048, msg);
                        return;
                    }
                    workEqDef.reloadDefinition(null);
                } catch (EquipmentValidationException e) {
                    wbs.notifyUserOfError(1008, "Error validating " + eqDef.getReferenceName() + ". " + e.getMessage());
                }
            }

            session.commit();
            // The message says "program." for exactly one definition and "programs." for any other
            // count.
            wbs.notifyUser(3005, "Finished reloading control program" + (defsToReload.size()==1?"":"s") + ".");
        } catch(CoreNodeLockedException e) {
            // Lock and database failures both report code 1004, and other CJExceptions report
            // 3000.
            wbs.notifyUserOfError(1004, "Error reloading control program. " + e.getMessage());
        } catch(CoreDatabaseException e) {
            wbs.notifyUserOfError(1004, "Error reloading control program. " + e.getMessage());
        } catch(CJException e) {
            wbs.notifyUserOfError(3000, "Error reloading control program. " + e.getMessage());
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Returns true at the first interactive session of UI type "jedi", and false when there are
     * none.
     */
    private static boolean findInteractiveJediSession() {
        for (Object candidate : UserSession.getUserSessionsByUIType("jedi"))
            if (((UserSession) candidate).isInteractive()) return true;

        return false;
    }

    /**
     * Each call adds one script item that appends the escaped text to the top frame's popup.
     */
    private static void addToPopup( ManualCommandContext thisContext, String msg) {
        thisContext.list.addItem( new JscriptSimple("top.appendPopupText('" + CJIO.js( msg ) + "')"));
    }
}
