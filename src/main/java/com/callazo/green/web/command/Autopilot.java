/*
 * Copies navigate XML entries, one per page tab, to the browser clipboard for use in an autopilot
 * configuration. The trimmed argument picks the mode case-insensitively: "location" describes the
 * current facet, "all_unique" walks the tree from the current location, "help" or an empty or null
 * argument shows usage, and anything else shows an error with usage. Each entry takes path,
 * action, category, instance and tab from a facet's parent chain, and the text is delivered
 * through script items that load the clipboard helpers.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.Location;
import com.callazo.green.web.actionset.Action;
import com.callazo.green.web.actionset.ActionCategory;
import com.callazo.green.web.actionset.ActionInstance;
import com.callazo.green.web.actionset.ActionLocation;
import com.callazo.green.web.actionset.ActionSet;
import com.callazo.green.web.actionset.ActionSetCache;
import com.callazo.green.web.actionset.Facet;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Autopilot extends AbstractCommand {

	public int execute() throws Exception {
		ManualCommandContext thisContext = (ManualCommandContext)commandContext;
		if(thisContext.args!=null && !"".equals(thisContext.args)){
			if(thisContext.args.trim().equalsIgnoreCase("location")){
				buildLocation(thisContext);
			} else if(thisContext.args.trim().equalsIgnoreCase("help")){
				showHelp(thisContext);
			} else if(thisContext.args.trim().equalsIgnoreCase("all_unique")){
				buildAllLocationsBelow(thisContext);
			}else {
				showInvalidParam(thisContext);
				// Only an unknown argument returns failure; help and both build modes return
				// EXEC_OK.
				return EXEC_FAIL;
			}
		}else{
			showHelp(thisContext);
		}
		return EXEC_OK;
	}

	private void buildLocation(ManualCommandContext thisContext) throws Exception {
		Location currentLocation = thisContext.wbs.getLocationObject();
		CoreNode treeLoc = currentLocation.getTreeLocationNode(thisContext.session);
		// Uses getPath, as the recursive walk does, so single and bulk entries carry the same form
		// of path.
		String currPath = treeLoc.getPath();

		StringBuffer infoString = createLocationEntry(currPath, currentLocation.getCurrentFacet());

		writeLocationContent(thisContext, infoString.toString());
	}

	private void buildAllLocationsBelow(ManualCommandContext thisContext) {
		// Holds base document paths already emitted and is shared by the whole walk, so a page
		// reachable from several locations is listed once, under the first location visited.
		Set visited = new HashSet();
		StringBuilder locationUrls = new StringBuilder();
		buildLocationsRecursively(thisContext.wbs.getCurrentTreeLocation(), locationUrls, visited);

		writeLocationContent(thisContext, locationUrls.toString());
	}

	/**
	 * Depth-first, pre-order: a node's own entries come before any child's. Only children in
	 * category 16 are followed, and those also in category 8192 are skipped together with their
	 * whole subtree.
	 */
	private void buildLocationsRecursively(CoreNode location, StringBuilder locationUrls, Set visited){
		createUniqueLocationEntries(location, locationUrls, visited);
		List<CoreNode> children = location.getChildrenByCategory(16);

		for(CoreNode child : children){
			if(!child.isInCategory(8192)){
				buildLocationsRecursively(child, locationUrls, visited);
			}
		}
	}

	private void createUniqueLocationEntries(CoreNode location, StringBuilder locationUrls, Set visited){
		List<Facet> allPages = getAllPages(location);

		for(Facet facet : allPages){
			// Set.add returns false for a base document path already present, so e.g. two facets
			// sharing one base document give an entry only for the first.
			if(visited.add(facet.getBaseDocumentPath())){
				locationUrls.append(createLocationEntry(location.getPath(), facet));
			}
		}
	}

	private List<Facet> getAllPages(CoreNode  location){
		// The cache is closed by try-with-resources once the facet list is built and returned.
		try (ActionSetCache actionSetCache = new ActionSetCache()) {
			ActionSet actionSet = actionSetCache.getActionSet(location, "action-set");
			ActionLocation actionLocation = new ActionLocation(location);

			List<Action> actions = actionSet.getActions(actionLocation);
			List<Facet> facets = new ArrayList<>();

			// Flattens action, category, instance and facet, each level evaluated for this
			// location, keeping the order the lists come back in.
			for(Action action : actions){
				List<ActionCategory> actionCategories = action.getActionCategories(actionLocation);
				for(ActionCategory category : actionCategories){
					List<ActionInstance> instances = category.getActionInstances(actionLocation);
					for(ActionInstance instance : instances){
						facets.addAll(instance.getFacets(actionLocation));
					}
				}
			}

			return facets;
		}
	}

	private void writeLocationContent(ManualCommandContext thisContext, String infoString){
		// Ends the current SCRIPT element, loads the browser API and clipboard scripts, then
		// reopens a script block so the copy call can use copyTextToClipboard.
		thisContext.list.addItem(new JscriptSimple("</SCRIPT>"));

		thisContext.list.addItem(new JscriptSimple("<SCRIPT LANGUAGE=\"JavaScript\" src=\"/_common/lvl5/util/browserapi.js\"></SCRIPT>"));
		thisContext.list.addItem(new JscriptSimple("<SCRIPT LANGUAGE=\"JavaScript\" src=\"/_common/lvl5/util/copyclipboard.js\"></SCRIPT>"));
		thisContext.list.addItem(new JscriptSimple("<SCRIPT>"));
		// CJIO.js escapes the text for the double-quoted literal; the newlines between entries
		// stay in the copied text.
		thisContext.list.addItem(new JscriptSimple("copyTextToClipboard(\"" + CJIO.js(infoString) + "\")"));
	}

	/**
	 * Yields e.g. <navigate path="p" action="a" category="c" instance="i" tab="t"/> followed by a
	 * newline; each value is appended as it stands.
	 */
	private StringBuffer createLocationEntry(String currPath, Facet facet){
		String action = facet.getParentActionInstance().getParentActionCategory().getParentAction().getName();
		String category = facet.getParentActionInstance().getParentActionCategory().getName();
		String instance = facet.getParentActionInstance().getName();
		String tab = facet.getName();

		StringBuffer infoString = new StringBuffer();
		infoString.append("<navigate path=\"").append(currPath).append("\" action=\"");
		infoString.append(action).append("\" category=\"").append(category).append("\" instance=\"");
		infoString.append(instance).append("\" tab=\"").append(tab).append("\"/>\n");

		return infoString;
	}


	/**
	 * Usage text shown both by help and after an invalid argument; its lines end with \n\r.
	 */
	private StringBuffer getHelpMsg(){
		StringBuffer usageMsg = new StringBuffer();
		usageMsg.append("\n\r").append("autopilot command usage\n\r");
		usageMsg.append("--------------------------------------------------\n\r");
		usageMsg.append("\"autopilot location\" - displays current location as xml string for use in autopilot configuration file.");

		return usageMsg;
	}

	private void showInvalidParam(ManualCommandContext thisContext) throws Exception {
		StringBuffer msgBuf = new StringBuffer();
		// Echoes the argument untrimmed, then a blank line, then the usage text.
		msgBuf.append("ERROR: invalid parameter '" + thisContext.args + "' for autopilot command.\n\r\n\r");
		msgBuf.append(getHelpMsg());
		thisContext.list.addItem(new JscriptSimple("top.popup(\""+ CJIO.js(msgBuf.toString()) + "\")"));
	}

	private void showHelp(ManualCommandContext thisContext) throws Exception {
		thisContext.list.addItem(new JscriptSimple("top.popup(\""+ CJIO.js(getHelpMsg().toString()) + "\")"));
	}

}
