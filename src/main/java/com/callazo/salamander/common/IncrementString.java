package com.callazo.salamander.common;

import java.util.Iterator;
import java.util.Vector;

/*	To increment a string:
 *
 * 1. Create an instance of this object, using the 1 parameter constructor (String original value)
 * 2. Execute one of the following methods:
 *	a. incrementOne  -- This will increment the string by a value of 1
 *	b. incrementMany -- This will increment the string by a specied integer value
 *  c. toString      -- this will return the incremented or original value of the string
 *
*/
public class IncrementString
{
	/**
	 * Edits go into buffer while originalString is refreshed from it after every character so
	 * later steps see the changed text.
	 */
	private String originalString;
	private StringBuffer buffer;
	private int maxSize;
	private int operation;

	private boolean invalidStringIncrement = false;

	private IncrementString()
	{
		// intentionally empty
	}
	
	public IncrementString(String original)
	{
		this.originalString = original;
		buffer = new StringBuffer(original);
	}
	
	public IncrementString(String original, boolean increasing)
	{
		this.originalString = original;
		this.buffer = new StringBuffer(original);
		incrementOne(increasing);
	}
	
	public IncrementString(String original, boolean increasing, int timesToIncrement)
	{
		this.originalString = original;
		this.buffer = new StringBuffer(original);
		// Steps timesToIncrement times in the direction given by the flag.
		for(int i = 0; i < timesToIncrement; i++)
			incrementOne(increasing);
	}
	
	public String toString()
	{
		return buffer.toString();
	}
	
	/**
	 * Replaces every occurrence and resumes searching right after each inserted replacement, for
	 * example ("aXbX", "X", "YY") gives "aYYbYY".
	 */
	public static String stringReplace(String original, String targetSubstring, String replacementSubstring)
	{
		if(original.length()==0 || targetSubstring.length()==0) {
			return original;
		}
		
		String newString = "";
		int indexPosition = 0;
		
		do {
			indexPosition = original.indexOf(targetSubstring, indexPosition);
			if(indexPosition != -1) {
				newString = original.substring(0, indexPosition);
				newString += replacementSubstring;
				newString += original.substring(indexPosition + targetSubstring.length());
				indexPosition += replacementSubstring.length();
				original = newString;
			}
		}while(indexPosition != -1);
		
		return original;
	}
	
	/**
	 * this method will search an original string for the occurrences of a specified substring
	 * @return	Vector Vector of Integers representing the indices (begin index inclusive) of the matching substrings
	 */
	public static Vector getSubstringOccurrences(String original, String substring)
	{
		Vector matchesIndexVector = new Vector();
		
		int startIndex = 0;
		int endIndex = 0;
		
		do {
			// Matches do not overlap: searching "aaaa" for "aa" gives indices 0 and 2.
			endIndex = original.indexOf(substring, startIndex);
			if(endIndex != -1) {
				matchesIndexVector.add(Integer.valueOf(endIndex));
				startIndex = endIndex + substring.length();
			}
		}while(endIndex != -1);
	
		return matchesIndexVector;
	
	}
	
	/**
	 * Inserts at indices in list order without adjusting later ones, so each insert shifts the
	 * text that later indices point into.
	 */
	public static String insertSubstringAtIndices(String original, String substringToInsert, Vector indices)
	{
		Iterator iterator = indices.iterator();
		StringBuffer buffer = new StringBuffer(original);
		
		while(iterator.hasNext()) {
			Integer index = (Integer) iterator.next();
			buffer.insert(index.intValue(), substringToInsert);
		}
		return buffer.toString();
	}
	
	
	/*
	 *  this method is responsible for incrementing the string by a given value
	 */
	public void incrementMany(int incrementAmount)
	{
		// Zero, negative amounts and empty strings leave the value unchanged.
		if(originalString.length() > 0 && incrementAmount > 0) {
		
			int positiveNumber = Math.abs(incrementAmount);
				
			boolean positiveIncrement = (incrementAmount > 0) ? true : false;
			
			for(int i = 0; i < positiveNumber; i++)
				incrementOne(positiveIncrement);
		}		
	}
	
