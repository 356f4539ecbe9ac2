package com.callazo.green.datatable.engine;

/**
 * Each cell should have a clear mechanism to indicate when it is ready to be used by the engine.
 */
public enum CellState
{

    /**
     * The value has not been set.
     */
    Unknown("U"),

    /**
     * Cell has a valid value
     */
    Valid("V"),

    /**
     * Cell does not have a value
     */
    NoValue("N"),

    /**
     * Cell encountered an error.
     */
    Error("E"),

    /**
     * The lone semicolon ends the constant list before the fields.
     */
    ;

    /**
     * One-letter code per state, for example Error maps to "E".
     */
    private String id;

    CellState(String id)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }
}
