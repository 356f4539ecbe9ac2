package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.pageconversions.graphics.config.FileContentFilterConfig;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes text between JSP comment start and end markers; the multilinePattern flag carries an
 * open comment across calls.
 */
public class RemoveRepeatedPatternFilter implements FileContentFilter 
{
	private Pattern startOfPattern = null;
    private Pattern endOfPattern = null;
    private String commonFailure = "</a><%*/%>";
    
	public void doFilter(StringBuffer content, IFileContentTransformationContext context,
			IFileContentFilterChain chain) throws FileFilterException
	{
		Matcher starts = startOfPattern.matcher(content);
		Matcher ends = endOfPattern.matcher(content);
		int[] startsIndices = computeIndices(starts,true);
		int[] endsIndices = computeIndices(ends,false);
		int totalIndices = startsIndices.length + endsIndices.length;
		// An open comment with no end in this content means all of it is commented out.
		if(context.getProperty("multilinePattern") && endsIndices.length == 0)
		{
			// content is all within the pattern
			content.replace(0,content.length(),"");
		}
		else
		{
			if(totalIndices > 0)
			{
				// interleave into one array of indices
				int startsPos = 0;
                int endsPos = 0;
				int[] allIndices = new int[totalIndices];
				boolean[] isIndexEnd = new boolean[totalIndices];
				for(int i = 0; i < totalIndices; i++)
				{
					int start = -1;
				    int end = -1;
					if(startsPos < startsIndices.length)
					{
						start = startsIndices[startsPos];
					}
					if(endsPos < endsIndices.length)
					{
						end = endsIndices[endsPos];		
					}
					if(start == -1)
					{
						// nothing left in starts to compare, add end
						allIndices[i] = end;
						endsPos++;
						isIndexEnd[i] = true;
					}
					else if(end == -1)
					{
						// nothing left in ends to compare, add start
						allIndices[i] = start;
						startsPos++;
						isIndexEnd[i] = false;
					}
					else if(end <= start)
					{
						allIndices[i] = end;
						endsPos++;
						isIndexEnd[i] = true;					
					}
					else
					{
						allIndices[i] = start;
						startsPos++;
						isIndexEnd[i] = false;						
					}					
				}
				// ok, so now we know all indices of starts and ends
				// Know if our end patterns cover all of our starts
				int lastEnd = 0;
				for(int j = 0; j < allIndices.length; j++)
				{
					if(isIndexEnd[j])
					{
						if(context.getProperty("multilinePattern"))
						{					
							context.setProperty("multilinePattern", false);
							lastEnd = allIndices[j];
						}
						else
						{
							// look for common failure before this index
							int commonFailureIndex = content.indexOf(commonFailure, lastEnd);
							// A commonFailure before an unmatched end is treated as that end's
							// start, keeping starts and ends paired.
							if(commonFailureIndex < allIndices[j] && commonFailureIndex > -1)
							{
								// this accounts for error in original configuration of page
								// insert common failure index as a start before the end comment index in array
								// to keep balance of comments
								int[] tempIndices = new int[allIndices.length+1];
								boolean[] tempIsEnds = new boolean[allIndices.length+1];
								for(int k = 0; k < tempIndices.length; k++)
								{
									if(k < j)
									{
										tempIndices[k] = allIndices[k];
										tempIsEnds[k] = isIndexEnd[k];
									}
									else if(k == j)
									{
										tempIndices[k] = commonFailureIndex;
										tempIsEnds[k] = false;
									}
									else
									{
										tempIndices[k] = allIndices[k-1];
										tempIsEnds[k] = isIndexEnd[k-1];
									}
								}
								allIndices = tempIndices;
								isIndexEnd = tempIsEnds;
								// Skips past the inserted start so the same end is looked at next,
								// now with multilinePattern set by nothing; this relies on the end
								// branch following.
								j++;
								lastEnd = allIndices[j];
							}
							else
							{
								// bad file, for some reason we have an end comment
								// that has no matching multiline pattern and
								// we weren't able to handle this issue
								throw new FileFilterException("Found unmatched end comment but didn't find the common failure. Content="+content);
							}
						}
					}
					else
					{
						context.setProperty("multilinePattern", true);
					}
				}
				// walk allIndices backwards and remove the content between starts and ends
				// if grabbing the last end, walk forward until reach first start and remove those
				// starting from zero
				int newEnd = content.length();
				for(int j = allIndices.length -1; j >= 0; j--)
				{
					int index = allIndices[j];
					boolean isEnd = isIndexEnd[j];
					if(!isEnd)
					{
						// replace from here to newEnd
						content.replace(index,newEnd,"");								
					}
					else
					{
						newEnd = index;
						// An end with no start before it removes everything from position 0.
						if(j == 0)
						{
							// replace to beginning of content, failed to find beginning of jsp comment 
							// which is a failure on the original conversion
							content.replace(0,newEnd,"");
						}
					}					
				}
				
			}
		}
		// once we are finished, pass along the chain
		chain.doFilter(content,context);
	}	
	
	/**
	 * Start positions for starts and end positions for ends, so removal takes in both markers;
	 * returns an empty array when nothing matches.
	 */
	private int[] computeIndices(Matcher m, boolean useStart)
	{
		int[] indexArray = new int[0];
		if(m.find())
		{
            m.reset();
            String startIndices = "";
            while(m.find())
			{
				startIndices += (useStart ? m.start() : m.end())+",";
			}
			StringTokenizer tokenizer = new StringTokenizer(startIndices, ",");
			indexArray = new int[tokenizer.countTokens()];
			int index = 0;
			while(tokenizer.hasMoreTokens())
			{
				indexArray[index++] = Integer.parseInt(tokenizer.nextToken());
			}
		}
		return indexArray;
	}

	public void destroy() 
	{
		startOfPattern = null;
		endOfPattern = null;
		commonFailure = null;
	}

	public void init(FileContentFilterConfig config) throws FileFilterException 
	{
		startOfPattern = Pattern.compile("<%[ ]*/\\*[ ]*%>");
		endOfPattern = Pattern.compile("<%[ ]*\\*/[ ]*%>");
	}

}
