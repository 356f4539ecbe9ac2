/*
 * Registers CoreTrendSerializer as the class that the base serializer factory works with.
 */
package com.callazo.green.core.soap;

import com.callazo.green.common.CJTrace;

public class CoreTrendSerializerFactory extends CoreSerializerFactory {
    private static final CJTrace trace = new CJTrace(CoreTrendSerializerFactory.class);

    public CoreTrendSerializerFactory() {
        super(CoreTrendSerializer.class);
    }

}
