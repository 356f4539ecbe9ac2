/*
 * Process-wide registry of the five wrappers through which the update package calls into the rest
 * of the product. Each setter stores a wrapper and may replace an earlier one. Each getter returns
 * its wrapper through require, which throws IllegalStateException naming the wrapper while it is
 * still null, so a setter must run before any code that needs that wrapper. The fields are
 * volatile and no locking is used.
 */
package com.callazo.green.update.wrapper;

/**
 * Holds the wrappers through which the update package reaches the rest of the product, so that it
 * does not depend on the common classes directly. UpdateManagerFactory fills it in before the
 * update manager is built.
 */
public class WrapperManager
{
    /**
     * Created eagerly when the class loads, so getInstance needs no synchronization and returns
     * the same object every time.
     */
    private static final WrapperManager INSTANCE = new WrapperManager();

    /**
     * Volatile so that a wrapper set on one thread is visible to getters running on other threads.
     */
    private volatile FileHelperWrapper fileHelperWrapper;
    private volatile JDomHelperWrapper jDomHelperWrapper;
    private volatile MonitoredLauncherWrapper monitoredLauncherWrapper;
    private volatile CJProductWrapper productWrapper;
    private volatile XMLHelperWrapper xmlHelperWrapper;

    private WrapperManager()
    {
    }

    public static WrapperManager getInstance()
    {
        return INSTANCE;
    }

    public FileHelperWrapper getFileHelperWrapper()
    {
        return require(fileHelperWrapper, "FileHelperWrapper");
    }

    public void setFileHelperWrapper(FileHelperWrapper fileHelperWrapper)
    {
        this.fileHelperWrapper = fileHelperWrapper;
    }

    public JDomHelperWrapper getjDomHelperWrapper()
    {
        return require(jDomHelperWrapper, "JDomHelperWrapper");
    }

    public void setjDomHelperWrapper(JDomHelperWrapper jDomHelperWrapper)
    {
        this.jDomHelperWrapper = jDomHelperWrapper;
    }

    public MonitoredLauncherWrapper getMonitoredLauncherWrapper()
    {
        return require(monitoredLauncherWrapper, "MonitoredLauncherWrapper");
    }

    public void setMonitoredLauncherWrapper(MonitoredLauncherWrapper monitoredLauncherWrapper)
    {
        this.monitoredLauncherWrapper = monitoredLauncherWrapper;
    }

    public CJProductWrapper getProductWrapper()
    {
        return require(productWrapper, "CJProductWrapper");
    }

    public void setProductWrapper(CJProductWrapper productWrapper)
    {
        this.productWrapper = productWrapper;
    }

    public XMLHelperWrapper getXmlHelperWrapper()
    {
        return require(xmlHelperWrapper, "XMLHelperWrapper");
    }

    public void setXmlHelperWrapper(XMLHelperWrapper xmlHelperWrapper)
    {
        this.xmlHelperWrapper = xmlHelperWrapper;
    }

    private static <T> T require(T wrapper, String name)
    {
        // Turns a missing registration into an immediate failure that names the wrapper, instead
        // of a NullPointerException at the point of use.
        if (wrapper == null)
            throw new IllegalStateException(name + " has not been set; obtain the update manager through UpdateManagerFactory");
        return wrapper;
    }
}
