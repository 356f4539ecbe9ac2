package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJPrimitiveRegistrationException;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyHash;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.ui.Closeable;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.ControlDataAccessHelper;
import com.callazo.green.web.coreaccess.SetDefinitionAssociation;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.SingleValuedSetDefinitionAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;
import com.callazo.green.web.util.SetDefinitionEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * The {@link ReflectionValueBinder} is used to bind values directly to the specified {@link Object} using
 * normal get&lt;Property&gt;, is&lt;Property&gt;, set&lt;Property&gt; or through reflection<p/>
 *
 * Supports the following values in the attribute mapping file:<br>
 * <li><expression>.maximum.constant - if set, then maximum value will hard-coded to this value</li>
 * <li><expression>.minimum.constant - if set, then minimum value will hard-coded to this value</li>
 * <li><expression>.value.constant - if set, value for expression will be this value. also prevents setting of value (i.e. read-only)</li>
 * <li><expression>.commit.method - if set, then call specified method (no args) to commit values</li>
 * <li><expression>.update - update value - 'always' (method or property must persist in full state between calls),
 *                                          'never' (value is fixed and never changes at run-time)
 *                                          'check' (hold on to the returned value, and call property or method to determine if it changed since last time)</li>
 * <li><expression>.validate.method - if set, should be set to a method name that takes the value as an argument and returns boolean</li>
 * <li>assumes all allowed elements, if doesnt support List, shows error</li>
 * <br>
 * If not set, will try:
 * <li>'is&lt;Expression&gt;Valid' to find a valid mapping <i>for validate</i></li>
 * <li>'get&lt;expression&gt;Maximum/Minimum (or <expression>.maximum/minimum.property)' to find a maximum or minimum for numerical binders</li>
 * <br>
 * A .constant takes precedence over a .method, and a .method over a .property. A .property is accessed
 * with Apache PropertyUtils. If none of them is found, the property named after the expression is used
 * (i.e. 'get&lt;expression&gt;')
 *
 * <h1>Set definition binding</h1>
 * Just like number restrictions, set definitions can be provided in one of two ways:
 * <li><expression>.setdefinition.list - a {@link List} of {@link SetDefinitionEntry} objects or raw {@link String}s</li>
 * <li>get&lt;expression&gt;SetDefinition - which evaluates to a {@link List} of {@link SetDefinitionEntry} objects or raw {@link String}s</li>
 * In addition, individual elements that are returned from one of the two above expressions, can be bound in the following ways:<br>
 * for a simple {@link String} or a {@link SetDefinitionEntry}, no additional expressions are necessary<br>
 * for any other object, the following additional expressions will be attempted<br>
 * <li><expression>.setdefinition.key - should each evaluate to a key to a {@link SetDefinitionEntry}</li>
 * <li><expression>.setdefinition.value - should each evaluate to a value to a {@link SetDefinitionEntry}</li>
 * OR<br/>
 * <li>get&lt;expression&gt;SetDefinitionKey - evaluates to a key for a {@link SetDefinitionEntry}</li>
 * <li>get&lt;expression&gt;SetDefinitionValue - evaluates to a value for a {@link SetDefinitionEntry}</li>
 */
public class ReflectionValueBinder extends ValueBinder implements NoCoreNodeValueBinder, NoCoreNodeSetDefinitionValueBinder, SetDefinitionValueBinder, NoCoreNodeNumberRestriction, Closeable, SetDefinitionSupplier, Committer
{
    private static final CJTrace trace = new CJTrace(ReflectionValueBinder.class);

    private static final String PROPERTY_LITERAL                    = "constant";   // literal value (for maximum, minimum, value)
    private static final String PROPERTY_SETDEF_VALUE               = "value";      // property name (for setdef entry value)
    private static final String PROPERTY_VALUE                      = "value";      // accessor for the expression's value
    private static final String PROPERTY_METHOD                     = "method";     // method name (for value, commit, validate, update, setdef)
    private static final String PROPERTY_PROPTERTY                  = "property";   // bean property name
    private static final String PROPERTY_VALIDATE                   = "validate";   // validation method taking the value
    private static final String PROPERTY_COMMIT                     = "commit";     // method name with no params, property name (specified expression)
    private static final String PROPERTY_MAXIMUM                    = "maximum";    // property name of Maximum value
    private static final String PROPERTY_MINIMUM                    = "minimum";    // property name of Minimum value
    private static final String PROPERTY_SETDEF_KEY                 = "key";        // property name (for setdef entry key)
    private static final String PROPERTY_UPDATE                     = "update";     // update type (always, never, check)
    private static final String PROPERTY_SETDEFINITION              = "setdefinition";   // for set definition

