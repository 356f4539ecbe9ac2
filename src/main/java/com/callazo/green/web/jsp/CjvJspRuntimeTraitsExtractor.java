/*
 * Collects runtime display rules for a JSP page, then evaluates and writes them. Conditionals and
 * enable/disable rules live in two tables keyed by expression. Each add moves targets shared with
 * existing entries into new objects with combined expressions. Varcolor rules are keyed by
 * primitive name and merged. findPresentAndWrite checks each expression's paths against the helper
 * and records targets whose paths are invalid. It then writes each rule at once, or queues those
 * referring to primitive IDs for writeDeferredConditionals. isPresentTarget answers from the
 * removal list built during that pass, so it is only meaningful after findPresentAndWrite has run.
 */
package com.callazo.green.web.jsp;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class CjvJspRuntimeTraitsExtractor {
    /**
     * Conditional rules keyed by expression text; entries whose target lists become empty are
     * removed as later adds split them.
     */
    private final Hashtable<String, ConditionalObject> conditionalHash = new Hashtable<>();
    private final Hashtable<String, VarcolorObject> varcolorHash = new Hashtable<>();
    /**
     * Same structure as conditionalHash, but its invalid-path check also removes false targets.
     */
    private final Hashtable<String, ConditionalObject> enableDisableHash = new Hashtable<>();
    /**
     * Targets whose expression refers to an invalid path; duplicates are skipped, and nothing in
     * this class clears it.
     */
    private final List<String> targetsForRemoval = new ArrayList<>();
    /**
     * Objects whose expressions contain primitive ID checkers, filled during findPresentAndWrite
     * and held until writeDeferredConditionals.
     */
    private final List<RuntimeTraitsObject> deferredConditionals = new ArrayList<>();

    boolean hasConditionals(){return !conditionalHash.isEmpty();}
    boolean hasDeferredConditionals(){return !deferredConditionals.isEmpty();}
    boolean hasVarcolors(){return !varcolorHash.isEmpty();}
    boolean hasEnableDisable(){return !enableDisableHash.isEmpty();}

    int     getNumberOfConditionals(){return conditionalHash.keySet().size();}
    int     getNumberOfVarcolors(){return varcolorHash.keySet().size();}
    int     getNumberOfEnableDisable(){return enableDisableHash.keySet().size();}

    public void addConditional(String blockName, String primId, String controlId, String script, String exp, String trueString, String falseString){
        addConditionalObject(conditionalHash, blockName, primId, controlId, script, exp, trueString, falseString);
    }

    /**
     * An expression already in the table gets the new targets merged in by union. Otherwise,
     * existing entries sharing a target on the same side (common) or on opposite sides (disjoint)
     * are found first. createExtraConditionals then moves those targets out of the new and
     * existing objects into combined-expression objects. Every affected object is put back through
     * addNonEmptyConditional, so those left without targets leave the table.
     */
    private void addConditionalObject(Hashtable<String, ConditionalObject> theHash, String blockName, String primId, String controlId, String script, String exp, String trueString, String falseString){
        ConditionalObject newObject = new ConditionalObject(blockName, primId, controlId, script, exp, trueString, falseString);
        // The first rule is stored without the emptiness check that later adds go through.
        if (theHash.isEmpty())
            theHash.put(newObject.expression, newObject);
        else {
            ConditionalObject conditionalObject = theHash.get(exp);
            if (conditionalObject == null) {
                // Both lists are built before any target moves, and one existing object may appear
                // in both.
                List<ConditionalObject> commonObjects = findCommonConditionals(newObject, theHash);
                List<ConditionalObject> disjointObjects = findDisjointConditionals(newObject, theHash);
                if (commonObjects.size() == 0 && disjointObjects.size() == 0)
                    addNonEmptyConditional(newObject, theHash);
                else {
                    // Worked example: existing "a" true [x], new "b" true [x, y]. The common pass
                    // yields "(a) && (b)" with [x], leaving "a" empty so it is removed below, and
                    // "b" is stored with [y].
                    List<ConditionalObject> list = newObject.createExtraConditionals(commonObjects, disjointObjects);
                    for (ConditionalObject commonObject : commonObjects)
                        addNonEmptyConditional(commonObject, theHash);
                    for (ConditionalObject disjointObject : disjointObjects)
                        addNonEmptyConditional(disjointObject, theHash);
                    addNonEmptyConditional(newObject, theHash);
                    for (ConditionalObject combinedObject : list)
                        addNonEmptyConditional(combinedObject, theHash);
                }
            } else {
                // Same expression: the new object's targets are appended to the stored one, and
                // the put re-stores that same instance.
                conditionalObject.union(newObject);
                theHash.put(conditionalObject.expression, conditionalObject);
            }
        }
    }

    /**
     * Keyed by primitive name: the new object's merge is called with any stored object for that
     * name, then the new object replaces it in the table.
     */
    public void addVarColor(String blockName, String primName, String primId, String controlId, String foreground, String background,
                 String controlList, String controlTargets, String idList, String idTargets){
        VarcolorObject varcolorObject = new VarcolorObject(blockName, primName, primId, controlId, foreground, background, controlList, controlTargets, idList, idTargets);

        if (varcolorHash.isEmpty())
            varcolorHash.put(primName, varcolorObject);
        else {
            VarcolorObject existingObject = varcolorHash.get(primName);
            if (existingObject!=null)
                varcolorObject.merge(existingObject);
            varcolorHash.put(primName, varcolorObject);
        }
    }

    /**
     * Order matters: the enable/disable and conditional passes fill targetsForRemoval before
     * varcolor targets are checked, and all three may append to deferredConditionals.
     */
    public void findPresentAndWrite(Writer out, PageContext pageContext, JspExpressionHelper jspExpressionHelper) throws JspException {
        findPresentEnableDisableAndWrite(out, pageContext, jspExpressionHelper);
        findPresentConditionalsAndWrite(out, pageContext, jspExpressionHelper);
        findPresentVarcolorsAndWrite(out, pageContext, jspExpressionHelper);
    }


    /**
     * Writes queued objects in the order they were deferred; the queue is not cleared, so a second
     * call writes them again.
     */
    public void writeDeferredConditionals(Writer out, PageContext pageContext) throws JspException {
        for (RuntimeTraitsObject obj : deferredConditionals) {
            obj.write(out, pageContext);
        }
    }

    public void findPresentEnableDisableAndWrite(Writer out, PageContext pageContext, JspExpressionHelper jspExpressionHelper) throws JspException {
        // true: an invalid path here removes false targets as well as true ones.
        findPresentConditionalObjectsAndWrite(enableDisableHash, out, pageContext, jspExpressionHelper, true);
    }

    private void findPresentVarcolorsAndWrite(Writer out, PageContext pageContext, JspExpressionHelper jspExpressionHelper) throws JspException {
        Enumeration<String> e = varcolorHash.keys();
        while (e.hasMoreElements()) {
            String keyExpression = e.nextElement();
            VarcolorObject varcolorObject = varcolorHash.get(keyExpression);
            // checkVarcolorTargets receives this extractor after both conditional passes have
            // updated the removal list.
            varcolorObject.checkVarcolorTargets(this);
            if (varcolorObject != null) {
                // Nothing is written or queued without a session, and varcolors reporting isEmpty
                // are skipped.
                if (jspExpressionHelper.hasSession() && !varcolorObject.isEmpty()) {
                    // Rules with primitive IDs are queued instead of written inline.
                    if (varcolorObject.hasPrimitiveIDs()) {
                        deferredConditionals.add(varcolorObject);
                    } else {
                        varcolorObject.write(out, pageContext);
                    }
                }
            }
        }
    }

    private void findPresentConditionalsAndWrite(Writer out, PageContext pageContext, JspExpressionHelper jspExpressionHelper) throws JspException {
        // false: an invalid path removes only the true targets of ordinary conditionals.
        findPresentConditionalObjectsAndWrite(conditionalHash,out,pageContext,jspExpressionHelper, false);
    }

    /**
     * With a session, each object is written or queued when all its paths are valid or it has
     * false targets. So a rule with an invalid path but some false targets is still emitted.
     */
    private void findPresentConditionalObjectsAndWrite(Hashtable<String, ConditionalObject> theHash, Writer out, PageContext pageContext, JspExpressionHelper jspExpressionHelper,
                                                       boolean markFalseObjectsForDeletion) throws JspException {
        Enumeration<String> e = theHash.keys();
        while (e.hasMoreElements()) {
            String keyExpression = e.nextElement();
            ConditionalObject conditionalObject = theHash.get(keyExpression);
            boolean isPresent = findPresenceInExpression(conditionalObject, jspExpressionHelper, markFalseObjectsForDeletion);
             if (conditionalObject != null) {
                if (jspExpressionHelper.hasSession()) {
                    if (isPresent || conditionalObject.falseTargets.size() > 0) {
                        if (conditionalObject.hasPrimitiveIDs()) {
                            deferredConditionals.add(conditionalObject);
                        } else {
                            conditionalObject.write(out, pageContext);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when there are no checker paths, including for a null object. Every path is
     * checked; each invalid one adds the true targets, and optionally the false targets, to the
     * removal list, which skips duplicates.
     */
    private boolean findPresenceInExpression(ConditionalObject obj, JspExpressionHelper jspExpressionHelper, boolean markFalseObjectsForDeletion){
        boolean retVal = true;
        List<String> gqlPaths = obj == null ? new ArrayList<String>() : obj.getPathsFromExpression();
        for (String gqlPath : gqlPaths) {
            if (!jspExpressionHelper.expressionIsValid(gqlPath)) {
                addTargetsForRemoval(obj.getTrueTargets());
                if (markFalseObjectsForDeletion)
                    addTargetsForRemoval(obj.getFalseTargets());
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Appends each target not yet listed, keeping first-seen order; false-target lists are passed
     * here too.
     */
    private void addTargetsForRemoval(List<String> trueTargets) {
        for (String target : trueTargets) {
            if (!targetsForRemoval.contains(target))
                targetsForRemoval.add(target);
        }
    }

    /**
     * True unless an invalid-path check recorded the target; before findPresentAndWrite every
     * target counts as present.
     */
    public boolean isPresentTarget(String target){
        return !targetsForRemoval.contains(target);
    }

    /**
     * Stores an object that still has targets, overwriting any entry with the same expression. An
     * emptied object's expression is removed from the table instead, and null is ignored.
     */
    private void addNonEmptyConditional(ConditionalObject newObject, Hashtable<String, ConditionalObject> theHash) {
        if (newObject != null) {
            if (!newObject.isEmpty()) {
                theHash.put(newObject.expression, newObject);
            } else
            if (theHash.get(newObject.expression) !=null)
                theHash.remove(newObject.expression);
        }
    }

    /**
     * Existing entries with at least one target on the same side as newObject; the test is
     * symmetric, so calling it from each entry gives the same result.
     */
    private List<ConditionalObject> findCommonConditionals(ConditionalObject newObject, Hashtable<String, ConditionalObject> theHash) {

        List<ConditionalObject> objects = new ArrayList<>();
        if (!theHash.isEmpty()) {
            Enumeration<String> keysEnum = theHash.keys();
            while (keysEnum.hasMoreElements()) {
                String key = keysEnum.nextElement();
                ConditionalObject obj = theHash.get(key);
                if (obj.hasCommonTargets(newObject))
                    objects.add(obj);
            }
        }
        return objects;
    }

    /**
     * Existing entries where a true target of one is a false target of the other;
     * hasDisjointTargets checks both directions, so call order does not matter.
     */
    private List<ConditionalObject> findDisjointConditionals(ConditionalObject newObject, Hashtable<String, ConditionalObject> theHash) {

        List<ConditionalObject> objects = new ArrayList<>();
        if (!theHash.isEmpty()) {
            Enumeration<String> keysEnum = theHash.keys();
            while (keysEnum.hasMoreElements()) {
                String key = keysEnum.nextElement();
                ConditionalObject obj = theHash.get(key);
                if (obj.hasDisjointTargets(newObject))
                    objects.add(obj);
            }
        }
        return objects;
    }

    /**
     * Package-level lookup by expression (by primitive name for varcolors); returns null when
     * absent.
     */
    ConditionalObject getConditional(String exp){
        return conditionalHash.get(exp);
    }

    VarcolorObject getVarcolor(String exp){
        return varcolorHash.get(exp);
    }

    ConditionalObject getEnableDisable(String exp){
        return enableDisableHash.get(exp);
    }

    /**
     * Enable/disable rules go through the same splitting as conditionals, but into their own
     * table.
     */
    public void addEnableDisable(String blockName, String primId, String controlId, String script, String exp, String trueString, String falseString) {
        addConditionalObject(enableDisableHash,blockName, primId, controlId, script, exp, trueString, falseString);
    }


}
