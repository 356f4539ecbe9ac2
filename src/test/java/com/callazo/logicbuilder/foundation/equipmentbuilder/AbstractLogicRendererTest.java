/*
 * Drives an anonymous renderer whose utility throws on every open, then calls compile and validate
 * on the same source. Compile must return the open error's message as its first render error and
 * must leave no compiled file. Validate must answer false. The renderer's own initialize and name
 * are trivial, so that only the open path matters.
 */
package com.callazo.logicbuilder.foundation.equipmentbuilder;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.SerializationContext;
import com.callazo.salamander.api.logic.RenderError;
import com.callazo.salamander.api.logic.SalEquipmentException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The renderer's compile and validate given a source file that does not open: the utility that
 * opens it throws the open error, as it does when opening records a fatal error.
 */
class AbstractLogicRendererTest
{
    @Test
    void fileThatDoesNotOpenIsReportedNotCompiledAndNotValid(@TempDir Path dir)
    {
        AbstractLogicRenderer renderer = new AbstractLogicRenderer(SerializationContext.EndUser)
        {
            {
                // Assigned in an instance initializer, so the throwing utility is in place before
                // any compile or validate call the test makes.
                logicRendererUtility = new LogicRendererUtility(null, null)
                {
                    public ControlProgram openControlProgram(File fileToOpen, SerializationContext context) throws SalEquipmentException
                    {
                        throw new SalEquipmentException("The file is not a control program.");
                    }
                };
            }

            public void initialize() { }

            public String getRendererName() { return "test"; }
        };
        // Neither file is created beforehand: opening the source always fails, and the compiled
        // path is only checked afterwards, to confirm it is still absent.
        File source = dir.resolve("ahu.logic").toFile();
        File compiled = dir.resolve("ahu.equipment").toFile();

        List<RenderError> errors = renderer.compile(source, compiled, false, false, false, null, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL, "tester");

        assertEquals("The file is not a control program.", errors.get(0).getMessage(Locale.ENGLISH));
        assertFalse(compiled.exists());
        assertFalse(renderer.validate(source, EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL));
    }
}
