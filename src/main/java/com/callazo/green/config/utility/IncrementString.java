package com.callazo.green.config.utility;

import static java.lang.Character.isDigit;
import static java.lang.Character.isLetterOrDigit;
import static java.lang.Character.isUpperCase;
import static java.lang.Math.abs;

import java.util.Iterator;
import java.util.Vector;

public class IncrementString
{
    private String originalString;
    private StringBuffer buffer;
    private int maxSize;
    private int operation;
    private boolean invalidStringIncrement = false;

    /**
     * Private Constructor for the IncrementString utility class.
     */
    private IncrementString()
    {
    } // end of IncrementString()

    /**
     * Constructor for the IncrementString utility class.
     * @param baseString String
     */
    public IncrementString(String baseString)
    {
        originalString = baseString;
        buffer = new StringBuffer(baseString);
    } // end of IncrementString()

    /**
     * Constructor for the IncrementString utility class.
     * @param baseString String
     * @param increment boolean
     */
    public IncrementString(String baseString, boolean increment)
    {
        originalString = baseString;
        buffer = new StringBuffer(baseString);
        incrementOne(increment);
    } // end of IncrementString()

    /**
     * Constructor for the IncrementString utility class.
     * @param baseString String
     * @param count int
     */
    public IncrementString(String baseString, int count)
    {
        originalString = baseString;
        buffer = new StringBuffer(baseString);
        if (count > 0)
            incrementOne(true);
        incrementMany(count);
    } // end of IncrementString()

    /**
     * The buffer holds the incremented/decremented IncrementString
     * @return String
     */
    public String toString()
    {
        return buffer.toString();
    } // end of toString()

    /**
     * Replace one or more instances of the search string with the replace string.
     * It is assumed that all parameters are valid and not null.
     * It also assumes that the string isn't so large that it blows out memory.
     * @param baseString String
     * @param searchString String
     * @param replaceString String
     * @return String
     */
    public static String stringReplace(String baseString, String searchString, String replaceString)
    {
        // An empty search string would match at every offset, so it returns the input unchanged.
        if ((baseString.length() == 0) || (searchString.length() == 0))
            return baseString;

        int      matchIndex=0;
        int      searchOffset=0;
        String   newString="";

        do
        {
            matchIndex = baseString.indexOf(searchString, searchOffset);
            if (matchIndex != -1)
            {
                newString = baseString.substring(0,matchIndex);
                newString += replaceString;
                searchOffset = matchIndex+searchString.length();
                newString += baseString.substring(searchOffset);
                // The search resumes just after the inserted replacement, so a replacement that
                // contains the search string is not replaced again. For example, replacing "a"
                // with "aa" in "ab" gives "aab".
                searchOffset = matchIndex + replaceString.length();
                baseString = newString;
            } // end if
        } while (matchIndex != -1);

        return baseString;
    } // end of stringReplace()

    /**
     * Return a vector containing all zero-based substring occurrences in the base string
     * @param baseString String
     * @param substring String
     * @return Vector
     */
    public static Vector getSubstringOccurrences(String baseString, String substring)
    {
        Vector occurrences = new Vector();
        int    searchOffset=0;
        int    index=0;

        do
        {
            index = baseString.indexOf(substring, searchOffset);
            if (index != -1)
            {
                occurrences.add(Integer.valueOf(index));
                // Occurrences do not overlap: searching "aa" in "aaa" yields only index 0.
                searchOffset = index + substring.length();
            } // end if
        } while (index != -1);

        return occurrences;
    } // end of getSubstringOccurrences()

    /**
     * Insert the contents of insertString at all the positions specified in insertIndices.
     * The destination string will be the returned string.
     * The indices are specified in a Vector as Integer instances. The indices are sorted
     * in order for this method to operate correctly.
     * @param destinationString String
     * @param insertString String
     * @param insertIndices Vector
     * @return String
     */
    public static String insertSubstringAtIndices(String destinationString, String insertString, Vector insertIndices)
    {
        Iterator   iterator = insertIndices.iterator();
        Integer    index;
        StringBuffer    buffer = new StringBuffer(destinationString);

        while (iterator.hasNext())
        {
            index = (Integer) iterator.next();
            // Each insert shifts the text after it, so the later indices must already account for
            // insertString lengths inserted earlier.
            buffer.insert(index.intValue(), insertString);
        } // end while

        return buffer.toString();
    } // end of insertSubstringAtIndices()

    public void incrementMany(int count)
    {
        if (originalString.length() > 0)
            if (count > 0)
            {
                int  startValue = 1;
                // The loop runs count-1 times; together with the single increment already applied
                // by callers, this gives count steps. It only ever increments, and a count of 0 or
                // less does nothing.
                int  endValue   = abs(count);

                for (int i=startValue; i<endValue; i++)
                {
                    incrementOne(count > 0);
                } // end for
            } // end if
    } // end of incrementMany()

