package com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties;

import com.callazo.green.addonsupport.view.control.properties.ControlProperties;
import com.callazo.green.addonsupport.viewbuilder.control.properties.CharacterValidator;
import com.callazo.green.addonsupport.viewbuilder.control.properties.ResourceDataSearch;
import com.callazo.green.addonsupport.viewbuilder.control.properties.UiStateHandler;
import com.callazo.green.addonsupport.viewbuilder.control.properties.Validator;
import com.callazo.green.addonsupport.viewbuilder.control.properties.ValueChangeListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the property definitions for one control type, keyed by property ID, plus its table
 * properties. Both maps keep insertion order, so ID sets built from them list properties in the
 * order they were added.
 */
public class ControlPropertiesDefinition {
    private Map<String, PropertyInfo> properties = new LinkedHashMap<String, PropertyInfo>();
    /**
     * May be null.
     */
    @Nullable
    private String microblockPropertyName;
    private Map<String, PropertyTableDefinition> tableProperties = new LinkedHashMap<String, PropertyTableDefinition>();
    /**
     * May be null.
     */
    @Nullable
    private ResourceDataSearch resourceDataSearch;
    /**
     * Map key is propertyID, value is UiStateHandler
     */
    private Map<String, UiStateHandler> propertyToUiStateHandlerMap = new LinkedHashMap<String, UiStateHandler>();

    /**
     * Determines whether this ControlPropertyDefinition includes an item controlled by
     * the specified property.
     *
     * @param idName The property name to be checked against the ControlProperties objects
     *               stored in this object.
     * @return This method will simply return idName if this object represents a property
     * of idName; otherwise, this method will return null.
     * Note that there could be more than one property represented in an object such as this,
     * but no more than one property definition of a given name.
     */
    public String getPropertyID(String idName) {
        // Returns the stored key only when it equals idName, with null matching a null key. For a
        // present ID this is the same as returning idName.
        for (String id : properties.keySet()) {
            if (Objects.equals(id, idName)) {
                return id;
            }
        }
        return null;
    }

    /**
     * @param propertyID Property ID to be checked.
     * @return true if this control properties definition has a property with the specified ID.
     */
    public boolean hasProperty(String propertyID) {
        // This is false both for unknown IDs and for IDs registered with a null PropertyInfo.
        return properties.get(propertyID) != null;
    }

    /**
     * Initializes all of the non-resource properties of controlProperties
     * to their initial values.
     *
     * @param controlProperties The object to be updated/initialized.
     * @see #addProperty
     */
    @NotNull
    public void populateDefaultControlProperties(ControlProperties controlProperties) {
        for (String propertyID : getNonResourcePropertyIDs()) {
            PropertyInfo propertyInfo = properties.get(propertyID);
            // A null initial value is passed through as is.
            controlProperties.setProperty(propertyID, propertyInfo.getInitialValue());
        }
    }

    /**
     * @return All the properties defined in this object.
     */
    @NotNull
    public Set<String> getPropertyIDs() {
        // A HashSet copy: the caller may change it freely, but insertion order is lost.
        final Set<String> names = new HashSet<String>();
        for (String propertyID : properties.keySet()) {
            names.add(propertyID);
        }
        return names;
    }

    /**
     * @return All non resource properties defined in this object.
     */
    @NotNull
    public Set<String> getNonResourcePropertyIDs() {
        final Set<String> results = new LinkedHashSet<String>();
        findPropertyIDs(false, results);
        return results;
    }

    /**
     * @return All resource properties defined in this object.
     */
    @NotNull
    public Set<String> getResourcePropertyIDs() {
        final Set<String> results = new LinkedHashSet<String>();
        findPropertyIDs(true, results);
        return results;
    }

    /**
     * @param resourcesOnly true for only resource property IDs,
     *                      false for only non-resource property ids.
     * @param destination   Set to put the results into.
     */
    private void findPropertyIDs(final boolean resourcesOnly, Set destination) {
        for (PropertyInfo propertyInfo : properties.values()) {
            if (propertyInfo.getType() == PropertyType.Resource && resourcesOnly) {
                destination.add(propertyInfo.getPropertyID());
            } else if (propertyInfo.getType() != PropertyType.Resource && !resourcesOnly) {
                destination.add(propertyInfo.getPropertyID());
            }
        }
    }

