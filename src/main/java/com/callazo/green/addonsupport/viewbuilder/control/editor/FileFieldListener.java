/*
 * Callback that receives the control instance whenever a file field is cleared, or set to a file.
 */
package com.callazo.green.addonsupport.viewbuilder.control.editor;

import com.callazo.green.addonsupport.viewbuilder.control.ControlInstance;

import java.io.File;

public interface FileFieldListener<C extends ControlInstance>
{
    void fileCleared(C controlInstance);

    void fileSet(C controlInstance, File file);
}
