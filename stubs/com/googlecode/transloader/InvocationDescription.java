package com.googlecode.transloader;

import java.lang.reflect.Method;

/**
 * Stand-in for the Transloader library's description of a method call: the method's name, the
 * names of its parameter types and the arguments.
 */
public final class InvocationDescription {
    private final String methodName;
    private final String[] parameterTypeNames;
    private final Object[] parameters;

    public InvocationDescription(Method method, Object[] parameters) {
        this.methodName = method.getName();
        Class[] types = method.getParameterTypes();
        this.parameterTypeNames = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            parameterTypeNames[i] = types[i].getName();
        }
        this.parameters = parameters == null ? new Object[0] : parameters;
    }

    public String getMethodName() {
        return methodName;
    }

    public String[] getParameterTypeNames() {
        return parameterTypeNames;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public String toString() {
        return methodName + java.util.Arrays.asList(parameterTypeNames);
    }
}
