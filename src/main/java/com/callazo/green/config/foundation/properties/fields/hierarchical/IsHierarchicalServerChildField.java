/*
 * A checkbox that saves the node as type 68 when checked and type 67 when unchecked, starting
 * checked when the node is already type 68. initialize caches two structural checks: whether the
 * node has no children of type 9 or 68, and whether its parent accepts a type-68 child. Each value
 * change reruns checkForInvalidConditions. If a check fails, a checked box gets an error and an
 * unchecked box is disabled so it cannot be turned on.
 */
package com.callazo.green.config.foundation.properties.fields.hierarchical;

import com.callazo.green.common.CJProduct;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.NodeChildrenRules;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;

public class IsHierarchicalServerChildField extends AbstractBooleanEditorCoreNodeField<CoreNode> implements EditorField.EditorFieldValueChangeObserver
{
    /**
     * Both flags are computed once in initialize and are not refreshed when the tree changes
     * later.
     */
    boolean validAsParent;
    boolean validAsChild;

    public IsHierarchicalServerChildField(boolean enabled)
    {
        super(enabled);
    }


    @Override
    public String getFieldName()
    {
        return "Is child system link? Navigation only if unchecked.";
    }

    @Override
    public void valueChanged()
    {
        checkForInvalidConditions();
    }

    @Override
    public void setValue(boolean value)
    {
        super.setValue(value);
        checkForInvalidConditions();
    }

    @Override
    public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor)
    {
        initialize(isSynchronizable(coreNode), propertiesEditor);

        validAsParent = isServerTypeValidAsParentNode(coreNode);
        validAsChild = isServerTypeValidAsChildNode(coreNode);

        checkForInvalidConditions();
    }

    private void checkForInvalidConditions()
    {
        boolean previousHadAnError = error != null;
        error = null;
        // Re-enabling first lets a box that was disabled before become editable again once both
        // checks pass.
        setEnabled(true);

        // The parent check comes first, so when both fail only the parent message is shown.
        if (!validAsParent)
        {
            if (getValue())
            {
                error = new BasicEditorFieldError("Child system links can only have navigation links as children");
            }
            else
            {
                // Unchecked while invalid is an allowed state, so there is no error; the box is
                // just locked off.
                setEnabled(false);
            }
        }
        else if (!validAsChild)
        {
            if (getValue())
            {
                error = new BasicEditorFieldError("Child system links are not allowed at this location.");
            }
            else
            {
                setEnabled(false);
            }
        }

        boolean currentlyHasAnError = error != null;
        // The UI is notified only when the error appears or disappears, not when it stays the
        // same.
        if (currentlyHasAnError != previousHadAnError)
        {
            editorFieldUIObserverLord.notifyStateUpdated();
        }
    }

    private boolean isServerTypeValidAsChildNode(CoreNode coreNode)
    {
        return NodeChildrenRules.canAddChild((short) 68, coreNode.getParent());
    }

    private boolean isServerTypeValidAsParentNode(CoreNode coreNode)
    {
        return coreNode.getChildrenByType(new short[]{9, 68}).isEmpty();
    }

    private boolean isSynchronizable(CoreNode saveToNode)
    {
        return saveToNode.getNodeType() == 68;
    }

    @Override
    public EditorFieldError save(CoreNode saveToNode)
    {
        // Writes only on a change, but any error already set, including one from
        // checkForInvalidConditions, is still returned.
        if (hasMadeChanges())
        {
            try
            {
                if (getValue())
                {
                    saveToNode.setIntAttribute(CoreNode.NODE_TYPE, 68);
                }
                else
                {
                    saveToNode.setIntAttribute(CoreNode.NODE_TYPE, 67);
                }
            }
            catch (Exception e)
            {
                // Any exception while setting the type is logged and turned into a field error for
                // this save.
                String msg = "An error occurred while switching between child and link type.";
                CJProduct.logFault(msg, e);
                error = new BasicEditorFieldError(msg);
            }
        }

        return error;
    }
}
