package com.callazo.green.driversupport.data.impl.transaction.validation;

import com.callazo.purple.editor.platform.api.validation.PlatformCollectionRegistrar;
import com.callazo.purple.editor.platform.api.validation.PlatformGroupAssessor;
import com.callazo.purple.editor.platform.api.validation.PlatformGroupRegistrar;
import com.callazo.purple.editor.platform.api.validation.PlatformGroupValidator;
import com.callazo.purple.editor.platform.api.validation.PlatformValueAssessor;

import java.util.stream.Stream;

/** Provides a platform group registar which sets a validation error
 * for any field that is registered. If a group validator
 * fails, this setting registrar can be used to mark a set of values
 * as having the same error.
 */
class ErrorSettingPlatformGroupRegistrar implements PlatformGroupRegistrar {
    private final PlatformGroupAssessor groupAssessor;
    private final String errorKey;
    private final String[] errorDetails;

    /** Constructs a registar given the assessor for the group and a throwable describing the error.
     * @param groupAssessor The assessor for the group.
     * @param error The error for this group.
     */
    public ErrorSettingPlatformGroupRegistrar(PlatformGroupAssessor groupAssessor, Throwable error) {
        this.groupAssessor = groupAssessor;

        // This key is shared with setErrorOnValue, so group and single-value failures carry the
        // same error key.
        errorKey = "Error_In_Validator";
        // Only the exception message is kept; it may be null if the throwable carries none.
        errorDetails = new String[]{error.getMessage()};
    }

    /** Sets the error on this group context. Every field the validator registers
     * will have the error recorded.
     * @param validator The group validator to set the error on.
     */
    public void setErrorOnAllValues(PlatformGroupValidator validator) {
        // The validator is asked to register its fields with this registrar, and each registration
        // invalidates that field instead of wiring it up.
        validator.register(this);
    }

    /** Sets the error on field at the provided path from the group context.
     * @param path The path to the field.
     * @param fieldName The reference name of the field at the path.
     * @return a reference to this object for chaining.
     */
    @Override
    public PlatformGroupRegistrar propertyField(String path, String fieldName) {
        setError(groupAssessor, path, fieldName);
        return this;
    }

    /** Returns a registrar for setting errors on the members of a collection.
     * @param collectionPath the path of the collection from the group context.
     * @return a PlatformCollectionRegistrar which sets the error on each member of the collection.
     */
    @Override
    public PlatformCollectionRegistrar collection(String collectionPath) {
        return new PlatformCollectionRegistrar() {
            @Override
            public PlatformCollectionRegistrar collectionField(String group, String field) {
                // The collection is looked up again on every collectionField call, because a
                // Stream can be consumed only once.
                Stream<PlatformGroupAssessor> collection = groupAssessor.getCollection(collectionPath);
                // A missing collection yields an empty stream, so nothing is marked and no
                // exception reaches the caller.
                collection.forEach( p -> setError(p, group, field) );
                return this;
            }
        };
    }

    private void setError(PlatformGroupAssessor groupAssessor, String group, String field) {
        // An unresolved group or field gives the empty assessor, so invalidating it does nothing.
        PlatformValueAssessor<?> assessor = groupAssessor.getAssessor(group, field);
        assessor.invalidate(errorKey, errorDetails);
    }

    /** Attach the provided error to the indicated value.
     * @param assessor The assessor for the value in question.
     * @param error The error to register for the value.
     */
    public static void setErrorOnValue(PlatformValueAssessor<?> assessor, Throwable error) {
        String errorKey = "Error_In_Validator";
        String[] errorDetails = { error.getMessage() };

        assessor.invalidate(errorKey, errorDetails);
    }
}
