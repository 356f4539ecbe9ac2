/*
 * Holds the editable properties of an equipment node: names, instance number, notations and
 * alternate icon. The definition and the views each carry an affect state, and flags cover change
 * reasons, user creation and device debug mode.
 */
package com.callazo.green.commissioningtree.record;

import com.callazo.green.web.util.AffectState;

import java.util.List;

public class EquipmentRecord {
    public String refName;
    public String displayName;
    public String definition;
    public AffectState definitionAffectState;
    public Integer instance;
    public String notations;
    public String altIcon;
    public Boolean requireChangeReason;
    public List<ViewRecord> views;
    public AffectState viewsAffectState;
    public Boolean isUserCreated;
    public Boolean deviceDebugMode;
}
