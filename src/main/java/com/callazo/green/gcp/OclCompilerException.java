package com.callazo.green.gcp;

import java.util.StringTokenizer;

/**
 * A class to indicate that something has gone wrong during compiling an OCL program.
 * The <code>getFoo()</code> methods are meaningful only when the compile error is
 * an OCL syntax error.
 */
@SuppressWarnings({"UNUSED_SYMBOL"})
public class OclCompilerException extends Exception
{
    private int line;  // 1-based
    private int column;
    private String entireOCLText;
    private int absolutePosition;
    private int absolutePositionOfBeginningOfLine;
    private int absolutePositionOfEndingOfLine;
    private OclConstants.ErrorCode errorCode = OclConstants.ErrorCode.unspecified;

    /**
     * Create a new instance with the given message, for stuff that is not an OCL syntax error.
     */
    OclCompilerException(String message)
    {
        super(message);
    }

    /**
     * Create a new instance based on the entire OCL text and the absolute position where the error occurs.
     * The purpose of this particular constructor is to produce a legitimate object when an absolute position
     * is obtained from the parser.
     */
    OclCompilerException(String message, String entireOCLText, int absolutePosition)
    {
        // Carriage returns are skipped: they add no column and lower absolutePosition by one. The
        // stored position therefore indexes the CR-free text. For example, "a\r\nb" with position
        // 3 ('b') gives line 2, column 1, position 2.
        super(message);
        this.entireOCLText = entireOCLText;
        this.absolutePosition = absolutePosition;
        absolutePositionOfBeginningOfLine = 0;
        absolutePositionOfEndingOfLine = 0;
        line = 1;
        column = 1;
        int characterCount = 0;
        // absolutePosition must not exceed entireOCLText.length(), or charAt throws.
        for (int i = 0; i < absolutePosition; i++)
        {
            char c = entireOCLText.charAt(i);
            if (c == '\n')
            {
                column = 1;
                line++;
                characterCount++;
                // The start of a line is the CR-free offset just after the '\n'.
                absolutePositionOfBeginningOfLine = characterCount;
            }
            else if (c == '\r')
            {
                this.absolutePosition--;
            }
            else
            {
                column++;
                characterCount++;
            }
        }
        String noCarriageReturnOCLText = getOCLTextSansCarriageReturns();
        // The end of the line is the next '\n' in the CR-free text, or the text length when the
        // error is on the last line.
        absolutePositionOfEndingOfLine = noCarriageReturnOCLText.indexOf('\n', this.absolutePosition);
        if (absolutePositionOfEndingOfLine == -1)
            absolutePositionOfEndingOfLine = noCarriageReturnOCLText.length();
    }

    /**
     * Create a new instance based on the entire OCL text and the line and column where the error occurs.
     */
    public OclCompilerException(String message, String entireOCLText, int line, int column, OclConstants.ErrorCode errorCode)
    {
        super(message);
        this.entireOCLText = entireOCLText;
        this.line = line;
        this.column = column;
        this.errorCode = errorCode;
        absolutePositionOfBeginningOfLine = 0;
        absolutePositionOfEndingOfLine = 0;
        int currentLine = 1;
        int currentAbsolutePosition = 0;
        // Returning the delimiters as tokens lets the loop count '\n' to track lines. A "\r" token
        // adds one to the position and then takes it off again, so CRs add no width.
        StringTokenizer tokenizer = new StringTokenizer(entireOCLText, "\n\r", true);
        String token;
        // The walk stops upon reaching the target line. If line is beyond the text, the tokens
        // simply run out.
        while (tokenizer.hasMoreTokens() && currentLine < line)
        {
            token = tokenizer.nextToken();
            currentAbsolutePosition += token.length();
            if (token.equals("\n"))
            {
                currentLine++;
                absolutePositionOfBeginningOfLine = currentAbsolutePosition;
            }
            else if (token.equals("\r"))
            {
                currentAbsolutePosition--;
            }
        }
        // The 1-based column is made 0-based before it is added to the 0-based line start, so this
        // position matches the one the other constructor would give for the same point.
        absolutePosition = currentAbsolutePosition + column - 1;
        String noCarriageReturnOCLText = getOCLTextSansCarriageReturns();
        absolutePositionOfEndingOfLine = noCarriageReturnOCLText.indexOf('\n', absolutePosition);
        if (absolutePositionOfEndingOfLine == -1)
            absolutePositionOfEndingOfLine = noCarriageReturnOCLText.length();
    }

    /**
     * Returns a string with this exception's message prefixed with line and column.
     * It has this format (line and column may both be absent):
     * "OCL error at line xx, column xx: yyy", where yyy is the result of
     * the inherited toString method. See also getLine() and getColumn().
     */
    public String toString()
    {
        // A line of 0 means the message-only constructor was used, so the location prefix is left
        // out.
        if (line != 0)
            return "OCL error at line " + line + ", column " + column
                    + ": " + super.toString();
        else
            return super.toString();
    }

    /**
     * Returns 1-based line number where an OCL syntax error has been found.
     */
    public int getLine()
    {
        return line;
    }

    /**
     * Returns 1-based column number where an OCL syntax error has been found.
     */
    public int getColumn()
    {
        return column;
    }

    /**
     * Returns 0-based absolute position of column/line pos of an OCL syntax error. A carriage return is viewed as occupying a zero-length position. A line feed is viewed as occupying one position, not two. The absolute position counts line feeds but not carriage returns.
     */
    public int getAbsolutePosition()
    {
        return absolutePosition;
    }

    /**
     * Returns 0-based absolute position of the beginning of the line containing the error position.
     */
    public int getAbsolutePositionOfBeginningOfLine()
    {
        return absolutePositionOfBeginningOfLine;
    }

    /**
     * Returns 0-based absolute position of the end of the line containing the error position.
     */
    public int getAbsolutePositionOfEndingOfLine()
    {
        return absolutePositionOfEndingOfLine;
    }

    /**
     * Returns the original OCL text with all carriage returns suppressed.
     */
    public String getOCLTextSansCarriageReturns()
    {
        // replaceAll takes a regex; "\r" matches only the carriage-return character.
        return entireOCLText.replaceAll("\r", "");
    }

    /**
     * Returns the error code for this instance. The error code may be
     * OclConstants.ErrorCode.unspecified, indicating that this OclCompilerException was
     * not generated because of an OCL syntax error. In such cases, the message
     * string is the most pertinent information.
     *
     * @see OclConstants.ErrorCode
     */
    public OclConstants.ErrorCode getErrorCode()
    {
        return errorCode;
    }

}  // end class OclCompilerException
