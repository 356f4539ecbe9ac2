/*
 * Receives difference messages as plain text, one string per write call.
 */
package com.callazo.salamander.foundation.datastore.validate;

public interface DifferenceMessage {
   public void write(String message);
}
