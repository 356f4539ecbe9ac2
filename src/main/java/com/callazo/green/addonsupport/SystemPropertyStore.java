/*
 * Contract for reading, saving and deleting string key-value properties, by a list of keys or all
 * at once.
 */
package com.callazo.green.addonsupport;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface SystemPropertyStore
{
    public @NotNull Map<String, String> getProperties();
    public void saveProperties(@NotNull Map<String, String> props);
    public void deleteProperties(@NotNull List<String> propsToDelete);
    public void deleteAll();
}
