package com.callazo.green.gcp;

/**
 * Provides access to the compilation results of an OCL program.
 */

public interface OclCompilerResults
{
    /**
     * Returns an array of NibDescriptors indicating all exported constant
     * parameters found in the program text.
     */
    NibDescriptor[] getNibDescriptors();

    /**
     * Returns an array of PropertyDescriptors indicating all exported
     * variables, inputs, output, and timers found in the program text.
     */
    PropertyDescriptor[] getPropertyDescriptors();

    /**
     * Returns the xdata that represents this object's xdata in pure binary form.
     * Don't frob it.
     */
    byte[] getXdata();

    /**
     * Returns the title of the OCL program.
     */
    String getTitle();

    /**
     * Returns the rawUpperCamelCase text from the original OCL text.
     */
    String getParameterNames();

    /**
     * Returns the rawUpperCamelCase text from the original OCL text.
     */
    String getVariableNames();

    /**
     * Returns the rawUpperCamelCase text from the original OCL text.
     */
    String getUserTimerNames();

    /**
     * Returns the rawUpperCamelCase text from the original OCL text.
     */
    String getNtrnlTimerNames();

    /**
     * Returns the rawUpperCamelCase text from the original OCL text.
     */
    String getTonofTimerNames();

    /**
     * Returns the rawUpperCamelCase text from the original OCL text.
     */
    String getInputNames();

    /**
     * Returns the rawUpperCamelCase text from the original OCL text.
     */
    String getOutputNames();

    /**
     * Returns the original OCL text.
     */
    public String getOriginalText();
}
