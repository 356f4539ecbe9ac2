/*
 * Pairs driver properties with a lookup id and a traits map.
 */
package com.callazo.green.commissioningtree.record;

import java.util.Map;

public class DriverResponseRecord {
    public String id;
    public DriverRecord properties;
    public Map<String, Object> traits;
}
