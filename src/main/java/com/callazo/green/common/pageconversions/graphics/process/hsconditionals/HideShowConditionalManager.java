/*
 * Collects hide/show conditionals with the ids of the inputs each one targets when true or when
 * false, then stamps output elements with the matching reference and emits the conditionals that
 * were referenced. handleRegistration adds a HideShow to allConditions and indexes it by target id
 * in truePool and falsePool, each mapping an id to a list of conditionals. setConditionalReference
 * looks an id up in those pools and marks the chosen conditional used. appendConditions writes
 * only conditionals already marked used, so it has to run after all references are set.
 */
package com.callazo.green.common.pageconversions.graphics.process.hsconditionals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class HideShowConditionalManager implements IHideShowConditionManager {

    /**
     * Maps a target input id to the list of HideShow conditionals registered for it in the true
     * case; falsePool does the same for the false case.
     */
    private Map truePool = new HashMap();
    private Map falsePool = new HashMap();

    /**
     * Every registered conditional in registration order, including ones never referenced;
     * appendConditions walks this list.
     */
    private List allConditions = new ArrayList();

    public HideShowConditionalManager() {
    }

    public void handleRegistration(String expression, List trueTargets, List falseTargets) {
        // A new HideShow is made on each call, so registering the same expression twice gives two
        // separate conditionals.
        HideShow conditional = new HideShow(expression);
        allConditions.add(conditional);
        registerConditional(conditional, trueTargets, truePool);
        registerConditional(conditional, falseTargets, falsePool);
    }

    /**
     * @return true if id is registered in one or more pools
     */
    private boolean isRegisteredWithConditional(String inputId) {
        return truePool.containsKey(inputId) || falsePool.containsKey(inputId);
    }

    /*
     * Sets conditional reference attribute defined by inputID to the specified output element.  
     * Does nothing unless inputID is in the truePool or falsePool. 
     */
    public void setConditionalReference(String inputId, Element outputElement) {
        if (!isRegisteredWithConditional(inputId)) {
            return;
        }
        HideShow reference = null;
        // Collects the expressions of conflicting conditionals
        StringBuffer errorExpressions = new StringBuffer();
        boolean isConditionalTrue = false;
        // The true pool wins. An id listed in both pools takes the first true-pool conditional and
        // its true reference, and the false-pool conditionals only add to the conflict list.
        // Example: an id in true [A] and false [B] gets A's true reference.
        if (truePool.containsKey(inputId)) {
            List referencedConditionals = (List) truePool.get(inputId);
            if (referencedConditionals.size() > 1) {
                appendExpressionsToErrorMessage(errorExpressions, referencedConditionals);
            }
            reference = (HideShow) referencedConditionals.get(0);
            isConditionalTrue = true;
        }
        if (falsePool.containsKey(inputId)) {
            List referencedConditionals = (List) falsePool.get(inputId);
            if (reference != null || referencedConditionals.size() > 1) {
                appendExpressionsToErrorMessage(errorExpressions, referencedConditionals);
            }
            // Reference is still null here only when the id is in the false pool alone, so the
            // first false-pool conditional and its false reference are used.
            if (reference == null) {
                reference = (HideShow) referencedConditionals.get(0);
            }
        }
        // Marking it used is what later lets appendConditions emit this conditional.
        reference.setUsed(true);
        outputElement.setAttribute("conditional-idref",
                isConditionalTrue ? reference.getTrueReference() : reference.getFalseReference());
    }

    public void correctConditionalReferences(List elementsWithConditional) {
        Iterator iterator = elementsWithConditional.iterator();
        while (iterator.hasNext()) {
            Element element = (Element) iterator.next();
            // Only region elements change. The reference moves to the first child, and a childless
            // region just loses the attribute.
            if (element.getName().equals("region")) {
                String conditionalIdReference = element.getAttributeValue("conditional-idref");
                element.removeAttribute("conditional-idref");
                if (element.getChildren().size() != 0) {
                    ((Element) element.getChildren().get(0)).setAttribute("conditional-idref",
                            conditionalIdReference);
                }
            }
        }
    }

    private void appendExpressionsToErrorMessage(StringBuffer errorMessage, List conditionals) {
        Iterator iterator = conditionals.iterator();
        while (iterator.hasNext()) {
            // The separator depends on the buffer's length, so the calls for the true and false
            // pools join into one comma-separated list.
            if (errorMessage.length() > 0) {
                errorMessage.append(", ");
            }
            errorMessage.append(((HideShow) iterator.next()).getExpression());
        }
    }

    /*
     * Modifies pool by registering conditional with one or more targets
     * Defensive coding assumes members of pool are lists containing one or more conditionals
     */
    private void registerConditional(HideShow conditional, List targets, Map pool) {
        if (targets == null || conditional == null)
            throw new IllegalArgumentException("registerConditional requires that conditional and targets to be non null");
        Iterator iterator = targets.iterator();
        while (iterator.hasNext()) {
            String target = (String) iterator.next();
            List hideShowReferences = null;
            Object existing = pool.get(target);
            if (existing == null) {
                hideShowReferences = new ArrayList();
            } else {
                hideShowReferences = (List) existing;
            }
            // Duplicate avoidance relies on List.contains, that is on HideShow's equals.
            if (!hideShowReferences.contains(conditional)) {
                hideShowReferences.add(conditional);
            }
            // The put is needed for a newly created list; for an existing one it stores the same
            // list again.
            pool.put(target, hideShowReferences);
        }
    }

    public void appendConditions(Element runtimeTraitsElement) {
        Iterator iterator = allConditions.iterator();
        while (iterator.hasNext()) {
            HideShow hideShow = (HideShow) iterator.next();
            // Output keeps the registration order of allConditions.
            if (hideShow.isUsed()) {
                // Only output conditionals that are actually used.
                runtimeTraitsElement.addContent(hideShow.getCjvOutputElement());
            }
        }
    }
}
