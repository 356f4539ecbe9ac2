/*
 * Binds one property of an aspect to a web association, reading and writing the aspect through the
 * future that the deferred aspect manager returns at construction. setupAssociation sets the
 * association's data type by introspecting the aspect class, and makes it writable only when the
 * location and the property both allow writes. getValue and hasChanged read the property as a
 * string, and the read gives null until the future is done. getValue stores its result in
 * lastValue, which hasChanged compares against. setValue converts the incoming string with
 * BeanUtils, writes it into the aspect, and registers committable aspects with the location's
 * context.
 */
package com.callazo.green.web.coreaccess.valuebinders.virtual;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectFuture;
import com.callazo.green.addonsupport.access.CommittableAspect;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.NoSuchAspectException;
import com.callazo.green.addonsupport.access.impl.DeferredAspectManagerImpl;
import com.callazo.green.addonsupport.access.location.DirectAccessLocation;
import com.callazo.green.addonsupport.access.value.Value;
import com.callazo.green.addonsupport.access.value.ValueDataType;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.MethodUtils;
import org.apache.commons.beanutils.PropertyUtils;

public class FutureAspectValueBinder
        extends ValueBinder
        implements NoCoreNodeValueBinder{

    /**
     * Used as the property name when the constructor gets null, and as the nested property read
     * from and typed on Value objects.
     */
    public static final String VALUE_OBJECT_PROPERTY_NAME = "value";

    /**
     * Null until getValue first runs; hasChanged compares fresh reads against it but never updates
     * it.
     */
    String lastValue;

    String aspectProperty;

    boolean valueIsInError = false;

    final Location location;

    DeferredAspectManagerImpl aspectMgr;

    Class<? extends Aspect> aspectClazz;

    /**
     * Used only to introspect a Value property's type and in the error message; reads and writes
     * go through the future instead.
     */
    Aspect originalAspectNotRealValue;

    AspectFuture<? extends Aspect> future;

    public FutureAspectValueBinder(final DeferredAspectManagerImpl aspectMgr,
                                   Aspect aspect,
                                   String aspectProperty) throws NoSuchAspectException {
        originalAspectNotRealValue = aspect;
        this.location = aspect.getLocation();
        this.aspectMgr = aspectMgr;
        if (aspectProperty == null){
            aspectProperty = VALUE_OBJECT_PROPERTY_NAME;
        }
        this.aspectProperty = aspectProperty;
        aspectClazz = aspect.getClass();
        // Deferral comes last, so the future may still be pending when the binder is first used,
        // and reads then yield null.
        future = aspectMgr.defer(aspect);
    }

    public void setupAssociation(Association assoc){
        // Only single-valued associations are accepted; any other kind fails this cast with
        // ClassCastException.
        SingleValuedAssociation single = (SingleValuedAssociation)assoc;

        single.setValueType(getDataTypeOfClassProperty(aspectClazz, aspectProperty));

        // All three checks must pass; otherwise this method leaves the association's writability
        // as it was.
        if (location instanceof DirectAccessLocation &&
            ((DirectAccessLocation)location).isAspectWritable(aspectClazz) &&
            isAspectPropertyWritable(aspectClazz, aspectProperty)){
            assoc.setWritable();
        }
    }

    /**
     * Will return the data type associated with the class...will resolve any
     *  properties annotated with ValueDataType to the type indicated in the annotation.
     * @param clazz
     * @param prop
     */
    private short getDataTypeOfClassProperty(Class clazz, String prop) {
        // Example: if the property returns a Value whose own value getter returns Double, the
        // class resolves to Double and the code is 6.
        Class c = getClassOfClassProperty(clazz, prop);
        if (c == Value.class) { //if the property returns a value object...try to resolve
            c = getDataTypeOfValueClass();
        }
        return resolveTypeToDataType(c);
    }

    /**
     * Maps the resolved class to a short type code; a null or unlisted class gives 0, and Value
     * falls back to the String code 8.
     */
    private short resolveTypeToDataType(Class c){
        if (c == null){
            return 0;
        }
        if (c == Integer.class || c == int.class){ //what to do with agro values that should be returned as int...return as float??
            return 4;
        }
        if (c == String.class){
            return 8;
        }
        if (c == Float.class || c == float.class){
            return 5;
        }
        if (c == Double.class || c == double.class){
            return 6;
        }
        if (c == Boolean.class || c == boolean.class){
            return 1;
        }
        //last so that they will get the object value and convert to string...
        if (c == Value.class){
            return 8;
        }

        return 0;
    }

    /**
     * Returns the "value" property of the specified aspectProperty  if it is
     *  a "Value" object.  Will return null if there is a problem.
     */
    private Class getDataTypeOfValueClass() {
        try {
            // Reads from the original aspect rather than the future, so it works before the
            // deferred aspect is ready; a null Value or any exception gives null, hence code 0.
            Value value = (Value)PropertyUtils.getProperty(originalAspectNotRealValue, aspectProperty);
            if (value == null){
                return null;
            }
            Class valueClass = getClassOfClassProperty(value.getClass(), VALUE_OBJECT_PROPERTY_NAME);
            // A Value without a readable value property is typed as String, code 8.
            return (valueClass != null) ? valueClass : String.class;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * For a Value-typed property the write goes into the nested object, so the getter's annotation
     * decides (true when unannotated); otherwise a setter must exist, and an unknown property is
     * read-only.
     */
    private boolean isAspectPropertyWritable(Class<? extends Aspect> aspectClass, String aspectProperty) {
        PropertyDescriptor[] propertyDescriptors = PropertyUtils.getPropertyDescriptors(aspectClass);
        for (PropertyDescriptor p : propertyDescriptors) {
            if (p.getName().equals(aspectProperty)){
                if (p.getPropertyType() == Value.class){
                    return getValueWritable(p);    
                }
                return (p.getWriteMethod() != null);
            }
        }
        return false;
    }

    private boolean getValueWritable(PropertyDescriptor p) {
        Method readMethod = p.getReadMethod();
        if (readMethod != null){
            ValueDataType annotation = readMethod.getAnnotation(ValueDataType.class);
            if (annotation != null){
                return annotation.writable();
            }
        }
        return true;
    }

    /**
     * Returns the type of the first descriptor with a matching name, or null when the class has no
     * such property.
     */
    private Class getClassOfClassProperty(Class clazz, String prop){
        PropertyDescriptor[] propertyDescriptors = PropertyUtils.getPropertyDescriptors(clazz);
        for (PropertyDescriptor p : propertyDescriptors) {
            if (p.getName().equals(prop)){
                return getDataTypeOfProperty(p);
            }
        }
        return null;
    }

    private Class getDataTypeOfProperty(PropertyDescriptor p) {
        // An annotated getter's declared type overrides the Java property type.
        Method readMethod = p.getReadMethod();
        if (readMethod != null){
            ValueDataType annotation = readMethod.getAnnotation(ValueDataType.class);
            if (annotation != null){
                return annotation.type();
            }
        }
        return p.getPropertyType();
    }

    /**
     * Reads fresh on every call and ignores both arguments; because lastValue changes only in
     * getValue, a detected change keeps being reported until getValue runs.
     */
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {

        String currentValue;

        currentValue = getValueFromAspect();

        if (valueIsInError){
            valueIsInError = false;
            return true;
        }

        return determineValueChange(currentValue);
    }

    /**
     * Null-safe compare: lastValue null and current null gives false; lastValue "5" and a
     * not-yet-done future (current null) gives true.
     */
    private boolean determineValueChange(String currentValue) {
        if (lastValue == null){
            return (currentValue != null);
        }
        return !lastValue.equals(currentValue);
    }

    /**
     * If the future is not yet done the write is silently dropped; every failure, including
     * conversion errors, is rethrown as CJException carrying only the message.
     */
    public void setValue(final Association assoc, final String value) throws CJException {
        try {
            if (future.isDone()) {
                Aspect aspect = future.get();

                convertAndSetValue(value, aspect);
                // The aspect is registered with the location's context only after the new value
                // has been written into it.
                if (aspect instanceof CommittableAspect) {
                    DirectAccessLocation directAccessLocation = (DirectAccessLocation) location;
                    directAccessLocation.getContext().registerCommittableAspect((CommittableAspect) aspect);
                }
            }
        }
        catch (Exception e){
            throw new CJException("Cannot set value: " + e.getMessage());
        }
    }


    /**
     * Example: target type Float and input "3.5" converts to Float 3.5; a property of unknown type
     * is treated as String.
     */
    private void convertAndSetValue(String value, Object beanObject)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {

        Class targetDataClass;

        targetDataClass = getClassOfClassProperty(aspectClazz, aspectProperty);
        if (targetDataClass == Value.class){

            // For a Value property the write target becomes the nested Value object; if the aspect
            // returns null here, the following line throws and setValue reports it.
            beanObject = PropertyUtils.getProperty(beanObject, aspectProperty);
            targetDataClass = getClassOfClassProperty(beanObject.getClass(), VALUE_OBJECT_PROPERTY_NAME);
        }

        if (targetDataClass == null){
            targetDataClass = String.class;
        }

        Object convertedValue = ConvertUtils.convert(value, targetDataClass);

        tryToSetValue(beanObject, convertedValue);

    }

    /**
     * Sets the property named aspectProperty on the bean; when that fails on a Value object it
     * falls back to calling its set method with the converted value, and for other beans it
     * rethrows.
     */
    private void tryToSetValue(Object beanObject, Object convertedValue)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        try{
            PropertyUtils.setProperty(beanObject, aspectProperty, convertedValue);
        }
        catch(Exception e){

            if (!(beanObject instanceof Value)){
                throw e;
            }
            //maybe there is a set method on the value object...
            MethodUtils.invokeMethod(beanObject, "set", convertedValue);
        }
    }


    public String getValue(Association assoc) throws CoreExpressionException {
        lastValue = getValueFromAspect();

        return lastValue;
    }

    /**
     * Yields null when the future is pending, the property is null or any error occurs;
     * non-Exception throwables are also logged to standard error.
     */
    private String getValueFromAspect() {
        Object value;

        if (future.isDone()) {
            try {
                Aspect aspect = future.get();
                value = PropertyUtils.getProperty(aspect, aspectProperty);

                if (value instanceof Value){
                    value = getValueFromValueObject((Value)value);
                }
                if (value == null){
                    return null;
                }
                return value.toString();
            }
            catch(Exception e){
                return null;
            }
            catch(Throwable e){
                System.err.println("Unexpected error getting value from aspect of type " + originalAspectNotRealValue.getClass());
                e.printStackTrace();
                return null;
            }
        }
        
        return null;
    }

    /**
     * Prefers the Value's value bean property and uses getValueAsString only when that property is
     * missing; other failures reach the caller, which returns null.
     */
    private Object getValueFromValueObject(Value value) throws Exception {
        try {
            return PropertyUtils.getProperty(value, VALUE_OBJECT_PROPERTY_NAME);
        }
        catch(NoSuchMethodException e){
            return value.getValueAsString();
        }

    }

}
