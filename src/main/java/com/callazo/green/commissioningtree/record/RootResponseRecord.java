/*
 * Wraps the root's properties with traits. Unlike the other response records, it carries no id.
 */
package com.callazo.green.commissioningtree.record;

import java.util.Map;

public class RootResponseRecord {
    public RootRecord properties;
    public Map<String, Object> traits;
}
