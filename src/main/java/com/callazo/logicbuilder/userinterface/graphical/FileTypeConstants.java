package com.callazo.logicbuilder.userinterface.graphical;

/**
 * The kinds of files a file chooser can be set up for.
 */

public enum FileTypeConstants
{
    /**
     * The text is the key get matches on, so each value must stay unique and unchanged.
     */
    Source("source"), Symbol("symbol"), Compiled("compiled"), Resource("resource"), Eikon("eikon"), Gen5("gen5"), Image("image");
    private String text;
    FileTypeConstants(String text)
    {
        this.text = text;
    }
    public String getText()
    {
        return text;
    }
    
    @Override
    public String toString()
    {
    	return text;
    }
    /**
     * Converts a String to the matching FileTypeConstants, or null if none matches.
     */
    public static FileTypeConstants get(String text)
    {
    	FileTypeConstants[] fileTypeConstants = values();
    	for(FileTypeConstants fileType : fileTypeConstants)
    	{
    		if (fileType.text.equals(text))
    			return fileType;
    	}
    	return null;
    }
}
