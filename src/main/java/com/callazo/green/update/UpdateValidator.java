/*
 * Callback that checks a properties file, rejecting via UpdateException.
 */
package com.callazo.green.update;

import java.io.File;

public interface UpdateValidator
{
    public void validate(File propertiesFile) throws UpdateException;

}
