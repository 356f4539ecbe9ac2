package com.callazo.green.web.cjx.data;

/**
 * One named PARAM of a CJX query: its name and trimmed text value. A parameter can itself hold
 * nested PARAM elements (e.g. a "command" with its "value_id"s), read through the methods of
 * QueryParameterBase once its element is set.
 */
public class QueryParameter extends QueryParameterBase {
    private final String name;
    private final String value;

    /**
     * The value is stored as given. Any trimming is left to the caller.
     */
    public QueryParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        // Debug form name=value. A null value prints as "null".
        return name + "=" + value;
    }
}
