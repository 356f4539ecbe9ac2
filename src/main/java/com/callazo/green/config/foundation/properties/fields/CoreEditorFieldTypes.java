package com.callazo.green.config.foundation.properties.fields;

/*
	The types below let search functions restrict which kinds of fields are matched against.
	Fields that have not been explicitly assigned a field type are, by default, of the value Other.
*/
public enum CoreEditorFieldTypes
{
    /**
     * Used with an EnumSet so one search can cover several field kinds at once.
     */
    DisplayName,
    ReferenceName,
    Views,
    Definition,
    Address,
    Notations,
    ObjectID,
    Other,
	Description
}
