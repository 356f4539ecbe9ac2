/*
 * Extends the core about-page bean with the name of whichever authentication provider is currently
 * active.
 */
package com.callazo.green.web.util.lvl5;

import com.callazo.green.addonsupport.web.auth.Authentication;
import com.callazo.green.core.utility.CoreAboutBean;

public class AboutBean extends CoreAboutBean {
    public String getAuthenticationProvider()
    {
        return Authentication.getActiveProviderName();
    }
}
