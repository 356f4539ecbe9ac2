package com.callazo.green.builder.foundation.serialization.views.bacview.compiler;

import java.io.DataOutputStream;

/**
 * An object contained in a HTML page.<br>
 * These are used during parsing to store data before it is ready to write to disk.
**/
public interface CompilerObject {
	/**
	* Returns the size of the object in bytes.
	* Includes implied values such as byte length required for strings, returns total size of this object and objects contained by this one.
	*/
	public int getSize();
	/**
	* Writes this object to disk.
	* dataSize is the position of this object relative to the start of the data.
	*/
	public void write(DataOutputStream data, int dataSize);
}
