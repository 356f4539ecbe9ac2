/*
 * Runs an ordered list of ValidationRule objects against a ControlProgram and collects what they
 * find in an ErrorList. The constructor builds the rule list once through initializeRules, giving
 * each rule the collaborators it needs. Unless the static flag shouldStartValidationService is
 * false, it then creates the BackgroundValidationEditor, which receives this service and the
 * DeleteService. Both public validateImmediately overloads go through validateImmediatelyInternal
 * with a cancellation object that never reports cancellation, and the package-private internal
 * method also accepts other cancellation objects. getValidator lets callers reach a specific rule
 * instance by its exact class.
 */
package com.callazo.logicbuilder.foundation.validation;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.ResourceLookup;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.DeleteService;
import com.callazo.logicbuilder.foundation.validation.rules.AllowedForEquipmentClassificationMicroblockValidator;
import com.callazo.logicbuilder.foundation.validation.rules.ConnectionValidator;
import com.callazo.logicbuilder.foundation.validation.rules.EditOrderValidator;
import com.callazo.logicbuilder.foundation.validation.rules.EquipmentClassificationValidator;
import com.callazo.logicbuilder.foundation.validation.rules.IvuIntegratorValidator;
import com.callazo.logicbuilder.foundation.validation.rules.LogicItemsOnGridValidator;
import com.callazo.logicbuilder.foundation.validation.rules.LonworksNetworkVariableNameValidator;
import com.callazo.logicbuilder.foundation.validation.rules.MicroblockQuantityValidator;
import com.callazo.logicbuilder.foundation.validation.rules.ModbusRegisterNumberValidator;
import com.callazo.logicbuilder.foundation.validation.rules.MultiblockMicroblocksValidator;
import com.callazo.logicbuilder.foundation.validation.rules.N2PointAddressValidator;
import com.callazo.logicbuilder.foundation.validation.rules.ObjectIDValidator;
import com.callazo.logicbuilder.foundation.validation.rules.ObjectNameValidator;
import com.callazo.logicbuilder.foundation.validation.rules.PropertyValueValidator;
import com.callazo.logicbuilder.foundation.validation.rules.ReferenceNameValidator;
import com.callazo.logicbuilder.foundation.validation.rules.RestrictedMicroblockValidator;
import com.callazo.logicbuilder.foundation.validation.rules.RnetValidator;
import com.callazo.logicbuilder.foundation.validation.rules.SetpointSetColorValidator;
import com.callazo.logicbuilder.foundation.validation.rules.UNIValidator;
import com.callazo.logicbuilder.foundation.validation.rules.UnknownMicroblockValidator;
import com.callazo.logicbuilder.foundation.validation.rules.ZNValidator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A service which provides validation for a {@link ControlProgram}. There are two ways to run validation:
 * <ol>
 *     <li>Immediately. This happens in the presence of the caller. The 'validateImmediately' methods can be called
 *     if validation is needed right away.</li>
 *     <li>Background. The {@link BackgroundValidationEditor} can be used to run validation in the background on a thread.</li>
 * </ol>
 *
 * Validation rules are any class which implements {@link ValidationRule}.
 */

public class ValidationService {
    /**
     * Filled once in the constructor and read in insertion order by validateImmediatelyInternal
     * and getValidator. The order of additions is the order in which rules run and append errors,
     * before the final sort.
     */
    private List<ValidationRule> validationRules;
    /**
     * One stateless instance shared by both validateImmediately overloads; it answers false on
     * every query, so an immediate run cannot be stopped partway.
     */
    private NotActuallyCancelableValidationCancellation notActuallyCancelableValidationCancelation = new NotActuallyCancelableValidationCancellation();
    private ServiceDirector serviceDirector;
    /**
     * Stays null when shouldStartValidationService was false at construction and initialize has
     * not been called since; getBackgroundValidationEditor then returns null.
     */
    private BackgroundValidationEditor backgroundValidationEditor;

    /**
     * When this is false, the background validation editor is not created when the service is constructed.
     */
    public static boolean shouldStartValidationService = true;

    /**
     * Only MicroblockQuantityValidator receives a resources directory, and it is always
     * Foundation.RESOURCES_DIRECTORY rather than a constructor argument.
     */
    public ValidationService(
            Librarian librarian,
            ServiceDirector serviceDirector,
            ResourceLookup resourceLookup,
            LanguageFontRelations stringFontRelations,
            boolean isDeveloperMode,
            Foundation.ApplicationContext applicationContext)
    {
        // Stored before anything else because initialize reads it to look up the DeleteService.
        this.serviceDirector = serviceDirector;
        initializeRules(
                librarian,
                serviceDirector,
                Foundation.RESOURCES_DIRECTORY,
                resourceLookup,
                stringFontRelations,
                isDeveloperMode,
                applicationContext);

        // The static flag is read only here, so changing it affects services constructed
        // afterwards, not ones that already exist.
        if (shouldStartValidationService)
        {
            initialize();
        }
    }

