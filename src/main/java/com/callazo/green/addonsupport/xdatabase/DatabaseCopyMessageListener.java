/*
 * A callback that receives status text while copyTo copies a database.
 */
package com.callazo.green.addonsupport.xdatabase;

import org.jetbrains.annotations.NotNull;

public interface DatabaseCopyMessageListener
{
    void receiveMessage(@NotNull String message);
}
