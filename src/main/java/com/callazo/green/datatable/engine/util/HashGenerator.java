/*
 * Computes a Base64 table signature for a given signature version; only version 1 is handled, and
 * any other version throws InvalidSignatureVersionTableException.
 */
package com.callazo.green.datatable.engine.util;

import com.callazo.green.datatable.engine.InvalidSignatureVersionTableException;
import com.callazo.green.datatable.engine.TableException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.apache.commons.lang.ArrayUtils;

public class HashGenerator
{
    public String calculateHash(int version, byte[] bytes) throws TableException
    {
        if(version == 1)
        {
            try
            {
                // Version 1 hashes the input with SHA-512, appends that digest to the input and
                // hashes the combined bytes again; digest resets md after each call, so the second
                // call starts fresh.
                MessageDigest md = MessageDigest.getInstance("SHA-512");
                byte [] inputHash = md.digest(bytes);
                byte [] inputAndHash = ArrayUtils.addAll(bytes, inputHash);
                byte [] hash = md.digest(inputAndHash);
                
                return Base64.getEncoder().encodeToString(hash);
            }
            catch (NoSuchAlgorithmException ex)
            {
                throw new TableException("Cannot create SHA-512");
            }
        }
        throw new InvalidSignatureVersionTableException( "Cannot encrypt table signature version : [" + version + "]");
    }
}
