/*
 * Contract for saving a wrapped control program to its own file or to a given file, and for
 * closing it.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.action;

import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramImpl;

import java.io.File;
import java.io.IOException;

public interface ControlProgramFileServices {
    void save(ControlProgramImpl controlProgram) throws IOException;
    void save(ControlProgramImpl controlProgram, File file) throws IOException;
    void close(ControlProgramImpl controlProgram);
}
