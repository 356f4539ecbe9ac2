/*
 * Finds, reads and copies parameter nodes across equipment instances for global-modify work.
 * findNodes goes through each control program's equipment instances and keeps those inside the
 * start node's range. It resolves the parameter path in a short-lived session and maps the result
 * back to the caller's session, then filters by view privilege and enabled state.
 * getParamsByCopyCat collects source values keyed by relative path. applyParametersToEquipmentList
 * writes that map onto each target inside one shared session. getPattern and findMatchingDefs
 * filter definitions by a wildcard reference name.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Has only static members; the only state is the trace logger, so calls share nothing between
 * them.
 */
public class GlobalFind {
	private static final CJTrace trace = new CJTrace(GlobalFind.class);

    /**
	 * returns a list of CoreNode objects that correspond to the parameter path
	 * for each equipment instance for a control program. The list excludes equipment instances not under
     * the startNode, disabled microblocks and any parameter nodes that don't
     * have view privilege. The startNode is used for finding all the
     * instances for link children.
	 * 
	 * @param session CoreDataSession
	 * @param cpCNodes List of control program
	 * @param unresolvedParPath parameter path
	 * @param startNode CoreNode
	 * @return list of control program par node objects (shadowed to the calling session)
	 */
	public static List<CoreNode> findNodes(CoreDataSession session, List<CoreNode> cpCNodes, 
			String unresolvedParPath, CoreNode startNode) 
	{
		List<CoreNode> matchingNodes = new ArrayList<CoreNode>();
        if (trace.general)
            trace.info("Finding nodes for Global Modify starting at :" + startNode.getFullPath());

        for (CoreNode currentNode : cpCNodes) 
		{
            if (trace.detail)
                trace.info("control program: " + currentNode.getFullPath());

            List<CoreEquipmentNode> eli = CoreEquipmentNode.getEquipmentInstances(currentNode);
			for (CoreEquipmentNode cEqNode : eli) 
			{
                if (trace.verbose)
                    trace.info("Equipment Instance is :" + cEqNode.getPath());

                // An instance is in range if it lies below startNode, is startNode itself
                // (compared by dbid, so nodes from different sessions still match), or is the
                // target of a link under startNode; the link test walks a tree, and || evaluates
                // it only when the cheaper tests fail.
                boolean isInRange =
                            startNode.isAncestorOf(cEqNode)
                        ||  startNode.getDbid() == cEqNode.getDbid()
                        ||  isEquipmentNodeALinkChild(cEqNode, startNode);

                if (isInRange) {
					try {
                        // findParNode opens and closes a separate session for each instance in
                        // range.
                        CoreNode parNode = findParNode(session, cEqNode, unresolvedParPath);

						if (trace.verbose)
                            trace.info("Parameter node is :" + parNode.getPath());

						// isEnabled falls back to true when its lookups fail, so only points
						// positively found disabled are dropped here.
						if (parNode.hasViewPriv() && isEnabled(parNode)) {
							matchingNodes.add(parNode);
						}
					} catch (CoreExpressionException e) {
						String msg ="Error finding parameter node for :" + cEqNode.getFullPath();
						if (trace.general) {
							trace.error(msg, e);
						}
					} catch (CJException e) {
						String msg ="Error finding parameter node for :" + cEqNode.getFullPath();
						if (trace.general) {
							trace.error(msg, e);
						}
						session.logError(1004, msg);
					}
				}
			}
		}
		return matchingNodes;
	}

	/**
	 * Simple determination of what vision thinks are 'enabled/disabled' expected points. This
	 * does NOT look up the driver.
	 *
	 */

