/*
 * Pairs equipment properties with a lookup id and a traits map.
 */
package com.callazo.green.commissioningtree.record;

import java.util.Map;

public class EquipmentResponseRecord {
    public String id;
    public EquipmentRecord properties;
    public Map<String,Object> traits;
}
