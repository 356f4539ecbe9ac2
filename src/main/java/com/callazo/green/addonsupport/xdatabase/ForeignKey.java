/*
 * A named foreign key, as used by Query.joinUsing and by upgrades.
 */
package com.callazo.green.addonsupport.xdatabase;

public interface ForeignKey
{
    String getName();
}
