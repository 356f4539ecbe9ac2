/*
 * Attaches a license to an extension while it is checked. performCheck records the license id,
 * then looks for a Base64-encoded license in an environment variable mapped from that id, and
 * falls back to a "<id>.license" file under the program data directory. Both paths decode the
 * bytes through LicenseProcessor, using an authority chosen by add-on versus built-in, and load
 * the result as Properties. A license is accepted only when its "license.id" equals the configured
 * id. The static name maps are read only by getLicenseEnvVariableName, and the static block leaves
 * LICENSED_ADDONS empty.
 */
package com.callazo.green.extensionsupport.impl.check;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.impl.BaseExtensionImpl;
import com.callazo.green.security.Authority;
import com.callazo.green.security.license.LicenseProcessor;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class LicenseFileCheck implements Check
{
    private static final String ADDON_LICENSE_PATH= "licenses/addons";
    private static final String BUILTIN_LICENSE_PATH= "licenses/builtins";
    private static final String LICENSE_EXT= ".license";
    private static final String ACXELERATE_BUILTIN_LICENSE_PROPERTIES = "ACXELERATE_BUILTIN_LICENSE_PROPERTIES";
    /**
     * Maps a license id to the name of the environment variable that may carry its encoded
     * license; the static block fills the built-in map.
     */
    private static Map<String, String> LICENSED_BUILTINS = new HashMap<>();
    private static Map<String, String> LICENSED_ADDONS;
    static{
        LICENSED_BUILTINS.put("acxelerate",ACXELERATE_BUILTIN_LICENSE_PROPERTIES);
        LICENSED_ADDONS = new HashMap<>();
    }
    private final String licenseId;
    /**
     * When true, a missing add-on license file is tolerated instead of failing the check.
     */
    private final boolean optional;

    public LicenseFileCheck(String licenseId, boolean optional)
    {
        this.licenseId = licenseId;
        this.optional = optional;
    }

    @Override
    public void performCheck(BaseExtensionImpl extension) throws Exception
    {
        // The id is recorded before any loading, so it stays set on the extension even when
        // loading then throws.
        extension.setLicenseId(licenseId);

        boolean isAddon= extension.getType() == Extension.Type.addon;

        String encodedLicense = getLicensePropertiesEnv(isAddon);
        // An unset variable and one set to an empty string both fall back to the file, since
        // getLicensePropertiesEnv returns "" in both cases.
        if (encodedLicense != null && !encodedLicense.isEmpty()){
            loadLicenseFromEnv(extension,isAddon, encodedLicense);
        }else {
            loadLicenseFromFile(extension, isAddon);
        }
    }
    
    private void loadLicenseFromFile(BaseExtensionImpl extension, boolean isAddon) throws Exception{
        File licenseDir = new File(CJProductDirectories.getProgramDataDir(), isAddon ? ADDON_LICENSE_PATH : BUILTIN_LICENSE_PATH);
        File licenseFile = new File(licenseDir, licenseId + LICENSE_EXT);

        // A missing file fails the check only for a required add-on; for a built-in or an optional
        // add-on the method returns without setting license properties.
        if (!licenseFile.exists())
        {
            if (isAddon && !optional)
                throw new Exception("Missing license file (" + licenseFile.getName() + ")");
        }
        else
        {
            try
            {
                Properties licenseProps = new Properties();
                if (isAddon){
                    licenseProps.load(LicenseProcessor.getInstance().decode(licenseFile, 1, 1, Authority.ADDON_LICENSE));
                }else {
                    licenseProps.load(LicenseProcessor.getInstance().decode(licenseFile, 1, 1, Authority.BUILTIN_LICENSE));
                }

                String propLicenseId = licenseProps.getProperty("license.id");
                // This Exception is not one of the caught types, so it leaves with the "Invalid
                // license file" message rather than the corrupt-file one.
                if (propLicenseId == null || !propLicenseId.equals(licenseId))
                    throw new Exception("Invalid license file (" + licenseFile.getName() + ")");

                extension.setLicenseProperties(licenseProps);
            }
            catch (IOException | GeneralSecurityException ioException)
            {
                throw new Exception("Invalid or corrupt license file (" + licenseFile.getName() + ")");
            }
        }
    }

    private void loadLicenseFromEnv(BaseExtensionImpl extension, boolean isAddon, String encodedLicense)throws Exception{
        try
        {
            Properties licenseProps = new Properties();
            // Malformed Base64 raises IllegalArgumentException, which the catch below turns into
            // the corrupt-license exception; an id mismatch below is not caught and keeps its own
            // message.
            byte[] decodedBytes = Base64.getDecoder().decode(encodedLicense);
            if (isAddon){
                licenseProps.load(LicenseProcessor.getInstance().decode(decodedBytes, 1, 1, Authority.ADDON_LICENSE));
            }else {
                licenseProps.load(LicenseProcessor.getInstance().decode(decodedBytes, 1, 1, Authority.BUILTIN_LICENSE));
            }

            String propLicenseId = licenseProps.getProperty("license.id");
            if (propLicenseId == null || !propLicenseId.equals(licenseId))
                throw new Exception("Invalid license from env variable for: " + licenseId);

            extension.setLicenseProperties(licenseProps);
        }
        catch (IllegalArgumentException | IOException | GeneralSecurityException e)
        {
            // Built-in failures are also printed to standard output before the exception is
            // thrown.
            if(!isAddon){
                System.out.println("Invalid or corrupt license from env variable for: " + licenseId);
            }
            throw new Exception("Invalid or corrupt license from env variable for: " + licenseId);
        }
    }

    private String getLicensePropertiesEnv(boolean isAddon)
    {
        String licenseEnvVariable= "";
        String licenseEnvVariableName = getLicenseEnvVariableName(isAddon);
        if(licenseEnvVariableName!= null && !licenseEnvVariableName.isEmpty() && System.getenv(licenseEnvVariableName) != null){
            licenseEnvVariable = System.getenv(licenseEnvVariableName);
        }
        return licenseEnvVariable;
    }

    private String getLicenseEnvVariableName(boolean isAddon){
        String licenseEnvVariableName= "";
        // An add-on id absent from the add-on map still falls through to the built-in map lookup.
        if(isAddon && LICENSED_ADDONS.containsKey(licenseId)){
            licenseEnvVariableName= LICENSED_ADDONS.get(licenseId);
        }else if( LICENSED_BUILTINS.containsKey(licenseId)) {
            licenseEnvVariableName = LICENSED_BUILTINS.get(licenseId);
        }
        return licenseEnvVariableName;
    }
}
