/*
 * Connects web controls to core data nodes. It maps numeric data type codes to primitive kind
 * names and reads a numeric node's limits and resolution as strings. It builds value binders by
 * reflection from a comma-separated class-and-arguments spec. It registers primitives, set
 * definitions, cjx associations and expressions with a PrimitiveAssociator, logging each failure
 * it catches from the associator through trace and rethrowing it as a
 * CJPrimitiveRegistrationException carrying a numeric code. Expression registration first
 * registers every primitive the expression references and records their ids as dependants. The set
 * definition overload that takes an association needs that primitive to be registered already.
 */
package com.callazo.green.web.coreaccess;

import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJSequenceException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ExpressionParser;
import com.callazo.green.core.data.CoreDoubleNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.DataType;
import com.callazo.green.core.data.IntegerData;
import com.callazo.green.core.data.UnsignedData;
import com.callazo.green.web.cjx.CjxAssociation;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeSetDefinitionValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionNodeSupplier;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.StringTokenizer;

/**
 * Holds no instance fields, so each method's result depends only on its arguments and the objects
 * they reach.
 */
public class ControlDataAccessHelper {
    /**
     * The trace flags general, on and detail gate each log call, so messages are built only when
     * the matching level is enabled.
     */
    private static final CJTrace trace = new CJTrace(ControlDataAccessHelper.class);

    public static final String PRIMITIVE_BITSTRING = "PrimitiveBitString";
    public static final String PRIMITIVE_BOOLEAN = "PrimitiveBoolean";
    public static final String PRIMITIVE_STRING = "PrimitiveString";
    public static final String PRIMITIVE_DATE = "PrimitiveDate";
    public static final String PRIMITIVE_NUMBER = "PrimitiveNumber";
    public static final String PRIMITIVE_ENUM = "PrimitiveEnum";
    public static final String PRIMITIVE_OBJID = "PrimitiveBacnetOID";
    public static final String PRIMITIVE_OCTETSTRING = "PrimitiveOctetString";
    public static final String PRIMITIVE_TIME = "PrimitiveTime";
    public static final String PRIMITIVE_SET_DEFINITION = "PrimitiveSetDefinition";
    public static final String PRIMITIVE_DATA_TABLE = "PrimitiveDataTable";


    /**
     * Maps a numeric data type code to one of the primitive kind names above. Several codes share
     * a kind: 8 and 14 give PrimitiveString, and 3 to 6 give PrimitiveNumber.
     */
    public String getPrimitiveType(int dataType) {
        switch (dataType) {
            case 2: {
                return PRIMITIVE_BITSTRING;
            }
            case 1: {
                return PRIMITIVE_BOOLEAN;
            }
            case 8:
            case 14:  {
                return PRIMITIVE_STRING;
            }
            case 10: {
                return PRIMITIVE_DATE;
            }
            case 3:
            case 4:
            case 5:
            case 6: {
                return PRIMITIVE_NUMBER;
            }
            case 9: {
                return PRIMITIVE_ENUM;
            }
            case 12: {
                return PRIMITIVE_OBJID;
            }
            case 7: {
                return PRIMITIVE_OCTETSTRING;
            }
            case 11: {
                return PRIMITIVE_TIME;
            }
            case 15: {
                return PRIMITIVE_DATA_TABLE;
            }
        }
        // Any code without a case, such as 0 or 13, falls through to PrimitiveString instead of
        // failing.
        return PRIMITIVE_STRING;
    }


    /**
     * Holds a node's numeric limits as strings. A field stays null when the node does not define
     * that limit, so callers must treat null as meaning no restriction.
     */
    public static class NumberRestrictions {
        public String primitiveMaximum;
        public String primitiveMinimum;
        public String primitiveResNum;
        public String primitiveResDenom;
        public String primitiveResTolerance;
        public String primitivePrecision;

