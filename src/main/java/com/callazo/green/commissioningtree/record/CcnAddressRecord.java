/*
 * Immutable pair of a bus number and an element number, either of which may be null.
 */
package com.callazo.green.commissioningtree.record;

public record CcnAddressRecord(Integer bus, Integer element) {
}