    /**
     * An unknown property ID counts as not searchable. The same rule applies to affectsPreview and
     * affectsSize below.
     */
    public boolean isSearchable(@NotNull final String propertyID) {
        final PropertyInfo propertyInfo = properties.get(propertyID);
        if (propertyInfo == null) {
            return false;
        }
        return propertyInfo.isSearchable();
    }

    public boolean affectsPreview(@NotNull final String propertyID) {
        final PropertyInfo propertyInfo = properties.get(propertyID);
        if (propertyInfo == null) {
            return false;
        }
        return propertyInfo.affectsPreview();
    }

    public boolean affectsSize(@NotNull final String propertyID) {
        final PropertyInfo propertyInfo = properties.get(propertyID);
        if (propertyInfo == null) {
            return false;
        }
        return propertyInfo.affectsSize();
    }

    /**
     * Returns a localized description of a property.  If the property
     * is invalid, an empty string will be returned.
     *
     * @param propertyID     ID of the property to be described.
     * @param resourceLookup The object to use to retrieve the localized
     *                       property description.
     * @return The localized description of the specified property,
     * or an empty string if the property could not be found.
     */
    @NotNull
    public String getPropertyDescription(@NotNull String propertyID,
                                         @NotNull ResourceLookupInternal resourceLookup) {
        PropertyInfo propertyInfo = properties.get(propertyID);
        if (propertyInfo == null) {
            return "";
        }
        return propertyInfo.getDescription(resourceLookup);
    }

    /**
     * Returns the description for a property table.
     *
     * @param propertyID ID of the property table to be described.
     * @param locale     The requested locale.
     * @return The description of the specified property table,
     * or an empty string if the property table could not be found.
     */
    @NotNull
    public String getPropertyTableDescription(@NotNull String propertyID, @NotNull Locale locale) {
        // The locale is not used; the description is the table definition's own text.
        PropertyTableDefinition definition = tableProperties.get(propertyID);
        if (definition == null) {
            return "";
        }

        return definition.getDescription();
    }

    /**
     * Adding a property under an existing ID replaces the old definition. Each call that passes
     * true for isMicroblockPath moves the microblock name to this ID, so the last such call wins.
     */
    public void addProperty(final String propertyID, final PropertyInfo propertyInfo, final boolean isMicroblockPath) {
        properties.put(propertyID, propertyInfo);
        if (isMicroblockPath) {
            microblockPropertyName = propertyID;
        }
    }

    public void addPropertyTable(final String propertyID, final PropertyTableDefinition propertyTableDefinition) {
        tableProperties.put(propertyID, propertyTableDefinition);
    }

    /**
     * @return The propertyID of this ControlPropertyDefinition element
     * that was determined to be the Microblock Path.
     */
    public String getMicroblockPropertyPath() {
        // Null until a property has been added with isMicroblockPath set to true.
        return microblockPropertyName;
    }

    /**
     * Gets the PropertyType enum constant for the specified
     * property in this ControlPropertyDefinition object.
     *
     * @param propertyID ID of the property to be queried.
     * @return The PropertyType enum constant that is in-use
     * for this property.  If the property is not defined in
     * this ControlPropertyDefinition object, null will be
     * returned.
     */
    public PropertyType getType(String propertyID) {
        PropertyInfo propertyInfo = properties.get(propertyID);
        if (propertyInfo == null) {
            return null;
        }
        return propertyInfo.getType();
    }

    /**
     * Gets the IDs of the other properties that should be re-validated
     * when the specified property is changed.
     *
     * @param propertyID The ID of the property to be evaluated.
     * @return The property IDs to re-validate, or an empty list if
     * propertyID does not represent a property in this object.
     */
    @NotNull
    public List<String> getPropertiesToValidateOnChange(String propertyID) {
        PropertyInfo propertyInfo = properties.get(propertyID);
        if (propertyInfo == null) {
            return Collections.emptyList();
        }
        return propertyInfo.getPropertiesToValidateOnChange();
    }

