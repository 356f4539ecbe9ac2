/*
 * Holds three encryption-related flags, each starting false, that callers read and set
 * independently.
 */
package com.callazo.green.builder.foundation;

public class SharedSettings
{
	private boolean isOverrideTouchViewEncryption = false;
	private boolean isOverrideTouchViewEncryptionNoPrettyPrint = false;
	private boolean isForceTouchViewImageEncryption = false;

	public SharedSettings()
	{
	}

	public boolean isOverrideTouchViewEncryption()
	{
		return isOverrideTouchViewEncryption;
	}

	/**
	 * The Boolean argument is auto-unboxed into the boolean field, so passing null throws
	 * NullPointerException; the same holds for the other two setters.
	 */
	public void setOverrideTouchViewEncryption(Boolean overrideTouchViewEncryption)
	{
		isOverrideTouchViewEncryption = overrideTouchViewEncryption;
	}

	public boolean isForceTouchViewImageEncryption()
	{
		return isForceTouchViewImageEncryption;
	}

	public void setForceTouchViewImageEncryption(Boolean forceTouchViewImageEncryption)
	{
		isForceTouchViewImageEncryption = forceTouchViewImageEncryption;
	}

	public boolean isOverrideTouchViewEncryptionNoPrettyPrint()
	{
		return isOverrideTouchViewEncryptionNoPrettyPrint;
	}

	public void setOverrideTouchViewEncryptionNoPrettyPrint(Boolean overrideTouchViewEncryptionNoPrettyPrint)
	{
		isOverrideTouchViewEncryptionNoPrettyPrint = overrideTouchViewEncryptionNoPrettyPrint;
	}
}
