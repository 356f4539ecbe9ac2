/*
 * Pairs network properties with a lookup id and a traits map.
 */
package com.callazo.green.commissioningtree.record;

import java.util.Map;

public class NetworkResponseRecord {
    public String id;
    public NetworkRecord properties;
    public Map<String, Object> traits;

}
