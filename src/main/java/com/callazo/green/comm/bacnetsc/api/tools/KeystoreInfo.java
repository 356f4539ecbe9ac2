/*
 * Describes a keystore by file, password, alias, validity days, store type, distinguished name and
 * key algorithm.
 */
package com.callazo.green.comm.bacnetsc.api.tools;

public interface KeystoreInfo {
    String getFileWithPath();

    String getKsPassword();

    String getAlias();

    String getValidDays();

    String getType();

    String getDname();

    String getAlgorithmKey();
}