    private static final String METH_PART_MAXIMUM                   = "Maximum";
    private static final String METH_PART_MINIMUM                   = "Minimum";
    private static final String METH_PART_VALIDATE                  = "Valid";
    private static final String METH_PART_SET_DEFINITION            = "SetDefinition";
    private static final String METH_PART_SET_DEFINITION_KEY        = "SetDefinitionKey";
    private static final String METH_PART_SET_DEFINITION_VALUE      = "SetDefinitionValue";
    private static final String METH_PART_UPDATE                    = "Update";

    private static final String METH_PREFIX_COMMIT                  = "commit";

    private Object targetObject;            // the target object for all my expressions

    private String prefix;  // prefix (i.e. instance name) for our associations

    private PropertyHash mappings;  // mappings file

    private HashMap<String,UPDATE_TYPES> updateMap; // expression to update type

    private enum UPDATE_TYPES
    {
        ALWAYS, // always update
        NEVER,  // never update
        CHECK;  // check if value changed and update
    }

    // these collections for an expression are shared among its association instances
    private HashMap<String, Class> typeMap       = null; // map of expression to its return type (only for single valued)
    private HashMap<String, String> methodNameCache  = null; // map of expression to method name
    private HashMap<String, String> literalCache     = null; // map of expression to hard-coded literal value
    private HashMap<String, String> propertyNameCache= null; // map of expression to property name

    /**
     * Create a new {@link ReflectionValueBinder} with the supplied prefix (i.e. groupName) and object
     *
     * @param prefix    the prefix for this installation
     * @param targetObject the target object to bind expression values
     * @param mappingName the name of the bean mappings file, or null for none
     */
    public ReflectionValueBinder(String prefix, Object targetObject, String mappingName)
    {
            // A missing or unreadable mappings file is only logged. The binder then works with
            // empty mappings, and every lookup falls back on its default.
            this.prefix = prefix;
            this.targetObject = targetObject;

            mappings = new PropertyHash();

            typeMap = new HashMap<String, Class>();

            updateMap = new HashMap<String,UPDATE_TYPES>();

            methodNameCache = new HashMap<String, String>();
            literalCache = new HashMap<String, String>();
            propertyNameCache = new HashMap<String, String>();

            if(mappingName != null) {
                InputStream instream = null;
                try
                {
                    // The file is read from <webroot>/WEB-INF/bean_mappings/<mappingName>.
                    instream = new FileInputStream(new File(CJProductDirectories.getWebrootDir(), "WEB-INF" + File.separator + "bean_mappings" + File.separator + mappingName));
                }
                catch(FileNotFoundException e)
                {
                    trace.error("Error loading bean mappings file '" + mappingName + "'", e);
                }

                if(instream != null) {
                    try
                    {
                        mappings.load(instream);
                    }
                    catch(IOException e)
                    {
                        trace.error("Error loading bean mappings file '" + mappingName + "'", e);
                    }
                    finally
                    {
                        try
                        {
                            instream.close();
                        }
                        catch(IOException e)
                        {
                            // nothing more to do
                        }
                    }
                }
                else {
                    trace.error("Couldn't fine Bean mappings file '" + mappingName + "'");
                }
            }
    }

