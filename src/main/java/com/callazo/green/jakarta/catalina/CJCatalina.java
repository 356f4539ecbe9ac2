/*
 * Extends Tomcat's Catalina launcher with start and stop methods. Start loads the server
 * configuration if needed, starts the server through its Lifecycle interface and logs how long the
 * start took; stop calls the same interface.
 */
package com.callazo.green.jakarta.catalina;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.startup.Catalina;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CJCatalina extends Catalina
{
    private static Log log = LogFactory.getLog(CJCatalina.class);

    public void cjstart()
            throws LifecycleException
    {
        // Loads only when no server exists yet, so a second cjstart reuses the loaded server
        // instead of reading the configuration again.
        if(server == null)
            load();
        // Timing begins after load, so the logged figure covers only the server start, not the
        // configuration load.
        long t1 = System.currentTimeMillis();
        if((server instanceof Lifecycle))
            ((Lifecycle)server).start();
        long t2 = System.currentTimeMillis();
        log.info((new StringBuilder()).append("Server startup in ").append(t2 - t1).append(" ms").toString());
    }

    public void cjstop()
            throws LifecycleException
    {
        if((server instanceof Lifecycle))
            ((Lifecycle)server).stop();
    }
}
