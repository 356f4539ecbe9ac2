/*
 * Wraps one shared PasswordHasher in static methods that hash and check passwords at site and
 * device level. A null password and an empty one are treated alike: both hash or check the empty
 * string. Crypto exceptions are caught, so encoding returns "" and validation returns false.
 * isPasswordSet combines the site's "device_password" value with the device's instance override to
 * decide whether a real password applies.
 */
package com.callazo.green.core.data.gen5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.gen5.encryption.PasswordHasher;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.gcp.InstanceOverrideParameter;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class PasswordEncoder {
    /**
     * Every method routes through this single hasher instance.
     */
    private static PasswordHasher hasher = new PasswordHasher();
    private static final CJTrace trace = new CJTrace(PasswordEncoder.class);
    private static final String EMPTY_PASSWORD = "";

    public static String encodeForSite(String value) {
        try {
            // Null or empty input hashes the empty string, so it still produces a hash rather than
            // "".
            if (isPasswordEmpty(value)) {
                return hasher.hashPasswordForSite(EMPTY_PASSWORD);
            } else {
                return hasher.hashPasswordForSite(value);
            }
        }
        catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidKeyException |
               IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e)
        {
            if (trace.general) trace.error("Could not encode password.", e);
        }
        // This is reached only after a caught crypto exception. That exception is logged only when
        // general tracing is on.
        return "";
    }

    public static boolean validateForSite(String password, String encryptedPassword) {
        try {
            if (isPasswordEmpty(password)) {
                return hasher.validateForSite(EMPTY_PASSWORD, encryptedPassword);
            } else {
                return hasher.validateForSite(password, encryptedPassword);
            }
        }
        catch (NoSuchPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException |
               IllegalBlockSizeException | BadPaddingException | InvalidKeyException | InvalidKeySpecException e)
        {
            // Site validation failures go to the product fault log whatever the trace settings,
            // unlike the other methods.
            CJProduct.logFault("Could not validate password for site.", e);
        }
        return false;
    }

    public static String encodeForDevice(String value, CoreBACnetHWDevice device) {
        try {
            if (isPasswordEmpty(value)) {
                // An empty value is first replaced by the site hash of the empty string, and the
                // device hash is then built over that text. A non-empty value is passed through
                // unchanged.
                value = hasher.hashPasswordForSite(EMPTY_PASSWORD);
            }
            String serialNumber = device.getAttribute(CoreNode.SERIAL_NUMBER, "");
            // No device hash is made without a serial number. The serial number attribute defaults
            // to "", which gives an empty result here.
            if (serialNumber.isEmpty()) {
                if (trace.general) trace.error("Could not encode password for device: " + device.getObjectName());
                return "";
            }
            return hasher.hashPasswordForDevice(value, serialNumber);
        }
        catch (NoSuchAlgorithmException | InvalidKeySpecException | NoSuchPaddingException | InvalidKeyException |
               IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException e)
        {
            if (trace.general) trace.error("Could not encode password for device: " + device.getObjectName(), e);
            return "";
        }
    }

    /**
     * deviceAAD is passed to the hasher unchanged. A null or empty password is checked as the
     * empty string.
     */
    public static boolean validateForDevice(String password, String encryptedPassword, String deviceAAD) {
        try {
            if (isPasswordEmpty(password)) {
                return hasher.validateForDevice(EMPTY_PASSWORD, encryptedPassword, deviceAAD);
            } else {
                return hasher.validateForDevice(password, encryptedPassword, deviceAAD);
            }
        }
        catch (NoSuchPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException |
               IllegalBlockSizeException | BadPaddingException | InvalidKeyException | InvalidKeySpecException e)
        {
            if (trace.general) trace.error("Could not validate password for device.", e);
        }
        return false;
    }

    public static boolean validateSiteForDevice(String siteEncryptedPwd, String devEncryptedPwd, String deviceAAD) {
        try {
            // When there is no site hash, the device hash is checked against the empty password
            // instead.
            if (isPasswordEmpty(siteEncryptedPwd)) {
                return hasher.validateForDevice(EMPTY_PASSWORD, devEncryptedPwd, deviceAAD);
            } else {
                return hasher.validateSiteForDevice(siteEncryptedPwd, devEncryptedPwd, deviceAAD);
            }
        }
        catch (NoSuchPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException |
               IllegalBlockSizeException | BadPaddingException | InvalidKeyException | InvalidKeySpecException e)
        {
            if (trace.general) trace.error("Could not validate password for device.", e);
        }
        return false;
    }

    public static boolean isPasswordSet(CoreBACnetHWDevice device) {
        try {
            // A failure in the site lookup or in evalToNode is caught below as a CJException and
            // gives false.
            String password = device.findMySite().evalToNode("device_password").getValueString();
            // A non-empty site password that is not the hash of "" counts as set at once.
            if (!isPasswordEmpty(password) && !hasher.validateForSite(EMPTY_PASSWORD, password))
            {
                return true;
            }
            try {
                CoreNode testNode = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DEVICE_PASSWORD);
                // Otherwise the result is true only when the device has no password override node,
                // and false when one exists.
                return testNode == null;
            }
            catch (CoreNotFoundException | CoreExpressionException e) {
                CJException e1 = e;
            }
            // This is reached when the override lookup throws a not-found or expression error,
            // which is treated the same as having no override.
            return true;
        }
        catch (CJException | NoSuchPaddingException | InvalidAlgorithmParameterException | NoSuchAlgorithmException |
               IllegalBlockSizeException | BadPaddingException | InvalidKeyException | InvalidKeySpecException e) {
            // Any other CJException or crypto failure reports the password as not set.
            return false;
        }

    }

    private static boolean isPasswordEmpty(String value) {
        // Null counts as empty.
        return (value == null || value.isEmpty());
    }


}
