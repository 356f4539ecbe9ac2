/*
 * Pairs a device's properties with its lookup id and a traits map.
 */
package com.callazo.green.commissioningtree.record;

import java.util.Map;

public class DeviceResponseRecord {
    public String id;
    public DeviceRecord properties;
    public Map<String,Object> traits;
}
