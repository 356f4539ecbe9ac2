package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.core.upgrade.EnableAuthenticator;
import com.callazo.green.modulesupport.context.ModuleContextDescriptor;

/**
 * The service ApplicationContext in which the ServiceAuthenticationManager is hosted.
 */
public class ServiceAuthenticationManagerContext implements ModuleContextDescriptor
{
    /**
     * @return the package containing ServerAuthenticationManager
     */
    @Override
    public Package getPackage()
    {
        // The context is identified by the package of ServerAuthenticationManager, not by this
        // class's package.
        return EnableAuthenticator.ServerAuthenticationManager.class.getPackage();
    }

    @Override
    public Class<?>[] getConfigClasses() {
        return new Class<?>[]{ServiceAuthenticationManagerConfig.class};
    }
}
