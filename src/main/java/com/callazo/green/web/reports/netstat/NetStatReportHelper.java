package com.callazo.green.web.reports.netstat;

import com.callazo.green.core.data.CoreNode;

import java.util.StringTokenizer;

/**
 * Each method evaluates node paths and turns any failure into a fixed fallback value instead of
 * throwing.
 */
public class NetStatReportHelper {

	/**
	 * Maps a node's status or color value to a one-letter sort key. Any parse or lookup failure,
	 * and any unlisted value, still yields a letter.
	 */
	public static String getColorSortValue(CoreNode node, boolean getFieldValues) {
		int colorInt;
		try {
			if (node.isInCategory(4096)) {
				String system_status = null;
				if(getFieldValues) {
					CoreNode theStatusNode = node.evalToNode("driver/device/system_status");
					// Runs only when getFieldValues is true; when it is false the status stays
					// null and the key comes from the value 105.
					if (getFieldValues) theStatusNode.makeFresh(1);
					system_status = theStatusNode.getValueString();
				}
				if (system_status == null || system_status.equals("<null>"))
					colorInt = 5;
				else
					colorInt = Integer.parseInt(system_status);

				// Device status values are offset by 100 so they never collide with color values;
				// a status of 2 becomes 102 and sorts as "G".
				colorInt = 100 + colorInt;
			} else {
				CoreNode myColor = node.findMyColor();
				if(getFieldValues) myColor.makeFresh(1);
				String theColor = myColor.getValueString();

				if (theColor == null || theColor.equals("<null>")) {
					colorInt = 0;
				} else {
					colorInt = Integer.parseInt(theColor);
				}
			}
		} catch(Throwable t) {
			colorInt = 0;
		}
		switch (colorInt) {
		case 0:
			return "D";
		case 1:
			return "P";
		case 2:
			return "J";
		case 3:
			return "M";
		case 4:
			return "O";
		case 5:
			return "U";
		case 6:
			return "R";
		case 7:
			return "N";
		case 8:
			return "L";
		case 9:
			return "K";
		case 10:
			return "Q";
		case 13:
			return "I";
		case 14:
			return "F";
		case 15:
			return "E";
		case 100:
			return "S";
		case 101:
			return "T";
		case 102:
			return "G";
		case 103:
			return "H";
		case 104:
			return "B";
		case 105:
			return "C";
		default:
			return "A";
		}
	}

	/**
	 * Recurses up the parent chain until it reaches a node of type 105, whose parent's name
	 * becomes the leading path segment.
	 */
	public static String getDisplayPathString(CoreNode node) {
		CoreNode parent = node.getParent();
		String displayPath = node.getDisplayName();
		if (node.getNodeType() != 105) {
			displayPath = getDisplayPathString(parent) + '/' + displayPath;
		} else {
			displayPath = '/' + parent.getDisplayName() + '/' + displayPath;
		}

		return displayPath;
	}

	public static boolean getBooleanParameter(CoreNode node, String nodePath, boolean defaultValue) {
		boolean  returnValue = defaultValue;
		try {
			String theValue = node.eval(nodePath);

			// Only the exact strings "true" and "false" are recognised. Any other text, including
			// mixed case, keeps the default.
			if (theValue.equals("true"))
				returnValue = true;
			else if(theValue.equals("false")) returnValue = false;
		}
		catch (Exception ex) {
			// we will ignore this exception and instead just punt and take the default value
		}

		return (returnValue);
	}

	public static String getStringParameter(CoreNode node, String nodePath) {
		// The default "&nbsp;" keeps an empty HTML table cell from collapsing.
		return(getStringParameter(node, nodePath, "&nbsp;") );
	}

	public static String getStringParameter(CoreNode node, String nodePath, String defaultValue) {
		String  returnValue = defaultValue;
		try {
			returnValue = node.eval(nodePath);
		}
		catch (Exception ex) {
			// we will ignore this exception and instead just punt and take the default value
		}

		return returnValue;
	}


	public static String getDisplayValueString(CoreNode node, String nodePath) {
		return(getDisplayValueString(node, nodePath, "&nbsp;") );
	}

	public static String getDisplayValueString(CoreNode node, String nodePath, String defaultValue) {
		String  returnValue = defaultValue;
		try {
			returnValue = node.evalToNode(nodePath).getDisplayValueString();
		}
		catch (Exception ex) {
			// we will ignore this exception and instead just punt and take the default value
		}

		return returnValue;
	}

	/**
	 * Keeps only the text after the first '=' in each comma-separated pair and joins the results
	 * with '*'; "a=1,b=2" gives "1*2".
	 */
	public static String getCommaDelimKeyValueData(String origData) {
		StringTokenizer st = new StringTokenizer(origData, ",");
		StringBuffer sb = new StringBuffer();
		while(st.hasMoreTokens()) {
			String tok = st.nextToken();
			sb.append(tok.substring(tok.indexOf('=') + 1, tok.length()) + "*");
		}
		// Drops the trailing '*'. On an empty or all-comma input the buffer is empty and an
		// empty string is returned.
		return sb.length() == 0 ? "" : sb.substring(0, sb.length()-1);
	}


}
