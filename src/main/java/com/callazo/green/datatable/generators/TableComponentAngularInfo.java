/*
 * Value holder for a table component's Angular HTML name, script file and provider add-on name,
 * filled by the constructors.
 */
package com.callazo.green.datatable.generators;

import org.jetbrains.annotations.NotNull;

public class TableComponentAngularInfo {
    @NotNull
    String htmlName;
    String jsFile;
    String providerAddonName;

    public TableComponentAngularInfo(@NotNull String htmlName, String jsFile) {
        // Defaults the provider add-on name to an empty string, so getProviderAddonName stays
        // non-null.
        this(htmlName, jsFile, "");
    }

    public TableComponentAngularInfo(@NotNull String htmlName, String jsFile, String providerAddonName) {
        this.htmlName = htmlName;
        this.jsFile = jsFile;
        this.providerAddonName = providerAddonName;
    }

    @NotNull
    public String getComponentHtmlName() { return htmlName; }
    public String getComponentJsFile() { return jsFile; }
    @NotNull
    public String getProviderAddonName() { return providerAddonName; }
}