        public NumberRestrictions(String primitiveMaximum, String primitiveMinimum, String primitiveResNum, String primitiveResDenom, String primitiveResTolerance, String primitivePrecision) {
            this.primitiveMaximum = primitiveMaximum;
            this.primitiveMinimum = primitiveMinimum;
            this.primitiveResNum = primitiveResNum;
            this.primitiveResDenom = primitiveResDenom;
            this.primitiveResTolerance = primitiveResTolerance;
            this.primitivePrecision = primitivePrecision;
        }
    }


    /**
     * Reads limits according to the node's data type code. Codes 3 and 4 are integer-like and
     * force precision "0", while codes 5 and 6 copy only the values the node has. Any other code
     * leaves every field null. Node type 417 carries no fixed data type, so its ANY_TYPE attribute
     * decides the defaults instead.
     */
    public NumberRestrictions getNumberRestrictions(CoreNode coreNode) {
        int nodeType = coreNode.getNodeType();

        String primitiveMaximum = null;
        String primitiveMinimum = null;
        String primitiveResNum = null;
        String primitiveResDenom = null;
        String primitiveResTolerance = null;
        String primitivePrecision = null;


        if (nodeType != 417) {
            switch (DataType.getDataType((short) nodeType)) {
                case 3:
                    // For unsigned data, getMaximum is assigned with no conversion, while the
                    // minimum falls back to "0" when the node sets none.
                    UnsignedData unsData = coreNode.asUnsigned();
                    if (unsData.hasMaximum()) primitiveMaximum = unsData.getMaximum();
                    if (unsData.hasMinimum()) primitiveMinimum = unsData.getMinimum();
                    else primitiveMinimum = "0";   // unsigned min should always be 0
                    // Only the resolution numerator is known for integer-like types, so
                    // primitiveResDenom and primitiveResTolerance stay null.
                    if (unsData.hasResolution()) primitiveResNum = Integer.toString(unsData.getResolution());
                    primitivePrecision = "0";   // no precision, no decimal places
                    break;
                case 4:
                    IntegerData intData = coreNode.asInteger();
                    if (intData.hasMaximum()) primitiveMaximum = Integer.toString(intData.getMaximum());
                    if (intData.hasMinimum()) primitiveMinimum = Integer.toString(intData.getMinimum());
                    if (intData.hasResolution()) primitiveResNum = Integer.toString(intData.getResolution());
                    primitivePrecision = "0";   // no precision, no decimal places
                    break;
                case 5:
                    // Cast directly rather than through an as-accessor. A node reporting code 5
                    // that is not a CoreRealNode raises ClassCastException here.
                    CoreRealNode realNode = (CoreRealNode) coreNode;
                    // Float.toString always includes a decimal point: a maximum of 100f gives
                    // "100.0", not "100".
                    if (realNode.hasMaximum()) primitiveMaximum = Float.toString(realNode.getMaximum());
                    if (realNode.hasMinimum()) primitiveMinimum = Float.toString(realNode.getMinimum());
                    if (realNode.hasResNumerator()) primitiveResNum = Float.toString(realNode.getResNumerator());
                    if (realNode.hasResDenominator()) primitiveResDenom = Float.toString(realNode.getResDenominator());
                    if (realNode.hasResTolerance()) primitiveResTolerance = Float.toString(realNode.getResTolerance());
                    // Unlike cases 3 and 4, precision stays null when the node defines none.
                    if (realNode.hasPrecision()) primitivePrecision = Integer.toString(realNode.getPrecision());
                    break;
                case 6:
                    CoreDoubleNode doubleNode = (CoreDoubleNode) coreNode;
                    if (doubleNode.hasMaximum()) primitiveMaximum = Double.toString(doubleNode.getMaximum());
                    if (doubleNode.hasMinimum()) primitiveMinimum = Double.toString(doubleNode.getMinimum());
                    if (doubleNode.hasResNumerator()) primitiveResNum = Double.toString(doubleNode.getResNumerator());
                    if (doubleNode.hasResDenominator())
                        primitiveResDenom = Double.toString(doubleNode.getResDenominator());
                    if (doubleNode.hasResTolerance())
                        primitiveResTolerance = Double.toString(doubleNode.getResTolerance());
                    if (doubleNode.hasPrecision()) primitivePrecision = Integer.toString(doubleNode.getPrecision());
                    break;
            }
        }
        else {// do not have a specified data type so may have a problem
            // The default of 3 means a type-417 node with no ANY_TYPE attribute is treated as
            // unsigned, giving minimum "0" and precision "0". Any other type, such as 5, leaves
            // every field null.
            int type = coreNode.getIntAttribute(CoreNodeConstants.ANY_TYPE, 3);
            switch (type) {
                case 3:    // unsigned or enum: only positive numbers, no decimals
                case 9:
                    primitiveMinimum = "0";
                    primitivePrecision = "0";
                    break;
                case 4:    // integer: no decimals
                    primitivePrecision = "0";
                    break;
            }
        }
        return new NumberRestrictions(primitiveMaximum, primitiveMinimum, primitiveResNum, primitiveResDenom, primitiveResTolerance, primitivePrecision);
    }


