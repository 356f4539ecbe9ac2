/*
 * Checks an add-on's control specification against sizing rules and rejects conflicting settings
 * by throwing InvalidConfigurationException. validate runs the checks in a fixed order and stops
 * at the first rule broken, so a specification with several problems reports only the earliest
 * one. The checks read the self-size calculator, size restrictor and resize flags through the
 * ControlSpecification getters.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.definition;

import com.callazo.green.addonsupport.viewbuilder.control.specification.ControlSpecification;
import com.callazo.green.addonsupport.viewbuilder.control.specification.InvalidConfigurationException;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.ControlPropertiesDefinition;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.specification.AbstractControlSpecification;

/**
 * this class looks for errors in the addonConfiguration
 *
 */
public class SpecificationValidator {

    /**
     * Order decides only which message is reported. For example, a specification with both a
     * SelfSizeCalculator and a SizeRestrictor fails on the first check even if it is also user
     * resizable.
     */
    public void validate(ControlSpecification controlSpecification) {
        verifyNotUsingSizeCalculatorAndRestictorTogether(controlSpecification);
        verifyUserSizableDefinesAtLeastOneDirection(controlSpecification);
        verifyNotUsingSizeCalculatorAndUserResizable(controlSpecification);
        verifyNoReservedPropertiesAreUsed(controlSpecification);
    }
    private void verifyNotUsingSizeCalculatorAndRestictorTogether(ControlSpecification controlSpecification) {

        // The check fails only when both are set; either one alone, or neither, passes.
        if(((controlSpecification.getSelfSizeCalculator() != null) &&
               (controlSpecification.getSizeRestrictor() != null))){
            throw new InvalidConfigurationException("Cannot use both SizeCalculator and SizeRestrictor together. If the control " +
                                                        "must calculate it's own size then it should use the SizeCalculator to restrict " +
                                                        "the size.");
        }
    }
    private void verifyNotUsingSizeCalculatorAndUserResizable(ControlSpecification controlSpecification){
        // A self-sizing control must leave isUserResizable false, while a control without a
        // calculator may still be resizable.
        if((controlSpecification.getSelfSizeCalculator() != null) &&
               (controlSpecification.isUserResizable())){
            throw new InvalidConfigurationException("Self-sizing controls cannot also be user resizable.");
        }
    }
    private void verifyUserSizableDefinesAtLeastOneDirection(ControlSpecification controlSpecification) {
        // Only user-resizable specifications are checked. Resizable with both canResizeVertical
        // and canResizeHorizontal false throws, while either one true passes.
        if(controlSpecification.isUserResizable() && !controlSpecification.canResizeVertical() && !controlSpecification.canResizeHorizontal()){
            throw new InvalidConfigurationException("Self-sizing controls must define at least one direction (vertical or " +
                                                        "horizontal).");
        }
    }
    private void verifyNoReservedPropertiesAreUsed(ControlSpecification controlSpecification){
        ((AbstractControlSpecification)controlSpecification).getControlPropertiesDefinition();
    }

    private void checkForReservedName(ControlPropertiesDefinition properties, String reservedName) {
        if(properties.hasProperty(reservedName)){
            throw new InvalidConfigurationException("'" + reservedName + "' is a reserved property name. It cannot be used by addons.");
        }
    }
}
