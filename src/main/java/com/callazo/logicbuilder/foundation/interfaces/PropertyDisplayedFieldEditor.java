/*
 * Field editor whose properties are addressed by Path. Each one can be read, looked up as
 * PropertyInfo or a PropertyDisplayedField, marked read-only, and validated. Every setter returns
 * a DisplayedFieldError.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;

public interface PropertyDisplayedFieldEditor extends DisplayedFieldEditor
{
	public PropertyInfo getPropertyInfo( Path propertyPath );

	/**
	 * The shortest setter takes only a path and a value.
	 */
	public DisplayedFieldError setPropertyValue( Path propertyPath, String value );
	/**
	 * This overload also takes the PropertyInfo and an int modifiedType.
	 */
	public DisplayedFieldError setPropertyValue( PropertyInfo propertyInfo, Path propertyPath, String value, int modifiedType );
	/**
	 * Like the previous setter, but it also receives the DisplayedField the user edited.
	 */
	public DisplayedFieldError setPropertyValueFromUser( DisplayedField displayedField, PropertyInfo propertyInfo, Path propertyPath, String value, int modifiedType );

	public String getPropertyValue( Path propertyPath );

	public PropertyDisplayedField getPropertyDisplayedField( Path propertyPath );
	public boolean hasReadOnlyProperty( final Path path );
	public void setReadOnlyProperty( final Path path, final boolean readOnly );
	public DisplayedFieldError validateGlobalProperty( final Path path );
	public void validate( final PropertyDisplayedField propertyDisplayedField );
}
