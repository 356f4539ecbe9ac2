/*
 * Wraps one Gen5Node as a typed editable value that also serves as the assessor validation writes
 * errors to. createDriverValue chooses the subclass from the node's type code, and subclasses
 * supply getValue. Writes go through setValueInternal, which skips read-only nodes, writes only
 * when the string form differs or the node is momentary, and then fires the DriverChanged
 * callback. refresh reloads the node and rebuilds a hover note showing a pending download or a
 * database-versus-controller mismatch.
 */
package com.callazo.green.driversupport.data.impl.transaction;

import com.callazo.green.common.CJException;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.Gen5Node;
import com.callazo.green.core.field.Gen5NodeLocator;
import com.callazo.green.core.gcp.Gen5CriticalParameters;
import com.callazo.purple.editor.platform.api.definition.PlatformDefinitionProvider;
import com.callazo.purple.editor.platform.api.definition.PlatformValueDefinition;
import com.callazo.purple.editor.platform.api.transaction.TransactionValue;
import com.callazo.purple.editor.platform.api.validation.PlatformValueAssessor;

import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public abstract class DriverValue<T> implements TransactionValue<T>, PlatformValueAssessor<T> {
    private String nodePath;
    private String error = "";
    private String[] errorArgs = new String[0];

    private boolean disabled;
    private boolean hidden;

    /**
     * The note stays null until the first refresh.
     */
    private String note;
    private String[] noteArgs;

    private DriverChanged changed;

    /**
     * Shared by all values; it gives the third read-only test in isReadOnly.
     */
    private static Gen5CriticalParameters criticalCheck = new Gen5CriticalParameters();

    @SuppressWarnings("rawtypes")
    @NotNull
    public static DriverValue createDriverValue(Gen5Node node, DriverChanged changed) {
        switch (node.getNodeType()) {
            case 401:
                return new DriverBooleanValue(node, changed);

            case 402:
                // A node of type 402 whose definition is "$dcc/binary_state_text" is edited as a
                // boolean; other 402 nodes are integers.
                if("$dcc/binary_state_text".equals(node.getCoreNode().getAttribute(CoreNode.DEFINITION)))
                    return new DriverBooleanValue(node, changed);
                else
                    return new DriverIntegerValue(node, changed);

            case 403:
            case 409:
                return new DriverIntegerValue(node, changed);

            case 404:
                return new DriverFloatValue(node, changed);

            case 405:
                return new DriverDoubleValue(node, changed);

            case 410:
                return new DriverDateValue(node, changed);

            case 411:
                return new DriverTimeValue(node, changed);

            case 412:
                return new DriverObjidValue(node, changed);

            default:
                // Any type code not listed falls back to a string value.
                return new DriverStringValue(node, changed);
        }
    }

    private final Gen5Node node;
    public DriverValue(Gen5Node node) {
        // Uses a callback that does nothing, so changes to such a value are never reported.
        this(node, () -> {
        });
    }
    public DriverValue(Gen5Node node, DriverChanged changed) {
        this.node = node;
        this.changed = changed;
        // The definition path is kept so updateNote can look up the value definition for display
        // formatting.
        this.nodePath = new Gen5NodeLocator().getDefinitionForGen5Node(node.getCoreNode());
    }

    public void refresh(PlatformDefinitionProvider provider)
    {
        node.makeFresh();
        updateNote(provider);
    }

    public Gen5Node getNode() {
        return node;
    }

    public void setValue(T value) {
        // String.valueOf turns the typed value into the node's string form before the shared write
        // path.
        setValueInternal(String.valueOf(value));
    }

    protected final void setValueInternal(String value) {
        if (isReadOnly())
            return;

        String currentValue = getNode().getValueString();
        // Momentary nodes are rewritten even when the value is unchanged, so writing the same
        // value again still takes effect and reports a change.
        if (!Objects.equals(value, currentValue) || getNode().getCoreNode().getIsMomentary()) {
            getNode().setValueString(value);
            markChanged();
        }
    }

    protected void markChanged() {
        changed.markChanged();
    }

    public abstract T getValue();

    public boolean isReadOnly() {
        // Any one of these makes the value read-only: the node's own flag, missing edit privilege,
        // or the critical-parameter check.
        return node.getCoreNode().getIsReadOnly()
                || !node.getCoreNode().hasEditPriv()
                || criticalCheck.isReadOnlyCriticalValue(node.getCoreNode());
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getError() {
        return error;
    }

    public String[] getErrorArgs() {
        return errorArgs;
    }

    public void setError(String error, String[] errorArgs) {
        // Nulls are normalised so getError and getErrorArgs never return null.
        if (error == null) error = "";
        if (errorArgs == null) errorArgs = new String[0];
        this.error = error;
        this.errorArgs = errorArgs;
    }

    public String getNote() {
        return note;
    }

    public String[] getNoteArgs() {
        return noteArgs;
    }

    @Override
    @NotNull
    public Optional<T> getAssessedValue() {
        return Optional.ofNullable(getValue());
    }

    @Override
    public void invalidate(@NotNull String error) {
        setError(error, new String[0]);
    }

    @Override
    public void invalidate(@NotNull String error, String[] errorArgs) {
        setError(error, errorArgs);
    }

    public void disable() {
        disabled = true;
    }

    public void hide() {
        hidden = true;
    }

    private boolean hasNote() {
        String fieldVal;
        try {
            CoreNode coreNode = node.getCoreNode();
            // The checks run in order: uploaded or momentary nodes never get a note, a parameter
            // waiting to be written always does, and a node with no temporary value doesn't.
            if (coreNode.getIsUploaded() || coreNode.getIsMomentary())
                return false;
            else if (coreNode.getParNeedsWriting())
                return true;
            else if (!coreNode.hasTempValue())
                return false;

            String dbVal = coreNode.getDbCanonicalValueString();
            fieldVal = coreNode.getCanonicalValueString();
            // When the database value is null, a note is shown only if the field value is
            // non-null; any CJException means no note.
            if (dbVal != null)
                return !dbVal.equals(fieldVal);
        } catch (CJException e) {
            return false;
        }
        return fieldVal != null;
    }

    private void updateNote(PlatformDefinitionProvider provider) {
        if (hasNote()) {
            CoreNode coreNode = node.getCoreNode();

            PropertyResource hoverTextResource = new PropertyResource(coreNode.getSession().getOperator().getUserLocale(), "HoverText");
            // The pending-download message wins over the database-versus-controller comparison.
            if (coreNode.getParNeedsWriting())
                note = hoverTextResource.lookup("Parameter_needs_downloading");
            else {
                String dbValue = coreNode.getDbDisplayValueString();
                String controllerValue = coreNode.getDisplayValueString();
                Optional<PlatformValueDefinition> definitionOptional = provider.getDefinition(nodePath, coreNode.getReferenceName());
                // Raw display strings are formatted through the provider's definition when one
                // exists for this path and reference name.
                if (definitionOptional.isPresent()) {
                    PlatformValueDefinition valueDefinition = definitionOptional.get();
                    dbValue = valueDefinition.getDisplayValue(dbValue);
                    controllerValue = valueDefinition.getDisplayValue(controllerValue);
                }
                note = hoverTextResource.lookup("Database_Par", dbValue)
                       + "\n"
                       + hoverTextResource.lookup("Controller_Par", controllerValue);
            }
        } else {
            // Clearing both fields means a value whose mismatch is resolved shows no stale note.
            note = "";
            noteArgs = new String[0];
        }
    }

    public boolean isVisible()
    {
        return !node.getCoreNode().getIsInvisible();
    }
}