    /**
     * The spec is "ClassName,arg1,arg2,...". The first token names the class, and the rest are
     * passed together as a single String[] constructor argument. Null or "" returns null. Example:
     * "X,a,b" loads com.callazo.green.web.coreaccess.valuebinders.X with args {"a","b"}.
     * StringTokenizer skips empty tokens, so "X,,a" gives {"a"}, while "," has no tokens and
     * nextToken throws NoSuchElementException.
     */
    public ValueBinder createValueBinder(String commaSeperatedString) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, ClassCastException {
        ValueBinder vb = null;
        // do not do anything if no values exist in commaSeperatedString
        if (commaSeperatedString != null && !"".equals(commaSeperatedString)) {
            StringTokenizer tokenizer = new StringTokenizer(commaSeperatedString, ",");
            int tokenCount = tokenizer.countTokens();
            String className = tokenizer.nextToken();
            String[] consArgs = null;
            if (tokenCount > 1) {
                // Drops the class-name token from the count, so "X,a,b" (3 tokens) yields an array
                // of 2 arguments.
                tokenCount--;
                consArgs = new String[tokenCount];
                for (int i = 0; i < tokenCount; i++) consArgs[i] = tokenizer.nextToken();
            }
            // if the class name is not fully qualified then create the fully qualified class name
            // we do this so simple names from the same package can be used in the jsps
            if (className.indexOf(".") == -1)
                className = "com.callazo.green.web.coreaccess.valuebinders." + className;
            // Throws ClassNotFoundException for an unknown name. The cast below throws
            // ClassCastException when the class does not implement ValueBinder.
            Class tempClass = Class.forName(className);

            if (consArgs == null) {
                // Requires an accessible no-argument constructor when the spec carries no
                // arguments.
                vb = (ValueBinder) tempClass.newInstance();
            } else {
                Constructor cons = tempClass.getConstructor(String[].class);
                // Wrapping consArgs in an Object[] passes the whole String[] as the one
                // constructor parameter. Passed bare, it would be spread as separate varargs and
                // fail the arity check.
                vb = (ValueBinder) cons.newInstance(new Object[]{consArgs});
            }
            return vb;
        }  // if not empty or null string
        else {
            return vb;
        }
    }

    /**
     * Same parsing as createValueBinder, but no package is prepended, so the class name must be
     * fully qualified. The loaded class must be a SetDefinitionValueBinder.
     */
    public SetDefinitionValueBinder createSetDefinitionValueBinder(String commaSeperatedString) throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException, ClassCastException {
        SetDefinitionValueBinder vb = null;
        // do not do anything if no values exist in commaSeperatedString
        if (commaSeperatedString != null && !"".equals(commaSeperatedString)) {
            StringTokenizer tokenizer = new StringTokenizer(commaSeperatedString, ",");
            int tokenCount = tokenizer.countTokens();
            String className = tokenizer.nextToken();
            String[] consArgs = null;
            if (tokenCount > 1) {
                tokenCount--;
                consArgs = new String[tokenCount];
                for (int i = 0; i < tokenCount; i++) consArgs[i] = tokenizer.nextToken();
            }

            Class tempClass = Class.forName(className);
            if (consArgs == null)
                vb = (SetDefinitionValueBinder) tempClass.newInstance();
            else {
                Constructor cons = tempClass.getConstructor(String[].class);
                vb = (SetDefinitionValueBinder) cons.newInstance(new Object[]{consArgs});
            }
            return vb;
        }  // if not empty or null string
        else {
            return vb;
        }
    }

