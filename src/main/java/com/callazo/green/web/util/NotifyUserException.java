package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;

import java.util.Locale;

/**
 * This is an exception class to notify the user of some event or condition
 * that is of sufficient importance that an alert box should appear to the
 * operator.
 */
public class NotifyUserException extends CJException
{
    private String key;
    private String resource;
    private Object[] params;

    public NotifyUserException(String key)
    {
        super(key);
        this.key = key;
    }

    public NotifyUserException(String key, Object[] params)
    {
        this(key);
        this.params = params;
    }

    public NotifyUserException(String key, Object[] params, String resource)
    {
        this(key, params);
        this.resource = resource;
    }

    public String getKey()
    {
        return key;
    }

    /**
     * Keys without an explicit resource are looked up in "StaticText".
     */
    public String getResource() {
        if (resource == null)
            return "StaticText";
        return resource;
    }

    public Object[] getParams()
    {
        return params;
    }

    /**
     * The key is localised again on every call, using the system locale.
     */
    @Override
    public String getMessage() {
        return new PropertyResource(LanguageManager.getSystemLocale(), getResource()).lookup(key, params);
    }

    public String getLocalisedMessage(Locale locale) {
        return new PropertyResource(locale, getResource()).lookup(key, params);
    }
}
