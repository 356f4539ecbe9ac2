package com.callazo.green.gcp.executor;

/**
 * A control program that can be executed pass by pass, and whose microblock properties and wires
 * can be read and written by path ("block/expression").
 */
public interface ControlProgram {

    /**
     * Runs every microblock once, in execution order.
     */
    public void execute(ControlProgramExecutionEnvironment environment) throws Exception;

    public boolean isInitialized();

    /**
     * Returns null when no block has that reference name.
     */
    public Microblock getMicroblock(String microblockName);

    public String eval(String expression) throws Exception;

    public String eval(String microblockName, String expression) throws Exception;

    public void evalAndSet(String expression, String value) throws Exception;

    public void evalAndSet(String microblockName, String expression, String value) throws Exception;

    public Object getOSpaceValue(int ospaceOffset);

    public int getOSpaceOffsetForOutputWire(String microblockName, int outputNumber) throws Exception;

    public int getOSpaceOffsetForInputWire(String microblockName, int inputNumber) throws Exception;

    public int getColor();

    public void setColor(int color);

    public float getPrime();

    public void setPrime(float prime);

    public boolean getPointsAreLocked();

    public void setPointsAreLocked(boolean pointsAreLocked);

    public boolean getReadCommIsLost();

    public void setReadCommIsLost(boolean readCommIsLost);

    public boolean getWriteCommIsLost();

    public void setWriteCommIsLost(boolean writeCommIsLost);
}
