package com.callazo.green.report.engine;

import com.callazo.green.core.data.DataType;

/**
 * Field whose data type is taken from the value being presented.
 */
public class VariantField extends Field
{
    /**
     * Defaults to STRING until a result is formatted. Afterwards it reports the type of the most
     * recently formatted result, so it is shared state across calls.
     */
    private String dataType = BaseRequest.STRING.toString();

    /**
     * Converts a {@link Result} object into its text form.
     *
     * @param obj the object to be converted
     * @return a text form of the object
     */
    @Override
    protected String format(Object obj) {
        // Any non-Result argument fails here with ClassCastException.
        Result r = (Result)obj;
        return format(r);
    }

    /**
     * Converts a result into its text form and remembers its data type.
     *
     * @return a text form of the result, or null if the result is null
     */
    public String format(Result result) {
        if (result == null) {
            return null;
        }
        // Set before the value is returned, so getDataType reflects this call. A null result
        // leaves the previous type unchanged.
        dataType = result.type.toString();
        if (result.type == BaseRequest.BOOLEAN) {
            return BooleanField.format(result.value);
        }
        return result.value;
    }

    @Override
    public String getDataType() {
        return dataType;
    }

    public static class Result {
        private String value;
        private BaseRequest.FieldType type;

        public Result(String value, short nodeType) {
            this.value = value;
            short nodeDataType = DataType.getDataType(nodeType);
            // Maps the core data type code to a report field type. Codes 3 and 4 share INT, and 5
            // and 6 share REAL.
            switch (nodeDataType) {
                case 1:
                    type = BaseRequest.BOOLEAN;
                    break;
                case 3:
                case 4:
                    type = BaseRequest.INT;
                    break;
                case 5:
                case 6:
                    type = BaseRequest.REAL;
                    break;
                case 7:
                    type = BaseRequest.HEXINT;
                    break;
                default:
                    // default type is STRING.
                    type = BaseRequest.STRING;
                    break;
            }
        }

        public Result(String value, BaseRequest.FieldType type) {
            this.value = value;
            this.type = type;
        }
    }
}