    /**
     * We operate on the right most side of the string and work left if we run into string sizes.
     * @param increment boolean
     */
    public void incrementOne(boolean increment)
    {
        // The range is always recomputed from originalString, which the previous call left equal
        // to the buffer, so repeated calls chain correctly even after the string grows or shrinks.
        maxSize   = originalString.length() - 1;
        if (increment)
            operation = 1;
        else
            operation = -1;

        int index = maxSize;
        char ch;
        char nextChar;
        boolean complete = false;

        invalidStringIncrement = false;
        while ((index >= 0) && (!invalidStringIncrement) && (!complete))
        {
            ch = originalString.charAt(index);

            // Any character that is not a letter or digit ends the whole operation and leaves an
            // empty result, so callers such as ReplicatorIterator treat an empty string as "no
            // more values".
            if (!isLetterOrDigit(ch))
            {
                invalidStringIncrement = true;
                buffer.setLength(0);    // make the string blank
            }
            else
            {
                nextChar = ch;
                nextChar += operation;

                if (isLetterOrDigit(nextChar))
                {
                    // Only the character at index changes and no carry is needed. For example "a9"
                    // plus one gives "b0" after the '9' wraps, and "ab" plus one gives "ac".
                    complete = true;

                    // If the left-most character in the string becomes a 0, delete
                    // that leading 0.
                    if ((isDigit(nextChar)) && (index == 0) && (nextChar == '0'))
                        buffer.deleteCharAt(0);
                    else
                        buffer.setCharAt(index, nextChar);
                }
                else
                    complete = handleWrapAround(index, ch);
            } // end if/else

            // The next position to the left must see this step's result; a wrap writes the reset
            // character here and the loop then carries into the left neighbour.
            originalString = buffer.toString();
            index--;
        } // end while
    } // end of incrementOne()

    /**
     * This handles the rollover from 'z' to 'a', for example.
     * This also handles the rollover from '9' to '0', for example.
     * If this IncrementString is at the end of the string then a new character or digit
     * will be inserted at the string as needed.
     *
     * We return false if the string needs to continue to be processed.
     * We return true if the string should be considered complete.
     * @param index int
     * @param ch char
     * @return boolean
     */
    private boolean handleWrapAround(int index, char ch)
    {
        if (operation > 0)
            return handleIncreasingCharacter(index, ch);
        else
            return handleDecreasingCharacter(index, ch);
    } // end of handleWrapAround()

    private boolean handleIncreasingCharacter(int index, char ch)
    {
        boolean complete = false;
        char    nextChar=' ';

        // If this is not a valid character to work with then return.
        // This assumes that this incrementing method will continue on at each string position
        // until it finally returns true.
        if ((index > maxSize) || (!isLetterOrDigit(ch)))
        {
            invalidStringIncrement = true;
            return true;
        } // end if

        // At this point we can assume we are working with a valid position.
        if (isDigit(ch))
            nextChar = '0';
        else
        {
            if (isUpperCase(ch))
                nextChar = 'A';
            else
                nextChar = 'a';
        } // end if/else

        // At this point, nextChar is the (lower case/upper case/zero) version of the initial ch char
        nextChar += operation;      // move up (or down) one character space
        // The add and the subtract cancel out, so nextChar is left as the reset character, '0',
        // 'A' or 'a'.
        --nextChar;                 // Go back one character space

        buffer.setCharAt(index, nextChar);

        if (index == 0)
        {
            // At this point we know that the character is at 0 and we're wrapping around.
            // That means we need a carry to the left. Add the character making nextChar the (lower
            // case/upper case/one) version of the initial ch char.
            if (isDigit(ch))
                nextChar = '1';
            else
            {
                if (isUpperCase(ch))
                    nextChar = 'A';
                else
                    nextChar = 'a';
            } // end if/else

            // Carry out of the leftmost position lengthens the string. For example "99" gives "00"
            // and then "100", and "zz" gives "aaa".
            buffer.insert(0, nextChar);
            complete = true;
        } // end if

        return complete;
    } // end of handleIncreasingCharacter()

    private boolean handleDecreasingCharacter(int index, char ch)
    {
        boolean complete = false;
        char    nextChar=' ';

        // If this is not a valid character to work with then return.
        // This assumes that this incrementing method will continue on at each string position
        // until it finally returns true.
        if ((index > maxSize) || (!isLetterOrDigit(ch)))
        {
            invalidStringIncrement = true;
            return true;
        } // end if

        // At this point we can assume we are working with a valid position.
        if (isDigit(ch))
            nextChar = '9';
        else
        {
            if (isUpperCase(ch))
                nextChar = 'Z';
            else
                nextChar = 'z';
        } // end if/else

        // At this point, nextChar is the (upper case/lower case/'9') version of the initial ch char

        nextChar += operation;      // move down (or up) one character space
        // The add and the subtract cancel out here too, leaving the reset character '9', 'Z' or
        // 'z'.
        ++nextChar;                 // Go back one character space

        buffer.setCharAt(index, nextChar);

        if (index == 0)
        {
            // At this point we know that the character is at 0 and we're wrapping around.
            // That means we remove the left most character.
            buffer.deleteCharAt(0);
            complete = true;
        } // end if

        return complete;
    } // end of handleDecreasingCharacter()

} // end of class IncrementString
