/*
 * Gathers data for report pages. getInstalledReports scans one of two report directories for
 * .properties files and loads each one. It can filter them through RequiredReportAttribute tests
 * built by buildRequiredReportAttributeList, and wraps each accepted file in a FilePropsHolder.
 * The other static helpers sort point and node lists or evaluate CoreNode expressions, replacing
 * failures with a default value or, in setPointInfo, with nulls.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyHash;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.PlatformUtility;
import com.callazo.green.core.utility.PointCollator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class ReportDeploymentHelper
{

	private static final CJTrace trace = new CJTrace(ReportDeploymentHelper.class);
	
	/**
	 * Final fields for one report properties file as collected by getInstalledReports; escapedPath
	 * is already passed through CJIO.urlQuery, and the values in trees are tree type numbers held
	 * as strings.
	 */
	public static class FilePropsHolder
	{
		public final String escapedPath;
		public final String description;
		public final String refNameBase;
		public final String fileName;
		public final String reportName;
		public final Hashtable trees;
		public final String defaultAction;
		
		public FilePropsHolder(String escapedPath, String description, String refNameBase, String fileName,
			String reportName, Hashtable trees, String defaultAction)
		{
			this.escapedPath = escapedPath;
			this.description = description;
			this.refNameBase = refNameBase;
			this.fileName = fileName;
			this.reportName = reportName;
			this.trees = trees;
			this.defaultAction = defaultAction;
		}
		
		public boolean reportAllowedForTree(int treeType)
		{
			if(trees == null)
			{
				return false;
			}
			// Matches on the values of the trees hash, not its keys, in decimal string form:
			// treeType 3 matches only if some entry's value is "3".
			return trees.containsValue(Integer.toString(treeType));
		}
	}
	
	/**
	 * build a list of RequiredReportAttributes from arrays of keys, values, and whether they should mustEqual
	 * the value
	 * @param keys the keys of the required attributes
	 * @param values the values of the required attributes
	 * @param mustEqual whether the report attribute must be equal to the required value
	 * @return a list of RequiredReportAttributes
	 */
	public static List buildRequiredReportAttributeList(String[] keys, String[] values, boolean[] mustEqual)
	{
		List results;
		// mustEqual is indexed alongside keys and values; when keys and values differ in length,
		// the empty list returned means no filtering at all in getInstalledReports.
		if(keys.length == values.length)
		{
			final int resultsLength = keys.length;
			results = new ArrayList(resultsLength);
			for(int i=0; i<resultsLength; i++)
			{
				results.add(new RequiredReportAttribute(keys[i], values[i], mustEqual[i]));
			}
		}
		else
		{
			results = new ArrayList(0);
		}
		
		return results;
	}
	
	public static List getInstalledReports(boolean wantCustomRpts, boolean isManagingRpts, 
					Locale operatorLocale, Locale systemLocale)
	{
		// A null attribute list turns filtering off, so every report file is returned.
		return getInstalledReports(wantCustomRpts, isManagingRpts, operatorLocale, systemLocale, null);
	}
	
	public static List getInstalledReports(boolean wantCustomRpts, boolean isManagingRpts, 
					Locale operatorLocale, Locale systemLocale, List requiredReportAttributes)
	{
		final String LVL5 = "lvl5";
		final String REPORTS = "reports";
		List installedRpts = new ArrayList();
		boolean checkingRequiredAttributes = (requiredReportAttributes != null)
						&& (requiredReportAttributes.size() > 0);
		
		try
		{
			File reportDir = null;
			File[] files = null;
			final String endsWith = ".properties";
			final String refNameKey = "refnamebase";
	
			// Custom reports live under the system directory at reports/lvl5; standard ones live
			// under the web root at _common/lvl5/reports.
			if(wantCustomRpts)
			{
				reportDir = new File(Core.getSystemDirectory(),
								REPORTS + File.separator + LVL5);
			}
			else
			{
				reportDir = new File(CJProductDirectories.getWebrootDir(),
							"_common" + File.separator + LVL5 + File.separator + REPORTS);		
			}	
						
			files = getFileList(reportDir, endsWith);
			// getFileList returns null when the directory is missing or cannot be listed, which
			// leaves the result empty.
			if(files != null && files.length != 0)
			{
				for(int i=0; i<files.length; i++)
				{
					File nextFile = files[i];
					// turn any \ into /
					String portablePath = PlatformUtility.makePortablePath(nextFile);
		
					String escapedPath = null;
					String description = null;
					String refNameBase = null;
					String fileName = null;
					String reportName = null;
					Hashtable trees = null;
					String defaultAction = null;
					
					FileInputStream inFile = null;
					try
					{
						fileName = nextFile.getName();
						inFile = new FileInputStream(nextFile);
						PropertyHash typeProperties = new PropertyHash();
						typeProperties.load(inFile);
	
						if(!checkingRequiredAttributes || (checkingRequiredAttributes
								&& fileContainsRequiredAttributes(typeProperties, requiredReportAttributes)))
						{
							// Managing callers get the canonical absolute path; other callers get
							// the portable forward-slash path; both are escaped with
							// CJIO.urlQuery.
							if(isManagingRpts)
							{
								escapedPath = nextFile.getCanonicalPath();
								escapedPath = CJIO.urlQuery(escapedPath);
							}
							else
							{
								escapedPath = CJIO.urlQuery(portablePath);
							}
							
							refNameBase = (String)typeProperties.get(refNameKey);
							reportName = (String)typeProperties.get("report.sheet");
							defaultAction = (String)typeProperties.get("default_action");
							trees = typeProperties.getHash("trees");
							
							Hashtable descriptions = typeProperties.getHash("description");
							
							// The description falls back from the operator locale to the system
							// locale, then to whichever key the Hashtable enumerates first, so
							// that choice is not fixed; an empty or missing description hash
							// throws here, and the catch below stores an empty description.
							description = (String)descriptions.get(operatorLocale.toString());
							if(description == null)
							{
								description = (String)descriptions.get(systemLocale.toString());
								if(description == null)
								{
									Enumeration en = descriptions.keys();
									description = (String)descriptions.get(en.nextElement());
								}
							}
							
							installedRpts.add(
								new FilePropsHolder(escapedPath, description, refNameBase, fileName, reportName, trees, defaultAction));
						}
	
						inFile.close();
					}
					catch (Exception ex)
					{
						// A failure while reading or parsing still records the file, with an empty
						// description and only the fields set before the error, so broken files
						// still appear in the list.
						installedRpts.add(
							new FilePropsHolder(escapedPath, "", refNameBase, fileName, reportName, trees, defaultAction));
						try 
						{ 
							// inFile is null when the file could not be opened; the exception this
							// raises is caught and logged like any other close failure.
							inFile.close(); 
						} 
						catch (Exception excp) 
						{
							trace.error("Error closing file. " + excp);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Reports collected before an unexpected failure are still returned.
			trace.error("Report directory not found. " + ex);
		}
		return installedRpts;
	}
	
	
	private static File[] getFileList(File fileDir, final String endsWith)
	{
		File[] files = null;

		try {
			files = fileDir.listFiles(
					new FilenameFilter() {
						public boolean accept(File parentDir, String fileName)
						{
							// The suffix test is case-sensitive, so files ending in ".PROPERTIES"
							// are skipped.
							if (fileName.endsWith(endsWith))
							{
								return true;
							}
							return false;
						}
					});
		}
		catch (Exception ex)
		{
			trace.error("Problem getting filelist. " + ex);
		}
		return files;
	}
	

	public static List getSortedPointlist(boolean useDisplayName, List pointList)
	{
		// Both branches sort the caller's list in place and return the same list object.
		if( useDisplayName)
		{
			CoreNodeUtility.sortForPresentation(pointList);
		}
		else
		{
			Collections.sort(pointList, PointCollator.getInstance());
		}
		return pointList;
	}
	
	public static List getSortedNodelist(Collection nodeCollection)
	{
		// Sorts a copy, so the caller's collection keeps its order.
		List nodeList = new ArrayList(nodeCollection);
		Collections.sort(nodeList, new CoreNodeDisplayNameComparator() );
		return nodeList;
	}
	
	
	public static class CoreNodeDisplayNameComparator implements Comparator 
	{
		public int compare(Object o1, Object o2) 
		{
			CoreNode n1 = (CoreNode)o1;
			CoreNode n2 = (CoreNode)o2;
			// String.compareTo orders by character code, so upper-case names sort before
			// lower-case ones.
			return n1.getDisplayName().compareTo(n2.getDisplayName());
		}
	}

	/**
	 * Fills info[0..2] with the popup action set's dbid and its lvl5 child's width and height, so
	 * info needs at least three slots. It is left unchanged when the block has no popup set, and
	 * every slot is set to null on a CJException.
	 */
	public static void setPointInfo( CoreNode pointNode, CoreNode equipmentNode, String[] info)
	{
		try
		{						
			String pointRefName = pointNode.getReferenceName();
			String refName = pointRefName;
			if(!pointNode.hasAttribute(CoreNode.DEFINITION))
			{
				// pointNode is mapped from definition part, so use '~parent' to get the pointNode from definition part.
				refName = pointNode.evalToNode("~parent").getReferenceName();
			}
			// refName is now just the point reference name, without any controller indicator
			
			CoreNode blocksNode = equipmentNode.getCoreNodeAttribute( CoreNode.DEFINITION).getCoreNodeAttribute( CoreNode.DEFINITION).getChild( "blocks");
			
			// The action set expression comes from the block whose name equals the point reference
			// name, found under the equipment definition's own definition.
			String actSet = blocksNode.getChild( refName).getCoreNodeAttribute( CoreNode.DEFINITION).getAttribute( CoreNode.LOGIC_POPUP_SET);

			if (actSet != null)
			{
				CoreNode actionSetNode = pointNode.evalToNode(actSet);
				CoreNode lvl5Node = actionSetNode.getChild("lvl5");

				info[0] = "" + actionSetNode.getDbid();
				info[1] = lvl5Node.getAttribute(CoreNode.WIDTH);
				info[2] = lvl5Node.getAttribute(CoreNode.HEIGHT);
			}
		}
		catch( CJException ce)
		{
			for (int i = 0; i < info.length; i++) 
			{
				info[i] = null;
			}
		}
	}
	
	public static boolean getBooleanParameter( CoreNode node, String expression, boolean defaultValue)
	{
		try
		{
			String value = node.eval( expression);
			// Matching is exact and case-sensitive: "TRUE" or "yes" returns defaultValue, as does
			// any failure in eval.
			if( value.equals( "true"))
			{
				return true;
			}
			if( value.equals( "false"))
			{
				return false;
			}
			return defaultValue;
		}
		catch( Exception ex)
		{
			return defaultValue;
		}
	}
	
	public static String getStringParameter( CoreNode node, String expression)
	{
		// The default "&nbsp;" keeps an empty HTML cell from collapsing.
		return getStringParameter( node, expression, "&nbsp;");
	}
	
	public static String getStringParameter( CoreNode node, String expression, String defaultValue)
	{
		try
		{
			// defaultValue is used only when eval throws; whatever eval returns, including an
			// empty string, is passed back.
			return node.eval( expression);
		}
		catch( Exception ex)
		{
			return defaultValue;
		}
	}

	public static String getDisplayValueString(CoreNode node, String expression)
	{
		return getDisplayValueString(node, expression, "&nbsp;");
	}

	public static String getDisplayValueString(CoreNode node, String expression, String defaultValue)
	{
		try
		{			
			// Either step throwing, the evaluation or the display lookup, gives defaultValue.
			return node.evalToNode( expression).getDisplayValueString();
		}
		catch( Exception ex)
		{			
			return defaultValue;
		}
	}
	
	/**
	 * returns true if and only if the properties file for a report in the installation 
	 * directory contains the required attributes
	 * 
	 * @param properties the properties file of an installed report
	 * @param requiredAttributes a list of RequiredReportAttributes
	 * @return true if all tests in the required attributes list are true for the properties file
	 */
	private static boolean fileContainsRequiredAttributes(PropertyHash properties, List requiredAttributes)
	{
		// Stops at the first failing test; an empty list yields true.
		boolean results = true;
		RequiredReportAttribute attribute;
		int i = 0;
		while(results && i < requiredAttributes.size())
		{
			attribute = (RequiredReportAttribute) requiredAttributes.get(i++);
			results = attribute.test(properties);
		}
		return results;
	}
	
	public static class RequiredReportAttribute
	{
		final String key;
		final String value;
		boolean mustEqual;
		
		public final static String KEY_ADHOC = "adhoc";
		public final static String KEY_CREATE = "create";
		public final static String VALUE_TRUE = "true";
		public final static String VALUE_FALSE = "false";
		
		public RequiredReportAttribute(String key, String value, boolean mustEqual)
		{
			this.key = key;
			this.value = value;
			this.mustEqual = mustEqual;
		}
		
		/**
		 * returns true if, for the properties file, the requirement that the value
		 * for the key is matches the value of the requirement is correct. If the
		 * requirement is false, i.e. the mustEqual attribute is false, then
		 * the returned result is true if the values do not match.
		 * 
		 * @param props the properties file to check for the attribute
		 */
		public boolean test(Properties props)
		{
			// Comparison ignores case, and a missing key never matches. Example: key adhoc, value
			// true, mustEqual false rejects a file with adhoc=TRUE and accepts one with no adhoc
			// key.
			boolean matches = props.containsKey(key)
						&& props.getProperty(key).equalsIgnoreCase(value);
			return mustEqual ? matches : !matches;
		}
	}
	
}
