/*
 * Serves as the base for report requests: it builds and registers the Field objects a request
 * exposes, tracks which of them need module communication, and drives that communication before
 * values are read. Every createField overload adds the new field to allFields and to
 * fieldLookupMap under its name, so a lookup by name, such as getFieldForPredicate, returns the
 * field created last for that name. doCommIfNecessary must run over a set of comm fields before
 * their values are fetched, because Field.fetch rejects a comm field that has not been made fresh.
 * reset then clears the fetched state of the output fields.
 */
package com.callazo.green.report.engine;

import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.Constant;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.field.FieldPriority;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public abstract class BaseRequest
{
    /**
     * Each constant pairs a data type string, handed to Field.init as the field's data type, with
     * the Field class to instantiate; STRING and I18N_STRING share the string form "string" but
     * create different classes, as do STRING_LIST and I18N_STRING_LIST.
     */
    public static final FieldType STRING = new FieldType("string", Field.class);
    public static final FieldType I18N_STRING = new FieldType("string", I18NField.class);
    public static final FieldType BOOLEAN = new FieldType("boolean", BooleanField.class);
    public static final FieldType INT = new FieldType("int", Field.class);
    public static final FieldType HEXINT = new FieldType("hexint", Field.class);
    /**
     * LIST has no field class, so instantiateField cannot build it; here it supplies only the data
     * type string for subrequest fields.
     */
    public static final FieldType LIST = new FieldType("list", null);
    public static final FieldType STRING_LIST = new FieldType("string-list", ListField.class);
    public static final FieldType I18N_STRING_LIST = new FieldType("string-list", I18NListField.class);
    public static final FieldType TIMEOFDAY = new FieldType("timeofday", TimeOfDayField.class);
    public static final FieldType REAL = new FieldType("real", Field.class);
    public static final FieldType DATETIME = new FieldType("datetime", DateTimeField.class);
    public static final FieldType VARIANT = new FieldType("variant", VariantField.class);

    /**
     * allFields keeps every created field, including ones whose name was reused, while
     * fieldLookupMap keeps only the last field registered under each name.
     */
    protected List allFields = new ArrayList();
    protected Map fieldLookupMap = new HashMap();
    protected List outputItems = new ArrayList();
    /**
     * Holds the comm-needing fields that were looked up for a predicate; it is filled by
     * getFieldForPredicate, and because it is a set, repeated lookups add a field only once.
     */
    protected Set predicateCommFields = new HashSet();
    protected Set outputCommFields = new HashSet();

    protected List subrequests = new ArrayList();

    public Field getFieldForPredicate(String fieldName)
    {
        // An unknown name returns null and adds nothing.
        Field f = (Field)fieldLookupMap.get(fieldName);
        if (f != null && f.needsCom())
            {
                predicateCommFields.add(f);
            }
        return f;
    }

    public List getSubRequests()
    {
        return subrequests;
    }

    /**
     * Instantiates the class reflectively, so fieldClass must be a Field subclass with a public
     * no-argument constructor; any failure, including a failed cast, is rethrown as
     * InternalEngineException.
     */
    protected final Field createField(String name, Class fieldClass, String stringForm, EvaluationCost cost,
                                      ValueDelegate delegate, ComDelegate comDelegate)
    {
        try
        {
            Field f = (Field)fieldClass.newInstance();
            f.init(name, stringForm, cost, delegate, comDelegate);
            allFields.add(f);
            fieldLookupMap.put(name, f);
            return f;
        }
        catch (Exception e)
        {
            throw new InternalEngineException("Error creating field", e);
        }
    }

    protected final Field createField(String name, Class fieldClass, String stringForm, EvaluationCost cost,
                                        ValueDelegate delegate, ComDelegate comDelegate, boolean canHaveTrailingSpaces)
        {
        try
        {
            Field f = (Field)fieldClass.newInstance();
            f.init(name, stringForm, cost, delegate, comDelegate, canHaveTrailingSpaces);
            allFields.add(f);
            fieldLookupMap.put(name, f);
            return f;
        }
        catch (Exception e)
        {
            throw new InternalEngineException("Error creating field", e);
        }
    }

    /**
     * Defaults to method access: with fieldAccess false the reflection delegate serves only as the
     * value source and the field gets no comm delegate, so needsCom is false.
     */
    protected final Field createField(String name, Class fieldClass, String stringForm, EvaluationCost cost)
    {
        return createField(name, fieldClass, stringForm, cost, false);
    }

    protected final Field createField(String name, Class fieldClass, String stringForm, EvaluationCost cost,
                                      boolean fieldAccess)
    {
        try
        {
            // The same ReflectionDelegate doubles as the ComDelegate only when fieldAccess is
            // true; a NoSuchMethodException from its constructor is wrapped like any other
            // creation failure.
            ReflectionDelegate delegate = new ReflectionDelegate(this, name, fieldAccess);
            return createField(name, fieldClass, stringForm, cost, delegate, fieldAccess ? delegate : null);
        }
        catch (NoSuchMethodException e)
        {
            throw new InternalEngineException("Error creating field", e);
        }
    }

    /**
     * Uses the same registration as the class-based overload, but the data type string and the
     * class come from the FieldType constant.
     */
    protected final Field createField(String name, FieldType type, EvaluationCost cost, ValueDelegate delegate,
                                      ComDelegate comDelegate)
    {
        try
        {
            Field f = type.instantiateField(name, cost, delegate, comDelegate);
            allFields.add(f);
            fieldLookupMap.put(name, f);
            return f;
        }
        catch (Exception e)
        {
            throw new InternalEngineException("Error creating field", e);
        }
    }

    protected final Field createField(String name, FieldType type, EvaluationCost cost, ValueDelegate delegate,
                                      ComDelegate comDelegate, boolean canHaveTrailingSpaces)
    {
        try
        {
            Field f = type.instantiateField(name, cost, delegate, comDelegate, canHaveTrailingSpaces);
            allFields.add(f);
            fieldLookupMap.put(name, f);
            return f;
        }
        catch (Exception e)
        {
            throw new InternalEngineException("Error creating field", e);
        }
    }

    /**
     * The subrequest is initialised and queued in subrequests before its field exists; the field
     * is built directly rather than reflectively, with cost FREE and LIST's string form as its
     * data type.
     */
    protected final Field createField(String name, SubRequest subreq)
    {
        subreq.init();
        subrequests.add(subreq);
        Field f = new SubRequestField(name, LIST.toString(), EvaluationCost.FREE, subreq);
        allFields.add(f);
        fieldLookupMap.put(name, f);
        return f;
    }

    /**
     * Method-access default, as in the class-based overload.
     */
    protected final Field createField(String name, FieldType type, EvaluationCost cost)
    {
        return createField(name, type, cost, false);
    }

    protected final Field createField(String name, FieldType type, EvaluationCost cost, boolean fieldAccess)
    {
        try
        {
            ReflectionDelegate delegate = new ReflectionDelegate(this, name, fieldAccess);
            return createField(name, type, cost, delegate, fieldAccess ? delegate : null);
        }
        catch (NoSuchMethodException e)
        {
            throw new InternalEngineException("Error creating field", e);
        }
    }

    protected void reset()
    {
        // Only OutputItems that are Fields carry fetched state, so other items are skipped; fields
        // that are not in outputItems keep their values.
        for (Iterator it = outputItems.iterator(); it.hasNext();)
            {
                Object o = it.next();
                if (o instanceof Field)
                    {
                        ((Field)o).reset();
                    }
            }
    }

    /**
     * Default hooks: these return Object.class and no special predicate.
     */
    protected Class getTargetObjectClass()
    {
        return Object.class;
    }

    protected Class getComResponseClass()
    {
        return Object.class;
    }

    public Predicate createSpecialPredicate(Element elem)
    {
        return null;
    }

    /**
     * Makes fresh every field in commFields whose cost equals cost, or every field when cost is
     * null, then resolves the deferred requests once. For example, with cost EvaluationCost.FREE
     * only FREE fields are processed; if none match, the session is left untouched.
     */
    protected void doCommIfNecessary(Context context, Set commFields, EvaluationCost cost, Object obj)
    {
        CoreDataSession session = context.getSession();

        boolean hasComm = false;

        for (Iterator it = commFields.iterator(); it.hasNext();)
            {
                Field field = (Field)it.next();
                if (cost == null || field.getCost() == cost)
                    {
                        hasComm = true;

                        // The field data session is set up lazily, on the first matching field, in
                        // deferred, non-batch mode, so it is only opened when some field needs
                        // comm.
                        if (!session.hasFieldDataSession())
                            {
                                session.useFieldDataSession();
                                session.getFieldDataSession().deferAccess();
                                session.getFieldDataSession().useBatchMode(false);
                            }

                        // Field.makeFresh does its work once per reset, so a field that appears in
                        // several sets is requested only once.
                        field.makeFresh(obj);
                    }
            }

        if (hasComm)
            {
                try
                {
                    // getDeferredNodes is called once, after every matching field has been made
                    // fresh, rather than once per field; a CJException is reported to the context
                    // with its error number.
                    session.getDeferredNodes(-1, false, true, FieldPriority.REPORT);
                }
                catch (ConnectionException e)
                {
                }
                catch (CommException e)
                {
                }
                catch (CJException e)
                {
                    context.writeError(e.getErrorNumber(), e.getMessage());
                }
                // Deferred state is cleared and cache access is switched off whenever some field
                // matched, even when the fetch threw.
                session.getFieldDataSession().resetDeferred();
                session.getFieldDataSession().useCacheAccess(false);
            }
    }

    /**
     * The private constructor limits instances to the constants above; stringForm, inherited from
     * Constant, becomes the data type passed to Field.init.
     */
    public static class FieldType extends Constant
    {
        private Class fieldClass;

        private FieldType(String stringForm, Class fieldClass)
        {
            super(stringForm);
            this.fieldClass = fieldClass;
        }

        public Field instantiateField(String name, EvaluationCost cost, ValueDelegate valueDelegate,
                                      ComDelegate comDelegate)
            throws Exception
        {
            Field field = (Field)fieldClass.newInstance();
            field.init(name, stringForm, cost, valueDelegate, comDelegate);
            return field;
        }

        /**
         * Same as above, but it also sets canHaveTrailingSpaces, which makes setValue keep the raw
         * string.
         */
        public Field instantiateField(String name, EvaluationCost cost, ValueDelegate valueDelegate,
                                      ComDelegate comDelegate, boolean canHaveTrailingSpaces)
            throws Exception
        {
            Field field = (Field)fieldClass.newInstance();
            field.init(name, stringForm, cost, valueDelegate, comDelegate, canHaveTrailingSpaces);
            return field;
        }
    }
}