    private class NotActuallyCancelableValidationCancellation implements ValidationCancellation
    {
     @Override
     public boolean hasValidationBeenCanceled()
     {
      return false;
     }
    }

    /**
     * Can be called after construction when the flag was off. Each call builds a new editor and
     * replaces the one held before, and it needs serviceDirector to be set already.
     */
    public void initialize()
    {
        backgroundValidationEditor = new BackgroundValidationEditor(this, serviceDirector.getService(DeleteService.class));
    }

    private void initializeRules(
            Librarian librarian,
            ServiceDirector serviceDirector,
            File validationResourcesDirectory,
            ResourceLookup resourceLookup,
            LanguageFontRelations stringFontRelations,
            boolean isDeveloperMode,
            Foundation.ApplicationContext applicationContext)
    {
        // Rebuilt from an empty list: twenty rules are added unconditionally, and a twenty-first
        // only in developer mode.
        validationRules = new ArrayList<>();
        validationRules.add(new ConnectionValidator());
        validationRules.add(new ReferenceNameValidator());
        validationRules.add(new MicroblockQuantityValidator(validationResourcesDirectory));
        validationRules.add(new UnknownMicroblockValidator());
        validationRules.add(new ZNValidator(librarian));
        validationRules.add(new UNIValidator(librarian));
        validationRules.add(new EquipmentClassificationValidator(applicationContext));
        validationRules.add(new MultiblockMicroblocksValidator());
        validationRules.add(new ObjectIDValidator());
        validationRules.add(new N2PointAddressValidator());
        validationRules.add(new ModbusRegisterNumberValidator());
        validationRules.add(new LonworksNetworkVariableNameValidator());
        validationRules.add(new PropertyValueValidator(
                serviceDirector,
                resourceLookup,
                stringFontRelations));
        validationRules.add(new SetpointSetColorValidator());
        validationRules.add(new RnetValidator(librarian));
        validationRules.add(new RestrictedMicroblockValidator());
        validationRules.add(new AllowedForEquipmentClassificationMicroblockValidator());
        validationRules.add(new EditOrderValidator());
        validationRules.add(new IvuIntegratorValidator());
        validationRules.add(new ObjectNameValidator());

        // Appended last, so in developer mode the grid check runs after every other rule.
        if (isDeveloperMode)
            validationRules.add(new LogicItemsOnGridValidator());
    }

    /**
     * This will run all validation on the calling thread. That makes it not very useful
     * in case it is called from the user interface, as it will lock up the User Interface
     * until it completes.
     *
     * Otherwise, {@link #getBackgroundValidationEditor()} can be used.
     */
    public void validateImmediately(ControlProgram controlProgram, ErrorList mistakeDestinationList)
    {
        // Uses the classification stored on the program itself.
        validateImmediatelyInternal(
                controlProgram,
                controlProgram.getEquipmentClassification(),
                mistakeDestinationList,
                notActuallyCancelableValidationCancelation);
    }

    /**
     * Validates against the given classification instead of the one stored on the program.
     */
    public void validateImmediately(ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList mistakeDestinationList)
    {
        validateImmediatelyInternal(
                controlProgram,
                equipmentClassification,
                mistakeDestinationList,
                notActuallyCancelableValidationCancelation);
    }

    /**
     * Entry point for callers that supply their own cancellation object. It clears the
     * destination, runs each rule in list order and sorts once at the end. If a rule throws, any
     * errors it added before throwing stay in the list, and the next rule still runs.
     */
    void validateImmediatelyInternal(
            ControlProgram controlProgram,
            EquipmentClassification equipmentClassification,
            ErrorList mistakeDestinationList,
            ValidationCancellation validationCancellation)
    {
        // Clearing first means the caller's list is overwritten, not appended to. Reusing one
        // ErrorList across runs therefore drops the previous run's entries.
        mistakeDestinationList.clear();
        for (ValidationRule rule : validationRules)
        {
            try
            {
                rule.validate(
                        validationCancellation, controlProgram, equipmentClassification, mistakeDestinationList);
            }
            catch (Exception e)
            {
                // Exceptions from a single rule are ignored so the remaining rules still run.
            }
        }

        // Sorted once after every rule has been attempted, including runs where some rules threw.
        mistakeDestinationList.sort();
    }

    public BackgroundValidationEditor getBackgroundValidationEditor() {
        return backgroundValidationEditor;
    }

    /** @return Returns the rule of the given type. Returns null if it is not present.*/
    public<T extends ValidationRule> T getValidator(Class<T> validationClass)
    {
        // Matches by exact runtime class with ==, so asking for a superclass or interface of a
        // rule finds nothing. The unchecked cast holds because any match has exactly that class.
        // Each class is added at most once, so the first match is the only one.
        // LogicItemsOnGridValidator is found only when the service was built in developer mode.
        return (T)ListUtil.find(validationRules, new ListUtil.Criteria<ValidationRule>()
        {
            @Override
            public boolean matches(ValidationRule object)
            {

                return object.getClass() == validationClass;
            }
        });
    }
}