    static boolean isEnabled(CoreNode parameterNode) {
		// Stays true when there is no recognised enable child, when the enable value is true, or
		// when a not-found or bad-value exception ends the lookup.
		boolean isEnabled = true;
        try {
            CoreNode microblockNode = parameterNode.findMyMicroblock();
            CoreNode rnetEnableNode = getRnetEnableNode(microblockNode);

            boolean isDisabled = false;
			if (rnetEnableNode != null) {
                isDisabled = !rnetEnableNode.asBoolean().getValue();
            }

			// A false enable value does not disable every point; the per-parameter rules below
			// decide.
			if (isDisabled) {
                // only a few specific microblocks have hard-coded rules for which points stay enabled
                isEnabled = evaluateEnableStatusForNode(parameterNode, microblockNode);
            }
        } catch (CoreNotFoundException e1) {
		} catch (CJDataValueException e) {
		}
		return isEnabled;
	}
	
	/**
	 * Checks three children in fixed priority and uses only the first one present:
	 * sensornet_enable, then cs_sensornetvisible under common_cs_pars, then rnet_enable; any
	 * exception yields null, which isEnabled treats as enabled.
	 */
	private static CoreNode getRnetEnableNode(CoreNode microblockNode)
	{
		CoreNode rnetEnableNode = null;
		try {
			if (microblockNode.hasChild("sensornet_enable")) {
				rnetEnableNode = microblockNode.getExpectedChild("sensornet_enable");
			} else if (microblockNode.hasChild("common_cs_pars")) {
				rnetEnableNode = microblockNode.evalToNode("common_cs_pars/cs_sensornetvisible");
			} else if (microblockNode.hasChild("rnet_enable")) {
				rnetEnableNode = microblockNode.getExpectedChild("rnet_enable");
			}
		} catch (Exception e) { //NOSONAR
			// don't care what happens here, just don't fall over
		}
		return rnetEnableNode;
	}

    /**
     * Called only for a disabled microblock. Example: on a m$bschedcs definition, tlo_limit gives
     * false, tlo_time_rem follows the use_tlo_wire_input flag, and any other name keeps true; a
     * sensor-category parameter stays enabled only if named Min_Value or Max_Value, compared
     * case-insensitively.
     */
    private static boolean evaluateEnableStatusForNode(CoreNode parameterNode, CoreNode microblockNode) throws CJDataValueException {
        boolean shouldBeEnabled = true;

        // A missing copy-category attribute reads as an empty string, so the sensor branch is not
        // taken.
        String copyCategory = parameterNode.getAttribute(CoreNode.COPY_CATEGORY, "");
        String referenceName = parameterNode.getReferenceName();

        if (CopyCategory.SENSOR_MB.toString().equalsIgnoreCase(copyCategory)) {
            // only the min and max values stay enabled on a disabled sensor microblock
            shouldBeEnabled = "Min_Value".equalsIgnoreCase(referenceName) || "Max_Value".equalsIgnoreCase(referenceName);
        } else {
            if (microblockNode.getAttribute(CoreNode.DEFINITION).contains("m$bschedcs")) {
                if ("tlo_increment".equalsIgnoreCase(referenceName) || "tlo_limit".equalsIgnoreCase(referenceName)) {
                    shouldBeEnabled = false;
                } else if ("tlo_time_rem".equalsIgnoreCase(referenceName)) {
                    CoreNode optionFlagsNode = microblockNode.getExpectedChild("option_present_flags");
                    boolean hasTimeLimitOptionSet = optionFlagsNode.getExpectedChild("use_tlo_wire_input").asBoolean().getValue();
                    shouldBeEnabled = hasTimeLimitOptionSet;
                }
            } else if (microblockNode.getAttribute(CoreNode.DEFINITION).contains("m$ccnschcs")) {
                // Same rule as the m$bschedcs tlo_increment and tlo_limit case, but with no
                // tlo_time_rem exception.
                shouldBeEnabled = !("tlo_increment".equalsIgnoreCase(referenceName) || "tlo_limit".equalsIgnoreCase(referenceName));
            }
        }
        return shouldBeEnabled;
    }

