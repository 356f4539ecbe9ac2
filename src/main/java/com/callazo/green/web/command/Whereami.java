/*
 * Builds a text popup that tells the operator where they are. It lists the tree node's display and
 * reference names and the paths, then a table of the current action, category, instance and tab
 * with display and reference names. Labels are looked up in the operator-locale StaticText
 * resources. The text is escaped with CJIO.js and wrapped in a top.popup script, and execute
 * returns 0.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.Location;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class Whereami extends AbstractCommand
{
	
	/**
	 * Resource keys looked up in StaticText for the popup's labels and column heading.
	 */
	private static String FIELD = "Field_Name";
	private static String TREE_PATH_NAME = "Path_In_Navigation_Tree";
	private static String FULL_PATH_NAME = "Full_Path";
	private static String REFERENCE_NAME = "Reference_Name";
	private static String DISPLAY_NAME = "Display_Name";
	
	/**
	 * Label keys in the same order as the four slots of pathdisplayInfo and pathrefInfo; the loop
	 * below pairs them by index.
	 */
	private static String[] FIELD_NAMES = new String[] { "Action_Button","Category","Instance","Tab" };
	
	public int execute() throws Exception
	{
		ManualCommandContext thisContext = (ManualCommandContext)commandContext;
		Location currentLocation = thisContext.wbs.getLocationObject();
		
		int pathInfoLength = 4;
		CoreNode 	treeLoc = currentLocation.getTreeLocationNode(thisContext.session);
		CoreNode 	currLoc = currentLocation.getInstanceLocationNode(thisContext.session);
		// The tree path comes from the deepest dbid in the location URL, not from treeLoc.
		String 		treePath = convertDbidToPath(currentLocation.getUrl().getDbids(), thisContext.session);
		String 		currPath = currLoc.getPath();
		// An instance path that begins with /defs is swapped for the tree path, so the comparison
		// below then prints a single path line.
		if (currPath.indexOf("/defs") == 0)
			currPath = treePath;
		
		String[] pathdisplayInfo = new String[pathInfoLength];
		pathdisplayInfo[0] = currentLocation.getCurrentAction().getDisplayName();
		pathdisplayInfo[1] = currentLocation.getCurrentActionCategory().getDisplayName();
		pathdisplayInfo[2] = currentLocation.getCurrentActionInstance().getDisplayName();
		pathdisplayInfo[3] = currentLocation.getCurrentFacet().getDisplayName();
				
		String[] pathrefInfo = new String[pathInfoLength];
		pathrefInfo[0] = currentLocation.getCurrentAction().getName();
		pathrefInfo[1] = currentLocation.getCurrentActionCategory().getName();
		pathrefInfo[2] = currentLocation.getCurrentActionInstance().getName();
		pathrefInfo[3] = currentLocation.getCurrentFacet().getName();

		
		StringBuffer		infoString = new StringBuffer();
		PropertyResource	pr = new PropertyResource(thisContext.wbs.getOperator().getUserLocale(), "StaticText");
		infoString.append("\n\r").append(treeLoc.getDisplayName()).append("(").append(treeLoc.getReferenceName()).append(")");
		// Equal paths, ignoring case, give one Full_Path line; different paths give a tree path
		// line followed by a full path line.
		if (treePath.equalsIgnoreCase(currPath)) {
			infoString.append("\n\r").append(pr.lookup(FULL_PATH_NAME)).append(": ").append(treePath).append("\n\r");
		}
		else {
			infoString.append("\n\r").append(pr.lookup(TREE_PATH_NAME)).append(": ").append(treePath).append("\n\r");
			infoString.append(pr.lookup(FULL_PATH_NAME)).append(": ").append(currPath).append("\n\r");
		}
		infoString.append("\n\r").append(pr.lookup(FIELD)).append(": ").append(pr.lookup(DISPLAY_NAME)).append("(").append(pr.lookup(REFERENCE_NAME)).append(")");
		infoString.append("\n\r----------------------------------------");
		// Each row reads as label: display name(reference name), for example Tab:
		// General(general).
		for (int i=0; i < pathInfoLength; i++) {
			infoString.append("\n\r").append(pr.lookup(FIELD_NAMES[i])).append(": ").append(pathdisplayInfo[i]).append("(").append(pathrefInfo[i]).append(")");
		}
		// The trailing line break is added before escaping, so it is escaped along with the rest
		// of the text.
		thisContext.list.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(infoString.toString() + "\n\r") + "\")"));
		return 0;
	}
	
	
	private String convertDbidToPath(Long[] dbids, CoreDataSession session) throws CoreNotFoundException  {
		// Only the last dbid is used; an empty array gives index -1 and throws
		// ArrayIndexOutOfBoundsException.
		int pathLoc = dbids.length -1;
		CoreNode nextNode = session.getNode(dbids[pathLoc]);
		return (nextNode.getPath());
	}
	
}
