package com.callazo.opentools.publicapi.executescript;

import java.io.File;
import java.util.function.Consumer;

/**
 * Host operations that a script calls to report output and to trigger downloads, clippings and
 * property changes.
 */
public interface ScriptContext {
    /**
     * Set the consumer that receives messages from the application.
     * @param messageConsumer the message consumer
     */
    public void setMessageConsumer(Consumer<String> messageConsumer);

    /**
     * Set the consumer that is notified when a download completes.
     * @param downloadCompleteConsumer the download complete consumer
     */
    public void setDownloadCompleteConsumer(Consumer<Boolean> downloadCompleteConsumer);

    /**
     * Write some text to the host console.
     *
     * @param text the text to write
     */
    public void writeToConsole(String text);

    /**
     * Clear the host console.
     */
    public void clearConsole();

    /**
     * Shows or hides the host's button panel.
     */
    public void setButtonPanelVisibility(boolean visible);

    /**
     * This method enables the script to tell the application to perform a download based on all the parameter
     * fetching functions of the DownloadDetails class at the time the method is called.
     */
    public void doDownload();

    /**
     * This method tells the application to perform a clipping based on all the parameter
     * fetching functions of the DownloadDetails class at the time the method is called.
     */
    public void doClipping();

    /**
     * Export the clipping file to the specified file location.
     * @param fileLocation full path and filename of the desired clipping file
     *
     * @return Whether or not the copy was successful.
     */
     public boolean exportClipping(File fileLocation);

     /**
      * This function will fetch the modstat for the currently connected device.
      * 
      * @return the modstat of the connected device.
      */
     public String getModstat();
     
    /**
     * Set a value in the device's communications properties page.
     * @param name The name of the property to set.
     * @param value The value to set.
     */
     public void setCommProperty(String name, Object value);
     
     /**
     * Set a value in the device's properties page.
     * @param name The name of the property to set.
     * @param value The value to set.
     */
     public void setDeviceProperty(String name, Object value);
}