    private static boolean isEquipmentNodeALinkChild(CoreNode eqNode, CoreNode startNode) {
		// Returns false without walking unless the start node's tree type is 2.
		if (startNode.getTreeType()!=2) {
            return false;
        }

		// The anonymous walker cannot assign a captured local, so it sets a field on this
		// effectively final holder.
		final class FoundFlag {
			boolean found = false;
		}
		final FoundFlag instance = new FoundFlag();

		try {
            TreeWalker walker = new TreeWalker() {
				@Override
				protected void process(CoreNode node) throws Exception {
					// A node of type 2 or 71 whose TARGET equals the equipment's full path records
					// a match, and its children are not walked; setting the flag does not stop the
					// walk elsewhere. Other nodes descend into their sorted children unless they
					// are in category 1048576.
					if ((node.getNodeType() == 2
                            ||  node.getNodeType() == 71)
							&& node.getAttribute(CoreNodeConstants.TARGET).equals(eqNode.getFullPath())) {
                        instance.found=true;
                    }
                    else if (!node.isInCategory(1048576)){
                        walkChildrenList(node.getSortedChildren());
					}
				}
			};
			walker.start(startNode);
		}
		catch(CJException ex){}

		// A walk that throws is swallowed, so the result is false unless a match was recorded
		// before the failure.
		return instance.found;
	}

	/**
	 * Each element of the raw list is cast to CoreNode; a CoreNotFoundException from any node
	 * stops the loop and propagates, after earlier nodes have been handled.
	 */
	public static void checkAndLeaveParamMismatch(List instanceNodes) throws CoreNotFoundException {
		for(Iterator iterator = instanceNodes.iterator(); iterator.hasNext();) {
			CoreNode node = (CoreNode)iterator.next();
            checkAndLeaveParamMismatch(node);
		}
	}

    /**
     * Opens a fresh session for the same user and evaluates the path against that session's copy
     * of the equipment. It returns the matching node from the caller's session, and the temporary
     * session is closed in finally even when evaluation throws.
     */
    private static CoreNode findParNode(CoreDataSession session, CoreNode equipment, String parameterPath)
            throws CJException
    {
        CoreDataSession tmpSession = null;
        try {
            tmpSession = CoreDataSession.open(session.getUserSession());
            CoreEquipmentNode tmpSessionEq = (CoreEquipmentNode) tmpSession.getCorrespondingCoreNode(equipment);
            CoreNode tmpParNode=tmpSessionEq.evalToNode(parameterPath);

            return session.getCorrespondingCoreNode(tmpParNode);
        } finally {
            if (tmpSession!=null)
                tmpSession.close();
        }
    }

	/**
	 * Only * and ? are translated; other regex characters keep their regex meaning. Example:
	 * "AHU*" becomes "ahu.*", and "vav?" becomes "vav.", which matches "vav1" but not "vav10" when
	 * matched against a whole name.
	 */
	public static Pattern getPattern(String regex) {
		// convert the regular expression to lowercase because we will always make the comparison in the lower case

		regex = regex.toLowerCase();
		// convert * to .*
		regex = regex.replaceAll("\\*", ".*");
		// convert ? to .
		regex = regex.replaceAll("\\?", ".");
		return Pattern.compile(regex);
	}
	
	/**
	 * Returns definitions whose lowercased reference name fully matches the pattern, because
	 * matches() needs the whole name; "ahu*" keeps "AHU_2" but not "my_ahu".
	 */
	public static List<CoreNode> findMatchingDefs( CoreDataSession session, String regex ) {
		List<CoreEquipmentNode> allDefs = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(session);
		Pattern defNamePattern = getPattern(regex);
		List<CoreNode> matchingDefs = new ArrayList<CoreNode>();
		if (trace.general)
		    trace.info("The reference name regex to match :" + regex);
		for (CoreNode aDef : allDefs) {
			String refName = aDef.getReferenceName();
			// Reference names are lowercased here, so names with upper case letters can
			// match the lowercased pattern.
			if (defNamePattern.matcher(refName.toLowerCase()).matches()) {
				matchingDefs.add(aDef);
			}
		}
		return matchingDefs;
	}

