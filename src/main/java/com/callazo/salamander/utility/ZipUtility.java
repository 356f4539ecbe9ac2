package com.callazo.salamander.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A stand-alone utility class that can create or append a list of files to a zip file.
 * A file name may contain a single wildcard, for example *.csv; wildcarded names are
 * looked up in the directory of the destination file.  Wildcards in directory names
 * are not supported.
 */
public class ZipUtility
{
	private File destination = null;
	private List filePathsToZip = new Vector();
	private File infoFile = null;
	private boolean deleteFilesAfterwards = false;
	private boolean appendFilesToZipFile = false;
	private boolean includeStartingDir = true;
	private File startingDirectory = null;

	/**
	 * A flag taking a value consumes the next argument; a flag given last causes
	 * ArrayIndexOutOfBoundsException.
	 */
	private void parseArguments(String allArguments[])
	{
		for (int index = 0 ; index < allArguments.length ; index++)
		{
			String argument = allArguments[index];
			argument = removeQuotes(argument);

			// Prefix matching means any argument beginning with "-f" counts as the flag, not just
			// "-f" itself.
			if (argument.startsWith("-f"))	//begins with -f
			{
				infoFile = new File(removeQuotes(allArguments[index+1]));
				index++;
			}
			else if (argument.startsWith("-z"))	//begins with -z
			{
				destination = new File(removeQuotes(allArguments[index+1]));
				index++;
			}
			else if (argument.startsWith("-d"))	//begins with -d
			{
				this.deleteFilesAfterwards = true;
			}
			else if (argument.startsWith("-a"))	//begins with -a - for append
			{
				this.appendFilesToZipFile = true;
			}
			else if (argument.startsWith("-s"))	//begins with -s starting directory
			{
				this.startingDirectory = new File(removeQuotes(allArguments[index+1]));
				index++;
			}
			else
			{
				//this is a file name
				filePathsToZip.add(argument);
			}
		}
	}

	private String removeQuotes(String quotedStuff)
	{
		// Quotes become spaces and trim removes only those at the ends; an inner quote leaves a
		// space.
		return quotedStuff.replace('\"', ' ').trim();
	}

	private boolean isWildcardedFileName(String fileSpecification)
	{
		if (fileSpecification.indexOf('*') == -1)
			return false;
		else
			return true;
	}

