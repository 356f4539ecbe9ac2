package com.callazo.green.core.upgrade.sr17.processor;

import com.callazo.green.common.CJException;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

/**
 * Converts stored passwords from PBE encryption to AES128 encryption. Passwords in the parameters of node type 56
 * use the RA key type; any other node is treated as the password itself and uses the system key type.
 */
public class UpdatePasswordEncryption implements Processor
{
    @Override
    public void execute(CoreNode node)
    {
        PolicyUtils.KeyType type = PolicyUtils.KeyType.RA;
        try
        {
            CoreNode password = null;

            // For type 56, "password" is preferred over "dbPasswd". If neither child exists,
            // password stays null and nothing is changed.
            if (node.getNodeType() == 56) {
                CoreNode pars = node.getChild("parameters");

                if  (pars.hasChild("password"))
                    password = pars.getChild("password");
                else if (pars.hasChild("dbPasswd"))
                    password = pars.getChild("dbPasswd");
            }
            else {
                // Any other node type is treated as the password value itself, and it is converted
                // with the SYSTEM key instead of RA.
                password = node;
                type = PolicyUtils.KeyType.SYSTEM;
            }

            if (password == null)
                return;

            String value = password.getValueString();

            if (value == null || value.isEmpty())
                return;

            String result = PolicyUtils.passwordConvert(value, PolicyUtils.EncryptionType.PBE, PolicyUtils.EncryptionType.AES128, type);
            // The value is written back only when the conversion returns a different non-null
            // result. A null result or an unchanged value leaves the stored value as it is.
            if (result != null && !result.equals(value))
                password.setRawValueString(result);
        }
        catch (CJException el)
        {
            // Only CJException is turned into an upgrade failure. Other exceptions pass through
            // unchanged.
            throw new UpgradeFailedException("Failed to update password for: " + node +
                                             " Error: " + el.getMessage());
        }
    }
}
