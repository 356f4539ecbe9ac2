package com.callazo.green.common.pageconversions.graphics.process.hsconditionals;

import java.util.List;

import org.jdom.Element;

/**
 * Keeps the hide/show conditionals of a page and links output elements to them.
 */
public interface IHideShowConditionManager {

    /**
     * Raw lists; the true targets go with the expression holding, the false targets with it not
     * holding.
     */
    void handleRegistration(String expression, List trueTargets, List falseTargets);

    void setConditionalReference(String inputId, Element outputElement);

    void correctConditionalReferences(List elementsWithConditional);

    void appendConditions(Element runtimeTraitsElement);
}
