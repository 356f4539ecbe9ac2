/*
 * Routes an addon's error text to a date-stamped log file named for the extension that owns the
 * provider. If no file name can be generated, the text goes to the product-wide fault log instead.
 * The Throwable overload turns the trace into a string and delegates to the String overload, which
 * looks up the provider's Extension, asks the name generator for a file name, and then either
 * writes the file or logs with an "Unknown extension" prefix. If writing the file fails, the
 * message still reaches the product fault log along with the write exception. All static calls go
 * through StaticAbstraction, which the second constructor lets callers replace.
 */
package com.callazo.green.addonsupport.access.logging;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileLogger;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionProviderList;
import com.callazo.green.extensionsupport.logging.FileLoggerNameGenerator;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Logs errors for a given addon. Note that this logger may be used anywhere (there is no dependency on transaction
 * initiators).
 */
public class AddonFaultLogger<Provider> {
    private FileLoggerNameGenerator fileLoggerNameGenerator;
    private StaticAbstraction staticAbstraction;
    private ExtensionProviderList<Provider> extensionProviderList;

    public AddonFaultLogger(ExtensionProviderList<Provider> extensionProviderList) {
        this(new FileLoggerNameGenerator(), new StaticAbstraction(), extensionProviderList);
    }

     public AddonFaultLogger(FileLoggerNameGenerator fileLoggerNameGenerator, StaticAbstraction staticAbstraction,
                             ExtensionProviderList<Provider> extensionProviderList) {
         this.fileLoggerNameGenerator = fileLoggerNameGenerator;
         this.staticAbstraction = staticAbstraction;
         this.extensionProviderList = extensionProviderList;
     }

    /**
     * Log an exception thrown by an addon
     */
    public void reportError(@NotNull Provider provider, @NotNull Throwable throwable) {
        this.reportError(provider, staticAbstraction.traceToString(throwable));
    }

    /**
     * Log a generic error for an addon
     */
    public void reportError(@NotNull Provider provider, @NotNull String message) {
        Extension extension = extensionProviderList.getProviderExtension(provider);
        // A null file name is treated as an unknown extension and sends the message to the product
        // fault log rather than to a file.
        String logFileName = fileLoggerNameGenerator.generateFileName(extension, "");
        if (logFileName == null) {
            staticAbstraction.logFault("Unknown extension caused the following\n" + message);
        } else {
            reportErrorForAddon(logFileName, message);
        }
    }

   /**
     * Writes the message to the addon's date-stamped log file.
     */
    private void reportErrorForAddon(String logFileName, String message) {
        // Try-with-resources closes the logger even when append or flush throws. Exceptions from
        // creating, writing or closing the logger are all caught here, so a logging failure does
        // not reach the addon caller, and the original message is still recorded.
        try (FileLogger fileLogger = staticAbstraction.createDateStampLogger(logFileName)) {
            fileLogger.append(message);
            fileLogger.flush();
        } catch (Exception newException) {
            staticAbstraction.logFault("Could not log error:\n" + message, newException);
        }
    }

    /**
     * Thin instance wrappers over the static FileLogger, CJProduct and CJIO calls, so the logger's
     * side effects can be substituted through the second constructor.
     */
    static class StaticAbstraction {
        FileLogger createDateStampLogger(String logFileName) throws IOException {
            return FileLogger.createDateStampLogger(logFileName);
        }

        void logFault(String message) {
            CJProduct.logFault(message);
        }

        void logFault(String message, Exception exception) {
            CJProduct.logFault(message, exception);
        }

        String traceToString(Throwable throwable) {
            return CJIO.traceToString(throwable);
        }
    }
}
