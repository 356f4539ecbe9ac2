package com.callazo.green.builder.foundation.view.bacview.conditionals;

/**
 * Creates instances of conditional implementations from their classes.
 */
public class ConditionalLibrarian {
    /**
     * Gets and instance of the given BACview conditional.
     * 
     * @param conditionalClassName Fully qualified conditional class type name whose class refers to a BACview conditional.
     * @return Instance of the associated conditional of the specified class.
     */
    public static Conditional getConditionalInstance(String conditionalClassName){
        // Looks the class up with Class.forName and then delegates to the Class overload, so both
        // entry points fail the same way.
        Class conditionalClass;
        
            try {
                conditionalClass = Class.forName(conditionalClassName);
                return getConditionalInstance(conditionalClass);
                
            } catch (ClassNotFoundException ex) {
                // A missing class is turned into an unchecked exception, so callers never see
                // ClassNotFoundException.
                throw new RuntimeException("Given BACview conditional class type '"+conditionalClassName+"' not found!");
            }
    }
    
    /**
     * Gets and instance of the given BACview conditional.
     * 
     * @param conditionalClass refers to a BACview conditional.
     * @return Instance of the associated conditional of the specified class.
     */
    public static Conditional getConditionalInstance(Class conditionalClass){
        try {
            // Needs a public no-argument constructor; a class that does not implement Conditional
            // fails with ClassCastException here rather than the wrapped exception below.
            Conditional conditional = (Conditional)conditionalClass.newInstance();


            return conditional;

        } catch (InstantiationException | IllegalAccessException ex) {
            // Instantiation and access failures are reported with the same "not found" text as a
            // missing class.
            throw new RuntimeException("Given BACview conditional class type '"+conditionalClass.getName()+"' not found!");
        }
    }
}
