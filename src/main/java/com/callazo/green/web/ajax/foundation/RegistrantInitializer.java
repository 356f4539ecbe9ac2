/*
 * Single-method callback contract that receives a Registrant to act upon.
 */
package com.callazo.green.web.ajax.foundation;

public interface RegistrantInitializer {
    public void init(Registrant registrant);
}
