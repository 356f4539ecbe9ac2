/*
 * Holds fixed keystore settings for KeystoreInfo and fills those not given from defaults: a PKCS12
 * type, 90 valid days, a default distinguished name and a key algorithm chosen from configuration.
 * All values are kept as strings, including the day count.
 */
package com.callazo.green.comm.bacnetsc.api.tools;

import com.callazo.green.commbase.api.CommEnvironment;

public class KeystoreInfoDefault implements KeystoreInfo {
    private static final String STORE_TYPE = "pkcs12";
    private static final String VALID_DAYS = "90";
    private static final String WEBSOCKET_DNAME = "CN=BACnet SC,OU=N/A,O=BACnet,L=Atlanta,S=GA,C=US";
    /**
     * Read once when the class loads: the certificate.useec property, true by default, gives "EC",
     * and false gives "RSA"; later property changes have no effect.
     */
    private static final String DEFAULT_ALGORITHM = CommEnvironment.getBoolProperty("certificate.useec", true) ? "EC" : "RSA";

    private final String fileName;
    private final String ksPassword;
    private final String alias;
    private final String validDays;
    private final String type;
    private final String dname;
    private final String algorithmKey;

    /**
     * Uses the default lifetime, distinguished name and algorithm, so only file, password and
     * alias vary.
     */
    public KeystoreInfoDefault(String name, String password, String alias) {
        this(name, password, alias, VALID_DAYS, WEBSOCKET_DNAME, DEFAULT_ALGORITHM);
    }

    public KeystoreInfoDefault(String name, String password, String alias, String dname) {
        this(name, password, alias, VALID_DAYS, dname, DEFAULT_ALGORITHM);
    }

    public KeystoreInfoDefault(String name, String password, String alias, String validDays, String dname, String algorithmKey) {
        fileName = name;
        ksPassword = password;
        this.alias = alias;
        // Set here in every case; no constructor accepts another store type.
        type = STORE_TYPE;
        this.validDays = validDays;
        this.dname = dname;
        this.algorithmKey = algorithmKey;
    }

    @Override
    public String getFileWithPath() {
            return fileName;
    }

    @Override
    public String getKsPassword() {
        return ksPassword;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getValidDays() {
        return validDays;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getDname() {
        return dname;
    }

    @Override
    public String getAlgorithmKey() {
        return algorithmKey;
    }
}
