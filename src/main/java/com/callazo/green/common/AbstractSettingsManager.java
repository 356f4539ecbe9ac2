/*
 * Keeps a namespaced subset of the shared settings.properties file in memory for subclasses, which
 * declare their keys at construction and use the protected typed accessors. loadConfig replaces
 * the in-memory values with those in the file. writeConfig re-reads the file, overlays the
 * in-memory values and writes it back, so entries of other namespaces survive. Encrypted values
 * pass through a reversible character transform.
 */
package com.callazo.green.common;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class AbstractSettingsManager {
    protected static final File SERVER_PROPERTIES =
            new File(CJProductDirectories.getProgramPropertiesDir(), "settings.properties");

    private final String namespace;

    private final Set<String> keys;

    private Map<String, String> settings;

    /**
     * Each key is stored with the namespace prefix, so namespace "net" and key "port" become
     * "net.port"; duplicate keys collapse in the set.
     */
    protected AbstractSettingsManager(String namespace, String...keys) {
        this.namespace = namespace;

        settings = new HashMap<String, String>(keys.length);
        this.keys = new HashSet<String>(keys.length);
        for(String key : keys) {
            this.keys.add(getExpandedKey(key));
        }
    }

    public void loadConfig() throws CJConfigurationException {
        loadProperties(readProperties());
    }

    public void loadConfigQuietly() {
        try {
            loadConfig();
        } catch (CJConfigurationException e) {
            CJProduct.logFault("Error loading settings", e);
        }
    }

    private Properties readProperties() throws CJConfigurationException {
        // A missing or unreadable file counts as empty, so loading leaves every key null and each
        // getter returns its default.
        if (!SERVER_PROPERTIES.canRead()) {
            return new Properties();
        }
        try {
            return PropertyFileUtils.loadPropertyFile(SERVER_PROPERTIES);
        } catch (IOException e) {
            throw new CJConfigurationException("Error loading " + SERVER_PROPERTIES.getAbsolutePath(), e);
        }
    }

    private void loadProperties(Properties properties) {
        // Declared keys absent from the file are stored as null; values a setter put under
        // undeclared keys are dropped here on the next load.
        settings.clear();
        for(String key : keys) {
            String value = properties.getProperty(key);
            settings.put(key, value);
        }
    }

    private void saveProperties(Properties properties) {
        for(Map.Entry<String, String> entry : settings.entrySet()) {
            // Null values are skipped, so they never remove an entry already in the file.
            if (entry.getValue() != null) {
                properties.setProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    public void writeConfig() throws CJConfigurationException {
        // Starting from the file's current contents keeps keys of other namespaces and undeclared
        // keys intact.
        Properties props = readProperties();
        saveProperties(props);

        // The parent directories and an empty file are created first so the update has a target on
        // the first write; their return values are ignored.
        try {
            //noinspection ResultOfMethodCallIgnored
            SERVER_PROPERTIES.getParentFile().mkdirs();
            //noinspection ResultOfMethodCallIgnored
            SERVER_PROPERTIES.createNewFile();
            PropertyFileUtils.updatePropertyFile(SERVER_PROPERTIES, props);
        } catch (IOException e) {
            throw new CJConfigurationException("Error writing " + SERVER_PROPERTIES.getAbsolutePath(), e);
        }
    }

    /**
     * Before loadConfig the map is empty, so every getter returns its default.
     */
    protected String getSetting(String key, String defaultValue) {
        final String val = settings.get(getExpandedKey(key));
        return val == null ? defaultValue : val;
    }

    protected void setSetting(String key, String value) {
        settings.put(getExpandedKey(key), value);
    }

    protected String getEncryptedSetting(String key, String defaultValue) {
        final String val = settings.get(getExpandedKey(key));
        return val == null ? defaultValue : decrypt(val);
    }

    protected void setEncryptedSetting(String key, String value) {
        // A null value stays null through the transform and is therefore not written by
        // writeConfig.
        settings.put(getExpandedKey(key), encrypt(value));
    }

    protected int getIntSetting(String key, int defaultValue) {
        final String val = settings.get(getExpandedKey(key));
        // A stored value that is not a decimal integer makes parseInt throw NumberFormatException
        // instead of falling back to the default.
        return val == null ? defaultValue : Integer.parseInt(val);
    }

    protected void setIntSetting(String key, int value) {
        settings.put(getExpandedKey(key), String.valueOf(value));
    }

    protected boolean getBooleanSetting(String key, boolean defaultValue) {
        final String val = settings.get(getExpandedKey(key));
        // Any stored text other than "true", in any letter case, reads as false.
        return val == null ? defaultValue : Boolean.valueOf(val);
    }

    protected void setBooleanSetting(String key, boolean value) {
        settings.put(getExpandedKey(key), String.valueOf(value));
    }

    private String getExpandedKey(String key) {
        return namespace + "." + key;
    }

    /**
     * Routine for deciphering text that has been ciphered by the encrypt method.
     *
     * @param val the text to decipher
     * @return the original text before it was ciphered
     */
    private static String decrypt(String val) {
        if (val == null) return val;
        int size = val.length();
        StringBuffer conVal = new StringBuffer();

        // For each character in the string XOR it with mask number 4 and place
        // the result one at a time in the decrypted return value.
        for (int i = 0; i < size; i++) {
            int current = val.charAt(i);
            current ^= 4;
            conVal.append((char) current);
        }

        // reverse the string and return it
        return conVal.reverse().toString();
    }

    /**
     * XOR with 4 and reversal each undo themselves, so one routine both ciphers and deciphers:
     * "ab" becomes "ef" ('a' 97 to 'e' 101, 'b' 98 to 'f' 102) and then "fe" after reversal, and
     * "fe" turns back into "ab".
     */
    private static String encrypt(String val) {
        return decrypt(val);
    }

    /**
     * Exception Class for logging exceptions generated when performing CJ configuration operations.
     */
    public static class CJConfigurationException extends CJException {

        public CJConfigurationException(String msg) {
            super(msg);
        }

        public CJConfigurationException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
}
