/*
 * Turns a marked-up text string into output by walking it one character at a time through a small
 * state machine, while every piece of output is written by abstract hooks that a subclass
 * supplies. generateOutput drives a ParseObject cursor, and parseNormalState dispatches on marker
 * characters for literals, codes, tables, links and primitives. The nested PrimitiveInfo and
 * LinkInfo parse embedded "$...$" controls and "[[$...$" links and return the index where scanning
 * resumes. A flag tracks open plain text so that each run of ordinary characters is opened once
 * and closed before any structure. All hooks write into one buffer owned by the instance.
 */
package com.callazo.green.web.jsp;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;

import java.util.Hashtable;

/**
 * Class that generates HTML code from a JACS MicroBlock String
 */
public abstract class MicroBlockStringParser
{
	/**
	 * Tracer
	 */
	private static final CJTrace trace = new CJTrace(MicroBlockStringParser.class);
	
	public static final String PRIMITIVE_INFO_EDITABLE = "editable"; //boolean value
	public static final String PRIMITIVE_INFO_CONTROL = "control"; //CONTROLTYPE_xxxx
	/**For {@link MicroBlockStringParser#PRIMITIVE_INFO_CONTROL}*/
	public static final String CONTROLTYPE_BACNETOID = "bacnetoid";
	public static final String CONTROLTYPE_BITSTR = "bitstr";
	public static final String CONTROLTYPE_BUTTON = "button";
	public static final String CONTROLTYPE_CHARSTR = "charstr";
	public static final String CONTROLTYPE_COLORMAP = "colormap";
	public static final String CONTROLTYPE_COLORPICKER = "colorpicker";
	public static final String CONTROLTYPE_DATE = "date";
	public static final String CONTROLTYPE_DROPLIST = "droplist";
	public static final String CONTROLTYPE_LIGHTDROPLIST = "lightdroplist";
	public static final String CONTROLTYPE_IMAGES = "images";
	public static final String CONTROLTYPE_IMAGETEXT = "imagetext";
	public static final String CONTROLTYPE_LINK = "link";
	public static final String CONTROLTYPE_MINSEC = "minsec";
	public static final String CONTROLTYPE_NUMBER = "number";
	public static final String CONTROLTYPE_OCTETSTR = "octetstr";
	public static final String CONTROLTYPE_SETPOINT ="setpoint";
	public static final String CONTROLTYPE_TABLE = "table";
	public static final String CONTROLTYPE_SLIDER = "slider";
	public static final String CONTROLTYPE_TEXTAREA = "textarea";
	public static final String CONTROLTYPE_TIME = "time";
	public static final String CONTROLTYPE_TEXTTOGGLE = "texttoggle";
	public static final String CONTROLTYPE_WEEKNDAY = "weeknday";

	/**
	 * Shares '$' with CHARCODE_CODEPREFIX_SUPRESS_CR, and the parser state decides which applies:
	 * in normal text '$' opens a primitive, while right after '^' it suppresses the trailing line
	 * break.
	 */
	public static final char CHARCODE_PRIMITIVE_EDITABLE = '$';
	public static final char CHARCODE_I18N_TEXT = '@';

	public static final char CHARCODE_TABLE_BEGIN = '{';
	public static final char CHARCODE_TABLE_END = '}';
	public static final char CHARCODE_TABLEROW_BEGIN = '[';
	public static final char CHARCODE_TABLEROW_END = ']';
	public static final char CHARCODE_TABLECELL = '|';

	/**
	 * '^' switches to STATE_SPECIAL_CODE for exactly one following character; an unrecognised
	 * character there is consumed and produces nothing.
	 */
	public static final char CHARCODE_CODEPREFIX = '^';
	/**
	 * Same character as CHARCODE_INSERT_LITERAL: ^\ inserts a line break, while a bare backslash
	 * makes the next character literal.
	 */
	public static final char CHARCODE_CODEPREFIX_INSERT_CR = '\\';
	public static final char CHARCODE_CODEPREFIX_SUPRESS_CR = '$';
	public static final char CHARCODE_CODEPREFIX_NOBREAK_BEGIN = '(';
	public static final char CHARCODE_CODEPREFIX_NOBREAK_END = ')';

