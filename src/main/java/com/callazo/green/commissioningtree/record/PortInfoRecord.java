/*
 * Maps each key to a list of port choices that can be selected.
 */
package com.callazo.green.commissioningtree.record;

import java.util.List;
import java.util.Map;

public class PortInfoRecord {
    public Map<String, List<SimpleChoiceRecord>> portInfoList;
}
