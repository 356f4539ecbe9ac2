/*
 * Casts the result of XDatabase.createXDatabase to XDatabaseInternal; a ClassCastException follows
 * if it is another subtype.
 */
package com.callazo.green.xdatabase;

import com.callazo.green.addonsupport.xdatabase.XDatabase;

import org.jetbrains.annotations.NotNull;

public abstract class XDatabaseInternal extends XDatabase {

    @NotNull
    public static XDatabaseInternal getXDatabaseInternal (){
        return (XDatabaseInternal)XDatabase.createXDatabase();
    }
}
