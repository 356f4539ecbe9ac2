/*
 * Describes one alarm event, of the kind ModelDetails returns as module alarms: reference name,
 * display names keyed by locale, pgid, description, the object id and name it concerns, and an
 * integer time delay. Every accessor throws UnsupportedOperationException by default, so values
 * come only from implementations that override them.
 */
package com.callazo.purple.driver.api;

import java.util.Locale;
import java.util.Map;

public interface EventDetails {
    default public String getReferenceName() throws UnsupportedOperationException {throw new UnsupportedOperationException();}
    default public Map<Locale,String> getDisplayNameTranslations() throws UnsupportedOperationException {throw new UnsupportedOperationException();}
    default public String getPgid() throws UnsupportedOperationException {throw new UnsupportedOperationException();}
    default public String getDescription() throws UnsupportedOperationException {throw new UnsupportedOperationException();}
    default public String getObjectId() throws UnsupportedOperationException {throw new UnsupportedOperationException();}
    default public String getObjectName() throws UnsupportedOperationException {throw new UnsupportedOperationException();}
    default public int getTimeDelay() throws UnsupportedOperationException {throw new UnsupportedOperationException();}
}