	/**
	 * '!' works like '^', but only '{' and '}' after it have meaning, as bold start and end; for
	 * example !{warm!} wraps warm in bold.
	 */
	public static final char CHARCODE_CODEPREFIX2 = '!';
	public static final char CHARCODE_CODEPREFIX2_BOLDTEXT_BEGIN = '{';
	public static final char CHARCODE_CODEPREFIX2_BOLDTEXT_END = '}';

	public static final char CHARCODE_INSERT_LITERAL = '\\';

	/**
	 * Output is collected here; each generateOutput call clears it and then appends to it.
	 */
	private StringBuffer htmlCode = new StringBuffer();
	/**
	 * Already stripped of any leading template chunk; every parse position indexes into this
	 * string.
	 */
	private String microBlockString;


	/** public constructor, supply the microblockstring in the new MicroBlockStringParser. */
	public MicroBlockStringParser(String microBlockString)
	{
		// snip off template content up to the second # sign
		this.microBlockString = removeTemplateCodes(microBlockString);
	}

	/**
	 * An empty string makes hasData false and makes getOutput emit only the trailing line break.
	 */
	public MicroBlockStringParser()
	{
		microBlockString = "";
	}

	/**
	 * get the output
	 * @return the HTML code result from the parsing process
	 */
	public String getOutput()
	{
		return generateOutput();
	}

	/**
	 * get the microblockstring
	 * @return the microblockstring used to generate the output.
	 */
	public String getMicroBlockString()
	{
		return microBlockString;
	}

	protected void setMicroBlockString(String mbstr)
	{
		// snip off template content up to the second # sign
		microBlockString = removeTemplateCodes(mbstr);
	}

	public boolean hasData()
	{
		return microBlockString.length() > 0;
	}


	/** Given a microblockstring that starts with ^# and contains a second # char:
	 *  this routine removes everything up to and including the 2nd # char.
	 *  Any other string is returned unchanged.
	 */
	private String removeTemplateCodes(String mbstr)
	{
		// Worked cases: "^#tpl#text" has its second '#' at 5 and gives "text"; "^#tpl#" gives "";
		// "^#tpl" with no second '#' is returned unchanged, as are strings of length two or less
		// such as "^#".
		if (mbstr != null && mbstr.length() > 2 && mbstr.charAt(0) == CHARCODE_CODEPREFIX && mbstr.charAt(1) == '#') {
			int indexOfSecondPound = mbstr.indexOf('#', 2);
			if (indexOfSecondPound == mbstr.length()-1) { // test case: ^#abcdefghijklmnop#
				return ""; // just the template, nothing follows it.
			} else if (indexOfSecondPound >= 0) { // remove the template chunk and return the rest
				return mbstr.substring(indexOfSecondPound + 1);
			}
		}
		return mbstr;
	}

	private String generateOutput()
	{
		// Clearing first lets getOutput be called repeatedly on one instance, since every hook
		// appends to this same buffer.
		htmlCode.setLength(0);

		// parse the microblockstring
		if(trace.general)
			trace.info("Parsing microblockstring: \"" + microBlockString +"\".");

		ParseObject parseObject = new ParseObject(microBlockString,0);

		while (parseObject.hasMoreChars())
		{
			// Reset on every character, so '^$' only takes effect when it is the last code in the
			// string: for "abc^$" the final line break is skipped, but for "^$abc" it is not.
			parseObject.supressBreak = false;

			switch(parseObject.currentState)
			{
				case ParseObject.STATE_NORMAL:

					/*
					 * STATE_NORMAL is the normal state when we are performing no
					 * special operations
					 */
	
					parseObject = parseNormalState(parseObject);
	
					break;

				case ParseObject.STATE_INSERT_LITERAL:

					// The character after a backslash is written as text even when it is a marker,
					// so \| prints | instead of starting a new table cell.
					parseObject.normalTextStarted =
							startNormalTextBlock(parseObject.normalTextStarted);

					/*
					 * STATE_INSERT_LITERAL is the insert literal state when we
					 * we have to insert the next character as is
					 */

					insertCharacter(htmlCode,parseObject.getChar());
					parseObject.currentState = ParseObject.STATE_NORMAL;
	
					break;

				case ParseObject.STATE_SPECIAL_CODE:
	
					/*
					 * STATE_SPECIAL_CODE is the special code state when we are
					 * we are executing a special code
					 */

					parseObject = parseSpecialCodeState(parseObject);

					break;

				case ParseObject.STATE_SPECIAL_CODE2:

					/*
					 * STATE_SPECIAL_CODE2 is the special code2 state when we are
					 * we are executing a second special code
					 */

					switch(parseObject.getChar())
					{
						case CHARCODE_CODEPREFIX2_BOLDTEXT_BEGIN:
	
							beginBold(htmlCode);
	
							break;

						case CHARCODE_CODEPREFIX2_BOLDTEXT_END:
	
							endBold(htmlCode);
	
							break;
					}

					parseObject.currentState = ParseObject.STATE_NORMAL;
					break;
			}

			// Every branch leaves currentPosition on the last character it consumed, so this
			// single increment moves past it; the primitive and link branches set their positions
			// with this increment in mind.
			parseObject.currentPosition++;
		}

		// Closes text left open by the final characters before the closing line break is added.
		endNormalTextBlock(parseObject.normalTextStarted);

		if (!parseObject.supressBreak)
			insertCR(htmlCode);

		if(trace.general)
			trace.info("Microblockstring parsed to: \"" + htmlCode+"\".");

		// return the generated HTML code
		return htmlCode.toString();
	}

