/*
 * A plain holder for step and sub-step counters and a text description of the current step, which
 * a running service updates and a caller reads.
 */
package com.callazo.salamander.renderer.services;

/**
 * Holds progress information for a running service request.
 */


public class ServiceProgress {
    /**
     * No check ties these counters together, so currentStep may go past maxSteps or below zero;
     * keeping them in range is left to whoever sets them.
     */
    private int maxSteps;
    private int currentStep;
    private int numSubSteps;
    private int currentSubStep;
    /**
     * Null until a service sets it.
     */
    private String descriptionOfCurrentStep;

    public int getMaxSteps() {
        return maxSteps;
    }

    public void setMaxSteps(int maxSteps) {
        this.maxSteps = maxSteps;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    public int getNumSubSteps() {
        return numSubSteps;
    }

    public void setNumSubSteps(int numSubSteps) {
        this.numSubSteps = numSubSteps;
    }

    public int getCurrentSubStep() {
        return currentSubStep;
    }

    public void setCurrentSubStep(int currentSubStep) {
        this.currentSubStep = currentSubStep;
    }

    public String getDescriptionOfCurrentStep() {
        return descriptionOfCurrentStep;
    }

    public void setDescriptionOfCurrentStep(String descriptionOfCurrentStep) {
        this.descriptionOfCurrentStep = descriptionOfCurrentStep;
    }

    public int getCurrentProgress() {
        return 0;
    }

    public int getOverallComplete() {
        return 0;
    }
}
