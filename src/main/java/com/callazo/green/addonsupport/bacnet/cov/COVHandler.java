package com.callazo.green.addonsupport.bacnet.cov;

/**
 * Can use this interface to create your own COV Handler that will implements the functionality you want to deploy
 * when a COV Notification is received
 */
@SuppressWarnings("unused")
public interface COVHandler {

    /**
     * Handle the COV notification
     *
     * @param instance the notification
     */
    void handleNotification(COVNotification instance);
}
