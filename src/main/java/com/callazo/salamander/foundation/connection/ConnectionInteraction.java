package com.callazo.salamander.foundation.connection;

/**
 * This interface exposes the libraries direct interaction points with a client.
 * 
 */
public interface ConnectionInteraction {


    /**
     * We simply display the message for the user to see.
     *
     * The user must say "ok" to keep going.
     *
     * @param message message must be a reference to a properties key string, not the content of the message itself
     */
    void displayMessage(String message);

    /**
     * Message key sent to displayMessage() when the original library can't be found.
     */
    @SuppressWarnings("UnusedDeclaration")
    static final String COULDNT_FIND_ORIGINAL_LIBRARY_WARNING = "couldnt-find-original-library-warning";

}
