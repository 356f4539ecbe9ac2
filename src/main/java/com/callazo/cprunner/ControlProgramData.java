package com.callazo.cprunner;

import java.awt.Color;

/**
 * The interface from the microblock to the control program in which it has been placed.  The main responsibilities of
 * this interface are to manage outputs of the actual Control Program block and to give the Control Program knowledge
 * of its own color (which is the default color "name" (in .jar, it is a Color); the Control Program (in .jar, it is 
 * ControlProgramRunner-ImplInteractive) has the responsibility to get
 * the Prime Variable from the Control Program exported parameters and Physical mapping (if it exists) and give it out
 * via setPrimeVariable, and also to know the actual value of the Control Program Color to draw with it.
 * 
 * @see MicroblockCode#simulate(ControlProgramData)
 */
public interface ControlProgramData
{
    /**
     * Returns the current color.
     * 
     * @return the current color
     * @see java.awt.Color#RED
     */
    Color getColor();

    /**
     * Sets the current color.
     * 
     * @param color the current color
     * @see java.awt.Color#RED
     */
    void setColor(Color color);

    /**
     * Gets the value of the Prime Variable of the Control Program
     * which invoked this microblock.  This will be best value of an exported constant parameter (not in a Physical or Virtual Point) or
     * the current value of the physical point mapped to a variable (Virtual Points are not supported).
     * 
     * @return prime variable
     */
    float getPrimeVariable();

    /**
     * Sets the Prime Variable of the Control Program
     * which invoked this microblock.  This will be best value of an exported constant parameter (not in a Physical or Virtual Point) or
     * the current value of the physical point mapped to a variable (Virtual Points are not supported).
     * 
     * @param variable new prime variable value.
     */
    void setPrimeVariable(float variable);

    /**
     * Gets a MicroblockCode object for another microblock in the containing Control Program.
     * 
     * @param referenceName the microblock's reference name (aka 'id')
     * @return the microblock's MicroblockCode instance or null if no such microblock exists.
     */
    MicroblockCode getMicroblockCode(String referenceName);
}
