package com.callazo.green.driversupport.data.impl.transaction.validation;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.field.Gen5Node;
import com.callazo.green.core.field.Gen5NodeLocator;
import com.callazo.green.driversupport.data.impl.transaction.DriverTransaction;
import com.callazo.green.driversupport.data.impl.transaction.DriverValue;
import com.callazo.purple.editor.platform.api.definition.PlatformDefinitionProvider;
import com.callazo.purple.editor.platform.api.definition.PlatformGroupDefinition;
import com.callazo.purple.editor.platform.api.definition.PlatformValueDefinition;
import com.callazo.purple.editor.platform.api.validation.PlatformGroupValidator;
import com.callazo.purple.editor.platform.api.validation.PlatformValueAssessor;
import com.callazo.purple.editor.platform.api.validation.PlatformValueValidator;

import java.util.List;
import java.util.Optional;

/**
 * Manages and runs all validation for a driver transaction.
 */
public class DriverTransactionValidator {

    private static final Gen5NodeLocator nodeLocator = new Gen5NodeLocator();

    private DriverTransaction transaction;
    private PlatformDefinitionProvider provider;

    /** Constructs a validator for the indicated driver transaction.
     *
     * @param transaction the driver transaction.
     */
    public DriverTransactionValidator(DriverTransaction transaction) {
        this.transaction = transaction;
        this.provider = transaction.getProvider();
    }

    /** Register validators for the indicated list of values. This does
     * nothing at this level.
     */
    public void register(List<DriverValue> values) {

    }

    /** Execute validation for the driver of this transaction. The list of
     * values is not used; the whole driver is validated.
     */
    public void validate(List<DriverValue> value) {
        validateTree(transaction.getDriver(), "");
    }

    /** Execute validation for the driver of this transaction.
     */
    public void validate() {
        validateTree(transaction.getDriver(), "");
    }

    /** Executes validation for a subtree rooted at node, providing
     * the parent path of that node in the platform driver.
     * @param node The root of the subtree for validation.
     * @param parentPath The parent path of the subtree.
     */
    private void validateTree(CoreNode node, String parentPath) {

        // Properties keep the parent's definition path, since their definitions are looked up by
        // group path plus reference name.
        String nodePath = parentPath;

        // if not a group and not the root,
        if (!nodeLocator.isGen5Group(node) && !parentPath.isEmpty()) {
            if (nodeLocator.isGen5Property(node)) {
                // A property with no definition or no validator is skipped silently.
                Optional<PlatformValueDefinition> definitionOptional = provider.getDefinition(nodePath, node.getReferenceName());
                if (definitionOptional.isPresent()) {
                    Optional<PlatformValueValidator> validatorOptional = definitionOptional.get().getValidator();
                    if (validatorOptional.isPresent()) {
                        PlatformValueAssessor<?> value = transaction.getValueAssessor(new Gen5Node(node));
                        try {
                            validatorOptional.get().validate(value);
                        } catch (RuntimeException validationException) {
                            ErrorSettingPlatformGroupRegistrar.setErrorOnValue(value, validationException);
                        }
                    }
                }
            }
        } else {
            // Groups replace the inherited path with their own definition path, which their
            // children then receive.
            nodePath = nodeLocator.getDefinitionForGen5Node(node);

            Optional<PlatformGroupDefinition> definitionOptional = provider.getDefinition(nodePath);
            if (definitionOptional.isPresent()) {
                Optional<PlatformGroupValidator> validatorOptional = definitionOptional.get().getValidator();
                if (validatorOptional.isPresent()) {
                    DriverGroupAssessor assessor = new DriverGroupAssessor(node, transaction);
                    PlatformGroupValidator platformGroupValidator = validatorOptional.get();
                    try {
                        platformGroupValidator.validate(assessor);
                    } catch (RuntimeException validationException) {
                        ErrorSettingPlatformGroupRegistrar errorRegistrar = new ErrorSettingPlatformGroupRegistrar(assessor, validationException);
                        errorRegistrar.setErrorOnAllValues(platformGroupValidator);
                    }
                }
            }
        }

        // recurse into the children if any.
        for (CoreNode child : node.getSortedChildren()) {
            validateTree(child, nodePath);
        }
    }
}
