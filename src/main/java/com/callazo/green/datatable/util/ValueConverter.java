/*
 * Converts values to a requested class with a commons-beanutils ConvertUtilsBean; one overload
 * throws ValueConversionException on failure, the other returns a supplied default.
 */
package com.callazo.green.datatable.util;

import org.apache.commons.beanutils.ConvertUtilsBean;
import org.jetbrains.annotations.NotNull;

public class ValueConverter {
    private ConvertUtilsBean converter;
    public ValueConverter() {
        converter = new ConvertUtilsBean();
        // Registers the standard converters so they throw on bad input rather than return
        // defaults, with array conversions defaulting to length zero.
        converter.register( true, false,0 );
    }
    public <T> T convert( Object value, @NotNull Class<T> classOfValue ) throws ValueConversionException {
        try {
            Object convertedValue = converter.convert( value, classOfValue );
            // A null result throws here, and a result of another class fails this check, so every
            // failure ends as ValueConversionException.
            if ( classOfValue.isAssignableFrom( convertedValue.getClass() ) ) {
                return (T) convertedValue;
            } else {
                throw new Exception();
            }
        } catch ( Exception e ) {
            throw new ValueConversionException( "Cannot convert '" + value + "' to type " + classOfValue.getName() );
        }
    }
    public <T> T convert( Object value, @NotNull Class<T> classOfValue, T defaultValue )  {
        try {
            return convert( value, classOfValue );
        } catch ( Exception e ) {
            return defaultValue;
        }
    }
}
