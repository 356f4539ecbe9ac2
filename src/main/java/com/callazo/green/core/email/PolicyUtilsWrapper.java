package com.callazo.green.core.email;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.policy.PolicyUtils;

/**
 * Wraps the static PolicyUtils.AESdecrypt call in an instance method.
 */
public class PolicyUtilsWrapper
{
    /**
     * Instance form of the static call, so callers can hold it as a field and swap it out;
     * exceptions pass straight through.
     */
    public String AESdecrypt(String encrypted, PolicyUtils.KeyType type) throws CJDataValueException
    {
        return PolicyUtils.AESdecrypt(encrypted, type);
    }
}