	/**
	 * An info file's arguments are parsed in addition to those already set, so its file names are
	 * appended to the list.
	 */
	private void startZip()
	{
		if (this.infoFile != null)
			readInfoFile();

		List allFilesToZip = getFilesToZip();

		try
		{
			internalZip(this.destination, allFilesToZip);
			// Files are deleted only after zipping completed without an exception, and only with
			// the -d flag.
			deleteFiles(allFilesToZip);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * myDestination can be a File that doesn't exist yet, or a file which already exists and is a zip file.
     * listOfFilePaths can be any list of files that exist or can be found within the destination directory.
     */
    public void zip(File myDestination, List listOfFilePaths)
    {
        this.destination = myDestination;
        // The list must hold Strings; getFilesToZip casts each item to String.
        this.filePathsToZip = listOfFilePaths;
        startZip();
    }

	    public void zip(File myDestination, List listOfFilePaths, File startingDirectory)
    {
        this.destination = myDestination;
        this.filePathsToZip = listOfFilePaths;
        this.startingDirectory = startingDirectory;
        startZip();
    }
    
    public void zip(File myDestination, List listOfFilePaths, File startingDirectory, boolean includeStartingDir)
    {
    	this.includeStartingDir = includeStartingDir;
    	zip(myDestination, listOfFilePaths, startingDirectory);
    }

	/**
	 * Nothing is written if destinationFile is null or zippingFiles is empty.
	 * @throws java.io.FileNotFoundException
	 * @throws java.io.IOException
	 */
	protected void internalZip(File destinationFile, List zippingFiles) throws FileNotFoundException, IOException
	{
        if (destinationFile == null)
            return;
        if (zippingFiles.size() == 0)
            return;
            
        boolean renameResult = true;
        File renameItTo = null;

	    ZipOutputStream streamOut = null;
	    
	    // Appending renames the existing zip to .bak, copies its entries into a new file of the
	    // same name, then adds the new files.
	    if (this.appendFilesToZipFile && destinationFile.exists())
	    {
	        String destinationFileName = destinationFile.getName();
	        renameItTo = new File(destinationFile.getParentFile(), destinationFileName + ".bak");
	        renameResult = destinationFile.renameTo(renameItTo);
	        if (renameResult && renameItTo != null)
	        {
	            // Rebuilt because renameTo leaves the File object's path unchanged but the path is
	            // now free.
	            destinationFile = new File(destinationFile.getParentFile(), destinationFileName);
	    	    streamOut = new ZipOutputStream(new FileOutputStream(destinationFile));	     
	    	    // add existing files to list of files to zip
	    	    this.appendFilesToZip(renameItTo, streamOut, zippingFiles);
	        }
	    }
	    else
        {
            streamOut = new ZipOutputStream(new FileOutputStream(destinationFile));
        }

	    
	    // If the rename failed nothing is written and the existing zip is left as it was.
	    if (streamOut != null && renameResult)
	    {
		    byte[] data = new byte[4096];
		    Iterator iterator = zippingFiles.iterator();
		    while (iterator.hasNext())
		    {
			    File fileToZip = (File) iterator.next();
		        if (fileToZip == null)
		            continue;
		            
		        // Opened inside the try, so a file that cannot be read is skipped and the rest
		        // are still zipped.
		        FileInputStream streamIn = null;
		        try
		        {
			        streamIn = new FileInputStream(fileToZip);
			        // Two files with the same entry name make putNextEntry throw a duplicate-entry
			        // ZipException, which is printed and the file is dropped from the list.
			        ZipEntry entryName = new ZipEntry(getEntryName(fileToZip));		        
			        streamOut.putNextEntry(entryName);
			        
			        int bytesRead;
			        while ((bytesRead = streamIn.read(data)) != -1)
						streamOut.write(data, 0, bytesRead);		        	
		        }
		        catch(Exception e)
		        {
		        	e.printStackTrace();
		        	iterator.remove();
		        }
		        if (streamIn != null)
		        	streamIn.close();
		    }
		    streamOut.close();
	    }
	}

    /**
     * @return The relative path from the starting directory.  This is only used to create the Entry name in the Zip file.
     */
	private String getEntryName(File fileToZip)
	{
		if (this.startingDirectory == null)
			return fileToZip.getName();
		
		
		String startingPath = null;
		if (this.includeStartingDir)
		{
			// With includeStartingDir the path is taken from the parent, so the starting
			// directory's own name begins each entry, e.g. "logs/a/x.csv" rather than "a/x.csv".
			startingPath = this.startingDirectory.getAbsoluteFile().getParentFile().getAbsolutePath();
		}
		else
		{
			startingPath = this.startingDirectory.getAbsolutePath();
		}
		String zipDirectoryPath = fileToZip.getAbsoluteFile().getParentFile().getAbsolutePath();
		
		// Files outside the starting directory go in flat under their bare name; this is a plain
		// string prefix test, so a sibling like "logs2" also matches "logs".
		if (!zipDirectoryPath.startsWith(startingPath))
			return fileToZip.getName();
		
		String subPath = zipDirectoryPath.substring(startingPath.length()) + File.separator + fileToZip.getName();
		if (subPath.startsWith(File.separator))
		{
			subPath = subPath.substring(File.separator.length());
		}	
		// Zip entry names use forward slashes regardless of platform separator.
		subPath = subPath.replace('\\', '/');	
		return subPath;
	}
	
	private File getDestinationDirectory()
	{
	    return this.destination.getAbsoluteFile().getParentFile();
	}

    /**
     * Read in the renamed zip file, write out these entries to the new file, skipping over any entries 
     * that match a file that we are trying to add.
     */
    private void appendFilesToZip(File renamedFile, ZipOutputStream streamOut, List zippedFiles) throws FileNotFoundException, IOException
    {
        if (renamedFile == null)
            return;
        if (streamOut == null)
            return;
            
        byte[] data = new byte[4096];            
        ZipInputStream zipStreamIn = new ZipInputStream(new FileInputStream(renamedFile));
        
        ZipEntry zipEntry = null;
        while ( (zipEntry = zipStreamIn.getNextEntry()) != null)
        {
            try
            {
                // Existing entries are compared with each new file's entry name, ignoring case, so
                // a new file replaces an old entry of the same name.
                if (!hasThisFileAlreadyBeenIncluded(zipEntry.getName(), zippedFiles))
                {
                    streamOut.putNextEntry(new ZipEntry(zipEntry.getName()));
                    
                    int bytesRead;
                    while ((bytesRead = zipStreamIn.read(data, 0, 4096)) != -1)
                        streamOut.write(data, 0, bytesRead);                                      
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        zipStreamIn.close();
        // The .bak file is removed only after every entry has been copied.
        renamedFile.delete();
    }

    private boolean hasThisFileAlreadyBeenIncluded(String fileName, List zippedFiles)
    {
        Iterator iterator = zippedFiles.iterator();
        while (iterator.hasNext())
        {
            File fileToZip = (File) iterator.next();
            if (fileToZip == null)
                continue;
            if (fileName.equalsIgnoreCase(getEntryName(fileToZip)))
            {
                return true;
            }
                
        }
        return false;
    }

    /**
	 * Go through the paths to files and assemble a list of File objects.
	 */
	private List getFilesToZip()
	{
		List files = new Vector();
		Iterator iterator = this.filePathsToZip.iterator();
		while (iterator.hasNext())
		{
			String fileName = (String) iterator.next();
			if (isWildcardedFileName(fileName))
			{
				// Wildcard specs are matched only in the destination's directory.
				files.addAll(getWildcardFiles(fileName));
			}
			else
			{
				File obtainedFile = getFile(fileName);
				if (obtainedFile != null)
					files.add(obtainedFile);
			}
		}
		return files;
	}

	private List getWildcardFiles(String fileSpecification)
	{
		SimpleWildCardFileFilter filter = new SimpleWildCardFileFilter(fileSpecification);
		File directory = getDestinationDirectory();
		List filesList = new Vector();
		
		// listFiles returns null if that directory is missing, which makes files.length throw.
		File [] files = directory.listFiles(filter);
		for (int index = 0 ; index < files.length ; index++)
		{
			filesList.add(files[index]);
		}		
		return filesList;
	}

	private File getFile(String fileName)
	{
		if (fileName == null || fileName.trim().equals(""))
			return null;
			
		//maybe it is an absolute path
		File file = new File(fileName);
		if (file.exists())
			return file;
			
		//maybe it is just the name
		file = new File(getDestinationDirectory(), fileName);
		if (file.exists())
			return file;
			
		return null;
	}

	private class SimpleWildCardFileFilter implements FileFilter
	{
		private String startingText = "";
		private String endingText = "";

		private SimpleWildCardFileFilter()
		{
		}
		
		public SimpleWildCardFileFilter(String fileSpecification)
		{
			breakIntoStartingAndEndingText(fileSpecification);
		}

		private void breakIntoStartingAndEndingText(String fileSpecification)
		{
			// A spec with no wildcard or more than one keeps both texts empty, so every file is
			// accepted.
			int indexOfWildcard = fileSpecification.indexOf('*');
			if (indexOfWildcard == -1)
				return;
			if (fileSpecification.indexOf('*', indexOfWildcard + 1)  != -1)
				return;
			
			this.startingText = fileSpecification.substring(0, indexOfWildcard);
			this.endingText = fileSpecification.substring(indexOfWildcard + 1);
		}

		@Override
		public boolean accept(File pathname)
		{
			if (pathname.getName().startsWith(startingText) && pathname.getName().endsWith(endingText))
				return true;
			else
				return false;
		}
	}

	private void readInfoFile()
	{
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(infoFile)));
			String singleLine = null;
			List arguments = new Vector();
			while ((singleLine = reader.readLine()) != null)
			{
				// Each line becomes one argument, so a flag and its value must be on separate
				// lines.
				singleLine = singleLine.trim();
				arguments.add(singleLine);
			}
			parseArguments((String []) arguments.toArray(new String[0]));
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	private void deleteFiles(List zippedFiles)
	{
		if (!this.deleteFilesAfterwards)
			return;
		
		Iterator iterator = zippedFiles.iterator();
		while (iterator.hasNext())
		{
			File fileToDelete = (File) iterator.next();		
		    if (fileToDelete == null)
		        continue;
			fileToDelete.delete();
		}
	}

	public static void main(String[] allArguments)
	{
		ZipUtility zip = new ZipUtility();
		zip.parseArguments(allArguments);
		zip.startZip();
	}
}
