package com.callazo.green.addonsupport.view.control.properties;

import java.util.LinkedHashMap;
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
 * A generic collection of names mapped to values.
 * <p/>
 * <p>The {@code ControlProperties} is used as a general purpose storage for bits of arbitrary data
 * related to a {@link com.callazo.green.addonsupport.view.control.ControlInfo} such as attribute values,
 * html bits, and such.</p>
 * <p/>
 * <p>The inversion-of-control/dependency-injection {@link ControlPropertiesFactory} should used to create
 * instances of this class.</p>
 */
public class ControlProperties
{
  /**
   * A LinkedHashMap keeps insertion order, so visitors and the JSON output see properties in the
   * order they were first set; replacing a value keeps its original position.
   */
  private Map<String, String> props = new LinkedHashMap<String, String>();

  /**
   * Sets or updates the {@code propertyID}, replacing the previous value if it exist.
   *
   * @param propertyID the name of this property
   * @param value      the value of this property
   * @return {@code true} if the value was successfully changed, {@code false} if it was unchanged
   */
  @SuppressWarnings("UnusedDeclaration")
  public boolean setProperty(@NotNull String propertyID, String value)
  {
    // A null value is stored as a real entry, so setting null on a missing key returns false and
    // adds nothing, but setting null on an existing key keeps the key with a null value rather
    // than removing it.
    String oldValue = props.get(propertyID);
    if (Objects.equals(oldValue, value))
    {
      return false;
    }
    props.put(propertyID, value);
    return true;
  }

  /**
   * Sets or updates the {@code propertyID}, replacing the previous value if it exist.
   *
   * @param propertyID the name of this property
   * @param value      the value of this property
   */
  @SuppressWarnings("UnusedDeclaration")
  public boolean setProperty(@NotNull String propertyID, int value)
  {
    // All typed setters store the value as text, so equality is textual: 1.0f is stored as "1.0"
    // and later setting the string "1" counts as a change.
    return setProperty(propertyID, Integer.toString(value));
  }

  /**
   * Sets or updates the {@code propertyID}, replacing the previous value if it exist.
   *
   * @param propertyID the name of this property
   * @param value      the value of this property
   */
  @SuppressWarnings("UnusedDeclaration")
  public boolean setProperty(@NotNull String propertyID, boolean value)
  {
    return setProperty(propertyID, Boolean.toString(value));
  }

  /**
   * Sets or updates the {@code propertyID}, replacing the previous value if it exist.
   *
   * @param propertyID the name of this property
   * @param value      the value of this property
   */
  @SuppressWarnings("UnusedDeclaration")
  public boolean setProperty(@NotNull String propertyID, float value)
  {
    return setProperty(propertyID, Float.toString(value));
  }

  /**
   * Removes the property whose name is {@code propertyID}. If the underlying property doesn't exist then this
   * method does nothing.
   *
   * @param propertyID the name of the property to be removed
   */
  @SuppressWarnings("UnusedDeclaration")
  public void removeProperty(@NotNull String propertyID)
  {
    props.remove(propertyID);
  }

  /**
   * Returns the value of the property whose name is {@code propertyID}.
   *
   * @param propertyID the name of the property to return the value for
   * @return the value of the named property, {@code null} if the property doesn't exist
   */
  public String getProperty(@NotNull String propertyID)
  {
    return props.get(propertyID);
  }

  /**
   * Helper method for returning an int value. The {@link #getProperty(String) string property} is converted
   * to an int by calling {@link Integer#parseInt(String)}.
   * @param propertyID the name of the property
   * @return  the value of the property, when converted to an int, or null if {@code propertyID}
   *                   doesn't exist or is blank
   */
  @SuppressWarnings("UnusedDeclaration")
  @Nullable
  public Integer getInt(@NotNull String propertyID)
  {
    String value = getProperty(propertyID);
    // Whitespace-only values count as missing and return null; any other non-numeric text makes
    // parseInt throw NumberFormatException.
    if(isBlank(value))
    {
      return null;
    }
    return Integer.parseInt(value);
  }

  private boolean isBlank(String value)
  {
    return value == null || "".equals(value.trim());
  }

  /**
   * Helper method for returning a boolean value. The {@link #getProperty(String) string property} is converted
   * to a boolean by calling {@link Boolean#parseBoolean(String)}
   *
   * @param propertyID the name of the property
   * @return the value of the property, when converted to a boolean, or null if {@code propertyID}
   *                   doesn't exist or is blank
   */
  @SuppressWarnings("UnusedDeclaration")
  public @Nullable Boolean getBoolean(@NotNull String propertyID)
  {
    String value = getProperty(propertyID);
    if(isBlank(value))
    {
      return null;
    }
    // Unlike the numeric getters this never throws: any non-blank text other than "true" in any
    // case yields false.
    return Boolean.parseBoolean(value);
  }

  /**
   * Helper method for returning a float value. The {@link #getProperty(String) string property} is converted
   * to a float by calling {@link Float#parseFloat(String)}.
   * @param propertyID the name of the property
   * @return the value of the property, when converted to a float or null if {@code propertyID}
   *                   doesn't exist or is blank
   */
  @SuppressWarnings("UnusedDeclaration")
  public @Nullable Float getFloat(@NotNull String propertyID)
  {
    String value = getProperty(propertyID);
    if(isBlank(value))
    {
      return null;
    }
    // Surrounding spaces are accepted by parseFloat, but other malformed text throws
    // NumberFormatException.
    return Float.parseFloat(value);
  }

  /**
   * Returns a view of the available property ids
   */
  @NotNull
  public Set<String> getPropertyIDs()
  {
    // This is the live key set of the map, so removing from it removes the property; adding to it
    // is not supported.
    return props.keySet();
  }

  /**
   * Visits the component properties in a read-only manner.
   */
  public void visitProperties(PropertyVisitor propertyVisitor)
  {
    // The visitor must not add or remove properties while this loop runs, or the iteration fails
    // with ConcurrentModificationException.
    for(String propertyID: props.keySet())
    {
      String value = props.get(propertyID);
      propertyVisitor.visitProperty(propertyID, value);
    }
  }

  /**
   * Reflection compares the props map, so two instances are equal when they hold the same names
   * and values regardless of insertion order.
   */
  @Override
  public boolean equals(Object that)
  {
    return EqualsBuilder.reflectionEquals(this, that);
  }

  @Override
  public int hashCode()
  {
    return HashCodeBuilder.reflectionHashCode(this);
  }

  @Override
  public String toString()
  {
    return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
  }
}
