/*
 * Marks a central-value augmentation as coming from a calculations entry; it adds no state of its
 * own.
 */
package com.callazo.green.core.data.gen5;

class CalculationAugmentation extends CentralValueAugmentation {
    CalculationAugmentation(String referenceName, long id, String valueType) {
        super(referenceName, id, valueType);
    }
}
