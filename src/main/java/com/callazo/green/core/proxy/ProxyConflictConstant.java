/*
 * Defines the set of clipboard conflict and problem codes, each a Constant with a string tag, and
 * ranks how severe each code is for an import. Two sets, filled in static blocks, hold the
 * critical codes and the non-critical error codes. getImportSeverityLevel looks a code up in those
 * sets, and any code found in neither is a warning. The constructor is private, so the codes
 * declared here are the only instances.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.Constant;

import java.util.HashSet;
import java.util.Set;

/**
 * An enumeration of the different types of potential clipboard paste conflicts.
 */
public class ProxyConflictConstant extends Constant
{
    /**
     * Raised by ProxyBaseNode.paste when a pasted node has to take a different reference name from
     * the one it was copied with; being in importCritical, it ranks as most severe on import.
     */
    public static final ProxyConflictConstant REFERENCE_NAME = new ProxyConflictConstant("reference_name");
    public static final ProxyConflictConstant SITE_NUMBER = new ProxyConflictConstant("site_number");
    public static final ProxyConflictConstant NETWORK_NUMBER = new ProxyConflictConstant("network_number");
    public static final ProxyConflictConstant DEVICE_ID = new ProxyConflictConstant("device_id");
    public static final ProxyConflictConstant MAC_ADDRESS = new ProxyConflictConstant("mac_address");
    public static final ProxyConflictConstant NAT_ADDRESS = new ProxyConflictConstant("nat_address");
    public static final ProxyConflictConstant INSTANCE_NUMBER = new ProxyConflictConstant("instance_number");
    public static final ProxyConflictConstant SEMANTIC_TAG = new ProxyConflictConstant("semantic_tag");
    public static final ProxyConflictConstant NETWORK_CONFIGURATION = new ProxyConflictConstant("network_configuration");
    public static final ProxyConflictConstant ALREADY_ATTACHED = new ProxyConflictConstant("already_attached");
    public static final ProxyConflictConstant ATTACHMENT_EQ_NOT_FOUND = new ProxyConflictConstant("attached_eq_not_found");
    public static final ProxyConflictConstant EQUIPMENT_PARAMETER = new ProxyConflictConstant("equipment_parameter");
    public static final ProxyConflictConstant CANNOT_ATTACH_EQUIPMENT = new ProxyConflictConstant("cannot_attach_equipment");
    public static final ProxyConflictConstant REPORT_PARAMETER = new ProxyConflictConstant("report_parameter");
    public static final ProxyConflictConstant SCHEDULE_GROUP = new ProxyConflictConstant("schedule_group");
    public static final ProxyConflictConstant REPORTING_ACTION = new ProxyConflictConstant("reporting_action");
    public static final ProxyConflictConstant EQ_MISSING_EXPECTED_CHILD = new ProxyConflictConstant("equipment_missing_expected_child");
    /**
     * The SOURCE_ codes rank differently: tree not found is critical, parent not found is a
     * non-critical error, and parent relocated and rules failed are warnings because they are in
     * neither set.
     */
    public static final ProxyConflictConstant SOURCE_TREE_NOT_FOUND = new ProxyConflictConstant("source_tree_not_found");
    public static final ProxyConflictConstant SOURCE_PARENT_RELOCATED = new ProxyConflictConstant("source_parent_relocated");
    public static final ProxyConflictConstant SOURCE_PARENT_NOT_FOUND = new ProxyConflictConstant("source_parent_not_found");
    public static final ProxyConflictConstant SOURCE_RULES_FAILED = new ProxyConflictConstant("source_rules_failed");
    public static final ProxyConflictConstant OPERATOR_OR_GROUP_NOT_FOUND = new ProxyConflictConstant("operator_or_group_not_found");
    public static final ProxyConflictConstant ROLE_NOT_FOUND = new ProxyConflictConstant("role_not_found");
    public static final ProxyConflictConstant PRIVILEGE_KEY_NOT_FOUND = new ProxyConflictConstant("privilege_key_not_found");
    public static final ProxyConflictConstant PREFERENCE_DOES_NOT_EXIST = new ProxyConflictConstant("preference_does_not_exist");
    public static final ProxyConflictConstant ADDED_MISSING_VIEW_CATEGORY = new ProxyConflictConstant("added_missing_view_category");
    public static final ProxyConflictConstant ADD_MISSING_VIEW_CATEGORY_FAILED = new ProxyConflictConstant("add_missing_view_category_failed");
    public static final ProxyConflictConstant VIEW_NOT_ATTACHED = new ProxyConflictConstant("view_not_attached");
    public static final ProxyConflictConstant SITE_GROUP_CACHE_INVALID = new ProxyConflictConstant("site_group_cache_invalid");
    public static final ProxyConflictConstant SYSTEM_NAT_DISABLED = new ProxyConflictConstant("system_nat_disabled");
    public static final ProxyConflictConstant DEVICE_NAT_DISABLED = new ProxyConflictConstant("device_nat_disabled");
    /**
     * The three HS_ codes are in neither set, so an import reports them as warnings.
     */
    public static final ProxyConflictConstant HS_DISABLED = new ProxyConflictConstant("hs_disabled");
    public static final ProxyConflictConstant HS_SERVLINK_NOT_ALLOWED = new ProxyConflictConstant("hs_servlink_not_allowed");
    public static final ProxyConflictConstant HS_NAVLINK_NOT_ALLOWED = new ProxyConflictConstant("hs_navlink_not_allowed");
    public static final ProxyConflictConstant MISSING_COMPONENT = new ProxyConflictConstant("missing_component");
    public static final ProxyConflictConstant DEVICE_TYPE_CHANGE = new ProxyConflictConstant("device_type_change");
    public static final ProxyConflictConstant TREND_UPLOAD_ISSUE = new ProxyConflictConstant("trend_upload_issue");
    public static final ProxyConflictConstant CCNIP_CONNECTION_CHANGE = new ProxyConflictConstant("ccnip_connection_change");
    public static final ProxyConflictConstant CCNIP_CONNECTION_CHANGE_NEEDED = new ProxyConflictConstant("ccnip_connection_change_needed");

