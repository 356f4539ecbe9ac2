package com.callazo.green.web.hierserver;

import com.callazo.green.addonsupport.web.auth.WebOperator;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.policy.PolicyUtils;

import java.util.HashMap;
import java.util.Map;

/**
 *  This class keeps track of temporary WebOperator tokens. It creates a token
 *  for a given web operator object, and the operator can later be retrieved
 *  once with that token while it is still valid.
 *
 *  This class is implemented as a singleton.
 */
public class ServerTokenManager
{
    private static final CJTrace trace = new CJTrace(ServerTokenManager.class);
    private static ServerTokenManager ourInstance = null;

    /**
     * Plain HashMap with a lazily created singleton; callers are synchronized on the instance.
     */
    private Map <String, WebOperator> tokens = new HashMap<String, WebOperator>(10);

    /**
     * Milliseconds: a token is accepted for 10 seconds after creation.
     */
    private static final int tokenValidityTimeout = 10000;

    public static synchronized ServerTokenManager getInstance()
    {
        if (ourInstance == null)
        {
            ourInstance = new ServerTokenManager();
        }
        return ourInstance;
    }

    private ServerTokenManager()
    {
    }

    /**
     * A token whose key is already in use is created again, so each operator gets its own key.
     */
    public synchronized String createToken( WebOperator webOperator)
    {
        String token  =  createEncryptedToken();
        while (tokens.containsKey(token))
        {
            token = createEncryptedToken();
        }
        tokens.put(token, webOperator);
        return token;
    }

    /**
     * A token works once: it is removed on success and on expiry. Error 1024 covers both unknown
     * and expired tokens.
     */
    public synchronized WebOperator getWebOperator(String token) throws CJException
    {
        if(tokens.containsKey(token))
        {
            long value = Long.parseLong( getDecryptedToken(token) );
            value += getValidSpan();
            // Example: created at 1000 ms, valid while the current time is below 11000 ms.
            if (  value > System.currentTimeMillis())
            {
                WebOperator webOperator =  tokens.get(token);
                removeToken(token);
                return webOperator;
            }
            removeToken(token);
            if(trace.general) trace.error ("HS token expired.");
            throw new CJException(1024);
        }

        if(trace.general) trace.error ("HS token does not exist.");
        throw new CJException(1024);
    }

    private void removeToken(String token)
    {
        tokens.remove(token);
    }

    protected int getValidSpan()
    {
        return tokenValidityTimeout;
    }

    // The token is the encrypted creation time in milliseconds
    protected String createEncryptedToken()
    {
        return PolicyUtils.AESencrypt("" + System.currentTimeMillis(), PolicyUtils.KeyType.SYSTEM);
    }

    protected String getDecryptedToken(String token) throws CJDataValueException
    {
        return PolicyUtils.AESdecrypt(token, PolicyUtils.KeyType.SYSTEM);
    }

}
