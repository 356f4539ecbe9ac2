/*
 * Checks that a CoreNode's reference name is unique, with the global-or-local decision made by the
 * caller through isGlobal. Global names are refused on nodes in category 64 and must otherwise be
 * unique across the whole system. Local names must be unique among the node's siblings, and both
 * uniqueness checks go through CloneNodeHelper. A null result means the name is acceptable; any
 * problem is returned as a Fatal BasicEditorFieldError.
 */
package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.utility.CloneNodeHelper;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.utility.foundation.ReferenceNameValidator;

public class CoreNodeReferenceNameValidator extends ReferenceNameValidator<CoreNode>
{

    public CoreNodeReferenceNameValidator(String fieldName, boolean allowsGlobalReferenceNames)
    {
        super(fieldName, allowsGlobalReferenceNames);
    }

    @Override
    public EditorFieldError validateAmoungSiblings(String referenceName, CoreNode node, boolean isGlobal)
    {
        // The global path returns its own result directly; the local path falls through to null
        // when the name is unique among siblings.
        if (isGlobal)
        {
            return validateGlobalReferenceNameUniqueness(referenceName, node);
        }
        else // Not global reference name checks.
        {
            if (!CloneNodeHelper.isReferenceNameUniqueAmongSiblings(node, referenceName))
                return new BasicEditorFieldError("Reference names must be unique among siblings.", ErrorLevel.Fatal);
        }

        return null;
    }

    private EditorFieldError validateGlobalReferenceNameUniqueness(String referenceName, CoreNode node)
    {
        // Category 64 is the point category.
        if (node.isInCategory(64))
            return new BasicEditorFieldError("Points cannot be assigned global reference names (cannot start with a pound sign).", ErrorLevel.Fatal);

        if (!CloneNodeHelper.isGlobalReferenceNameUnique(referenceName, node))
            return new BasicEditorFieldError("This is a global reference name (starts with a '#'), so it must be unique throughout the system. This reference name is already in use.", ErrorLevel.Fatal);

        return null;
    }
}