	private ParseObject parseNormalState(ParseObject parseObj)
	{
		// Fresh per character, so no data from an earlier primitive or link carries over.
		PrimitiveInfo primitiveInfo = new PrimitiveInfo();
		LinkInfo linkInfo = new LinkInfo();

		switch(parseObj.getChar())
		{
			case CHARCODE_INSERT_LITERAL:

				parseObj.currentState = ParseObject.STATE_INSERT_LITERAL;

				break;
			case CHARCODE_CODEPREFIX:

				// Each marker branch closes open normal text before emitting structure, and the
				// text branches reopen it when needed.
				parseObj.normalTextStarted =
						endNormalTextBlock(parseObj.normalTextStarted);

				/*
				 * CHARCODE_CODEPREFIX is the begin of a special code
				 */

				parseObj.currentState = ParseObject.STATE_SPECIAL_CODE;

				break;

			case CHARCODE_CODEPREFIX2:

				parseObj.normalTextStarted =
						endNormalTextBlock(parseObj.normalTextStarted);

				/*
				 * CHARCODE_CODEPREFIX2 is the begin of a special code2
				 * (code prefix mark stay the same)
				 */

				parseObj.currentState = ParseObject.STATE_SPECIAL_CODE2;

				break;

			case CHARCODE_PRIMITIVE_EDITABLE:

				int primitiveStart = parseObj.currentPosition;
				parseObj.currentPosition =
					primitiveInfo.extractPrimitiveInfo(microBlockString,
							parseObj.currentPosition);

				// There are three outcomes. With no closing '$' the position is unchanged and the
				// '$' is printed as text. For "$$" no name is found but the position moved past
				// both, so the decrement lets the loop's increment land just after them and
				// nothing is printed. For "$slider:min='0'$" a control is generated, and the same
				// decrement applies.
				if(primitiveInfo.primitiveName == null && parseObj.currentPosition == primitiveStart)
				{
					parseObj.normalTextStarted =
						startNormalTextBlock(parseObj.normalTextStarted);

					insertCharacter(htmlCode, parseObj.getChar());
				}
				else if(primitiveInfo.primitiveName == null)
				{
					parseObj.currentPosition--;
				}
				else
				{
					parseObj.normalTextStarted =
							endNormalTextBlock(parseObj.normalTextStarted);

					generateControlCode(htmlCode, primitiveInfo);

					parseObj.currentPosition--;
				}

				break;

			case CHARCODE_TABLE_BEGIN:

				parseObj.normalTextStarted =
						endNormalTextBlock(parseObj.normalTextStarted);

				beginTable(htmlCode);

				break;

			case CHARCODE_TABLE_END:

				parseObj.normalTextStarted =
						endNormalTextBlock(parseObj.normalTextStarted);

				endTable(htmlCode);

				break;

			case CHARCODE_TABLEROW_BEGIN:

				parseObj.normalTextStarted =
						endNormalTextBlock(parseObj.normalTextStarted);

				boolean startingLink = false;

				try
				{
					// "[[" starts a link, while a single '[' starts a table row and its first
					// cell; at the end of the string lookAhead throws, which counts as no link.
					startingLink = (parseObj.lookAhead() == CHARCODE_TABLEROW_BEGIN);
				}
				catch(CJException ex)
				{
					//there do not have a look ahead char
					startingLink = false;
				}

				if(startingLink)
				{
					// On success the returned position is the closing '$' of the link expression,
					// so a label such as " label" in "[[$a.b$ label]]" is parsed as normal text.
					// On failure the position stays on the first '[' and only that '[' is printed,
					// so the second '[' is then parsed on its own.
					parseObj.currentPosition =
						linkInfo.extractInfo(microBlockString,
								parseObj.currentPosition);

					if(linkInfo.getLinkGQL() != null)
					{
						beginLinkCode(htmlCode,linkInfo);
						parseObj.linkStarted = true;
					}
					else
					{
						parseObj.normalTextStarted =
								startNormalTextBlock(parseObj.normalTextStarted);

						insertCharacter(htmlCode, parseObj.getChar());
						parseObj.linkStarted = false;
					}
				}
				else
				{
					beginTableRow(htmlCode);
					beginTableCell(htmlCode);
				}

				break;

			case CHARCODE_TABLEROW_END:

				parseObj.normalTextStarted =
						endNormalTextBlock(parseObj.normalTextStarted);

				boolean endingLink = false;

				try
				{
					// "]]" ends an open link and skips its second ']'; with no link open the pair
					// prints a single ']'. A lone ']' closes the current cell and row.
					endingLink = (parseObj.lookAhead() == CHARCODE_TABLEROW_END);
				}
				catch(CJException ex)
				{
					//there do not have a look ahead char
					endingLink = false;
				}

				if(endingLink)
				{
					if(parseObj.linkStarted)
					{
						endLinkCode(htmlCode);
					}
					else
					{
						parseObj.normalTextStarted =
								startNormalTextBlock(parseObj.normalTextStarted);
						insertCharacter(htmlCode, parseObj.getChar());
					}

					parseObj.currentPosition++;
				}
				else
				{
					endTableCell(htmlCode);
					endTableRow(htmlCode);
				}

				break;

			case CHARCODE_TABLECELL:

				/*
				 * CHARCODE_TABLECELL is the code for the the end of
				 * the current table cell and the begin of a new table cell.
				 */

				parseObj.normalTextStarted =
						endNormalTextBlock(parseObj.normalTextStarted);

				endTableCell(htmlCode);
				beginTableCell(htmlCode);

				break;

			default:

				parseObj.normalTextStarted =
						startNormalTextBlock(parseObj.normalTextStarted);
				insertCharacter(htmlCode, parseObj.getChar());

				break;
		}

		return parseObj;
	}

