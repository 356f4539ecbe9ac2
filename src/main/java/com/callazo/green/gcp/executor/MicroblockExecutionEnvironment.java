package com.callazo.green.gcp.executor;

import java.util.Calendar;

/**
 * What a microblock sees while it executes: its input wires, its output wires and its extra data
 * bytes, each consumed or provided in order, plus the program state and the host's time and
 * outside air values.
 */
public interface MicroblockExecutionEnvironment {

    /**
     * Reads the next xdata byte of the block as an unsigned value 0 to 255.
     */
    public short consumeXDataByte();

    /**
     * Reads length bytes in order, each as 0 to 255, and advances as consumeXDataByte does.
     */
    public short[] consumeXDataBytes(int length);

    /**
     * The number of input wires of the block now executing.
     */
    public int getNumberOfInputWires();

    /**
     * Blocks consume their inputs in slot order, each once per pass, as MbANO2x1 takes its analog
     * then its digital wire.
     */
    public float consumeAnalogWire();

    public boolean consumeDigitalWire();

    /**
     * Outputs are provided in slot order, as MbGAI2x1 puts the value before the valid flag.
     */
    public void provideAnalogWire(float value);

    public void provideDigitalWire(boolean value);

    /**
     * False during the first pass of the program.
     */
    public boolean isInitialized();

    public boolean isSimulation();

    public Calendar getTime();

    public long getTimeInMillis();

    /**
     * Whole seconds of getTime. SecondsTimer counts on this value.
     */
    public long getTimeInSeconds();

    public float getOATemperature();

    public float getOAHumidity();

    public float getOAEnthalpy();

    public int getColor();

    public void setColor(int color);

    public float getPrime();

    public void setPrime(float prime);

    public boolean getPointsAreLocked();

    public boolean getReadCommIsLost();

    public boolean getWriteCommIsLost();
}
