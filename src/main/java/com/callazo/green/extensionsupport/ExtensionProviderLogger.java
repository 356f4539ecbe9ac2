package com.callazo.green.extensionsupport;

import com.callazo.green.extensionsupport.logging.FileLoggerNameGenerator;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Reports failures of extension providers, naming the extension they belong to, so that a
 * misbehaving add-on can be identified from the log.
 */
public class ExtensionProviderLogger
{
    private final Extension extension;
    private final PrintStream out;

    private ExtensionProviderLogger(Extension extension, PrintStream out)
    {
        this.extension = extension;
        this.out = out;
    }

    /**
     * @param extension the extension at fault; null stands for the system itself
     */
    public static ExtensionProviderLogger getForExtension(Extension extension)
    {
        // Output always goes to standard error.
        return new ExtensionProviderLogger(extension, System.err);
    }

    /**
     * @param provider a provider proxy taken from an ExtensionProviderList
     */
    public static ExtensionProviderLogger getForProvider(Object provider)
    {
        Extension extension;
        try
        {
            extension = ExtensionManager.getProviderExtension(provider);
        }
        catch (RuntimeException e)
        {
            // not a provider proxy: fall back to the extension of its class loader
            extension = ExtensionManager.determineExtension(provider.getClass().getClassLoader());
        }
        return new ExtensionProviderLogger(extension, System.err);
    }

    public Extension getExtension()
    {
        return extension;
    }

    /**
     * The log name of the extension, as used for its own log files.
     */
    public String getLogName()
    {
        String name = new FileLoggerNameGenerator().generateFileName(extension, "");
        // A null result from the name generator is shown as "system".
        return name == null ? "system" : name;
    }

    public void println(String message)
    {
        synchronized (out)
        {
            out.println(prefix() + message);
        }
    }

    public void println(Throwable throwable)
    {
        // A throwable without a message logs the text "null" as its line.
        println(String.valueOf(throwable.getMessage()), throwable);
    }

    public void println(String message, Throwable throwable)
    {
        // Message and stack trace are written under one lock on the stream, so other lines written
        // under that lock cannot land inside the trace.
        synchronized (out)
        {
            out.println(prefix() + message);
            if (throwable != null)
                throwable.printStackTrace(out);
        }
    }

    private String prefix()
    {
        // A new SimpleDateFormat on each call, because instances are not thread-safe. Local time,
        // then the log name in brackets and a space.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [" + getLogName() + "] ";
    }
}