    /**
     * Always registers without forcing a unique id. Returns null when primitiveName is null,
     * because the cast of null succeeds.
     */
    public SingleValuedAssociation registerNewPrimitive(PrimitiveAssociator primBinder, String blockName, String primitiveName, String primitiveId, ValueBinder binder) throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression {
        return (SingleValuedAssociation)registerNewPrimitive(primBinder, blockName, primitiveName, primitiveId, binder, false);
    }

    /**
     * Builds the reference name as blockName + "/" + primitiveName: block "B" and name "p" give
     * "B/p". A null block uses the name alone. A null primitiveName skips registration and returns
     * null.
     */
    public Association registerNewPrimitive(PrimitiveAssociator primBinder, String blockName, String primitiveName, String primitiveId, ValueBinder binder, boolean forceUniqueId) throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression {
        Association mPrimitiveRegistration = null;
        String mPrimitiveRefName = null;
        if (primitiveName != null) {
            if (blockName != null)
                mPrimitiveRefName = blockName + "/" + primitiveName;
            else
                mPrimitiveRefName = primitiveName;

            mPrimitiveRegistration = registerHelper(primBinder, mPrimitiveRefName, primitiveId, binder, forceUniqueId);
        }
        return mPrimitiveRegistration;
    }

    /**
     * Refuses to register on an associator that reports itself unhealthy. Each associator failure
     * becomes a coded error: an expression error gives 3004 (name and message), a duplicate id
     * gives 3005 (the id), and an inaccessible expression gives 3006 (the name).
     */
    public SingleValuedAssociation registerHelper(PrimitiveAssociator primBinder, String mPrimitiveRefName, String primitiveId, ValueBinder binder, boolean forceUniqueId) throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression {
        SingleValuedAssociation mPrimitiveRegistration = null;

        if (trace.general) trace.info("registering primitive \"" + mPrimitiveRefName + "\"");

        try {
            if (!primBinder.isHealthy())
                throw new CJSequenceException("primBinder is no longer healthy - this page is old");
            mPrimitiveRegistration = primBinder.register(primitiveId, mPrimitiveRefName, binder, forceUniqueId);
        } catch (CoreExpressionException exception) {
            String msg = "Error registering primitive: " + exception.toString();
            if (trace.on) trace.error(msg, exception);
            throw new CJPrimitiveRegistrationException(3004, new String[]{mPrimitiveRefName, exception.getMessage()});
        } catch (PrimitiveAssociator.DuplicateId dupeException) {
            String msg = "Primitive Id \"" + primitiveId + "\" has already been used. Expression \"" + mPrimitiveRefName + "\"";
            if (trace.on) trace.error(msg, dupeException);
            throw new CJPrimitiveRegistrationException(3005, new String[]{primitiveId});
        } catch (PrimitiveAssociator.NotAccessible notAccessible) {
            String msg = "Expression \"" + mPrimitiveRefName + "\" is not accessible. " + notAccessible.toString();
            if (trace.on) trace.error(msg, notAccessible);
            throw new CJPrimitiveRegistrationException(3006, new String[]{mPrimitiveRefName});
        } catch (PrimitiveAssociator.SkipExpression e) {
            // Rethrown with a fixed message, and the original SkipExpression is not chained, so
            // its detail is lost to callers.
            throw new PrimitiveAssociator.SkipExpression("Bad expression, node of non existing parent cannot be evaluated");
        }
        return mPrimitiveRegistration;
    }