	/**
	 * Steps the last letter or digit by one, carrying leftward on overflow, for example "A9" to
	 * "B0", "Az" to "Ba" and "99" to "100"; any non-alphanumeric character empties the result.
	 */
	public void incrementOne(boolean positiveIncrement)
	{
		maxSize = originalString.length()-1;
	
		if(positiveIncrement)
			operation = 1;
		else
			operation = -1;

		//Loop thru each character in the string from right to left
		boolean complete = false;
		invalidStringIncrement = false;
		for(int i=maxSize; i>=0 && !invalidStringIncrement && !complete; i--) {
		
			char c = originalString.charAt(i);
			
			//if the character is not an alpha or numeric character, then we need
			//to leave the string as is.
			if(!Character.isLetterOrDigit(c)) {
				invalidStringIncrement = true;
				// Clearing the buffer means toString returns an empty string after an invalid
				// increment.
				buffer.setLength(0); //This will stop anything from being appeneded to the StringBuffer
			}
			else {
				//Get the next character
				char nextChar = c;
				nextChar = (char) (nextChar + operation);
				
				//if the next character loops to a non-alphanumerical value, then we
				//need to handle the wrap-around
				if(Character.isLetterOrDigit(nextChar)) {
					complete = true;
					// Decrementing a leading '1' to '0' drops it, so "10" becomes "9" rather than
					// "09".
					if(Character.isDigit(nextChar) && i==0 && nextChar=='0')
						buffer.deleteCharAt(0);
					else
						buffer.setCharAt(i, nextChar);
				}
				else {
					complete = handleWrapAround(i, c);
				}
			}
			originalString = buffer.toString();
		}
	}
		

	
	private boolean handleWrapAround(int characterIndex, char currentChar)
	{
		if(operation > 0)
			return handleIncreasingCharacter(characterIndex, currentChar);
		else
			return handleDecreasingCharacter(characterIndex, currentChar);
	}
	
	/**
	 * Resets the overflowing character to the lowest of its class ('0', 'A' or 'a') and, at the
	 * leftmost position, prepends '1', 'A' or 'a' to lengthen the string; returning false carries
	 * into the next character to the left.
	 */
	private boolean handleIncreasingCharacter(int characterIndex, char currentChar)
	{
		if(characterIndex <= maxSize && Character.isLetterOrDigit(currentChar)) {

			boolean complete = false;
			
			char lastCharValue;
			if(Character.isDigit(currentChar))
				lastCharValue = '0';
			else if(Character.isUpperCase(currentChar))
				lastCharValue = 'A';
			else
				lastCharValue = 'a';
			
			lastCharValue = (char) (lastCharValue + operation);
			lastCharValue = (char) (lastCharValue - 1);
			buffer.setCharAt(characterIndex, lastCharValue);
			
			//Check to see if we're at the end
			if(characterIndex == 0) {
				//Find out if this is a digit
				char next;
				if(Character.isDigit(currentChar))
					next = '1';
				else if(Character.isUpperCase(currentChar))
					next = 'A';
				else
					next = 'a';
					
				buffer.insert(0, next);
				complete = true;
			}
			return complete;
		}
		else {
			//The character is non-alpha, so we need to stop this string update.
			invalidStringIncrement = true;
			return true;
		}
	}

	/**
	 * Resets the underflowing character to the highest of its class ('9', 'Z' or 'z'); at the
	 * leftmost position it is removed instead, so "A" decremented becomes empty and "Aa" becomes
	 * "z".
	 */
	private boolean handleDecreasingCharacter(int characterIndex, char currentChar)
	{
		if(characterIndex <= maxSize && Character.isLetterOrDigit(currentChar)) {

			boolean complete = false;
			
			char startCharValue;
			if(Character.isDigit(currentChar))
				startCharValue = '9';
			else if(Character.isUpperCase(currentChar))
				startCharValue = 'Z';
			else
				startCharValue = 'z';
			
			startCharValue = (char) (startCharValue + operation);
			startCharValue = (char) (startCharValue + 1);
			buffer.setCharAt(characterIndex, startCharValue);
			
			//Check to see if we're at the end
			if(characterIndex == 0) {
				buffer.deleteCharAt(0);
				
				complete = true;
			}
			return complete;
		}
		else {
			//The character is non-alpha, so we need to stop this string update.
			invalidStringIncrement = true;
			return true;
		}
	}

}