	/**
	 * Walks from the equipment node and fills paramValues with entries keyed by path relative to
	 * the node given to start; startNode is reset on each start.
	 */
	private static class CopyCatWalker extends TreeWalker{
		private List cats;
		public Map paramValues;
		private CoreNode startNode;
		private List allDisplayNameAttrs;

		public CopyCatWalker(List cats) {
			// The requested categories are widened with their dependent categories before any node
			// is checked.
			this.cats = CopyCategory.augmentDependendCategories(cats);
			paramValues = new HashMap();
			// Display-name attribute variants are looked up once per walker and reused for every
			// node.
			allDisplayNameAttrs = NodeAttribute.findAllExtensions(CoreNode.DISPLAY_NAME);
		}

		@Override
		public void start(CoreNode node) throws TreeWalkerException {
			startNode = node;
			super.start(node);
		}

		private CopyCategory findCat(CoreNode node) throws CJDataValueException
		{
			// Tools-locked nodes are never collected, though process still walks their children.
			if (node.hasAttribute(CoreNode.TOOLS_LOCKED))
                return null;

            CopyCategory ccat = CopyCategory.getNodeCopyCategory(node);
			// READONLY is returned even when not requested, so process can recognise it and skip
			// copying it.
			if (ccat != null && (ccat==CopyCategory.READONLY || cats.contains(ccat)))
                return ccat;

            return null;
		}

		@Override
		public void process(CoreNode node) throws CJDataValueException, TreeWalkerException {
			CopyCategory ccat = findCat(node);
			if (ccat!=null) {
				// Example: a display-name node at "a/b" stores one entry per non-null display-name
				// attribute under "a/b.<attribute>"; any other collected node stores its value
				// string under "a/b".
				String relPath = node.getRelativePath(startNode);

				if (ccat==CopyCategory.READONLY) {
                    // read only values are not copied, but their children are still walked below
                }
                else if (CopyCategory.isDisplayNameCategory(ccat)) {
					for ( int j=0; j<allDisplayNameAttrs.size(); j++ ) {
						NodeAttribute na = (NodeAttribute)allDisplayNameAttrs.get(j);
						String dispName = node.getAttribute(na);
						if (dispName!=null)
							paramValues.put(relPath + "." + na.toString(),
								node.getAttribute(na));
					}
				}
				else
					paramValues.put(relPath, node.getValueString());
			}

			// Children are walked for every node, including locked, read-only and uncollected
			// ones.
			if (node.hasChildren())
                walkChildrenList(node.getChildren());
        }
    }

	public static Map getParamsByCopyCat(CoreEquipmentNode eq, List cats) throws CJException {
		// Equipment in category 524288 and program-modeled equipment are rejected before any walk.
		if (eq.isInCategory(524288))
			throw new CJException("Copy of CMNET equipment parameters is not supported");
		else if (eq.isProgramModeled())
			throw new CJException("Copy of Modeled equipment parameters is not supported");

		CopyCatWalker walker = new CopyCatWalker(cats);
		walker.start(eq);
		// Returns the walker's own map of relative path to string value.
		return walker.paramValues;
	}

    /**
     * Each key is evaluated as an expression on the target equipment. Tools-locked targets are
     * skipped silently, and an entry whose source and current target values are both null writes
     * nothing. Missing edit privilege, bad values and bad expressions each add a localized message
     * naming expression, source and target. A failure on one entry does not stop the others.
     */
    private static List<String> applyParametersToEquipment(String sourcePath, String targetPath,
                                                           CoreEquipmentNode eq, Map paramMap) {
        List<String> paramConflicts = new ArrayList<String>();
        PropertyResource langResource = new PropertyResource(eq.getSession().getOperator().getUserLocale(),
                "StaticText");

        for(Iterator i=paramMap.entrySet().iterator(); i.hasNext();)
		{
            Map.Entry e = (Map.Entry)i.next();
			String expression = (String)e.getKey();
			String value = (String)e.getValue();

            try {
                CoreNode.ExpInfo info = eq.evalToExpInfo(expression);

                if (info.node.hasAttribute(CoreNode.TOOLS_LOCKED))
                    continue;

                if (value != null || (info.node.getValueString() != null)) {
                    if (info.node.hasEditPriv())
                        info.set(value);
                    else {
                        paramConflicts.add(generateErrorMessage(langResource, "not_copied_edit_priv", expression,
                                        sourcePath, targetPath));
                    }
                }
            }
            catch(CJDataValueException err)
            {
				trace.error(err.getMessage());
                paramConflicts.add(generateErrorMessage(langResource, "not_copied_bad_value", expression,
                        sourcePath, targetPath));
            }
            catch(CoreExpressionException err)
            {
				trace.error(err.getMessage());
                paramConflicts.add(generateErrorMessage(langResource, "not_copied_bad_exp", expression,
                        sourcePath, targetPath));
            }
		}
        return paramConflicts;
    }

