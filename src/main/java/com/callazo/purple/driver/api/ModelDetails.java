/*
 * Extra facts about a driver model: an optional driver classification, empty by default, plus its
 * module alarms and its equipment classification and microblock int arrays. The alarms and both
 * arrays throw UnsupportedOperationException unless overridden.
 */
package com.callazo.purple.driver.api;

import java.util.Collection;
import java.util.Optional;

public interface ModelDetails {
    default public Optional<Integer> getDriverClassification() {return Optional.empty();}
    default public Collection<EventDetails> getModuleAlarms() throws UnsupportedOperationException {throw new UnsupportedOperationException();}
    default public int[] getEquipmentClassifications() throws UnsupportedOperationException {throw new UnsupportedOperationException();}
    default public int[] getMicroblocks() throws UnsupportedOperationException {throw new UnsupportedOperationException();}
}
