/*
 * Lets a directive collect name/value string arguments and expose them as a map.
 */
package com.callazo.green.core.download.impl.gen5;

import java.util.Map;

public interface J5DirectiveArguments {
    void addArgument(String name, String value);
    Map<String, String> getArguments();
}