	/**
	 * Handles the single character after '^'; the state returns to normal whatever that character
	 * was, so a code never spans more than one character.
	 */
	private ParseObject parseSpecialCodeState(ParseObject parseObj)
	{

		if(trace.detail)
		{
			trace.info("Found special character \""+ CHARCODE_CODEPREFIX +"\" the next char is: \"" +
					parseObj.getChar() + "\"");
		}

		switch(parseObj.getChar())
		{
			case CHARCODE_CODEPREFIX_INSERT_CR:
				insertCR(htmlCode);
				break;

			case CHARCODE_CODEPREFIX_SUPRESS_CR:
				parseObj.supressBreak = true;
				break;

			case CHARCODE_CODEPREFIX_NOBREAK_BEGIN:
				beginNoBreak(htmlCode);
				break;

			case CHARCODE_CODEPREFIX_NOBREAK_END:
				endNoBreak(htmlCode);
				break;
		}

		parseObj.currentState = ParseObject.STATE_NORMAL;

		return parseObj;
	}

	/**
	 * Returns the new value of the open-text flag, which callers must store back; when text is
	 * already open nothing is emitted, so consecutive text characters share one startNormalText.
	 */
	private boolean startNormalTextBlock(boolean normalTextBlockStarted)
	{
		if(!normalTextBlockStarted)
			startNormalText(htmlCode);

		return true;
	}

	/**
	 * The closing counterpart: it always returns false and emits endNormalText only if a block was
	 * open.
	 */
	private boolean endNormalTextBlock(boolean normalTextBlockStarted)
	{
		if(normalTextBlockStarted)
			endNormalText(htmlCode);

		return false;
	}

	/*
	 * Abstract methods
	 */
	protected abstract void generateControlCode(StringBuffer htmlCode, PrimitiveInfo primitiveInfo);

	protected abstract void startNormalText(StringBuffer htmlCode);
	protected abstract void endNormalText(StringBuffer htmlCode);

