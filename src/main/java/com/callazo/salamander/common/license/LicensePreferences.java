package com.callazo.salamander.common.license;

import com.callazo.salamander.foundation.connection.SalConnectionException;

import java.util.List;

/**
 * The licence side of a SAL connection: the SAL libraries the licence allows to be opened.
 */
public interface LicensePreferences {

    /**
     * @return the names of the SAL libraries the licence supports
     * @throws SalConnectionException when the licence names no libraries
     */
    List<String> getSupportedLibraries() throws SalConnectionException;
}
