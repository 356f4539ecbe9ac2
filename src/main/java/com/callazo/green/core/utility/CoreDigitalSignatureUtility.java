/*
 * Finds signature files stored per operator under the product's system directory. getPfxFileFolder
 * builds the base folder from CoreProduct.getSystemDir(), and doesFileExists looks in that
 * folder's subfolder named after the operator login for any file ending in ".pfx". Any exception
 * during that scan is traced and reported as false.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.main.CoreProduct;

import java.io.File;

public class CoreDigitalSignatureUtility
{
    private final static CJTrace trace = new CJTrace(CoreDigitalSignatureUtility.class);
    public static final String PFX_FILE_FOLDER = "/life_sciences/digital_signature_files";
    public static final String PFX_EXTENSION = ".pfx";

    public static File getPfxFileFolder()
    {
        File pfxFileFolderPath =  new File(CoreProduct.getSystemDir(), PFX_FILE_FOLDER);
        return pfxFileFolderPath;
    }

    public static boolean doesFileExists(String operatorLoginName){
        // The name must be non-null, because this check runs outside the try; a blank name such as
        // "  " returns false without touching the disk.
        if(operatorLoginName.isBlank())
        {
            return false;
        }
        boolean doesFileExists = false;
        try{
            File digitalSignatureDirectory = new File(getPfxFileFolder(), operatorLoginName);
            if(digitalSignatureDirectory.exists()){
                // If the path exists but is a plain file, listFiles returns null and the loop
                // throws; the catch below traces that and the method returns false.
                for (File file : digitalSignatureDirectory.listFiles()) {
                    if (file.getName().endsWith(PFX_EXTENSION)) {
                        doesFileExists = true;
                        break;
                    }
                }
            }
        }catch(Exception ex){
            trace.error("doesFileExists failed unexpectedly", ex);
        }

        return doesFileExists;
    }
}