    private static String generateErrorMessage(PropertyResource res, String key, String exp, String source,
                                               String target) {
        // Placeholder order for the message lookup is expression, source path, target path.
        String[] params = {exp, source, target};
        return res.lookup(key, params);
    }

    public static List<String> applyParametersToEquipmentList(CoreEquipmentNode srcEq,
                                        List<CoreEquipmentNode> eqList, List cats, Boolean skipBadValues)
            throws CJException {
        Map paramMap;

        try {
            // A walk failure is rethrown as CoreDatabaseException; the unsupported-equipment
            // CJException passes through unchanged.
            paramMap = GlobalFind.getParamsByCopyCat(srcEq, cats);
        } catch (TreeWalkerException e) {
			trace.error(e.getMessage());
			throw new CoreDatabaseException("Cannot get list of parameter to apply", e);
        }

		CoreDataSession cds = null;
		UserSession userSession = srcEq.getSession().getUserSession();
        List<String> errorList = new ArrayList<String>();
        String sourceEquip = srcEq.getPath();
        PropertyResource langResource = new PropertyResource(srcEq.getSession().getOperator().getUserLocale(),
                "StaticText");

		try {
			// One session is shared by all targets and uses the source session's audit log, so all
			// writes are committed together or not at all.
			cds = CoreDataSession.open(userSession, 9);
			cds.setAuditLog(srcEq.getSession().getAuditLog());
			for (CoreEquipmentNode oneEq : eqList) {
                String targetEquip = oneEq.getPath();

                try {
                    CoreEquipmentNode useEq = (CoreEquipmentNode) cds.getCorrespondingCoreNode(oneEq);
                    // The field check runs on the target in the shared session before any
                    // parameter is written to it.
                    checkAndLeaveParamMismatch(useEq);

                    List<String> paramConflicts = GlobalFind.applyParametersToEquipment(
                            sourceEquip, targetEquip, useEq, paramMap);
                    if (paramConflicts != null && !paramConflicts.isEmpty()) {
                        // Every message is stored with "\r" appended.
                        for (String errorMessage : paramConflicts)
                            errorList.add(errorMessage + "\r");
                    }
                } catch (CoreNotFoundException e) {
                    // A missing target is reported with an empty expression, and processing moves
                    // on to the next target.
                    errorList.add(generateErrorMessage(langResource, "not_copied_not_found", "", sourceEquip,
                            targetEquip) + "\r");
                }
            }
            // With skipBadValues false, a single error message from any target means the session
            // is closed without commit.
            if (skipBadValues || errorList.isEmpty())
                cds.commit();
        } catch (CoreDatabaseException e) {
			trace.error("core data session failed to open", e);
			throw e;
		} finally {
			if (cds != null) {
				cds.close();
			}
		}
        return errorList;
    }

    public static void checkAndLeaveParamMismatch(CoreNode node) throws CoreNotFoundException {
        CoreEquipmentNode useEq = (CoreEquipmentNode) node.findMyEquipment();
        if (useEq.isAttached()) {
            FieldStatus fieldStatus = useEq.checkNodeAgainstField();
            if (fieldStatus == FieldStatus.PARAMETER_MISMATCH )
                useEq.dontSetParstamp();
        }
    }
}
