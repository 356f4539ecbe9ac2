package com.callazo.green.toolscommon.utility.foundation;

import com.callazo.green.common.CJIO;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

public class ReferenceNameValidator<SiblingValidatorData>
{
	/**
	 * Instances that can be told to allow "Global" Reference Names can use this character for Global Reference Names
	 */
	public static final char GLOBAL_REFERENCE_NAME_CHARACTER = '#';

	/**
	 * Instances that can be told to allow "Global" Reference Names can use this character for Global Reference Names
	 */
	protected static final String GLOBAL_REFERENCE_NAME_CHARACTER_STRING = new String(new char[]{GLOBAL_REFERENCE_NAME_CHARACTER});

	/**
	 * Certain special characters (other than [0-9] and [a-z]) are allowed in reference names
	 */
	protected static final String VALID_CHARACTERS_REFERENCE_NAME = "_-" + GLOBAL_REFERENCE_NAME_CHARACTER_STRING;

	/**
	 * Maximum allowed length of a reference name
	 */
	protected static final int REFERENCE_NAME_MAXIMUM_LENGTH = 60;

	/**
	 * Reserved reference names
	 */
	protected static final String[] RESERVED_REFERENCE_NAMES = {"program", "phantom"};

	/**
	 * Field name to call the field being checked
	 */
	private String fieldName;

	/**
	 * Indicates whether global reference names are allowed '#fooValue'
	 */
	private boolean allowsGlobalReferenceNames;

	/**
	 * Creates a reference name validator for the given field.
	 *
	 * @param fieldName                the name of the field being checked
	 * @param allowsGlobalReferenceNames whether this field allows global reference names
	 */
	public ReferenceNameValidator(String fieldName, boolean allowsGlobalReferenceNames)
	{
		this.fieldName = fieldName;
		this.allowsGlobalReferenceNames = allowsGlobalReferenceNames;
	}

	/**
	 * Determines whether single character is allowed in a reference name
	 *
	 * @param ch the test character
	 * @return true if this character is allowed in the reference name, false if it is not
	 */
	public boolean isValidCharacter(char ch)
	{
		if (ch == ' ')
			return false;
		else if (Character.isLetter(ch))
			return true;
		else if (Character.isDigit(ch))
			return true;
		else if (getValidSymbolCharacters().indexOf(ch) != -1)
			return true;
		else
			return false;
	}

	/**
	 * Gets invalid characters allowed by Reference Names above and beyond letters and numbers
	 *
	 * @return invalid characters allowed by Reference Names
	 */
	protected String getValidSymbolCharacters()
	{
		return VALID_CHARACTERS_REFERENCE_NAME;
	}

	/**
	 * @param referenceName
	 * @return a FATAL editor field-error if the reference name has any invalid content, or a NORMAL editor field-error otherwise
	 *         Null if no problems were found
	 */
	public EditorFieldError validateReferenceNameContent(String referenceName)
	{
		/*
		 * validate length restrictions
		 */
		EditorFieldError fieldError = validateReferenceNameLength(referenceName);
		if (fieldError != null)
			return fieldError;

		// Safe only because the length check above has already rejected null and empty names, so
		// charAt(0) exists.
		if (Character.isDigit(referenceName.charAt(0)))
		{
			fieldError = new BasicEditorFieldError("The " + getFieldName() + " cannot start with digits.", ErrorLevel.Fatal);
		}

		if (fieldError == null)
		{
			/*
			 * validate global reference name content
			 */
			if (allowsGlobalReferenceNames())
			{
				// Searching from index 1 lets a single leading '#' mark a global name while
				// rejecting any later '#'.
				if (referenceName.indexOf(GLOBAL_REFERENCE_NAME_CHARACTER_STRING, 1) != -1)
				{
					fieldError = new BasicEditorFieldError("'" + GLOBAL_REFERENCE_NAME_CHARACTER_STRING + "' is only allowed as the first character to indicate global " + getFieldName() + ".", ErrorLevel.Fatal);
				}

				// A lone "#" passes the check above, so it needs its own rejection; this error is
				// built without a Fatal level.
				if (referenceName.equals(GLOBAL_REFERENCE_NAME_CHARACTER_STRING))
				{
					fieldError = new BasicEditorFieldError("A reference name cannot be only '" + GLOBAL_REFERENCE_NAME_CHARACTER_STRING + "'");
				}
			}
			else
			{
				// Without global names allowed, '#' is rejected here with a message that does not
				// mention pound signs, even though it is in the symbol list.
				if (referenceName.indexOf(GLOBAL_REFERENCE_NAME_CHARACTER_STRING) != -1)
				{
					fieldError = new BasicEditorFieldError("Invalid characters. Only lower-case alphanumeric characters, underscores, and dashes are allowed.", ErrorLevel.Fatal);
				}
			}

			/*
			 * validate all characters allowed
			 */
			if (fieldError == null)
			{
				// Runs only after the '#' placement rules, so at this point any '#' is a valid
				// leading global marker.
				if (!CJIO.doOnlyLegalCharactersExistInString(referenceName, getValidSymbolCharacters(), true, true, true))
				{
					if (allowsGlobalReferenceNames())
					{
						fieldError = new BasicEditorFieldError("Invalid characters. Only lower-case alphanumeric characters, underscores, dashes, and pound signs are allowed.", ErrorLevel.Fatal);
					}
					else
					{
						fieldError = new BasicEditorFieldError("Invalid characters. Only lower-case alphanumeric characters, underscores, and dashes are allowed.", ErrorLevel.Fatal);
					}
				}

				if (fieldError == null)
				{
					// Upper-case letters are reported last, and this error has no Fatal level, so
					// a name can fail here yet differ in severity from the checks above.
					if (!areAllCharactersLowerCase(referenceName))
					{
						fieldError = new BasicEditorFieldError("All characters must be lower-case.");
					}
				}
			}
		}

		return fieldError;
	}

