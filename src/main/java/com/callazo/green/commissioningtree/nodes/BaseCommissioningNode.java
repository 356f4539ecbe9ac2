/*
 * Base wrapper around a CoreNode for commissioning edits. It holds the node, the name of the field
 * currently being applied and a list of information messages. Subclasses share its reference-name
 * setter, audit-log helpers, localized text lookup and cloneNoAudit. Text lookups use the locale
 * of the session's operator.
 */
package com.callazo.green.commissioningtree.nodes;

import com.callazo.green.commissioningtree.utility.DeleteHelper;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.RefName;
import com.callazo.green.common.StaticTextLookup;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.AuditSuppressor;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.utility.CloneNodeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BaseCommissioningNode {
    CoreNode node;
    /**
     * Starts empty; setErrorField sets it before each field is applied.
     */
    String errorField = "";
    List<String> informationMessages;

    public BaseCommissioningNode(CoreNode node) {
        this.node = node;
        informationMessages = new ArrayList<>();
    }

    public CoreNode getNode() {
        return node;
    }

    @NotNull
    public String getReferenceName() {
        return node.getReferenceName();
    }

    public void setReferenceName(@Nullable String value) throws CJDataValueException {

        // A null or blank value, or a case-insensitive match of the current name, returns without
        // writing, so a change of case alone is never applied.
        if (value == null || value.isBlank() || value.equalsIgnoreCase(getReferenceName())) return;

        // When CJProduct.doesReferenceNameEditing is false, any real change is refused with a
        // localized message.
        if (!(CJProduct.doesReferenceNameEditing() || value.equalsIgnoreCase(getReferenceName()))) {
            throw new CJDataValueException(lookup("Reference_name_field_cannot_be_edited"));
        }

        // Format validation runs first, then uniqueness is checked against the children of this
        // node's parent.
        RefName.validate(value, getUserLocale());
        if (!CoreNodeUtility.isUniqueRefName(value, node.getSession(), node.getParent().getChildren(), null)) {
            throw new CJDataValueException(lookup("Reference_Name") + " '" + value + "' " + lookup("is_not_unique"));
        }
        node.setReferenceName(value);
    }

    /**
     * Sets the session audit log's location to this node and returns that log; returns null when
     * the session has none.
     */
    public AuditLog auditHere(){
        AuditLog auditLog = node.getSession().getAuditLog();
        if (auditLog != null) {
            auditLog.setLocation(node);
        }
        return auditLog;
    }

    public AuditLog auditAlternateLocation() {
        return node.getSession().getAuditLogForLocation(node);
    }

    public void delete() throws CJException {
        new DeleteHelper().delete(node);
    }

    public void setErrorField(String s) {
        errorField = s;
    }

    public String getErrorField() {
        return errorField;
    }

    @NotNull
    public Locale getUserLocale(){
        // Falls back to English when there is no node; otherwise the session operator's locale is
        // used.
        return node == null ? Locale.ENGLISH : node.getSession().getOperator().getUserLocale();
    }

    @NotNull
    public String lookup(String key) {
        return StaticTextLookup.lookup(getUserLocale(), key);
    }

    @NotNull
    public String lookup(String key, Object... params) {
        return StaticTextLookup.lookup(getUserLocale(), key, params);
    }

    @NotNull
    static CoreNode cloneNoAudit(final CoreNode parent, final String clonePath) {
        // try-with-resources closes the suppressor even if cloning throws, so auditing is
        // suppressed only for this clone.
        try (AuditSuppressor ignored = new AuditSuppressor(parent.getSession())) {
            return CloneNodeHelper.createChildByClone(parent, clonePath, false);
        }
    }

    public List<String> getInformationMessages(){
        // Returns a read-only view that still reflects later addInformationMessage calls.
        return Collections.unmodifiableList(informationMessages);
    }

    public void addInformationMessage(String msg){
        informationMessages.add(msg);
    }

    public void resetInformationMessages(){
        informationMessages.clear();
    }

    public Map<String, Object> getTraits(){
        // The default traits map is empty and immutable.
        return Collections.emptyMap();
    }
    static Map<String, Object> emptyTraits(){
        return Collections.emptyMap();
    }

}
