package com.callazo.green.builder.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.callazo.green.builder.foundation.actuators.AddGraphicControlActuator;
import com.callazo.green.builder.foundation.actuators.AlignLeftActuator;
import com.callazo.green.builder.foundation.actuators.CloseViewActuator;
import com.callazo.green.builder.foundation.actuators.GroupEntitiesActuator;
import com.callazo.green.builder.foundation.actuators.NewViewActuator;
import com.callazo.green.builder.foundation.actuators.OpenViewActuator;
import com.callazo.green.builder.foundation.actuators.RedoActuator;
import com.callazo.green.builder.foundation.actuators.SaveViewActuator;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.foundation.actuators.UndoActuator;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.NumberControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.SingleLineTextControl;
import com.callazo.green.builder.foundation.interaction.NewViewInteraction;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.common.SourceFileInflatorDeflatorInteraction;
import com.callazo.green.core.field.SourceFileInflatorDeflatorFactory;

import java.awt.Point;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Graphic views: a new view gets two controls, selected, aligned, grouped (undone and redone),
 * is saved, closed and opened again through the actuators the tool's file and edit menus fire,
 * behind the licence check ({@link BuilderWiring}).
 */
class GraphicViewBuilderTest
{
    @BeforeAll
    static void wire()
    {
        BuilderWiring.wireAsFoundationDoes(GraphicView.class);
    }

    @AfterAll
    static void close()
    {
        Foundation.springContext.close();
    }

    private static <T> T actuator(Class<T> type)
    {
        return type.cast(BuilderWiring.actuators.getActuator(type));
    }

    private static int groups(View view)
    {
        int count = 0;
        for (var groups = ((GraphicView) view).getGroupsIterator(); groups.hasNext(); groups.next())
        {
            count++;
        }
        return count;
    }

    private static View newView()
    {
        actuator(NewViewActuator.class).activate(BuilderWiring.interaction(NewViewInteraction.class, null, null));
        return BuilderWiring.viewDirector.getActiveView();
    }

    private static boolean save(View view, File file)
    {
        return actuator(SaveViewActuator.class).activate(
                BuilderWiring.interaction(SerializationDirector.SerializeOutInteraction.class, view, file));
    }

    private static View open(File file)
    {
        return actuator(OpenViewActuator.class).activate(
                BuilderWiring.interaction(SerializationDirector.SerializeInInteraction.class, null, file), BuilderWiring.languageInfo);
    }

    @Test
    void createEditSaveAndReopen(@TempDir Path dir) throws Exception
    {
        View view = newView();
        assertTrue(view instanceof GraphicView);
        AddGraphicControlActuator add = actuator(AddGraphicControlActuator.class);
        Control number = add.add(NumberControl.class, view, new Point(40, 30), new Point(40, 30), this);
        Control text = add.add(SingleLineTextControl.class, view, new Point(90, 80), new Point(90, 80), this);
        List<Control> both = List.of(number, text);
        actuator(SelectActuator.class).actuate(both, view, true, false);

        actuator(AlignLeftActuator.class).align(both, number, view, this);
        assertEquals(number.getLocation().x, text.getLocation().x);
        actuator(GroupEntitiesActuator.class).actuate(both, view);
        assertEquals(1, groups(view));
        actuator(UndoActuator.class).actuate(view);
        assertEquals(0, groups(view));
        actuator(RedoActuator.class).actuate(view);
        assertEquals(1, groups(view));

        File file = dir.resolve("ahu.view").toFile();
        assertTrue(save(view, file));
        assertFalse(view.isModified());
        actuator(CloseViewActuator.class).activate(null, null, false);
        assertEquals(null, BuilderWiring.viewDirector.getActiveView());
        View reopened = open(file);

        assertTrue(reopened instanceof GraphicView);
        assertEquals(2, reopened.getControls().size());
        assertEquals(1, groups(reopened));
        assertEquals(reopened.getControls().get(0).getLocation().x, reopened.getControls().get(1).getLocation().x);
    }

    /**
     * The server reduces a saved view for a download and writes it back on upload; the view it
     * writes opens in the builder, and both files carry the download signature the builder wrote.
     */
    @Test
    void serverDeflatesInflatesAndSignsSavedView(@TempDir Path dir) throws Exception
    {
        View view = newView();
        actuator(AddGraphicControlActuator.class).add(NumberControl.class, view, new Point(10, 10), new Point(10, 10), this);
        File file = dir.resolve("vav.view").toFile();
        assertTrue(save(view, file));
        String written;
        try (ZipFile zip = new ZipFile(file))
        {
            written = new String(zip.getInputStream(zip.getEntry("download.signature")).readAllBytes(), StandardCharsets.UTF_8);
        }
        SourceFileInflatorDeflatorInteraction noProblems = new SourceFileInflatorDeflatorInteraction()
        {
            public void reportFileIsNotCorrectType(File sourceFile) { fail("not a view: " + sourceFile); }
            public void reportFileSignatureIsInvalid(File sourceFile) { fail("bad signature: " + sourceFile); }
            public boolean shouldOverwriteFile(File outputFile) { return true; }
            public void reportUnknownError(Exception e) { fail(e); }
        };
        SourceFileInflatorDeflator server = SourceFileInflatorDeflatorFactory.getViewFileInflatorDeflator();

        byte[] deflated = server.deflate(file, noProblems);
        File uploaded = dir.resolve("uploaded.view").toFile();
        server.inflate(deflated, uploaded, noProblems);

        assertFalse(written.isEmpty());
        assertEquals(written, server.getDownloadSignature(file));
        assertEquals(written, server.getDownloadSignature(uploaded));
        View reopened = open(uploaded);
        assertEquals(1, reopened.getControls().size());
        assertTrue(reopened.getControls().get(0) instanceof NumberControl);
    }
}
