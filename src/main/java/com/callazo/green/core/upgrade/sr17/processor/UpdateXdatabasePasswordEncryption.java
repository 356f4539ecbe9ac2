/*
 * Re-encrypts the stored password of every external database connection info file from PBE to
 * AES128, using the XDATABASE key type. The files come from the utility's search, not from the
 * node passed to execute. Each file is read, converted and saved back in turn.
 */
package com.callazo.green.core.upgrade.sr17.processor;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.xdatabase.DatabaseConnectionInfoFile;
import com.callazo.green.xdatabase.XDatabaseUtility;

import java.io.IOException;
import java.util.List;

public class UpdateXdatabasePasswordEncryption implements Processor
{
    @Override
    public void execute(CoreNode node)
    {
        List<DatabaseConnectionInfoFile> infoFiles = XDatabaseUtility.getXDatabaseUtility().findAllDatabaseConnectionInfoFiles();

        for (DatabaseConnectionInfoFile infoFile : infoFiles)
        {
            try
            {
                DatabaseConnectionInfo info = infoFile.read(true);
                String rawpassword = info.getPasswd();

                // Files without a password are skipped and are not rewritten.
                if (rawpassword == null || rawpassword.isEmpty())
                    continue;

                String result = PolicyUtils.passwordConvert(rawpassword, PolicyUtils.EncryptionType.PBE, PolicyUtils.EncryptionType.AES128, PolicyUtils.KeyType.XDATABASE);
                if (result != null && !result.equals(rawpassword))
                    info.setPasswd(result);
                // The file is saved even when the converted value matches the old one; in that
                // case it keeps its old password.
                infoFile.save(info, true);
            }
            catch (IOException ex)
            {
                // The first read or save failure aborts the upgrade. Files handled before it stay
                // converted.
                throw new UpgradeFailedException("Failed to update password for: " + infoFile.toString() +
                                                 " Error: " + ex.getMessage());
            }
            catch (CJRuntimeException el)
            {
                throw new UpgradeFailedException("Failed to update password for: " + infoFile.toString() +
                                                 " Error: " + el.getMessage());
            }
        }
    }
}
