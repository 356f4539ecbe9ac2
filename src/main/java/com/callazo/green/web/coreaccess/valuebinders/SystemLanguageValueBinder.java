/*
 * Exposes the system locale as a bindable value and ignores the association. Reading returns the
 * locale's string form, and writing hands the string to the core language manager.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.web.coreaccess.Association;

public class SystemLanguageValueBinder extends ValueBinder
{

    private static final CJTrace trace = new CJTrace(com.callazo.green.web.coreaccess.valuebinders.SystemLanguageValueBinder.class);

    public SystemLanguageValueBinder()
    {
    }

    public String getValue(Association assoc)
        throws CoreExpressionException
    {
        return LanguageManager.getSystemLocale().toString();
    }

    public void setValue(Association assoc, String value)
    {
        // A CJException is traced with the requested key and not rethrown, so callers see no
        // error.
        try
        {
            CoreLanguageManager.getCoreLanguageManager().setSystemLocale(value);
        }
        catch(CJException ex)
        {
            trace.error((new StringBuilder()).append("Error setting system language to language key = ").append(value).toString());
        }
    }
}
