/*
 * Carries the runtime statistics of one servlet as plain get/set properties for the web app
 * details page. Each setter stores its value as given, with no checks or conversion, so the code
 * that fills the bean decides the units and meaning.
 */
package com.callazo.green.web.tools.webapp;

/**
 * Runtime statistics of one servlet of a web app, as shown on the web app details page.
 */
public class ServletBean
{
    /**
     * Stays null until setName is called.
     */
    private String name;
    private long processingTime;
    private long maxTime;
    /**
     * Request and error counts are int while the times are long, so callers must keep the counts
     * within the int range.
     */
    private int requests;
    private int errors;
    private long loadTime;
    private long classLoadTime;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public long getProcessingTime()
    {
        return processingTime;
    }

    public void setProcessingTime(long processingTime)
    {
        this.processingTime = processingTime;
    }

    public long getMaxTime()
    {
        return maxTime;
    }

    public void setMaxTime(long maxTime)
    {
        this.maxTime = maxTime;
    }

    public int getRequests()
    {
        return requests;
    }

    public void setRequests(int requests)
    {
        this.requests = requests;
    }

    public int getErrors()
    {
        return errors;
    }

    public void setErrors(int errors)
    {
        this.errors = errors;
    }

    public long getLoadTime()
    {
        return loadTime;
    }

    public void setLoadTime(long loadTime)
    {
        this.loadTime = loadTime;
    }

    public long getClassLoadTime()
    {
        return classLoadTime;
    }

    public void setClassLoadTime(long classLoadTime)
    {
        this.classLoadTime = classLoadTime;
    }
}