    /**
     * Gets the ValueChangeListener object that VEA will call
     * when the value of the specified property is updated on
     * a control.
     *
     * @param propertyID The ID of the property to be evaluated.
     * @return The ValueChangeListener object that VEA will call
     * when the property's value is changed.  This method returns
     * null if propertyID is not, or represents, a property in this
     * object.
     */
    @Nullable
    public ValueChangeListener getValueChangeListener(@NotNull String propertyID) {
        PropertyInfo propertyInfo = properties.get(propertyID);
        if (propertyInfo == null) {
            return null;
        }
        return propertyInfo.getValueChangeListener();
    }

    /**
     * Gets the Validator object that VEA will call to validate
     * updates to the specified property on a control.
     *
     * @param propertyID The ID of the property to be evaluated.
     * @return The Validator object that VEA will call to validate
     * updates to the specified property on a control.  This method
     * returns null if propertyID is not, or represents, a property
     * in this object.
     */
    @Nullable
    public Validator getValidator(@NotNull String propertyID) {
        PropertyInfo propertyInfo = properties.get(propertyID);
        if (propertyInfo == null) {
            return null;
        }
        return propertyInfo.getValidator();
    }

    /**
     * Gets the CharacterValidator object that VEA will call to validate
     * final input of the specified property.
     *
     * @param propertyID The ID of the property to be evaluated.
     * @return The CharacterValidator object that VEA will call to validate
     * the final input of the specified property.  If propertyID is not, or
     * does not represent, a property in this object, then
     * AllowEverythingCharacterValidator.ALLOW_EVERYTHING_CHARACTER_VALIDATOR
     * will be returned.
     */
    @NotNull
    public CharacterValidator getCharacterValidator(@NotNull String propertyID) {
        PropertyInfo propertyInfo = properties.get(propertyID);
        if (propertyInfo == null) {
            return AllowEverythingCharacterValidator.ALLOW_EVERYTHING_CHARACTER_VALIDATOR;
        }
        // For a known property this is never null, because PropertyInfo falls back to the
        // allow-everything validator.
        return propertyInfo.getCharacterValidator();
    }

    /**
     * Gets the UiStateHandler object that VEA will call when modifying the
     * control property UI state.
     *
     * @param propertyID The ID of the property that the UiStateHandler is associated with
     * @return UiStateHandler object that VEA will call to modify the control property UI state,
     * or null if propertyID does not represent a property in this object.
     */
    @Nullable
    public UiStateHandler getUiStateHandler(String propertyID) {
        PropertyInfo propertyInfo = properties.get(propertyID);
        if (propertyInfo == null) {
            return null;
        }
        return propertyInfo.getUiStateHandler();
    }

    /**
     * Retrieves the column definitions for a table property.
     *
     * @param propertyID Property ID of a table property.
     * @return The column definitions of the specified table property,
     * or null if the specified propertyID does not refer to a table property.
     */
    @Nullable
    ControlPropertiesDefinition getPropertyTableColumnDefinitions(String propertyID) {
        PropertyTableDefinition definition = tableProperties.get(propertyID);
        if (definition == null) {
            return null;
        }
        return definition.getColumnDefinitions();
    }

    public Map<String, PropertyTableDefinition> getTableProperties() {
        // Returns the live map, so changes made through it affect this definition.
        return tableProperties;
    }

    /**
     * @return The object for this control
     * that VEA will use to perform
     * resource searches, if provided.
     */
    @Nullable
    public ResourceDataSearch getResourceDataSearch() {
        return resourceDataSearch;
    }

    /**
     * @param resourceDataSearch The object for this control
     *                           that VEA will use to perform
     *                           resource searches.
     */
    public void setResourceDataSearch(@Nullable final ResourceDataSearch resourceDataSearch) {
        this.resourceDataSearch = resourceDataSearch;
    }

    public void setPropertyToUiStateHandlerMap(Map<String, UiStateHandler> propertyToUiStateHandlerMap) {
        // The map is stored without copying. Later changes the caller makes to it show through the
        // getter below.
        this.propertyToUiStateHandlerMap = propertyToUiStateHandlerMap;
    }

    public Map<String, UiStateHandler> getPropertyToUiStateHandlerMap() {
        // The view is read-only, but it still reflects changes to the underlying map.
        return Collections.unmodifiableMap(propertyToUiStateHandlerMap);
    }

    @Override
    public boolean equals(Object that) {
        // Equality and hashing compare every field by reflection, including the maps and any
        // handler objects.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
