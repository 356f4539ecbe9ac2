/*
 * Builds the list of views and level-5 graphics that can still be chosen. Files come from
 * ViewInfoCache: ".view" files under "views" and ".jsp" files under "graphics/lvl5". Files whose
 * names contain "vti_cnf" are dropped, and so are those matching an already picked entry. Views
 * and graphics are sorted separately by path, and the graphics follow the views. The validating
 * variant then attaches ActionSetFileInfo to each entry. It removes obsolete WAP files and marks
 * entries it could not read as invalid.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.data.CoreNode;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ViewHelper
{
	private final static CJTrace trace = new CJTrace(ViewHelper.class);

    private ViewHelper() {}

	public static List createAvailableFilesAsList(List picked)
	{
		List fileList = new ArrayList();

		// ViewFilenameFilter limits the result to files whose name ends in ".view", ignoring case.
		File[] files = ViewInfoCache.getAvailableSystemFiles("views", new ViewFilenameFilter(), true);

		if (null != files && 0 != files.length)
		{
	        for (int index = 0; index < files.length; index++)
	        {
	            File currentFile = files[index];
		        // The display string is the path relative to the home directory, and it is what
		        // the picked list is compared against.
		        String displayString = ViewFileInfo.retrieveViewNameRelativeToHomeDirectory(currentFile);
				if (-1 != displayString.indexOf("vti_cnf"))
					continue;

				if (-1 == fileList.indexOf(displayString) && !doesExistInList(displayString, picked))
				{
					fileList.add(new AvailableViewInfo(currentFile));
				}
	        }

			// Only the view entries are sorted here; graphics are sorted on their own and appended
			// afterward, so views always come first.
			Collections.sort(fileList, VIEWS_COMPARATOR);
		}


		// get graphic files as well

		fileList.addAll(getAvailableGraphicFilesAsList(picked));

		return fileList;
	}

	public static List getAvailViewFilesAsListWait(List picked)
	{
		List fileList = createAvailableFilesAsList(picked);

		// Runs over every entry, graphics included, and may remove entries from the list returned.
		viewValidation(fileList);
		return fileList;
	}

	public static Date getModificationDate(CoreNode node)
	{
		// The MOD_DATE attribute holds a millisecond string converted to a GMT date; a node
		// without the attribute yields null.
		String millis = node.getAttribute(CoreNode.MOD_DATE);
		if (null != millis)
		{
			return CJTimeStamp.getDateAtGmt(millis);
		}
		return null;
	}

	private static void viewValidation(List viewInfoList)
	{
		for (Iterator it = viewInfoList.iterator(); it.hasNext();)
		{
            // The cast requires that the list holds only AvailableViewInfo objects, as
            // createAvailableFilesAsList produces.
            AvailableViewInfo viewInfo = (AvailableViewInfo) it.next();
			try
			{
				ActionSetFileInfo fileInfo = ActionSetFileInfo.getFileInfo(viewInfo.getFile());

				if (fileInfo.isObsoleteWap())
				{
                    // Removal goes through the iterator, so the loop can keep walking the same
                    // list without a ConcurrentModificationException.
                    it.remove();
				}
				else
					viewInfo.setInfo(fileInfo);
			}
			catch (Throwable e)
			{
				// for some reason we couldn't get the information about the view file.
				// Now we'll silently fail the setting, but we'll log the problem for later analysis
				viewInfo.setValid(false);
				trace.error("Could not get information about view file. Marking it as invalid", e);
			}
		}
	}

	/**
	 *
	 * @return the available lvl5 graphics (jsp files), excluding
	 *  vti_cnf, duplicate, and already picked ones
	 */
	private static List<AvailableViewInfo> getAvailableGraphicFilesAsList(List picked)
	{
		// Graphics are matched against the bare file name, not the home-relative path that views
		// use.
		File[] files = ViewInfoCache.getAvailableSystemFiles("graphics" + File.separator + "lvl5", new GraphicFilenameFilter());

		if (null == files || 0 == files.length)
		{
			return Collections.emptyList();
		}

		List<AvailableViewInfo> fileList = new ArrayList<AvailableViewInfo>();
		for (int index = 0; index < files.length; index++)
		{
			File currentFile = files[index];
			String currentFileName = currentFile.getName();
			if (currentFileName.contains("vti_cnf"))
				continue;

			if (!fileList.contains(currentFileName) && !doesExistInList(currentFileName, picked))
			{
				fileList.add(new AvailableViewInfo(currentFile));
			}
		}

		fileList.sort(VIEWS_COMPARATOR);

		return fileList;
	}
	
	/**
	 * Does exactly what the name says and returns true or false if it is in the list of entries to be displayed.
	 */
	private static boolean doesExistInList(String search, List list)
	{
	    if (list != null)
	    {
	        for (int i = 0; i < list.size(); i++)
	        {
	            // Each picked entry is compared case-insensitively, both whole and with its
	            // trailing space-separated token removed. Entries must be Strings, and a null
	            // search never matches.
	            if (search != null && search.equalsIgnoreCase((String)list.get(i)))
	            {
	                return true;
	            }else if (search != null && search.equalsIgnoreCase(extractUiInfo((String)list.get(i)))){
	            	return true;
	            }
	        }
	    }
	    return false;
	}
	
	public static String extractUiInfo(String viewAndUiInfo){
		// The last space is found in the trimmed text but cut from the original. So "main.view
		// left" gives "main.view", and text without an inner space comes back unchanged.
		int uitargetInfoStart = viewAndUiInfo.trim().lastIndexOf(" ");
		String viewPath = viewAndUiInfo;
		if (uitargetInfoStart > -1)
			viewPath  = viewAndUiInfo.substring(0, uitargetInfoStart);
		return viewPath;
	}
	
    public static Comparator VIEWS_COMPARATOR = new Comparator()
    {
        // Orders entries by their file path using a comparator built for the system locale.
        StringWithNumbersComparator strCompare = new StringWithNumbersComparator(LanguageManager.getSystemLocale());
        public int compare(Object o1, Object o2)
        {
            return compare((AvailableViewInfo)o1, (AvailableViewInfo)o2);
        }
        public int compare(AvailableViewInfo v1, AvailableViewInfo v2)
        {
            // Null entries sort before non-null ones, then entries with a null file sort before
            // those with a file, so sorting never dereferences a null.
            if (null == v1)
            {
                return (null == v2) ? 0 : -1;
            }
            if (null == v2)
                return 1;
            if (null == v1.getFile())
                return (null == v2.getFile()) ? 0 : -1;
            if (null == v2.getFile())
                return 1;
            return strCompare.compare(v1.getFile().getPath(), v2.getFile().getPath());
        }
    };

	static class GraphicFilenameFilter implements FileFilter
	{
		public boolean accept(File pathname)
		{
			return isGraphicFile(pathname);
		}
	}

	static class ViewFilenameFilter implements FileFilter
	{
        public boolean accept(File pathname)
		{
			return isViewFile(pathname);
		}
        
	}

	/**
	 *
	 * @param file the file to check
	 * @return true if it's a valid system graphc (doesn't check the validity of the graphic itself)
	 */
	public static boolean isGraphicFile(File file)
	{
		if (file.getName().toLowerCase().endsWith(".jsp"))
		{
			return true;
		}

		return false;
	}

	/**
	 *
	 * @param file the file to check
	 * @return true if it's a valid view (doesn't check the validity of the view itself)
	 */
	public static boolean isViewFile(File file)
    {
        if (file.getName().toLowerCase().endsWith(".view"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

	public static class AvailableViewInfo
	{
		/**
		 * Stays true unless reading the file's ActionSetFileInfo threw during validation.
		 */
		private boolean isValid = true;
		private ActionSetFileInfo info = null;
		public File file = null;

		public AvailableViewInfo(File file)
		{
			this.file = file;
		}

		public void setValid(boolean isValid)
		{
			this.isValid = isValid;
		}

		public void setInfo(ActionSetFileInfo info)
		{
			this.info = info;
		}

		public ActionSetFileInfo getInfo()
		{
			return this.info;
		}

		public File getFile()
		{
			return file;
		}

		public boolean isValid()
		{
			return isValid;
		}

		/**
		 * Equality and hashCode depend only on the file, so two entries for the same file are
		 * interchangeable in collections.
		 */
		public boolean equals(Object o)
		{
			if (o instanceof AvailableViewInfo)
			{
				AvailableViewInfo that = (AvailableViewInfo) o;
				return this.getFile().equals(that.getFile());
			}
			else
				return false;
		}

		public int hashCode()
		{
			return getFile().hashCode();
		}
	}
}