	protected abstract void insertCharacter(StringBuffer htmlCode, char ch);

	protected abstract void insertCR(StringBuffer htmlCode);
	protected abstract void beginBold(StringBuffer htmlCode);
	protected abstract void endBold(StringBuffer htmlCode);

	protected abstract void beginTable(StringBuffer htmlCode);
	protected abstract void endTable(StringBuffer htmlCode);

	protected abstract void beginTableRow(StringBuffer htmlCode);
	protected abstract void endTableRow(StringBuffer htmlCode);

	protected abstract void beginTableCell(StringBuffer htmlCode);
	protected abstract void endTableCell(StringBuffer htmlCode);

	protected abstract void beginNoBreak(StringBuffer htmlCode);
	protected abstract void endNoBreak(StringBuffer htmlCode);

	/**
	 * Receives a LinkInfo whose getLinkGQL is non-null; endLinkCode is called on a following "]]"
	 * only while linkStarted is set.
	 */
	protected abstract void beginLinkCode(StringBuffer htmlCode, LinkInfo linkInfo);
	protected abstract void endLinkCode(StringBuffer htmlCode);

	/**
	 * Cursor and flags for one generateOutput run; a new instance per run keeps no state across
	 * calls.
	 */
	private class ParseObject
	{
		public static final int STATE_NORMAL = 0;
		public static final int STATE_INSERT_LITERAL = 1;
		public static final int STATE_SPECIAL_CODE = 2;
		public static final int STATE_SPECIAL_CODE2 = 3;

		public ParseObject(String parseMe, int currentPosition)
		{
			original = parseMe;
			currentState = STATE_NORMAL;
			this.currentPosition = currentPosition;
			origLength = parseMe.length();
			normalTextStarted = false;
			tableCellStarted = false;
			insertLiteral = false;
			supressBreak = false;
			linkStarted = false;
		}

		public int currentState;
		public int currentPosition;
		public String original;
		public boolean normalTextStarted;
		public boolean tableCellStarted;
		public boolean insertLiteral;
		public boolean supressBreak;
		public boolean linkStarted;

		public char getChar()
		{
			return original.charAt(currentPosition);
		}

		public boolean hasMoreChars()
		{
			return (currentPosition < origLength);
		}

		/**
		 * Throws instead of returning a sentinel, so the bracket cases can tell the end of the
		 * string from a real character.
		 */
		public char lookAhead() throws CJException
		{
			if((currentPosition + 1) < original.length())
			{
				return original.charAt(currentPosition + 1);
			}
			else
			{
				throw new CJException("end of original string");
			}
		}

		private int origLength;
	}

	/**
	 * Filled by extractPrimitiveInfo from one "$name:param='value' ...$" span and then passed to
	 * generateControlCode.
	 */
	public static class PrimitiveInfo
	{
		public String primitiveName = null;

		public boolean isEditable = true;

		public Hashtable parameterList = null;

		public PrimitiveInfo()
		{
		}

		/**
		 * Returns the index just after the closing '$', or startAt unchanged when there is none;
		 * name and parameters are reset first, so a reused instance keeps no earlier results.
		 */
		public int extractPrimitiveInfo(String parseString, int startAt)
		{
			//reset everything
			primitiveName = null;

			isEditable = true;

			parameterList = new Hashtable();

			String primInfoString = null;
			char beginChar = parseString.charAt(startAt);

			switch(beginChar)
			{
				case CHARCODE_PRIMITIVE_EDITABLE:

					int nextPos=
						parseString.indexOf(beginChar, startAt + 1);

					//look for the ending character
					if(nextPos != -1)
					{
						// For "$$" nothing lies between the delimiters, so no info is extracted
						// and primitiveName stays null even though the position advances.
						if(startAt + 1 < nextPos)
						{
							primInfoString =
								parseString.substring(startAt + 1, nextPos);

							// The span is trimmed first, so "$ slider $" gives the name slider.
							extractInfo(primInfoString.trim());


							//FIXME better would be to use new constant PRIMITIVE_INFO_EDITABLE
							if (!isEditable)
								parameterList.put("editable", "false");
						}

						// set the current position at the char after the
						// end of the primitive
						startAt = nextPos+1;
					}
			}

			return startAt;
		}

