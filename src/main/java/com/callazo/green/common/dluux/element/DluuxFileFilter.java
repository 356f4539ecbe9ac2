package com.callazo.green.common.dluux.element;

import com.callazo.green.common.dluux.DluuxInteraction;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

import org.jdom.Element;

/**
 * Class used by DluuxFileField to create a list of filters, based on <file-filter> elements.
 */
public class DluuxFileFilter
{
    public static List getFileFilters( Element element, DluuxInteraction interaction )
    {
    	List filters = new Vector();
    	
    	// Only direct children are read; nested file-filter elements are ignored.
    	List fileFilterElements = element.getChildren( "file-filter" );
    	
    	Iterator iterator = fileFilterElements.iterator();
    	while( iterator.hasNext() )
    	{
    		Element fileFilterElement = (Element)iterator.next();
    		
    		String description = getDescription( fileFilterElement, interaction );
    		if( description == null )
    			throw new RuntimeException( "<file-filer> is missing a description! Needs either a resource-key or title attribute" );
    		
    		List extensions = fileFilterElement.getChildren( "extension" );
    		
    		// Filters with no extension elements are dropped. One whose extensions all lack a
    		// value is kept but has an empty list, so it accepts every file.
    		if( extensions.size() > 0 )
    		{
    			MyFileFilter filter = new MyFileFilter( description, fileFilterElement );
    			filters.add( filter );
    		}
    	}
    	
    	return filters;
    }

   	private static String getDescription( Element fileFilterElement, DluuxInteraction interaction )
   	{
   		// resource-key takes precedence when there is an interaction, even if its lookup returns
   		// null; without an interaction only title is used.
   		if( interaction != null )
   		{
   			String resourceKey = fileFilterElement.getAttributeValue( "resource-key" );
   			if( resourceKey != null )
   				return interaction.lookupText( resourceKey );
   		}
   			
   		return fileFilterElement.getAttributeValue( "title" );
   	}
   	private static class MyFileFilter extends FileFilter
    {
    	Vector  fileExtensions;
    	String description;

        public MyFileFilter(String description, Element fileFilterElement )
    	{
    		fileExtensions = new Vector();
    		this.description = description;
    		
    		init( fileFilterElement );
    	}
    	private void init( Element fileFilterElement )
    	{
    		List extensions = fileFilterElement.getChildren( "extension" );
    		
    		for( int index = 0; index < extensions.size(); index++ )
    		{
    			Element extensionElement = (Element)extensions.get( index );
    			
    			String extension = extensionElement.getAttributeValue( "value" );
    			if( extension != null && extension.length() > 0 )
    				fileExtensions.add( extension );
    		}
    	}

        public String getDescription() 
    	{
    		return description;
    	}

        public boolean accept(File file) 
    	{
    		boolean okay = true;
    		
    		// Directories always pass, so the chooser can still navigate, and an empty extension
    		// list passes every file.
    		if( !file.isDirectory() && fileExtensions.size() > 0 )
    		{
    			okay = false;
    			String fileName = file.getName();
    			try 
    			{
    				// lastIndexOf gives -1 when there is no dot, so the whole name is compared:
    				// "Makefile" matches extension "makefile". A trailing dot leaves nothing to
    				// compare, so that file is rejected, and "archive.tar.gz" yields "gz".
    				int extensionIndexStart = fileName.lastIndexOf(".") + 1;
    				
    				if( extensionIndexStart < fileName.length() )
    				{
	    				String extension = fileName.substring(extensionIndexStart);
	    				
	    				Iterator iterator = fileExtensions.iterator();
	    				while( iterator.hasNext() )
	    				{
	    					String filterExtension = (String)iterator.next();
	    					if( filterExtension.compareToIgnoreCase( extension ) == 0 )
	    					{
	    						okay = true;
	    						break;
	    					}
	    				}
    				}
    			}catch(IndexOutOfBoundsException e){}			
    		}
    		
    		return okay;
    	}
    }
}
