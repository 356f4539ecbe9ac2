package com.callazo.salamander.api.logic;

import java.awt.Rectangle;

/**
 * Handle on one microblock of a control program, as the equipment builder edits it: names,
 * property values (per value set or in the default set), trend, alarm and network flags.
 * Setters reject invalid values with a LogicRendererException.
 */
public interface MicroblockDescriptor
{
    /** Name of the microblock definition (its kind). */
    String getDefinitionName();

    String getDisplayName();

    void setDisplayName(String displayName) throws LogicRendererException;

    String getDescription();

    void setDescription(String description) throws LogicRendererException;

    String getReferenceName();

    /**
     * Setters reject invalid values with LogicRendererException. The value here is not adjusted to
     * fit.
     */
    void setReferenceName(String referenceName) throws LogicRendererException;

    /**
     * @param gqlExpression path of the property within the microblock
     */
    void setProperty(String gqlExpression, String value, ValueSet valueSet) throws LogicRendererException;

    /** Sets the property in the default value set. */
    void setProperty(String gqlExpression, String value) throws LogicRendererException;

    /** Value in the default value set, or null when the expression names no property. */
    String getProperty(String gqlExpression);

    /**
     * Reads from the given set rather than from the default one.
     */
    String getProperty(String gqlExpression, ValueSet valueSet);

    /**
     * Whether the single output of the microblock is binary.
     *
     * @throws Exception when the microblock has no single output to judge by
     */
    boolean isDigitial() throws Exception;

    void enableTrend(boolean trend) throws LogicRendererException;

    boolean isTrendEnabled();

    void enableTrendHistorian(boolean trend) throws LogicRendererException;

    boolean isTrendHistorianEnabled();

    void setIsAlarmSource(boolean alarm) throws LogicRendererException;

    void setAlarmEnable(boolean alarm) throws LogicRendererException;

    /**
     * Read per value set, although setAlarmEnable takes no set.
     */
    boolean isAlarmEnable(ValueSet valueSet);

    void setAlarmEnableLowLimit(boolean alarm) throws LogicRendererException;

    void setAlarmEnableHighLimit(boolean alarm) throws LogicRendererException;

    /**
     * Read per value set, although setNetworkVisible takes no set.
     */
    boolean isNetworkVisible(ValueSet valueSet);

    void setNetworkVisible(boolean visible) throws LogicRendererException;

    boolean hasUnits();

    void setObjectIDInstance(int number) throws LogicRendererException;

    /** Position and size of the microblock on the logic page. */
    Rectangle getBounds();

    /**
     * The set that setProperty(String, String) and getProperty(String) work on.
     */
    ValueSet getDefaultValueSet();
}