    /**
     * Bind the association to this binder and, if its expression starts with the prefix,
     * set up the expression that follows the prefix
     *
     * @param assoc the association to setup
     */
    @Override
    public void setupAssociation(Association assoc)
    {
        assoc.setValueBinder(this);

        String startExpr = ((SingleValuedAssociation)assoc).getExpression();
        // The expression is set up only when it carries this binder's prefix. One extra separator
        // character after the prefix is skipped, so with prefix "zone", "zone.temp" becomes
        // "temp".
        if(startExpr.startsWith(prefix))
            setupExpression(startExpr.substring(prefix.length()+1), (SingleValuedAssociation)assoc);
    }

    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates)
    {
        boolean result = true;
        if(assoc instanceof SetDefinitionAssociation) {
            // set definitions are never reported as changed
            return false;
        }
        SingleValuedAssociation association = (SingleValuedAssociation)assoc;
        // Looked up by the stripped expression. An association that was never set up has no entry
        // and is treated as ALWAYS.
        UPDATE_TYPES type = updateMap.get(association.getExpression());
        if(type == null)
            type = UPDATE_TYPES.ALWAYS; // to be safe, do an update

        switch(type) {
            case ALWAYS:
                result = true;
                break;

            case NEVER:
                result = false;
                break;

            case CHECK:
                try
                {
                    // The string form of the value is compared with the association's last value.
                    // getValue turns null into "", so a missing value compares as an empty string.
                    String currentVal = getValue(assoc);
                    if(currentVal != null) {
                        result = !currentVal.equals(association.getLastValue());

                        if(trace.verbose)
                            trace.info("hasChanged for '" + association.getExpression() +"' is " + result + ". oldVal=" + association.getLastValue() + ", current=" +currentVal);
                    }
                }
                catch(CoreExpressionException e)
                {
                    trace.error("Error checking current value", e);
                    // A failed read is reported as unchanged, so no update is pushed.
                    result = false;
                }
                break;
        }
        return result;
    }

    /**
     * Get the SetDefinitionValueBinder for the specified attribute with
     * the given location node
     * @param assoc the {@link SingleValuedAssociation} for the path
     * @param location the node that will be used for location purposes
     * @return the {@link SetDefinitionValueBinder} for the attribute
     */
    @Override
    public SetDefinitionValueBinder getSetDefinitionValueBinder(SingleValuedAssociation assoc, CoreNode location)
            throws CJPrimitiveRegistrationException
    {
        return this;    // this itself will get called for the details
    }

    @Override
    public void commit(Association assoc)
    {
        String expression = ((SingleValuedAssociation) assoc).getExpression();
        // The commit method is found under <expr>.commit. setupExpression caches it only for
        // writable properties, either from the mapping or as commit<Expr>.
        String key = makeKey(expression, PROPERTY_COMMIT);

        String methodName = getExpressionMethodName(key);
        if(methodName != null) {
            try
            {
                Method commitMethod = MethodUtils.getAccessibleMethod(targetObject.getClass(), methodName, new Class[0]);
                commitMethod.invoke(targetObject);
            }
            catch(Exception e)
            {
                trace.error("Error committing changes for '" + ((SingleValuedAssociation)assoc).getExpression() + "'", e);
            }
        }
    }

    /**
     * Set the value to the specified {@link SingleValuedAssociation}
     *
     * @param assoc the {@link SingleValuedAssociation}
     * @param value the value to set, converted into string form
     *
     * @throws CoreExpressionException if something goes wrong
     */
    @Override
    public void setValue(Association assoc, String value) throws CJException
    {
        String expression = ((SingleValuedAssociation) assoc).getExpression();

        // A literal value makes the expression read-only, so writes are rejected before any
        // reflection is attempted.
        String key = makeKey(expression, PROPERTY_VALUE);
        String literal = getExpressionLiteral(key);
        if (literal != null)
            throw new CoreExpressionException("Error modifying value. '" + expression + "' is read-only");

        // The type comes from typeMap, which setupExpression fills under the <expr>.value key.
        Class type = getExpressionType(key);
        String propertyName = getExpressionPropertyName(key);

        if (propertyName != null)
        {
            try
            {
                Object valueObj = getValueFromString(type, value);
                PropertyUtils.setProperty(targetObject, propertyName, valueObj);
            }
            catch(Exception e)
            {
                throw new CoreExpressionException("Error accessing property through reflection using expression:'" + expression + "'", e);
            }
        }
        else
        {
            String methodName = getExpressionMethodName(key);

            // Assume writeable method exists with param type of what we're trying to set
            Object newValue = getValueFromString(type, value);
            // The method is matched to the runtime class of the converted value, a primitive
            // parameter also taking its wrapper. If no method matches, the call does nothing and
            // no error is raised.
            Method method = MethodUtils.getMatchingAccessibleMethod(targetObject.getClass(), methodName, new Class[] { newValue.getClass() });
            if(method != null) {
                try
                {
                    method.invoke(targetObject, newValue);
                }
                catch(Exception e)
                {
                    trace.error("Error invoking write method '" + methodName + "'", e);
                    throw new CoreExpressionException("Error invoking write method '" + methodName + "'", e);
                }
            }
        }
    }

    /**
     * Only primitive target types are converted. Any other type, including wrappers, gets the
     * original String. For example, "12" with int gives Integer 12. If parsing fails, the error is
     * logged and the String is returned unchanged.
     */
    private Object getValueFromString(Class type, String value)
    {
        Object result = value;
        try
        {
            if (type.isPrimitive())
            {
                if (type.equals(boolean.class))
                    result = Boolean.valueOf(value);
                else if (type.equals(int.class))
                    result = Integer.valueOf(value);
                else if (type.equals(byte.class))
                    result = Byte.valueOf(value);
                else if (type.equals(long.class))
                    result = Long.valueOf(value);
                else if (type.equals(short.class))
                    result = Short.valueOf(value);
                else if (type.equals(float.class))
                    result = Float.valueOf(value);
                else if (type.equals(double.class))
                    result = Double.valueOf(value);
            }
        }catch (Throwable th)
        {
            trace.error("Error converting value from '" +  value  + "' to type " + type.getName(), th);
        }
        return result;
    }

    /**
     * Get the value for the given {@link SingleValuedAssociation} of type {@link String}
     *
     * @param assoc the {@link SingleValuedAssociation}
     *
     * @return the value for the object, as a string
     * @throws CoreExpressionException if something goes wrong
     */
    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {
        String expression = ((SingleValuedAssociation) assoc).getExpression();

        // The expression itself is the default property, so with no mapping the bean property
        // named after the expression is read.
        Object result = getExpressionValue(targetObject, expression, expression, PROPERTY_VALUE);
        // Null is turned into "", so callers never receive null.
        if(result == null)
            return "";

        return result.toString();
    }

    /**
     * Validate that the specified value is allowed
     *
     * @param assoc the {@link Association} to check
     * @param value the value to validate
     * @return {@link ValidationDetails#VALID} if allowed, otherwise details that can carry a message
     */
    @Override
    public ValidationDetails validate(Association assoc, String value)
    {
        boolean result = true;

        if(assoc instanceof SingleValuedAssociation) {
            SingleValuedAssociation svAssoc = (SingleValuedAssociation)assoc;
            String expr = svAssoc.getExpression();
            String key = makeKey(expr, PROPERTY_VALIDATE);
            
            try
            {
                // After setup, a method name is normally present, either the mapped one or the
                // is<Expr>Valid fallback. A mapped literal or property instead leaves this null,
                // and the value is then accepted.
                String methodName = getExpressionMethodName(key);
                if(methodName != null) {
                    // Look to see if we have a method with the value's type and call that if we can

                    Class type = getExpressionType(makeKey(expr, PROPERTY_VALUE));
                    Object typedValue = getValueFromString(type, value);

                    Method method = MethodUtils.getAccessibleMethod(targetObject.getClass(), methodName, type);

                    // When the String overload is used, it is invoked with the original value.
                    if(method == null) {
                        // didn't find a method that takes the type, so try and find a method that takes a string
                        method = MethodUtils.getAccessibleMethod(targetObject.getClass(), methodName, String.class);
                        typedValue = value;
                    }

                    if(method != null) {
                        // The validator must return boolean or Boolean for this cast to succeed.
                        result = (Boolean)method.invoke(targetObject, typedValue);
                    }
                    else {
                        // A missing validator counts as valid.
                        trace.info("Can't find specified method '" + methodName + "' for validation, but validation isn't required");
                    }
                }
            }
            catch(Exception e)
            {
                trace.error("Error accessing validator for '" + expr + "'.", e);
                // Any failure, including a bad cast or an exception thrown by the validator,
                // yields an invalid result carrying the exception message.
                return new ValidationDetails(assoc.getId(), value, e.getMessage());
            }
        }

        if(result)
            return ValidationDetails.VALID;
        // A validator returning false yields an invalid result with an empty message.
        return new ValidationDetails(assoc.getId(), value, "");
    }

    /**
     * Get any necessary restrictions on the number. Some UI elements
     * may provide this as part of the UI
     *
     * @param assoc the {@link SingleValuedAssociation} to get the restrictions for
     * @return the number restrictions
     */
    @Override
    public ControlDataAccessHelper.NumberRestrictions getRestrictions(SingleValuedAssociation assoc)
    {
        ControlDataAccessHelper.NumberRestrictions restrictions = null;

        String expression = assoc.getExpression();

        // The constant is checked first. Otherwise a property is read, named by the mapping or
        // defaulting to <expr>Maximum. Any failure, including a null property value, means no
        // maximum.
        String maxValue = getMappedProperty(null, expression, PROPERTY_MAXIMUM, PROPERTY_LITERAL);
        if(maxValue == null) {
            String maxValueProperty = getMappedProperty(expression + METH_PART_MAXIMUM, expression, PROPERTY_MAXIMUM, PROPERTY_PROPTERTY);
            try{
                maxValue = PropertyUtils.getProperty(targetObject, maxValueProperty).toString();
            }
            catch(Exception e) {
                // no maximum available
            }
        }
        // Same lookup as the maximum, with <expr>Minimum as the default property.
        String minValue = getMappedProperty(null, expression, PROPERTY_MINIMUM, PROPERTY_LITERAL);
        if(minValue == null) {
            String minValueProperty = getMappedProperty(expression + METH_PART_MINIMUM, expression, PROPERTY_MINIMUM, PROPERTY_PROPTERTY);
            try{
                minValue = PropertyUtils.getProperty(targetObject, minValueProperty).toString();
            }
            catch(Exception e) {
                // no minimum available
            }
        }

        // Restrictions are created only when at least one bound exists. Otherwise null is
        // returned.
        if(maxValue != null || minValue != null)
            restrictions = new ControlDataAccessHelper.NumberRestrictions(maxValue, minValue, null, null, null, null);

        return restrictions;
    }

    /**
     * Get the set definition expression for the selected attribute
     * @param assoc the {@link SingleValuedAssociation} for the path
     * @return the expression to use
     */
    @Override
    public String getSetDefinitionExpression(SingleValuedAssociation assoc)
    {
        return "setdef_" + assoc.getExpression();    // the prefix is stripped again in getKeyValuePairs
    }

    /**
     * Get the key value pairs for the given {@link SetDefinitionAssociation}
     * @param setDefAssoc the particular set definition association to use
     * @return the list of key value pairs. A list is used to ensure order is retained. Returns null on error
     */
    @Override
    public List<SetDefinitionEntry> getKeyValuePairs(SetDefinitionAssociation setDefAssoc)
    {
        List<SetDefinitionEntry> result = null;

        // Strips the "setdef_" prefix that getSetDefinitionExpression adds, so the two must use
        // the same literal.
        String origExpression = ((SingleValuedSetDefinitionAssociation)setDefAssoc).getExpression().substring("setdef_".length());
        try
        {
            // get the list object first
            // find a List with the name of the expression

            Object rawList = getExpressionValue(targetObject, origExpression, origExpression + METH_PART_SET_DEFINITION, PROPERTY_SETDEFINITION, "list");
            if(rawList instanceof List)
            {
                // if we're here, then either we have a List<SetDefinitionEntry> or a List of other objects
                Object sample = ((List)rawList).get(0);
                if(sample instanceof SetDefinitionEntry)
                    result = (List)rawList;
                else
                {
                    // it is a String, or a class with 'key' and 'value' property getters
                    result = new ArrayList<SetDefinitionEntry>();
                    for(Object next : (List)rawList)
                    {
                        // get properties if they exist, first key then value, on this next object
                        Object keyObject = getExpressionValue(next, origExpression, origExpression + METH_PART_SET_DEFINITION_KEY, PROPERTY_SETDEFINITION, PROPERTY_SETDEF_KEY);
                        Object valueObject = getExpressionValue(next, origExpression, origExpression + METH_PART_SET_DEFINITION_VALUE, PROPERTY_SETDEFINITION, PROPERTY_SETDEF_VALUE);

                        // Both key and value must be non-null. A plain String element becomes an
                        // entry whose key and value are both the string, for example "Auto"
                        // becomes Auto/Auto.
                        if(keyObject != null && valueObject != null)
                            result.add(new SetDefinitionEntry(keyObject.toString(), valueObject.toString()));
                        else if(next instanceof String)
                            result.add(new SetDefinitionEntry((String)next, (String)next));
                        else {
                            trace.error("Error retrieving set definition for '" + origExpression + "', key='" + keyObject + "', value='" + valueObject + "'");
                            // Stops at the first element that can't be converted. Entries gathered
                            // before it are still returned.
                            break;
                        }
                    }
                }
            }
            else
            {
                trace.error("Error getting set definition using expression '" + origExpression + "', list result is not a List");
            }
        }
        catch(Exception e)
        {
            trace.error("Error getting set definition using expression '" + origExpression + "'", e);
        }

        return result;
    }

    /**
     * Get the key and value pairs from the underlying expression, as returned by
     * {@link #getKeyValuePairs(SetDefinitionAssociation)}
     *
     * @param assoc the {@link Association} using this {@link ValueBinder}
     * @return a {@link LinkedHashMap} of the keys to their values, in order
     */
    @Override
    public LinkedHashMap getElements(SetDefinitionAssociation assoc)
    {
        LinkedHashMap<String, String> linkMap = new LinkedHashMap<String, String>();

        List<SetDefinitionEntry> entryList = getKeyValuePairs(assoc);
        for(SetDefinitionEntry entry : entryList)
        {
            // If keys are duplicated, the later value overwrites the earlier one but keeps the
            // first key's position.
            linkMap.put(entry.getKey(), entry.getValue());
        }

        return linkMap;
    }

    /**
     * Close the target object if it is {@link Closeable}
     */
    @Override
    public void close()
    {
        if(targetObject instanceof Closeable) {
            ((Closeable)targetObject).close();
        }
    }

    /**
     * Make a key for the mappings hash
     * @param baseName the base name
     * @param parts expression parts, separated by a dot
     * @return the key, of form: baseName[.part][.partN]
     */
    private String makeKey(String baseName, String ... parts)
    {
        // For example, makeKey("temp", "value") gives "temp.value". With no parts, the result is
        // just "temp".
        StringBuffer keyBuffer = new StringBuffer().append(baseName);
        for(String nextPart : parts)
        {
            keyBuffer.append('.').append(nextPart);
        }
        return keyBuffer.toString();
    }

    /**
     * Resolves the value accessor, the commit, update and validate accessors, the data type and
     * writability for one expression, and caches them. setValue and validate depend on this having
     * run first.
     */
    private void setupExpression(String expr, SingleValuedAssociation assoc)
    {
        boolean readOnly = false;
        short dataType = 8;    // string
        Class type = String.class;    // default

        // From here on, the association holds the stripped expression. Every cache key and the
        // update map use this stripped form.
        assoc.setExpression(expr);

        determinePropertyAccessor(expr, expr, PROPERTY_VALUE);
        String key = makeKey(expr, PROPERTY_VALUE);
        String literal = getExpressionLiteral(key);

        if(literal != null)
        {
            // hard-coded value so not writable
            readOnly = true;
            dataType = 8;
            type = String.class;
        }
        else
        {
            // a property (explicit '.property' or the default) takes the place of a method here
            String propertyName = getExpressionPropertyName(key);
            if(propertyName != null) {
                // An unreadable property is logged but setup continues with it.
                if(!PropertyUtils.isReadable(targetObject, propertyName)) {
                    trace.error("Property accesed by reflection is not readable.  Expression='" + expr + "', object='" + targetObject.toString() +"'");
                }
                // Writability follows the bean's setter and drives both setReadOnly/setWritable
                // and the commit lookup below.
                readOnly = !PropertyUtils.isWriteable(targetObject, propertyName);
                try
                {
                    type = PropertyUtils.getPropertyType(targetObject, propertyName);
                    dataType = getDataTypeForJavaClass(type);
                }
                catch(Exception e)
                {
                    trace.error("Error getting property type for expression '" + expr + "'", e);
                }

                // only check for 'commit'
                if(!readOnly) {
                    // The commit is looked up only for writable properties. The commit<Expr>
                    // fallback is cached only if a no-argument method by that name exists.
                    determinePropertyAccessor(expr, null, PROPERTY_COMMIT);
                    String commitKey = makeKey(expr, PROPERTY_COMMIT);
                    String methodName = getExpressionMethodName(commitKey);
                    if (methodName == null)
                    {
                        methodName = METH_PREFIX_COMMIT + capitalize(expr);

                        // see if the commit methods exists
                        Method method = MethodUtils.getAccessibleMethod(targetObject.getClass(), methodName, new Class[0]);
                        if (method != null)
                        {
                            methodNameCache.put(commitKey, methodName);
                        }
                    }
                }
            }
            else  {
                String methodName = getExpressionMethodName(key);
                Method method = null;
                if(methodName != null)
                {
                    method = MethodUtils.getAccessibleMethod(targetObject.getClass(), methodName, new Class[0]);
                    type = method.getReturnType();
                    dataType = getDataTypeForJavaClass(type);
                }
            }
        }

        // setup update mechanism
        determinePropertyAccessor(expr, expr + METH_PART_UPDATE, PROPERTY_UPDATE);
        // The update frequency is evaluated once at setup, not on every poll.
        updateMap.put(expr, getUpdateFrequency(expr));

        // 'validate' -set or not
        determinePropertyAccessor(expr, null, PROPERTY_VALIDATE);
        String validateKey = makeKey(expr, PROPERTY_VALIDATE);
        // The is<Expr>Valid fallback is cached without checking that it exists. validate treats a
        // missing method as valid.
        if(!hasAccessor(validateKey)) {
            // fall back on the is<Expression>Valid method
            String methodName = "is" +capitalize(expr) + METH_PART_VALIDATE;
            methodNameCache.put(validateKey, methodName);
        }
        
        if (readOnly)
            assoc.setReadOnly();
        else
            assoc.setWritable();

        assoc.setValueType(dataType);

        // Keyed by <expr>.value, the same key setValue and validate use.
        typeMap.put(key, type);
    }

    // like s -> S
    private String capitalize(String in) {
        // The input must be non-empty. Locale.ENGLISH keeps the case mapping independent of the
        // default locale.
        return in.substring(0,1).toUpperCase(Locale.ENGLISH) + in.substring(1);
    }

    /**
     * Get the expression type, if previously set by {@link #setupExpression(String, SingleValuedAssociation)}
     * @param key the key for the expression
     * @return the class or null if not set
     */
    private Class getExpressionType(String key)
    {
        return typeMap.get(key);
    }

    private short getDataTypeForJavaClass(Class type)
    {
        // default is a String - but this will be the case for any Object
        short dataType = 8;
        // Only primitive types map to non-string data types. Wrapper classes such as Integer keep
        // the string default.
        if(type.isPrimitive())
        {
            if(type.equals(int.class))
                dataType = 4;    // integer types
            else if(type.equals(byte.class))
                dataType = 4;
            else if(type.equals(long.class))
                dataType = 4;
            else if(type.equals(short.class))
                dataType = 4;
            else if(type.equals(float.class))
                dataType = 5;
            else if(type.equals(double.class))
                dataType = 6;
            else if(type.equals(boolean.class))
                dataType = 1;
            else
                dataType = 8;
        }
        return dataType;
    }

    /**
     * Find and cache the accessor for baseName.parts from the mappings: a literal constant first,
     * then a method, then a property (falling back on defaultProperty)
     * @param baseName the expression
     * @param defaultProperty the property to use if none is mapped, may be null
     * @param parts the expression parts
     */
    private void determinePropertyAccessor(String baseName, String defaultProperty, String... parts)
    {
        String key = makeKey(baseName, parts);

        // Only the first accessor found for a key is cached, and it is never replaced. Later calls
        // with a different defaultProperty reuse it. If nothing is found, nothing is cached and
        // the lookup repeats on the next call.
        if(!methodNameCache.containsKey(key) &&
           !literalCache.containsKey(key) &&
           !propertyNameCache.containsKey(key))
        {
            // No accessor (literal, or method or property) was previously found
            String[] params = new String[parts.length + 2];
            params[0] = baseName;
            System.arraycopy(parts, 0, params, 1, parts.length);

            // The order constant, then method, then property gives the precedence described in the
            // class comment.
            params[parts.length+1] = PROPERTY_LITERAL;
            String value = getMappedProperty(null, params);
            if(value != null)
                literalCache.put(key, value);
            else
            {
                params[parts.length+1] = PROPERTY_METHOD;
                String methodName = getMappedProperty(null, params);
                if(methodName != null)
                {
                    methodNameCache.put(key, methodName);
                }
                else
                {
                    params[parts.length+1] = PROPERTY_PROPTERTY;
                    // defaultProperty is applied only at the property step. A null default leaves
                    // the key with no accessor.
                    String propertyName = getMappedProperty(defaultProperty, params);
                    if(propertyName != null)
                        propertyNameCache.put(key, propertyName);
                }
            }
        }
    }

    /**
     * Get the expression method name
     *
     *
     * @param key the expression
     * @return the method name or null if not found
     */
    private String getExpressionMethodName(String key)
    {
        return methodNameCache.get(key);
    }

    private String getExpressionPropertyName(String key)
    {
        return propertyNameCache.get(key);
    }

    private String getExpressionLiteral(String key)
    {
        return literalCache.get(key);
    }

    private boolean hasAccessor(String key)
    {
        return (getExpressionMethodName(key) != null ||
                getExpressionPropertyName(key) != null ||
                getExpressionLiteral(key) != null);
    }

    private Object getExpressionValue(Object currentTarget, String baseName, String defaultProperty, String ... expressionParts)
    {
        Object result = null;
        String key = makeKey(baseName, expressionParts);

        determinePropertyAccessor(baseName, defaultProperty, expressionParts);

        String value = literalCache.get(key);
        String methodName = methodNameCache.get(key);
        String propertyName = propertyNameCache.get(key);

        if (value != null)
            result = value;
        else
        {
            Method method = null;
            // Only a no-argument method on the current target's class is considered.
            if(methodName != null)
                method = MethodUtils.getAccessibleMethod(currentTarget.getClass(), methodName, new Class[0]);

            if(method != null)  {
                try
                {
                    result = method.invoke(currentTarget);
                }
                catch(Exception e)
                {
                    // Failures are logged at info level and yield null, which callers treat as
                    // "not available".
                    trace.info("Error invoking method for '" + key + "'", e);
                }
            }
            else    {
                try
                {
                    result = PropertyUtils.getProperty(currentTarget, propertyName);
                }
                catch(Exception e)
                {
                    trace.info("Error getting property for '" + key + "'", e);
                }
            }
        }

        return result;
    }

    private UPDATE_TYPES getUpdateFrequency(String expression)
    {
        UPDATE_TYPES result;

        // The frequency comes from <expr>.update in the mapping or from the property <expr>Update.
        // A null result means CHECK.
        Object object = getExpressionValue(targetObject, expression, expression + METH_PART_UPDATE, PROPERTY_UPDATE);
        if(object == null)
            result = UPDATE_TYPES.CHECK;
        else {
            String frequencyString = object.toString();
            try
            {
                // Matching is case-insensitive, so "always" maps to ALWAYS. An unknown value falls
                // back to CHECK.
                result = Enum.valueOf(UPDATE_TYPES.class, frequencyString.toUpperCase());
            }
            catch(IllegalArgumentException e)
            {
                trace.error("unexpected update type '" + frequencyString + "', setting to default of check", e);
                result = UPDATE_TYPES.CHECK;
            }
        }

        return result;
    }

    /**
     * Get the property value according to the specified propertyName, return default if not found
     * @param defaultValue - value to use if mapping isn't found
     * @param steps - keys to use
     * @return the string with value
     */
    private String getMappedProperty(String defaultValue, String... steps)
    {
        String value = defaultValue;

        // With empty mappings or no steps, the default is returned unchanged.
        if(!mappings.isEmpty() && steps.length > 0)
        {
            // traverse through steps
            Hashtable nextHash = mappings.getHash(null);

            // All steps but the last select nested hashtables. The last step names the leaf
            // string. A missing level ends the walk, and the default is returned.
            for(int i = 0; i < steps.length-1; i++)
            {
                nextHash = (Hashtable)nextHash.get(steps[i]);
                if(nextHash == null) break;
            }
            if(nextHash != null)
            {
                String hashValue = (String)nextHash.get(steps[steps.length-1]);
                if(hashValue != null)
                    value = hashValue;
            }
        }

        return value;
    }

    /**
     * This binder does not use {@link NodeAttribute}s
     * @throws UnsupportedOperationException always
     */
    @Override
    public NodeAttribute getAttributeForKey()
    {
        throw new UnsupportedOperationException("Method not implemented");
    }

    /**
     * This binder does not use {@link NodeAttribute}s
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    public NodeAttribute getAttributeForDisplay()
    {
        throw new UnsupportedOperationException("Method not implemented");
    }

    /**
     * This binder does not use {@link NodeAttribute}s, so this does nothing
     */
    @Override
    public void setAttributeForKey(NodeAttribute attributeForKey)
    {
        // do nothing even though it is an unsupported operation
    }

    /**
     * This binder does not use {@link NodeAttribute}s, so this does nothing
     */
    @Override
    public void setAttributeForDisplay(NodeAttribute attributeForDisplay)
    {
        // do nothing even though it is an unsupported operation
    }

    @Override
    public String getAllowedRuleString()
    {
        throw new UnsupportedOperationException("Method not implemented");
    }

    @Override
    public void setAllowedRuleString(String allowedRuleString)
    {
        throw new UnsupportedOperationException("Method not implemented");
    }
}