	/**
	 * @param referenceName
	 * @return the fatal editor field-error if the reference name violates length restrictions, or null if okay
	 */
	protected EditorFieldError validateReferenceNameLength(String referenceName)
	{
		// Null and empty names get the same "required" error; callers depend on this check running
		// before any charAt(0).
		if (referenceName == null || referenceName.length() == 0)
		{
			return new BasicEditorFieldError("The " + getFieldName() + " is a required field.", ErrorLevel.Fatal);
		}

		int maximumAllowedCharacters = getMaximumAllowedCharacters();
		if (referenceName.length() > maximumAllowedCharacters)
		{
			// With the maximum of 60, a 63-character name reports "3 characters too long"; an
			// overage of 1 gets the singular wording.
			int overage = referenceName.length() - maximumAllowedCharacters;
			if (overage == 1)
			{
				return new BasicEditorFieldError("The " + getFieldName() + " must be " + maximumAllowedCharacters + " characters or less. This is 1 character too long.", ErrorLevel.Fatal);
			}
			else
			{
				return new BasicEditorFieldError("The " + getFieldName() + " must be " + maximumAllowedCharacters + " characters or less. This is " + overage + " characters too long.", ErrorLevel.Fatal);
			}
		}

		return null;
	}

	public int getMaximumAllowedCharacters()
	{
		return REFERENCE_NAME_MAXIMUM_LENGTH;
	}

	/**
	 * @param referenceName
	 * @param siblingValidatorData
	 * @return a FATAL editor field-error if the reference name has any invalid content, or a NORMAL editor field-error otherwise
	 *         Null if no problems were found
	 */
	public EditorFieldError validateReferenceNameFully(String referenceName, SiblingValidatorData siblingValidatorData)
	{
		EditorFieldError fieldError = validateReferenceNameContent(referenceName);
		if (fieldError != null)
			return fieldError;

		// Compared ignoring case, so "Program" is reserved too, although content validation has
		// already required lower case.
		if (isReservedWebCrtlWord(referenceName))
		{
			return new BasicEditorFieldError("\"{0}\" is a reserved word and cannot be used as a " + getFieldName() + ".", ErrorLevel.Fatal, referenceName);
		}

		// The global flag comes from the leading '#', which content validation has already limited
		// to the first position.
		boolean isGlobal = referenceName.startsWith(GLOBAL_REFERENCE_NAME_CHARACTER_STRING);
		fieldError = validateAmoungSiblings(referenceName, siblingValidatorData, isGlobal);
		if (fieldError != null)
			return fieldError;

		return null;
	}

	/**
	 * @return the field name being validated
	 */
	protected String getFieldName()
	{
		return fieldName;
	}

	protected boolean allowsGlobalReferenceNames()
	{
		return allowsGlobalReferenceNames;
	}

	/**
	 * Subclasses should override this method if there are fields within the context of about which this fields needs to lookup.  For example consider a Tool Parameter:
	 * <UL>
	 * <LI> If the tool parameter is in a pool list, reference names  of the other parameters will be checked for duplicates
	 * </UL>
	 * <p/>
	 * Note that in certain contexts, this class ignores these checks by never calling this method.
	 * <p/>
	 * This method should be included in subclasses validateReferenceNameFully method.
	 *
	 * @param referenceName        the name to check
	 * @param siblingObject        object with other items needed to run a proper check, the contents of which are defined by implementing class
	 * @param isGloballyDefined    indicates if this field is globally defined
	 * @return a FATAL editor field-error if the reference name has any invalid content amoung the siblings, or a NORMAL editor field-error otherwise
	 *         Null if no problems were found
	 */
	public EditorFieldError validateAmoungSiblings(String referenceName, SiblingValidatorData siblingObject, boolean isGloballyDefined)
	{
		// nothing to check in the base class ...
		return null;
	}

	/**
	 * @param referenceName
	 * @return true if the reference name is defined in the webCRTL, false if not
	 */
	private boolean isReservedWebCrtlWord(String referenceName)
	{
		for (int ii = 0; ii < RESERVED_REFERENCE_NAMES.length; ii++)
		{
			if (referenceName.equalsIgnoreCase(RESERVED_REFERENCE_NAMES[ii]))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * @param referenceName
	 * @return true if this name contains all lower-case characters
	 */
	public boolean areAllCharactersLowerCase(String referenceName)
	{
		for (int ii = 0; ii < referenceName.length(); ii++)
		{
			char ch = referenceName.charAt(ii);
			if (Character.isLetter(ch) && !Character.isLowerCase(ch))
				return false;
		}

		return true;
	}

	/**
	 * Subclasses should override this method for custom generator
	 *
	 * @param text                   text used to generate name
	 * @param isGlobalReferenceName  true to generate a global reference name, false otherwise
	 * @return                       generated reference name
	 */
	public String generateReferenceNameBasedOnText(String text, boolean isGlobalReferenceName)
	{
		// A global name is generated only when the caller asks for one and this validator allows
		// global names.
		isGlobalReferenceName = isGlobalReferenceName && allowsGlobalReferenceNames;
		ReferenceNameGenerator generator = new ReferenceNameGenerator( text, isGlobalReferenceName );
		return generator.generate();
	}
}