		/**
		 * Determines the primitive name and its parameters from the text
		 * between the primitive delimiters.
		 * @param parseString the string that should be searched for primitive
		 * information
		 */
		private void extractInfo(String parseString)
		{
			// Worked example: for slider: min='0' max="10" the ':' is at 6, so the name is slider.
			// "min" ends at the '=' at 11 and its quoted value is 0. "max" ends at the '=' at 19
			// and its value is 10.
			final int STATE_EXTRACTING_PARAM = 0;
			final int STATE_EXTRACTING_VALUE = 1;

			int chrPos = 0;
			int endAt;
			int state = STATE_EXTRACTING_PARAM;

			char divideChar = ':';
			char separatorChar = '=';

			// Without ':' the whole text becomes the name and no parameters are read.
			chrPos = parseString.indexOf(divideChar,chrPos);

			String paramName = "";
			String paramValue = "";

			//the primitive name can only exist before the divide char
			if(chrPos != -1)
			{
				primitiveName = parseString.substring(0,chrPos);

				chrPos++;

				while(chrPos < parseString.length())
				{
					char character = parseString.charAt(chrPos);

					switch(state)
					{
						case STATE_EXTRACTING_PARAM:

							//skip the first space
							if(character != ' ')
							{
								// A name runs from here to the next '='; if no '=' follows, one
								// character is skipped and the state still switches to value
								// parsing.
								endAt = parseString.indexOf(separatorChar, chrPos+1);
								if(endAt != -1)
								{
									paramName = parseString.substring(chrPos,endAt);
									paramName = paramName.trim();

									chrPos = endAt + 1;
								}
								else
									chrPos++;

								state = STATE_EXTRACTING_VALUE;
							}
							else
								chrPos++;

							break;

						case STATE_EXTRACTING_VALUE:

							//skip the first space
							if(character != ' ')
							{
								// Only quoted values are read, opened by ' or " and ended by the
								// same quote; other characters are skipped one at a time, and an
								// unclosed quote adds nothing.
								if(character == '\"' || character == '\'')
								{
									endAt = parseString.indexOf(character, chrPos + 1);
									if(endAt != -1)
									{
										paramValue =
											parseString.substring(chrPos + 1, endAt);

										addToParameterList(paramName, paramValue);

										chrPos = endAt + 1;
										state = STATE_EXTRACTING_PARAM;
									}
									else
										chrPos++;

								}
								else
									chrPos++;
							}
							else
								chrPos++;

							break;
					}
				}
			}
			else
			{
				primitiveName = parseString;
			}
		}

		private void addToParameterList(String paramName, String paramValue)
		{
			// Keys are lower-cased, so MIN='1' and min='2' collide and the later value replaces
			// the earlier one.
			parameterList.put(paramName.toLowerCase(),paramValue);
		}
	}

	/**
	 * Parses the link expression after "[[", taken as the text between the first two '$'
	 * characters found from the start position.
	 */
	public class LinkInfo
	{
		private String linkGQL = null;

		public LinkInfo()
		{

		}

		public String getLinkGQL()
		{
			return(linkGQL);
		}

		public int extractInfo(String parseString, int startAt)
		{
			final int START_EXTRACT = 0;
			final int START_GQL = 1;
			final int END_EXTRACT = 2;

			char currentChar;
			StringBuffer buff = null;

			int state = START_EXTRACT;
			int currentPos = startAt;

			while(state != END_EXTRACT)
			{
				// Characters before the first '$', including the brackets, are ignored because
				// buff is still null.
				currentChar = parseString.charAt(currentPos++);

				switch(currentChar)
				{
					case '$':

						if(state == START_EXTRACT)
						{
							buff = new StringBuffer();
							state = START_GQL;
						}
						else if(state == START_GQL)
							state = END_EXTRACT;

						break;

					default:

						if(buff != null)
						{
							buff.append(currentChar);
						}

						break;
				}

				// reached the end without a closing '$': no link
				if(currentPos == parseString.length())
				{
					if(state != END_EXTRACT)
					{
						state = END_EXTRACT;
						buff = null;
						// Rewinding to startAt+1 makes the return value startAt, so the caller
						// stays on the first '['.
						currentPos = startAt + 1;
					}
				}
			}

			linkGQL = (buff == null) ? null : buff.toString();

			// On success currentPos is one past the closing '$', so this returns the index of that
			// '$'; for "[[$a$x" from 0 it returns 4.
			return(currentPos - 1);
		}
	}
}
