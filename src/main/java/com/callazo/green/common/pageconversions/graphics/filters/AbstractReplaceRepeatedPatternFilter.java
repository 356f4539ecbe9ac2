/*
 * Splits the content into pieces at each start of startOfPattern, rewrites each piece matching
 * wholePattern through the subclass's replacePiece, rejoins the pieces and passes the content on;
 * subclasses must set both patterns before doFilter runs.
 */
package com.callazo.green.common.pageconversions.graphics.filters;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractReplaceRepeatedPatternFilter implements FileContentFilter 
{
	protected Pattern startOfPattern;
	protected Pattern wholePattern;

	public void destroy() 
	{
		startOfPattern = null;
		wholePattern = null;
	}

	public void doFilter(StringBuffer content, IFileContentTransformationContext context,
			IFileContentFilterChain chain) throws FileFilterException
	{
		Matcher m = startOfPattern.matcher(content);
		if(m.find())
		{
			// find indices of where token pattern begins
			m.reset();
			String startIndices = "";
            while(m.find())
			{
				startIndices += m.start()+",";
			}
			StringTokenizer tokenizer = new StringTokenizer(startIndices, ",");
			int[] startIndexArray = new int[tokenizer.countTokens()];
			int index = 0;
			while(tokenizer.hasMoreTokens())
			{
				startIndexArray[index++] = Integer.parseInt(tokenizer.nextToken());
			}
			String[] pieces = new String[startIndexArray.length];
			for(int j = 0; j < pieces.length; j ++)
			{
				// The first piece starts at 0, so any text before the first match stays with it.
				// For example, with matches at 5 and 20 in 30 characters, the pieces are 0 to 20
				// and 20 to 30.
				int startPiece = j == 0 ? 0 : startIndexArray[j];
				int endPiece = j == pieces.length - 1 ? content.length() : startIndexArray[j+1];
				pieces[j] = content.substring(startPiece, endPiece);
				// Only the first wholePattern match in each piece is found, and replacePiece
				// receives the matcher positioned on it.
				m = wholePattern.matcher(pieces[j]);
				if(m.find())
				{
					pieces[j] = replacePiece(m,pieces[j]);
				}
			}
			StringBuffer buffer = new StringBuffer();
			for(int i = 0; i < pieces.length; i++)
			{
				buffer.append(pieces[i]);
			}
			content.replace(0, content.length(), buffer.toString());			
		}
		chain.doFilter(content, context);
	}
	
	protected abstract String replacePiece(Matcher m, String piece);
	
}