    /**
     * Lower numbers are more severe: critical is 0, non-critical error is 1, warning is 2.
     */
    public static int IMPORT_CRITICAL_ERROR = 0;
    public static int IMPORT_NON_CRITICAL_ERROR = 1;
    public static int IMPORT_WARNING  = 2;

    /**
     * Checks importCritical before importError, so a code in both sets would rank critical, though
     * no code is added to both. A null code, or any code in neither set, falls through to
     * IMPORT_WARNING; for example, TREND_UPLOAD_ISSUE returns 2.
     */
    public static int getImportSeverityLevel(ProxyConflictConstant conflict)
    {
        if(importCritical.contains(conflict))
        {
            return IMPORT_CRITICAL_ERROR;
        }
        else if (importError.contains(conflict))
        {
            return IMPORT_NON_CRITICAL_ERROR;
        }
        return IMPORT_WARNING;
    }

    /**
     * These sets are declared before the static blocks that fill them; static initializers run in
     * source order, so moving the sets below the blocks would leave them null when add is called.
     */
    public static final Set<ProxyConflictConstant> importCritical = new HashSet<ProxyConflictConstant>();
    public static final Set<ProxyConflictConstant> importError = new HashSet<ProxyConflictConstant>();

    /**
     * Fourteen codes rank critical: the first nine declared, REFERENCE_NAME through
     * NETWORK_CONFIGURATION, plus five later ones. A new code listed in neither block becomes a
     * warning by default.
     */
    static
    {
        importCritical.add(REFERENCE_NAME);
        importCritical.add(SITE_NUMBER);
        importCritical.add(NETWORK_NUMBER);
        importCritical.add(DEVICE_ID);
        importCritical.add(MAC_ADDRESS);
        importCritical.add(NAT_ADDRESS);
        importCritical.add(INSTANCE_NUMBER);
        importCritical.add(SEMANTIC_TAG);
        importCritical.add(NETWORK_CONFIGURATION);
        importCritical.add(SOURCE_TREE_NOT_FOUND);
        importCritical.add(SITE_GROUP_CACHE_INVALID);
        importCritical.add(SYSTEM_NAT_DISABLED);
        importCritical.add(DEVICE_NAT_DISABLED);
        importCritical.add(CCNIP_CONNECTION_CHANGE_NEEDED);
    }

    /**
     * Thirteen codes rank as non-critical errors; together with the fourteen critical codes, this
     * leaves twelve of the thirty-nine codes as warnings.
     */
    static
    {
        importError.add(ALREADY_ATTACHED);
        importError.add(ATTACHMENT_EQ_NOT_FOUND);
        importError.add(EQUIPMENT_PARAMETER);
        importError.add(REPORT_PARAMETER);
        importError.add(SCHEDULE_GROUP);
        importError.add(REPORTING_ACTION);
        importError.add(SOURCE_PARENT_NOT_FOUND);
        importError.add(ADD_MISSING_VIEW_CATEGORY_FAILED);
        importError.add(ADDED_MISSING_VIEW_CATEGORY);
        importError.add(VIEW_NOT_ATTACHED);
        importError.add(EQ_MISSING_EXPECTED_CHILD);
        importError.add(DEVICE_TYPE_CHANGE);
        importError.add(CCNIP_CONNECTION_CHANGE);
    }

    /**
     * Private, so no other class can create codes; the tag goes to Constant unchanged.
     */
    private ProxyConflictConstant(String tag)
    {
        super(tag);
    }
}
