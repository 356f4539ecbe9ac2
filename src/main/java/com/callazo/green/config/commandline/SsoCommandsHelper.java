/*
 * Reads and writes a system's SSO configuration, stored as AES-encrypted JSON in a single file
 * under that system's directory. Both public methods require a system name, initialise the
 * product, and confirm that the system directory exists before touching the file. Reading decodes
 * the file's bytes as UTF-8, decrypts them with the SSOCLIENT key and maps the JSON to
 * SsoConfigurationBean. Writing serialises the bean, encrypts it with the same key and replaces
 * the file. All members are static and share one ObjectMapper.
 */
package com.callazo.green.config.commandline;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.security.sso.SsoConfigurationBean;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class SsoCommandsHelper {

    /**
     * Path relative to one system's folder, so the full path is systemsDir, then the system name,
     * then webapp_data/ssoauthclient/datastore/SsoDataStore, joined with the platform separator.
     */
    private static final String SSO_DATASTORE_PATH =  "webapp_data" + File.separator + "ssoauthclient" +
            File.separator + "datastore" + File.separator + "SsoDataStore";

    public static final String HIDE_PRIVATE_KEY_STRING = "****This value is not displayed for security reasons. Contact your administrator.****";

    /**
     * One mapper serves both reading and writing. It is never reconfigured here, and a configured
     * ObjectMapper can be shared across threads.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    private SsoCommandsHelper() {
        // Prevent instantiation
    }
    /**
     * Returns the decoded bean or null. A missing name, system folder or datastore file throws
     * CJException. A read, decrypt or JSON failure is only printed and returns null, so callers
     * must handle both outcomes.
     */
    public static SsoConfigurationBean loadSsoConfigFromDatastore(String system) throws Exception {
        SsoConfigurationBean result = null;
        if (system == null || "".equals(system)) {
            throw new CJException("A system name must be provided.");
        } else {
            //to init CoreApp and some needed paths
            CoreApp.initCJProduct();
            if (!systemExists(system)) {
                throw new CJException("Error: System " + system + " not found");
            }
            String datastorePath = getSsoDatastorePath(system);

            if (datastorePath == null) {
                throw new CJException("Sso configuration not found for system " + system);
            }
            try (InputStream reader = new FileInputStream(datastorePath)) {
                byte[] encryptedBytes =  reader.readAllBytes();
                // Treats the file content as UTF-8 text, which matches how writeToDataStore writes
                // it.
                String decryptedString = PolicyUtils.AESdecrypt(new String(encryptedBytes, StandardCharsets.UTF_8), PolicyUtils.KeyType.SSOCLIENT);
                result = mapper.readValue(decryptedString, SsoConfigurationBean.class);
            } catch (Exception e) {
                System.out.println("Exception while reading SSO Datastore" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Returns the same bean it was given on success. Returns null when opening, serialising or
     * writing fails with an IOException, which includes Jackson processing errors; other
     * exceptions pass to the caller. The datastore file does not need to exist beforehand.
     */
    public static SsoConfigurationBean writeToDataStore(String system, SsoConfigurationBean jsonBean) throws Exception {
        SsoConfigurationBean result;
        if (system == null || "".equals(system)) {
            throw new CJException("A system name must be provided.");
        } else {
            //to init CoreApp and some needed paths
            CoreApp.initCJProduct();
            if (!systemExists(system)) {
                throw new CJException("Error: System " + system + " not found");
            }

            String dataStoreFilePath = getDataStoreFilePath(system);
            // FileUtils.openOutputStream creates any missing parent folders and truncates an
            // existing file, so the whole stored configuration is replaced.
            try (FileOutputStream os = FileUtils.openOutputStream(new File(dataStoreFilePath))) {
                String jsonString = mapper.writeValueAsString(jsonBean);
                String encryptedConfig = PolicyUtils.AESencrypt(jsonString, PolicyUtils.KeyType.SSOCLIENT);
                os.write(encryptedConfig.getBytes(StandardCharsets.UTF_8));
                result = jsonBean;
                return result;
            } catch (IOException e) {
                System.out.println("Exception while writing to datastore" + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Returns the full datastore path, or null when no file exists there yet.
     */
    private static String getSsoDatastorePath(String system) {
        String dataStoreFilePath = getDataStoreFilePath(system);
            File dataStoreFile = new File(dataStoreFilePath);

            if (!dataStoreFile.exists()) {
                return null;
            }
        return dataStoreFilePath;
    }

    private static String getDataStoreFilePath(String system) {
        return CJProductDirectories.getSystemsDir().getAbsolutePath() + File.separator + system +
                File.separator + SsoCommandsHelper.SSO_DATASTORE_PATH;
    }

    /**
     * Returns true for any existing entry with that name, even a plain file.
     */
    private static boolean systemExists(String system)
    {
        File file = new File(CJProductDirectories.getSystemsDir().getAbsolutePath() + File.separator + system);
        return (file.exists());
    }
}
