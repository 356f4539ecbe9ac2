/*
 * Drives the graphic view builder end to end through the same actuators the tool's menus fire,
 * after wiring the foundation once for the whole class. Each test starts with newView, which
 * activates the new-view actuator and then reads the view director's active view. It then edits
 * that view with further actuator calls and, in most tests, saves it to a JUnit temporary
 * directory, closes it and opens the file again to check what serialization kept. The active view
 * and the registered actuators are shared by all tests, so most tests close the views they open
 * through the close actuator, with DISCARD or a null interaction.
 */
package com.callazo.green.builder.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.callazo.green.builder.foundation.actuators.AddGraphicControlActuator;
import com.callazo.green.builder.foundation.actuators.AlignLeftActuator;
import com.callazo.green.builder.foundation.actuators.CloseViewActuator;
import com.callazo.green.builder.foundation.actuators.GroupEntitiesActuator;
import com.callazo.green.builder.foundation.actuators.LocalVariablesActuator;
import com.callazo.green.builder.foundation.actuators.NewViewActuator;
import com.callazo.green.builder.foundation.actuators.OpenViewActuator;
import com.callazo.green.builder.foundation.actuators.RedoActuator;
import com.callazo.green.builder.foundation.actuators.SaveViewActuator;
import com.callazo.green.builder.foundation.actuators.SelectActuator;
import com.callazo.green.builder.foundation.actuators.SetSystemBaseActuator;
import com.callazo.green.builder.foundation.actuators.SpaceEvenlyBetweenHorizontalActuator;
import com.callazo.green.builder.foundation.actuators.UndoActuator;
import com.callazo.green.builder.foundation.actuators.control.FlowControlEditActuator;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.NumberControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.PanelControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.SingleLineTextControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.flow.FlowControlAttributes;
import com.callazo.green.builder.foundation.entities.controls.graphic.table.TableControl;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.interaction.CloseViewInteraction;
import com.callazo.green.builder.foundation.interaction.NewViewInteraction;
import com.callazo.green.builder.foundation.interaction.SaveViewInteraction;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.interaction.NoFilePromptSerializeInInteraction;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.common.SourceFileInflatorDeflatorInteraction;
import com.callazo.green.core.field.SourceFileInflatorDeflatorFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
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
    /**
     * Runs once before any test, with GraphicView as the view class; the first test checks that
     * the new-view actuator then produces a GraphicView.
     */
    @BeforeAll
    static void wire()
    {
        BuilderWiring.wireAsFoundationDoes(GraphicView.class);
    }

    /**
     * Runs once after every test here has finished.
     */
    @AfterAll
    static void close()
    {
        // Closes the Spring context the wiring left in Foundation, releasing what
        // wireAsFoundationDoes started.
        Foundation.springContext.close();
    }

    /**
     * Looks up the actuator registered for a class in the wiring's registry and casts it to that
     * class, so callers can use the concrete type directly; Class.cast passes a null lookup result
     * through unchanged.
     */
    private static <T> T actuator(Class<T> type)
    {
        return type.cast(BuilderWiring.actuators.getActuator(type));
    }

    /**
     * The view exposes its groups only as an iterator, so they are counted by walking it; the cast
     * means only a GraphicView can be passed.
     */
    private static int groups(View view)
    {
        int count = 0;
        // next() sits in the update clause and its result is discarded, so each group adds exactly
        // one to the count.
        for (var groups = ((GraphicView) view).getGroupsIterator(); groups.hasNext(); groups.next())
        {
            count++;
        }
        return count;
    }

    /**
     * The actuator's activate returns nothing used here, so the new view is read back as the
     * director's active view; this relies on the actuator making the new view active.
     */
    private static View newView()
    {
        actuator(NewViewActuator.class).activate(BuilderWiring.interaction(NewViewInteraction.class, null, null));
        return BuilderWiring.viewDirector.getActiveView();
    }

    /**
     * Returns the save actuator's result, which the tests read as true when the file was written
     * and false when the save gave up.
     */
    private static boolean save(View view, File file)
    {
        return actuator(SaveViewActuator.class).activate(
                BuilderWiring.interaction(SerializationDirector.SerializeOutInteraction.class, view, file));
    }

    /**
     * Unlike newView, the open actuator returns the opened view itself, given the wiring's
     * language info.
     */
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
        // The number starts at x 40 and the text at x 90, so the left alignment below has to move
        // at least one of them.
        Control number = add.add(NumberControl.class, view, new Point(40, 30), new Point(40, 30), this);
        Control text = add.add(SingleLineTextControl.class, view, new Point(90, 80), new Point(90, 80), this);
        List<Control> both = List.of(number, text);
        actuator(SelectActuator.class).actuate(both, view, true, false);

        // The number is the reference control; the test checks only that both x values end up
        // equal, not which value they share.
        actuator(AlignLeftActuator.class).align(both, number, view, this);
        assertEquals(number.getLocation().x, text.getLocation().x);
        actuator(GroupEntitiesActuator.class).actuate(both, view);
        assertEquals(1, groups(view));
        // Group count 1 → 0 after undo → 1 after redo shows that grouping was recorded as a single
        // undoable step.
        actuator(UndoActuator.class).actuate(view);
        assertEquals(0, groups(view));
        actuator(RedoActuator.class).actuate(view);
        assertEquals(1, groups(view));

        // The temporary directory is removed by JUnit after the test, so the file does not outlive
        // it.
        File file = dir.resolve("ahu.view").toFile();
        assertTrue(save(view, file));
        // A successful save clears the modified flag, which the later close relies on finding
        // cleared.
        assertFalse(view.isModified());
        actuator(CloseViewActuator.class).activate(null, null, false);
        // With no active view left, the reopened view can only come from the file.
        assertEquals(null, BuilderWiring.viewDirector.getActiveView());
        View reopened = open(file);

        assertTrue(reopened instanceof GraphicView);
        assertEquals(2, reopened.getControls().size());
        assertEquals(1, groups(reopened));
        // The reopened controls are compared by index only; equal x values prove the alignment
        // survived whichever order they are read back in.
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
        // The signature entry is read as UTF-8 text from the saved archive before the server copy
        // touches it, so it is the value the builder wrote.
        try (ZipFile zip = new ZipFile(file))
        {
            written = new String(zip.getInputStream(zip.getEntry("download.signature")).readAllBytes(), StandardCharsets.UTF_8);
        }
        // Any reported problem fails the test at once, and overwriting is always allowed so
        // inflate can write the new file.
        SourceFileInflatorDeflatorInteraction noProblems = new SourceFileInflatorDeflatorInteraction()
        {
            public void reportFileIsNotCorrectType(File sourceFile) { fail("not a view: " + sourceFile); }
            public void reportFileSignatureIsInvalid(File sourceFile) { fail("bad signature: " + sourceFile); }
            public boolean shouldOverwriteFile(File outputFile) { return true; }
            public void reportUnknownError(Exception e) { fail(e); }
        };
        SourceFileInflatorDeflator server = SourceFileInflatorDeflatorFactory.getViewFileInflatorDeflator();

        // The deflated bytes are written back to a different file, so the original and the round
        // trip can each be checked for the same signature.
        byte[] deflated = server.deflate(file, noProblems);
        File uploaded = dir.resolve("uploaded.view").toFile();
        server.inflate(deflated, uploaded, noProblems);

        // The non-empty check keeps the two equality checks below from passing on a signature
        // entry that holds no text.
        assertFalse(written.isEmpty());
        assertEquals(written, server.getDownloadSignature(file));
        assertEquals(written, server.getDownloadSignature(uploaded));
        View reopened = open(uploaded);
        assertEquals(1, reopened.getControls().size());
        assertTrue(reopened.getControls().get(0) instanceof NumberControl);
    }

    /**
     * The system a view is based on, set through the tool's actuator, is read back when the tool
     * opens the saved view again without a file prompt.
     */
    @Test
    void systemBaseSurvivesSaveAndReopen(@TempDir Path dir)
    {
        View view = newView();
        // The first value is read back through getSystemName and the second through getBasePath,
        // as the assertions below show.
        actuator(SetSystemBaseActuator.class).actuate(view, new SystemBaseInfo("plant", "#ahu_1"));
        File file = dir.resolve("base.view").toFile();
        assertTrue(save(view, file));
        actuator(CloseViewActuator.class).activate(null, null, false);

        // The NoFilePromptSerializeInInteraction carries the file itself, so the open actuator
        // gets no user prompt; the view is closed straight away and then read from the returned
        // reference.
        View reopened = actuator(OpenViewActuator.class).activate(new NoFilePromptSerializeInInteraction(file), BuilderWiring.languageInfo);
        actuator(CloseViewActuator.class).activate(null, null, false);

        SystemBaseInfo reread = reopened.getSystemBaseInfo();

        assertNotNull(reread);
        assertEquals("plant", reread.getSystemName());
        assertEquals("#ahu_1", reread.getBasePath());
    }

    /**
     * A plain save over a file the tools have locked, with overwriting refused, tells the user and
     * gives up instead of asking about the same file again and again.
     */
    @Test
    void plainSaveOverToolsLockedFileGivesUp(@TempDir Path dir)
    {
        View view = newView();
        // Locking the view from the user is what makes its saved file tools-locked, as the next
        // assertion checks.
        view.setLockedFromUser(true);
        File file = dir.resolve("locked.view").toFile();
        assertTrue(save(view, file));
        assertTrue(SerializationDirector.fileIsToolsLocked(file));

        // The first save created the file, so only this second save finds a tools-locked file
        // already there and has to give up, returning false.
        assertFalse(save(view, file));
        actuator(CloseViewActuator.class).activate(null, null, false);
    }

    /**
     * A table background chosen with transparency, applied as the table attributes dialog applies
     * it, is drawn transparent and stays transparent when the view is saved and opened again.
     */
    @Test
    void transparentTableBackgroundSurvivesSaveAndReopen(@TempDir Path dir)
    {
        View view = newView();
        TableControl table = (TableControl) actuator(AddGraphicControlActuator.class).add(TableControl.class, view, new Point(20, 20), new Point(20, 20), this);
        // The colour has alpha 128; it is set on the table model with the use flag, and then read
        // through the control's own getter.
        table.getTable().setTableBackgroundColor(new Color(10, 20, 30, 128));
        table.getTable().setUseTableBackgroundColor(true);
        assertEquals(new Color(10, 20, 30, 128), table.getTableBackgroundColor());

        File file = dir.resolve("table.view").toFile();
        assertTrue(save(view, file));
        actuator(CloseViewActuator.class).activate(null, null, false);
        View reopened = open(file);
        actuator(CloseViewActuator.class).activate(null, null, false);

        // The reopened view is searched for its first table control; orElseThrow fails the test if
        // none came back.
        TableControl reread = (TableControl) reopened.getControls().stream().filter(c -> c instanceof TableControl).findFirst().orElseThrow();
        assertEquals(new Color(10, 20, 30, 128), reread.getTableBackgroundColor());
    }

    /**
     * A control dropped into a table is announced to the entity observers once, as a control
     * dropped onto the bare view is.
     */
    @Test
    void controlDroppedIntoATableIsAnnouncedOnce()
    {
        View view = newView();
        AddGraphicControlActuator add = actuator(AddGraphicControlActuator.class);
        TableControl table = (TableControl) add.add(TableControl.class, view, new Point(20, 20), new Point(20, 20), this);
        // The drop point is 5 pixels right of and below the table's location, so the new control
        // lands inside the table.
        Point inCell = new Point(table.getLocation().x + 5, table.getLocation().y + 5);
        List<Entity> created = new ArrayList<>();
        EntityModificationObserver counter = new EntityModificationObserver()
        {
            public void entityCreated(Entity entity, View v, Object context) { created.add(entity); }
            public void entityRemoved(List entities, Object context, View v) { }
            public void entityModified(Entity entity, View v, Object context, EntityModificationHint hint) { }
            public void entitiesModified(List entities, View v, Object context, EntityModificationHint hint) { }
        };
        // The observer is added only after the table exists, so the table's own creation is not
        // among the recorded entities.
        BuilderWiring.modifications.addEntityObserver(counter, false);
        try
        {
            Control number = add.add(NumberControl.class, view, inCell, inCell, this);
            assertTrue(table.containedControls().contains(number));
            // Comparing with a one-element list means a second announcement of the same control
            // would fail the test.
            assertEquals(List.of(number), created);
        }
        finally
        {
            // The finally block removes the observer and discards the view even when an assertion
            // fails, so later tests neither see this observer nor inherit this view.
            BuilderWiring.modifications.removeEntityObserver(counter);
            actuator(CloseViewActuator.class).activate(DISCARD, null, false);
        }
    }

    /**
     * A text flow background chosen with transparency, applied as the flow attributes dialog
     * applies it, is transparent on the flow and stays transparent when the view is saved and
     * opened again.
     */
    @Test
    void transparentFlowBackgroundSurvivesSaveAndReopen(@TempDir Path dir)
    {
        View view = newView();
        FlowControl flow = (FlowControl) actuator(AddGraphicControlActuator.class).add(FlowControl.class, view, new Point(20, 20), new Point(20, 20), this);
        FlowControlAttributes attributes = flow.getAttributes();
        // The flow's attributes are changed and then handed to the flow edit actuator, the same
        // path the attributes dialog takes, instead of being left only on the object.
        attributes.setUseBackgroundColor(true);
        attributes.setBackgroundColor(new Color(10, 20, 30, 128));
        actuator(FlowControlEditActuator.class).setAttributes(attributes, flow, this, view);
        assertEquals(new Color(10, 20, 30, 128), flow.getAttributes().getBackgroundColor());

        File file = dir.resolve("flow.view").toFile();
        assertTrue(save(view, file));
        actuator(CloseViewActuator.class).activate(null, null, false);
        View reopened = open(file);
        actuator(CloseViewActuator.class).activate(null, null, false);

        FlowControl reread = (FlowControl) reopened.getControls().stream().filter(c -> c instanceof FlowControl).findFirst().orElseThrow();
        assertEquals(new Color(10, 20, 30, 128), reread.getAttributes().getBackgroundColor());
        // The alpha is also checked as its own value, 128, besides being part of the colour.
        assertEquals(128, reread.getAttributes().getBackgroundAlpha());
    }

    /** An editable number given an underlined style shows the underline over its field. */
    @Test
    void underlinedEditableNumberShowsItsUnderline()
    {
        View view = newView();
        NumberControl number = (NumberControl) actuator(AddGraphicControlActuator.class).add(NumberControl.class, view, new Point(10, 10), new Point(10, 10), this);
        number.setEditable(true);
        // The preview is rendered before the style changes, so plain captures the field without an
        // underline.
        number.renderPreview(view);
        BufferedImage plain = (BufferedImage) number.getPreview();
        // A copy of the style trait is changed and set back, so the plain style object itself is
        // left unchanged.
        Style underlined = (Style) number.getTrait(Style.class).copy();
        underlined.setUnderline(true);
        number.setTrait(Style.class, underlined, view);
        // No render call follows setTrait, so the comparison expects setTrait itself to leave a
        // new preview in place.
        BufferedImage withLine = (BufferedImage) number.getPreview();
        actuator(CloseViewActuator.class).activate(DISCARD, null, false);

        int w = plain.getWidth(), h = plain.getHeight();
        // Both images are read over plain's width and height, and any pixel that differs is enough
        // to pass.
        assertFalse(Arrays.equals(plain.getRGB(0, 0, w, h, null, 0, w), withLine.getRGB(0, 0, w, h, null, 0, w)));
    }

    /**
     * Text pasted into a text flow as the tool's paste does: a line break alone starts a new line
     * and the cursor follows it there.
     */
    @Test
    void pastedLineBreakStartsANewLineInATextFlow()
    {
        View view = newView();
        FlowControl flow = (FlowControl) actuator(AddGraphicControlActuator.class).add(FlowControl.class, view, new Point(20, 20), new Point(20, 20), this);
        // Each string is added at the current cursor, so "c" lands on the line the lone line break
        // started only if the cursor moved there.
        flow.addString("ab", flow.getCursor());
        flow.addString("\n", flow.getCursor());
        flow.addString("c", flow.getCursor());
        // The view is closed answering NO to saving before the assertions; the flow is still read
        // through the reference held here.
        actuator(CloseViewActuator.class).activate(new CloseViewInteraction()
        {
            public int confirmSave(View closing) { return NO; }
            public int confirmSave(View closing, boolean allowYesToAll) { return NO; }
        }, null, false);

        // Two rows are expected, with two values for "ab" in the first and one for "c" in the
        // second.
        assertEquals(2, flow.getCellValues().size());
        assertEquals(2, flow.getCellValues().get(0).size());
        assertEquals(1, flow.getCellValues().get(1).size());
    }

    /** The user's answer "don't save" to every close. */
    private static final CloseViewInteraction DISCARD = new CloseViewInteraction()
    {
        // Both overloads answer NO, so any close given DISCARD throws the view's edits away
        // without saving.
        public int confirmSave(View view) { return CloseViewInteraction.NO; }
        public int confirmSave(View view, boolean allowYesToAll) { return CloseViewInteraction.NO; }
    };

    /**
     * Closing every view, a user who answers "save" (or "save all") for a never-saved view and
     * then cancels the file prompt keeps the view open with its edits, and the close stops there.
     */
    @Test
    void closeAllKeepsAViewWhoseSaveWasCancelled()
    {
        View view = newView();
        actuator(AddGraphicControlActuator.class).add(NumberControl.class, view, new Point(10, 10), new Point(10, 10), this);
        assertTrue(view.isModified());
        // The save interaction is built with no file, which stands for the user cancelling the
        // file prompt.
        SaveViewInteraction cancelledPrompt = BuilderWiring.interaction(SaveViewInteraction.class, view, null);
        // Both answers are tried on the same view; the second round still has an open, modified
        // view only because the first round kept it.
        for (int answer : new int[] { CloseViewInteraction.YES, CloseViewInteraction.YES_ALL })
        {
            CloseViewInteraction saveIt = new CloseViewInteraction()
            {
                public int confirmSave(View view) { return answer; }
                public int confirmSave(View view, boolean allowYesToAll) { return answer; }
            };
            // closeAllViews returns false when it stops without closing every view.
            assertFalse(CloseViewActuator.closeAllViews(BuilderWiring.viewDirector, actuator(SaveViewActuator.class), saveIt, cancelledPrompt));
            assertEquals(view, BuilderWiring.viewDirector.getActiveView());
            assertTrue(view.isModified());
        }
        actuator(CloseViewActuator.class).activate(DISCARD, null, false);
    }

    /**
     * Renaming a local variable of the view renames it in the microblock path of an image bound
     * to it, as it does for the other controls.
     */
    @Test
    void renamedLocalVariableIsRenamedInAnImagesPath()
    {
        View view = newView();
        Control image = actuator(AddGraphicControlActuator.class).add(ImageControl.class, view, new Point(10, 10), new Point(10, 10), this);
        // The variable name sits between the $$ markers; the rename must change only that part and
        // keep the rest of the path.
        image.setMicroblockPath("$$fan$$/status");

        actuator(LocalVariablesActuator.class).renameLocalVariableInExpressions((GraphicView) view, "fan", "supply_fan");

        assertEquals("$$supply_fan$$/status", image.getMicroblockPath());
        actuator(CloseViewActuator.class).activate(DISCARD, null, false);
    }

    /**
     * Spacing controls evenly across, with the panel behind them selected too, leaves the panel
     * and the two outermost controls where they are and spaces the middle one between them.
     */
    @Test
    void spacingEvenlyAcrossLeavesAPanelBehindTheControls()
    {
        View view = newView();
        AddGraphicControlActuator add = actuator(AddGraphicControlActuator.class);
        // The panel sits at the origin and, at 400 by 100, lies behind all three numbers at y 40.
        PanelControl panel = (PanelControl) add.add(PanelControl.class, view, new Point(0, 0), new Point(0, 0), this);
        panel.setSize(new Dimension(400, 100));
        Control left = add.add(NumberControl.class, view, new Point(20, 40), new Point(20, 40), this);
        Control middle = add.add(NumberControl.class, view, new Point(60, 40), new Point(60, 40), this);
        Control right = add.add(NumberControl.class, view, new Point(300, 40), new Point(300, 40), this);

        // The panel is passed together with the three numbers, so the actuator itself has to leave
        // it out of the spacing.
        actuator(SpaceEvenlyBetweenHorizontalActuator.class).spaceEvenly(new SpaceEvenlyBetweenHorizontalActuator.Interaction()
        {
            public List getEntities() { return List.of(panel, left, middle, right); }
            public View getView() { return view; }
        }, this);

        assertEquals(0, panel.getLocation().x);
        assertEquals(20, left.getLocation().x);
        assertEquals(300, right.getLocation().x);
        // Gaps are measured from the left control's right edge to the middle's left edge, and from
        // the middle's right edge to x 300; with widths of 50 each, the left control ends at 70,
        // the middle lands at 160 and both gaps are 90.
        int gapBefore = middle.getLocation().x - (20 + left.getBounds().width);
        int gapAfter = 300 - (middle.getLocation().x + middle.getBounds().width);
        // A difference of up to one pixel is allowed for integer rounding when the free space does
        // not split evenly.
        assertTrue(Math.abs(gapBefore - gapAfter) <= 1, gapBefore + " and " + gapAfter);
        actuator(CloseViewActuator.class).activate(DISCARD, null, false);
    }
}
