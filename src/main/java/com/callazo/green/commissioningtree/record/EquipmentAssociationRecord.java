/*
 * Immutable link from equipment to a controller name, with a CCN flag and a CCN address.
 */
package com.callazo.green.commissioningtree.record;

public record EquipmentAssociationRecord(Boolean isCcn, String controllerName, CcnAddressRecord ccnAddress) {
}
