/*
 * Builds the row segments that draw a node in the BACview tree. Every node gets its icon, a gap,
 * its label and another gap. A node wrapping a MicroblockAdapter also gets an inline, colored
 * summary of its object name, network visibility and point type, using titles looked up in the
 * language text.
 */
package com.callazo.green.builder.userinterface.graphical.system.tree;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.core.data.MicroblockAdapter;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;

public class BacviewTreeNodeDecorator extends SystemTreeNodeDecoratorAbstract {

	/**
	 * These literal defaults are always overwritten, because the only constructor assigns all
	 * three titles from the language text.
	 */
	private String objectNameTitle = "Object Name";
	private String networkVisibleTitle = "Network Visible";
	private String pointTypeTitle = "Point Type";

	public BacviewTreeNodeDecorator(LanguageInfo languageInfo) {
		objectNameTitle = languageInfo.getText("system.tree.bacview.decorator-object-name");
		networkVisibleTitle = languageInfo.getText("system.tree.bacview.decorator-network-visible");
		pointTypeTitle = languageInfo.getText("system.tree.bacview.decorator-point-type");
	}

	/**
	 * Segments are collected in display order and copied into the array at the end. Any earlier
	 * segments are replaced on each call. A plain node ends with 4 segments and an adapter node
	 * with 12.
	 */
	public void initialize(SystemTreeNode treeNode, SystemTree systemTree) {
		ArrayList<SystemTreeNodeSegment> segmentsList = new ArrayList<SystemTreeNodeSegment>();

		SystemTreeNodeSegment segment = new SystemTreeNodeSegment(treeNode.getIcon(), 2);
		segmentsList.add(segment);

		// A segment 3 wide and 0 high, so it adds width to getTotalWidth but no height.
		segment = new SystemTreeNodeSegment(new Dimension(3, 0), 4);
		segmentsList.add(segment);

		segment = new SystemTreeNodeSegment(treeNode.toString(), 1);
		segmentsList.add(segment);

		segment = new SystemTreeNodeSegment(new Dimension(3, 0), 4);
		segmentsList.add(segment);

		Object treeNodeUserObject = treeNode.getUserObject();
		if (treeNodeUserObject instanceof MicroblockAdapter) {
			MicroblockAdapter mbAdaptor = (MicroblockAdapter) treeNodeUserObject;

			// For an adapter the summary reads in the form "( Object Name = X; Network Visible =
			// true; Point Type = Y )", with the titles taken from the language text.
			segment = new SystemTreeNodeSegment("( " + objectNameTitle + " = ", 1);
			segmentsList.add(segment);

			// This placeholder is shown when the adapter is flagged as neither BACnet nor CMnet;
			// otherwise the name source follows the same BACnet-first order as BacviewSystemTree.
			String objectName = "unknown";
			if (mbAdaptor.isBacnet()) {
				objectName = mbAdaptor.getObjectName();
			}
			else if (mbAdaptor.isCMnet()) {
				objectName = mbAdaptor.getDisplayName();
			}
			segment = new SystemTreeNodeSegment(objectName, 1);
			segment.setTextColor(Color.BLUE, new Color(150, 255, 255));
			segmentsList.add(segment);

			segment = new SystemTreeNodeSegment("; " + networkVisibleTitle + " = ",
					1);
			segmentsList.add(segment);

			// String.valueOf turns the flag into "true" or "false", and the branch below colors it
			// green or red to match.
			segment = new SystemTreeNodeSegment(String.valueOf(mbAdaptor.isNetworkVisible()),
					1);
			if (mbAdaptor.isNetworkVisible()) {
				segment.setTextColor(Color.GREEN);
			}
			else {
				segment.setTextColor(Color.RED, new Color(255, 100, 100));
			}
			segmentsList.add(segment);

			segment = new SystemTreeNodeSegment("; " + pointTypeTitle + " = ", 1);
			segmentsList.add(segment);

			segment = new SystemTreeNodeSegment(mbAdaptor.getType(), 1);
			segment.setTextColor(Color.BLUE, new Color(150, 255, 255));
			segmentsList.add(segment);

			segment = new SystemTreeNodeSegment(" )", 1);
			segmentsList.add(segment);

			segment = new SystemTreeNodeSegment(new Dimension(3, 0), 4);
			segmentsList.add(segment);
		}

		// The array is sized exactly to the list, so getSegmentCount and the width and height
		// totals count only the segments built here.
		segments = new SystemTreeNodeSegment[segmentsList.size()];
		segmentsList.toArray(segments);
	}

}
