/*
 * Models one conditional rule: an expression plus target lists for when it holds and when it
 * doesn't. The extractor compares objects by their targets. When two rules touch the same target,
 * the combine methods move that target out of both objects into a new object whose expression
 * joins the two with && and !, always as a true target. Objects also scan their expression for ??
 * path checkers and $$ primitive ID checkers. write hands the rule to TagConditional with the
 * targets as comma-separated strings.
 */
package com.callazo.green.web.jsp;

import com.callazo.green.common.ExpressionParser;
import com.callazo.green.web.jsp.tags.TagConditional;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

/**
 * A conditional expression together with the targets that apply when it is
 * true and when it is false.
 */
public class ConditionalObject implements RuntimeTraitsObject {
    /**
     * Identifiers passed through to TagConditional; null on objects built by the combine methods.
     */
    String blockname;
    String primid;
    String controlid;
    String script;
    /**
     * Also the key the extractor stores this object under.
     */
    String expression;
    /**
     * Mutable: the combine methods remove targets from these lists in place.
     */
    List<String> trueTargets;
    List<String> falseTargets;

    /**
     * Targets arrive as comma-separated strings and are each parsed into a list of names.
     */
    ConditionalObject(String blockname, String primid, String controlid, String script, String exp, String trueString, String falseString) {
        this.blockname = blockname;
        this.primid = primid;
        this.controlid = controlid;
        this.script = script;
        this.expression = exp;
        this.trueTargets = createList(trueString);
        this.falseTargets = createList(falseString);
    }


    /**
     * Both getters return the live lists, so callers see later changes and can cause them.
     */
    public List<String> getTrueTargets() {
        return trueTargets;
    }

    public List<String> getFalseTargets() {
        return falseTargets;
    }

    /**
     * Adopts the given lists without copying; a null list becomes an empty one.
     */
    private ConditionalObject(String blockname, String primid, String controlid, String script, String exp, List<String> trueList, List<String> falseList) {
        this.blockname = blockname;
        this.primid = primid;
        this.controlid = controlid;
        this.script = script;
        this.expression = exp;
        this.trueTargets = trueList != null ? trueList : new ArrayList<String>();
        this.falseTargets = falseList != null ? falseList : new ArrayList<String>();
    }

    /**
     * Splits on commas and strips all whitespace and encoded newlines inside each token; tokens
     * left empty are dropped. Example: " a , b&#10;,, c d" gives [a, b, cd].
     */
    private List<String> createList(String listString) {
        List<String> list = new ArrayList<String>();
        if (listString != null && listString.length() > 0) {
            StringTokenizer tokenizer = new StringTokenizer(listString, ",");
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                token = token.replaceAll("\\s+", "").replaceAll("&#10;", "");   // remove whitespace and encoded newlines

                if (!"".equalsIgnoreCase(token))
                    list.add(token);
            }
        }