    /**
     * Hands the associator itself as the first argument of registerCjx. A duplicate id is the only
     * failure mapped here, to code 3005.
     */
    public CjxAssociation registerCjxAssociation(PrimitiveAssociator primBinder, String primitiveId, ValueBinder binder) throws CJPrimitiveRegistrationException {
        CjxAssociation cjxReg = null;
        try {
            cjxReg = primBinder.registerCjx(primBinder, primitiveId, binder);
        } catch (PrimitiveAssociator.DuplicateId duplicateId) {
            String msg = "Primitive Id \"" + primitiveId + "\" has already been used. Expression \"";
            if (trace.on) trace.error(msg, duplicateId);
            throw new CJPrimitiveRegistrationException(3005, new String[]{primitiveId});
        }
        return cjxReg;
    }

    /**
     * Registers a set definition from an expression string. An inaccessible expression maps to
     * 3019 and an expression error to 3020, both carrying the expression.
     */
    public SetDefinitionAssociation registerSetDefinition(PrimitiveAssociator primBinder,
                                                                 String expression, SetDefinitionValueBinder valueBinder,
                                                                 String setDefId) throws CJPrimitiveRegistrationException {
        SetDefinitionAssociation setDefReg = null;
        try {
            setDefReg = primBinder.registerSetDefinition(expression, valueBinder, setDefId);
        } catch (PrimitiveAssociator.NotAccessible ex) {
            String msg = "Set definition expression \"" + expression + "\" is not valid.";
            if (trace.on) trace.error(msg, ex);
            throw new CJPrimitiveRegistrationException(3019, new String[]{expression});
        } catch (CoreExpressionException ex) {
            String msg = "Set definition expression \"" + expression + "\" is not valid.";
            if (trace.on) trace.error(msg, ex);
            throw new CJPrimitiveRegistrationException(3020, new String[]{expression});
        }
        return setDefReg;
    }


    /**
     * Finds the set definition node in one of three ways. A PrimitiveAssociation uses its node's
     * DEFINITION attribute. A NoCoreNodeSetDefinitionValueBinder registers straight from the
     * expression that the binder derives. A value binder that is a SetDefinitionNodeSupplier
     * provides the node. Anything else fails with 3047. A missing node with no registration gives
     * 3021, any CoreNotFoundException gives 3022, and a successful registration records
     * originalPrimReg as a user.
     */
    public SetDefinitionAssociation registerSetDefinition(PrimitiveAssociator primBinder,
                                                                 SingleValuedAssociation originalPrimReg, SetDefinitionValueBinder valueBinder, String setdefid) throws CJPrimitiveRegistrationException {
        CoreNode setDefNode = null;
        SetDefinitionAssociation setDefReg = null;
        String description;

        // The description only labels log messages and error arguments: the node path when a node
        // is known, otherwise the association's expression.
        if (originalPrimReg instanceof PrimitiveAssociation)
            description = ((PrimitiveAssociation) originalPrimReg).getNode().getPath();
        else
            description = originalPrimReg.getExpression();

        try {
            if (originalPrimReg instanceof PrimitiveAssociation) {
                CoreNode originalNode = ((PrimitiveAssociation) originalPrimReg).getNode();
                try {
                    setDefNode = originalNode.getCoreNodeAttribute(CoreNode.DEFINITION);
                } catch (CoreNotFoundException e){
                    // Only type-401 nodes fall back to the shared #CommonUI/TrueFalse definition.
                    // Other node types rethrow the not-found error, which ends as code 3022.
                    if(originalNode.getNodeType()==401){
                        try{
                        setDefNode = originalNode.evalToNode("#CommonUI/TrueFalse");
                        }catch(CoreExpressionException e1){
                            // Converting the evaluation failure to CoreNotFoundException routes it
                            // to the outer catch, so it is reported as 3022 too.
                            throw new CoreNotFoundException(e1.getMessage());
                        }
                    }else throw e;
                }
            } else if (valueBinder instanceof NoCoreNodeSetDefinitionValueBinder) {
                try {
                    if (setdefid == null) {
                        // Falls back to a deterministic id: an expression "B/p" gets "setdef_B/p".
                        setdefid = ControlDataAccessHelper.generateSetDefId(originalPrimReg);
                    }
                    setDefReg = primBinder.registerSetDefinition(((NoCoreNodeSetDefinitionValueBinder) valueBinder).getSetDefinitionExpression(originalPrimReg), valueBinder, setdefid);
                } catch (CoreExpressionException e) {
                    // Failures here are only logged. setDefReg and setDefNode then both stay null,
                    // so the null check below throws 3021.
                    trace.error("invalid expression", e);
                } catch (PrimitiveAssociator.NotAccessible notAccessible) {
                    trace.error("not accessible", notAccessible);
                }
            } else if (originalPrimReg.getValueBinder() instanceof SetDefinitionNodeSupplier) {
                setDefNode = ((SetDefinitionNodeSupplier) (originalPrimReg.getValueBinder())).getSetDefinitionNode(originalPrimReg, primBinder.getNode());
            }else{
                throw new CJPrimitiveRegistrationException(3047, new String[]{description});
            }

            if (setDefNode == null) {
                //similar to the above if setDefReg is not null that means that it has been already created
                if (setDefReg == null) {
                    if (trace.on) {
                        String msg = "The definition for \"" + description + "\" does not exist.";
                        trace.error(msg);
                    }
                    throw new CJPrimitiveRegistrationException(3021, new String[]{description});
                }
            } else {
                if (trace.detail)
                    trace.info("registering set definition \"" + setDefNode + "\" for \"" + description + "\"");
                setDefReg = primBinder.registerSetDefinition(setDefNode, valueBinder, setdefid);
            }
            // Links the set definition to the association that uses it, so one definition can list
            // several users.
            if (setDefReg != null && originalPrimReg != null)
                setDefReg.addWhoUses(originalPrimReg);
        } catch (CoreNotFoundException ex) {
            String msg = "The definition for \"" + description + "\" is not valid.\n" + ex.toString();
            if (trace.on) trace.error(msg, ex);
            throw new CJPrimitiveRegistrationException(3022, new String[]{description});
        }
        return setDefReg;
    }


