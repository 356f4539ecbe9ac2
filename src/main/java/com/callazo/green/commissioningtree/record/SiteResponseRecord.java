/*
 * Pairs site properties with a lookup id and a traits map.
 */
package com.callazo.green.commissioningtree.record;

import java.util.Map;

public class SiteResponseRecord {
    public String id;
    public SiteRecord properties;
    public Map<String, Object> traits;
}