        return list;
    }

    /**
     * The extractor drops empty objects from its tables.
     */
    public boolean isEmpty() {
        return trueTargets.isEmpty() && falseTargets.isEmpty();
    }

    /**
     * True when some target is true in both objects or false in both.
     */
    boolean hasCommonTargets(ConditionalObject obj) {
        boolean retVal = false;

        // if ANY True target is common
        for (String target : trueTargets) {
            if (obj.trueTargets.contains(target)) {
                retVal = true;
                break;
            }
        }

        // if ANY false target is common
        if (!retVal) {
            for (String target : falseTargets) {
                if (obj.falseTargets.contains(target)) {
                    retVal = true;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * True when some target is true in one object and false in the other, checked in both
     * directions.
     */
    boolean hasDisjointTargets(ConditionalObject obj) {
        boolean retVal = false;

        // if ANY True target is a false target of obj
        for (String target : trueTargets) {
            if (obj.falseTargets.contains(target)) {
                retVal = true;
                break;
            }
        }

        // if ANY false target is a true target of obj
        if (!retVal) {
            for (String target : falseTargets) {
                if (obj.trueTargets.contains(target)) {
                    retVal = true;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Both lists empty yields an empty list. When both kinds exist the common pass runs first, and
     * targets it moves are no longer found by the disjoint pass.
     */
    List<ConditionalObject> createExtraConditionals(List<ConditionalObject> combinedObjects, List<ConditionalObject> disjointObjects) {
        List<ConditionalObject> list = new ArrayList<ConditionalObject>();

        if (combinedObjects.size() > 0 && disjointObjects.size() == 0)
            list.addAll(createCommonConditionals(combinedObjects));
        else
        if (combinedObjects.size() == 0 && disjointObjects.size() > 0) {
            list.addAll(createDisjointConditionals(disjointObjects));
        } else
        if (combinedObjects.size() > 0 && disjointObjects.size() > 0) {
            list.addAll(createCommonConditionals(combinedObjects));
            list.addAll(createDisjointConditionals(disjointObjects));
        }
        return list;
    }

    /**
     * For each object sharing targets, targets true in both move into a new "(other) && (this)"
     * object, and targets false in both into "!(other) && !(this)". Each moved target is removed
     * from both sources. Example: this "b" false [z], other "a" false [z] gives "!(a) && !(b)"
     * with true targets [z] and empties both false lists.
     */
    private List<ConditionalObject> createCommonConditionals(List<ConditionalObject> objs) {
        List<ConditionalObject> list = new ArrayList<ConditionalObject>();
        for (ConditionalObject obj : objs) {
            if (hasCommonTargets(obj)) {
                String commonExp1 = "(" + obj.expression + ") && (" + expression + ")";
                // Targets false in both get "!(a) && !(b)" with them as true targets.
                String commonExp2 = "!(" + obj.expression + ") && !(" + expression + ")";
                List<String> workingList;
                List<String> commonList;

                commonList = new ArrayList<String>();
                // Iterates over a copy because matching targets are removed from trueTargets
                // inside the loop.
                workingList = new ArrayList<String>(trueTargets);
                for (String target : workingList) {
                    if (obj.trueTargets.contains(target)) {
                        trueTargets.remove(target);
                        obj.trueTargets.remove(target);
                        commonList.add(target);
                    }
                }
                List<String> commonTrueList = commonList;

                commonList = new ArrayList<String>();
                workingList = new ArrayList<String>(falseTargets);
                for (String target : workingList) {
                    if (obj.falseTargets.contains(target)) {
                        falseTargets.remove(target);
                        obj.falseTargets.remove(target);
                        commonList.add(target);
                    }
                }
                List<String> commonFalseList = commonList;

                // A combined object is only created when some targets actually moved.
                if (commonTrueList.size() > 0) {
                    list.add(new ConditionalObject(null, null, null, null, commonExp1, commonTrueList, new ArrayList<String>()));
                }
                if (commonFalseList.size() > 0)
                    list.add(new ConditionalObject(null, null, null, null, commonExp2, commonFalseList, new ArrayList<String>()));
            }
        }

        return list;
    }

    /**
     * Each object with opposite-side targets produces two combined objects, with the other
     * object's expression placed first.
     */
    private List<ConditionalObject> createDisjointConditionals(List<ConditionalObject> objs) {
        List<ConditionalObject> list = new ArrayList<ConditionalObject>();
        for (ConditionalObject disjointObject : objs) {
            String expression1 = disjointObject.expression;
            String expression2 = expression;
            // A leading "!" is detected, but each expression is combined as written, wrapped in
            // parentheses; only the first character is checked.
            boolean isExpression1Notted = expression1.indexOf("!") == 0;
            boolean isExpression2Notted = expression2.indexOf("!") == 0;
            List<String> newTargets = new ArrayList<String>();

            if (!isExpression1Notted && !isExpression2Notted) {
                buildDisjointConditionalObjects(disjointObject, list, expression1, expression2, newTargets);
            } else
            if (isExpression1Notted && !isExpression2Notted) {
                String invExpression1 = expression1.substring(1);
                buildDisjointConditionalObjects(disjointObject, list, expression1, expression2, newTargets);
            } else
            if (!isExpression1Notted && isExpression2Notted) {
                String invExpression2 = expression2.substring(1);
                buildDisjointConditionalObjects(disjointObject, list, expression1, expression2, newTargets);
            } else {
                String invExpression1 = expression1.substring(1);
                String invExpression2 = expression2.substring(1);
                buildDisjointConditionalObjects(disjointObject, list, expression1, expression2, newTargets);
            }

        }

        return list;
    }

    /**
     * The passed list is cleared and becomes the first object's true targets; the second object
     * gets a fresh list, so the two never share one. Both objects are created even when they have
     * no targets, and the extractor drops the empty ones. Example: this "b" false [x], other "a"
     * true [x] gives "(a) && !(b)" with [x], and "!(a) && (b)" with none.
     */
    private void buildDisjointConditionalObjects(ConditionalObject disjointObject, List<ConditionalObject> list, String expression1, String expression2, List<String> newTrueTargets) {
        String combinedExpression;
        List<String> targetsToSearch;
        List<String> listToSearch;

        //a0 && !a1
        targetsToSearch = new ArrayList<String>(falseTargets);
        listToSearch = new ArrayList<String>(disjointObject.trueTargets);
        newTrueTargets.clear();
        for (String target : targetsToSearch) {
            if (listToSearch.contains(target)) {
                falseTargets.remove(target);
                disjointObject.trueTargets.remove(target);
                newTrueTargets.add(target);
            }
        }

        combinedExpression = "(" + expression1 + ") && !(" + expression2 + ")";
        list.add(new ConditionalObject(null, null, null, null, combinedExpression, newTrueTargets, new ArrayList<String>()));

        //!a0 && a1
        targetsToSearch = new ArrayList<String>(trueTargets);
        // Mirror case: true targets here that the other object lists as false.
        listToSearch = new ArrayList<String>(disjointObject.falseTargets);
        newTrueTargets = new ArrayList<String>();
        for (String target : targetsToSearch) {
            if (listToSearch.contains(target)) {
                trueTargets.remove(target);
                disjointObject.falseTargets.remove(target);
                newTrueTargets.add(target);
            }
        }
        combinedExpression = "!(" + expression1 + ") && (" + expression2 + ")";
        list.add(new ConditionalObject(null, null, null, null, combinedExpression, newTrueTargets, new ArrayList<String>()));

    }

    /**
     * Appends the other object's targets not already present, keeping their order; nothing happens
     * when the expressions differ.
     */
    void union(ConditionalObject obj) {
        if (expression.equals(obj.expression)) {
            List<String> workingList = new ArrayList<String>(obj.trueTargets);
            for (String target : workingList) {
                if (!trueTargets.contains(target))
                    trueTargets.add(target);
            }
            workingList = new ArrayList<String>(obj.falseTargets);
            for (String target : workingList) {
                if (!falseTargets.contains(target))
                    falseTargets.add(target);
            }
        }
    }

    @Override
    public void write(Writer out, PageContext pageContext)throws JspException {
        // Empty target lists reach TagConditional as null strings.
        TagConditional.create(blockname, primid, expression, getTrueTargetsAsString(), getFalseTargetsAsString(), controlid, out, pageContext);
    }

    String getTrueTargetsAsString(){
        return getTargetsAsString(trueTargets);
    }

    String getFalseTargetsAsString(){
        return getTargetsAsString(falseTargets);
    }

    /**
     * Joins with ", ", so [x, y] gives "x, y"; an empty list gives null rather than an empty
     * string.
     */
    private String getTargetsAsString(List<String> targets) {
        String retVal = null;
        if (targets.size() > 0) {

            StringBuilder builder = new StringBuilder();
            for (String target : targets) {
                if (builder.length() > 0)
                    builder.append(", ");
                builder.append(target);
            }

            retVal = builder.toString();
        }
        return retVal;
    }

    /**
     * Returns an empty list when there is no "??" marker. Otherwise it parses with a pattern of
     * PRIM_REXP between two "??" pairs and collects the current value at each step the parser
     * flags as a gql checker. These are the paths the extractor validates.
     */
    public List<String> getPathsFromExpression(){
        List<String> paths = new ArrayList<String>();
        if (expression != null && !expression.isEmpty()){
            // if the expression includes a gql checker expression (?? . . . ??) then collect its paths
            if (expression.contains("??")){
                String gqlExprCheckerRexp = "[?]{2}" + ExpressionParser.PRIM_REXP  + "[?]{2}";
                ExpressionParser parser = new ExpressionParser(expression,gqlExprCheckerRexp);

                while (parser.hasNext()){
                    parser.next();
                    if (parser.currentIsGqlChecker()){
                        paths.add(parser.getCurrent());
                    }
                }
            }
        }
        return paths;
    }

    @Override
    public boolean hasPrimitiveIDs(){
        if (expression != null && !expression.isEmpty()){
            // check for a primitive ID checker expression ($$ . . . $$)
            if (expression.contains("$$")){
                String primIdCheckerRexp = "[$]{2}" + ExpressionParser.PRIM_REXP  + "[$]{2}";
                ExpressionParser parser = new ExpressionParser(expression,primIdCheckerRexp);
                if (parser.hasNext()){
                    return true;
                }
            }
        }
        return false;
    }
}
