/*
 * Declares no members; its implementations share only the type.
 */
package com.callazo.green.addonsupport.bacnet.api.object;

public interface StandardObjectFactory {
}
