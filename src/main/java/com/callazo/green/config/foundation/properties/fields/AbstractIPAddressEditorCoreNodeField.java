package com.callazo.green.config.foundation.properties.fields;

import com.callazo.green.config.foundation.properties.fields.advanced.IPAddressEditorField;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextMatchingResults;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BasicTextSearchCriteria;
import com.callazo.green.toolscommon.properties.foundation.fields.common.SearchableEditorField;

import java.util.EnumSet;

/**
 * This class should be used as a super class by implementations that edit address values attached to a CoreNode.
 * Examples of when you might want to consider use of a different superclass are covered in the
 * {@link EditorCoreNodeField} comments.
 * <p/>
 * Note that you your sub class constructor must call {@link IPAddressEditorField#IPAddressEditorField(boolean, String, boolean)}
 * so that this class knows if the field is editable.

 * @param <C> CoreNode type being edited.
 * @see IPAddressEditorField for more details as to the base functionality of this class.
 */
public abstract class AbstractIPAddressEditorCoreNodeField<C extends CoreNode> extends IPAddressEditorField implements EditorCoreNodeField<C>, SearchableEditorField<BasicTextMatchingResults, BasicTextSearchCriteria>
{
    /**
     * Create a representation of the address field that can be edited from a properties editor.
     *
     * @param isEnabled        Will be enabled if true and the save can be completed.
     * @param addressFieldName The name of this field to use when displaying it on the properties editor.
     * @param allowsPort       True if a port may be given along with the address.
     */
    public AbstractIPAddressEditorCoreNodeField(boolean isEnabled, String addressFieldName, boolean allowsPort)
    {
        super(isEnabled, addressFieldName, allowsPort);
    }

    /**
     * Create a representation of the IP v4 or IP v6 address field that can be edited from a properties editor.
     *
     * @param isEnabled        Will be enabled if true and the save can be completed.
     * @param addressFieldName The name of this field to use when displaying it on the properties editor.
     * @param allowsPort       True if a port may be given along with the address.
     * @param isIPv6           True if this field is to represent an IPv6 address.
     */
    public AbstractIPAddressEditorCoreNodeField(boolean isEnabled, String addressFieldName, boolean allowsPort, boolean isIPv6)
    {
        super(isEnabled, addressFieldName, allowsPort, isIPv6);
    }


    @Override
    public boolean matchesCoreEditorFieldType(EnumSet<CoreEditorFieldTypes> types)
    {
        // Address fields answer searches for the Address type only, so an Other-only search skips
        // them.
        return types.contains(CoreEditorFieldTypes.Address);
    }

    @Override
    public String toString()
    {
        return getFieldName() + ": '" + getValue() + "' " + dumpErrorForDebugPurposes();
    }

    @Override
	public BasicTextMatchingResults matches(BasicTextSearchCriteria searchCriteria)
	{
		// The search criteria first decide whether this field takes part at all; the text match is
		// tested only after that.
		if (searchCriteria.shouldSearch(this) && searchCriteria.isTextuallyAMatch(getValue()))
			return new BasicTextMatchingResults(getFieldName(), getValue());
		else
			return null;
	}

}
