/*
 * Declares what every bundle offers: named entry access, permission checks, encrypted permission
 * strings, signature validity and closing.
 */
package com.callazo.green.common.foundation.bundle;

import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.Source;

import java.io.Closeable;

public interface Bundle extends Closeable, Source
{
	EntryInputStreamInfo getEntry(String entryName);

	boolean isPermitted(PermissionsType permissionsType);

	@SuppressWarnings("UnusedDeclaration")
	String getPermissionsAsEncryptedString();
	
	void setPermissionsFromEncryptedString(String permissions);

	boolean isValid();

	/**
	 * close is redeclared without Closeable's IOException, so callers need no try/catch.
	 */
	@Override
	void close();
}