    /**
     * The id depends only on the expression, so associations with the same expression get the same
     * set definition id. A null association raises NullPointerException.
     */
    public static String generateSetDefId(SingleValuedAssociation originalPrimReg) {
        return "setdef_" + originalPrimReg.getExpression();
    }


    /**
     * Rejects a null or empty expression with 3007. The expression is tokenised with the
     * primitive-expression pattern, and any characters the pattern cannot match also give 3007.
     * Each primitive token is registered under blockName, and its id is collected as a dependant.
     * The returned association is built here and is not registered with the binder.
     */
    public Association registerExpressionPrimitive(PrimitiveBinder binder, String blockName, String expressionString, String expressionId) throws CJPrimitiveRegistrationException, PrimitiveAssociator.SkipExpression {
        if (expressionString == null || expressionString.length() == 0) {
            if (trace.on)
                trace.error("Problem with expression: " + expressionString + ". Expression can't be null or empty");
            throw new CJPrimitiveRegistrationException(
                    3007, new String[]{expressionString});
        }

        HashSet<String> dependants = new HashSet<String>();
        ExpressionParser parser = new ExpressionParser(expressionString,
                ExpressionParser.primitiveExpressionRegEx);

        // A positive missed count means part of the string matched no token, so the expression is
        // rejected instead of partly registered.
        if (parser.getMissedCharacterCount() > 0) {
            if (trace.on)
                trace.error("Problem with expression: " + expressionString +
                        ".  Missed character count > 0");
            throw new CJPrimitiveRegistrationException(
                    3007, new String[]{expressionString});
        }

        while (parser.hasNext()) {
            parser.next();
            if (parser.currentIsPrimitive()) {
                // Passes no id and no binder, so the binder assigns the id. A registration failure
                // stops the loop and propagates.
                SingleValuedAssociation primreg = registerNewPrimitive(binder, blockName, parser.getCurrent(),
                        null, null);
                // The HashSet keeps each distinct id once, even if the same id is returned twice.
                dependants.add(primreg.getId());
            }
        }
        if (expressionId == null) {
            // The expression's own id is assigned only after all its dependants are registered.
            expressionId = binder.getNextPrimitiveId();
        }
        return new ExpressionAssociation(expressionId, expressionString, dependants);
    }


}
