/*
 * Wires the builder once for equipment touch views and closes the Spring context afterwards; each
 * test builds its own view from the context's beans. Views are made in two ways.
 * newViewWithControl creates one directly from TouchViewFactory and adds a number control at (30,
 * 40). newUndoableView asks the ViewLibrarian for an authored instance, and the undo tests use
 * that one. Saved files are zips, read back both by the serializer and by the server's
 * inflator/deflator, and the server's signature must match the entry the builder wrote.
 */
package com.callazo.green.builder.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.serialization.SerializationDirector;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.common.SourceFileInflatorDeflator;
import com.callazo.green.core.field.SourceFileInflatorDeflatorFactory;
import com.callazo.viewbuilder.touchview.foundation.serialization.TouchViewSerializer;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.Size;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewFactory;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchViewScreensActuator;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.control.ViewPortControlEditActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.GQLNumberControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.ScreenLinkTextFieldControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.TextEntryAssistant;
import com.callazo.viewbuilder.touchview.foundation.view.control.viewport.ViewPortControl;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;

import java.awt.Point;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Touch views: a new view with a control is saved through the touch view serializer and opened
 * again, and the server's download signature of the saved file, behind the licence check
 * ({@link BuilderWiring}); undo of a screen removal and of a view port resize; text entry. The
 * save is unencrypted, the developer setting the tool offers, because hidden entries are not
 * supported.
 */
class TouchViewBuilderTest
{
    /**
     * Runs before any bean is fetched, since every helper below reads its beans from
     * Foundation.springContext.
     */
    @BeforeAll
    static void wire()
    {
        BuilderWiring.wireAsFoundationDoes(EquipmentTouchViewAdapter.class);
    }

    @AfterAll
    static void close()
    {
        Foundation.springContext.close();
    }

    private static EquipmentTouchViewAdapter newViewWithControl()
    {
        EquipmentTouchViewAdapter view = new TouchViewFactory().createEquipmentTouchViewAdapter();
        // The view is prepared for authoring before controls are added; the created-by text is
        // what saveAndReopen expects to read back.
        view.initForAuthoring(null);
        view.setCreatedBy("End User");
        TouchViewControlFactory controlFactory = Foundation.springContext.getBean("EquipmentTouchViewControlFactory", TouchViewControlFactory.class);
        TouchViewControlAdapter number = (TouchViewControlAdapter) controlFactory.getAppliedControlInstance(GQLNumberControl.class, view.getTouchView());
        // addControl reports whether the control was placed, so a failed placement stops the test
        // here, before anything is saved.
        assertTrue(view.addControl(number, new Point(30, 40)));
        return view;
    }

    @Test
    void saveAndReopen(@TempDir Path dir) throws Exception
    {
        EquipmentTouchViewAdapter view = newViewWithControl();
        // The screen count is taken before saving, because a new view already has screens and the
        // reopened view must have the same number.
        int screens = view.getTouchView().getScreens().size();
        TouchViewSerializer serializer = Foundation.springContext.getBean("touchViewSerializer", TouchViewSerializer.class);
        File file = dir.resolve("pump.touch").toFile();

        assertTrue(serializer.serializeOut(file, BuilderWiring.interaction(SerializationDirector.SerializeOutInteraction.class, view, null)));
        assertTrue(serializer.canSerializeIn(file));
        // Reading a view back needs no existing view, so the interaction is built with nulls.
        TouchViewAdapter reopened = (TouchViewAdapter) serializer.serializeIn(file,
                BuilderWiring.interaction(SerializationDirector.SerializeInInteraction.class, null, null), null, BuilderWiring.languageInfo);

        assertTrue(reopened instanceof EquipmentTouchViewAdapter);
        // The reopened view is named after the file it was read from.
        assertEquals("pump.touch", reopened.getName());
        assertEquals("End User", reopened.getCreatedBy());
        assertEquals(screens, reopened.getTouchView().getScreens().size());
        List<Control> controls = reopened.getAllControls();
        assertEquals(1, controls.size());
        assertTrue(((TouchViewControlAdapter) controls.get(0)).getTouchViewControl() instanceof GQLNumberControl);
        // The location survives the round trip unchanged: (30, 40) in and (30, 40) out.
        assertEquals(new Point(30, 40), controls.get(0).getLocation());
    }

    /**
     * The server's download signature of a saved touch file, and of the file it writes back from
     * the bytes it sends, is the one the builder wrote into it.
     */
    @Test
    void serverSignatureMatchesSavedFile(@TempDir Path dir) throws Exception
    {
        EquipmentTouchViewAdapter view = newViewWithControl();
        File file = dir.resolve("ahu.touch").toFile();
        TouchViewSerializer serializer = Foundation.springContext.getBean("touchViewSerializer", TouchViewSerializer.class);
        assertTrue(serializer.serializeOut(file, BuilderWiring.interaction(SerializationDirector.SerializeOutInteraction.class, view, null)));
        String written;
        // The saved file is opened as a zip, and the signature is its download.signature entry
        // decoded as UTF-8.
        try (ZipFile zip = new ZipFile(file))
        {
            written = new String(zip.getInputStream(zip.getEntry("download.signature")).readAllBytes(), StandardCharsets.UTF_8);
        }

        SourceFileInflatorDeflator server = SourceFileInflatorDeflatorFactory.getTouchViewFileInflatorDeflator();
        File uploaded = dir.resolve("uploaded.touch").toFile();
        // Deflates the saved file into the bytes the server would send, then inflates those bytes
        // into a second file.
        server.inflate(server.deflate(file, null), uploaded, null);

        // The signature is checked for being non-empty first, so the two equality checks below
        // compare real content.
        assertFalse(written.isEmpty());
        assertEquals(written, server.getDownloadSignature(file));
        assertEquals(written, server.getDownloadSignature(uploaded));
    }

    /**
     * Undoing the removal of a screen puts every screen back in its place, the screen above the
     * home screen as a new view has it, and moved below it.
     */
    @Test
    void undoScreenRemovalRestoresOrder()
    {
        EquipmentTouchViewAdapter view = newUndoableView();
        TouchViewScreensActuator screens = (TouchViewScreensActuator) BuilderWiring.actuators.getActuator(TouchViewScreensActuator.class);
        // Two passes: the first with SCREEN-1 where a new view puts it, the second after moving it
        // below the home screen.
        for (boolean belowHome : new boolean[] { false, true })
        {
            // The screen is looked up by id on each pass, so the second pass uses whatever screen
            // holds that id after the first undo.
            Screen screen = view.getTouchView().findScreenById("SCREEN-1");
            if (belowHome)
            {
                assertTrue(view.moveScreenDown(screen));
            }
            // The order is recorded after any move, so the undo must restore the moved position,
            // not the new view's original order.
            List<String> order = screenIds(view);

            screens.removeScreen(view, screen, null, this);
            // A single undo is expected to reverse the whole removal.
            view.getUndoRedoDirector().undo();

            assertEquals(order, screenIds(view));
        }
    }

    /**
     * Undoing a view port resize made by dragging its slider gives back the size from before the
     * drag.
     */
    @Test
    void undoViewPortDragRestoresSize()
    {
        EquipmentTouchViewAdapter view = newUndoableView();
        TouchViewControlFactory controlFactory = Foundation.springContext.getBean("EquipmentTouchViewControlFactory", TouchViewControlFactory.class);
        TouchViewControlAdapter viewPort = (TouchViewControlAdapter) controlFactory.getAppliedControlInstance(ViewPortControl.class, view.getTouchView());
        assertTrue(view.addControl(viewPort, new Point(0, 0)));
        ViewPortControlEditActuator actuator = (ViewPortControlEditActuator) BuilderWiring.actuators.getActuator(ViewPortControlEditActuator.class);
        ViewPortControl control = (ViewPortControl) viewPort.getTouchViewControl();
        // A new Size is built from the current one, so the baseline is a separate object from the
        // control's own size.
        Size before = new Size(control.getScreenSize());

        // Two sizes while the slider is dragged, then the size it is let go at.
        for (int step = 1; step <= 3; step++)
        {
            // Each step grows both sides by 10 more than the last: +10, +20 and then +30 over the
            // starting size.
            Size size = new Size(before.getWidth() + 10 * step, before.getHeight() + 10 * step);
            // The flag is true for steps 1 and 2, while the slider is held, and false on step 3,
            // when it is let go. A single undo must then go back past all three steps.
            actuator.updateViewPortSize(size, step < 3, control.getViewPortScreen(), viewPort, this, view);
        }
        view.getUndoRedoDirector().undo();

        // The control is looked up again by id, so the check reads what the view holds after the
        // undo rather than the reference kept from before.
        TouchViewControlAdapter undone = (TouchViewControlAdapter) view.findControl(viewPort.getId());
        assertEquals(before, ((ViewPortControl) undone.getTouchViewControl()).getScreenSize());
    }

    /**
     * A character outside the basic plane, pasted into a text field, is one cell: backspace
     * removes it whole.
     */
    @Test
    void textEntryBackspaceRemovesWholeEmoji()
    {
        EquipmentTouchViewAdapter view = new TouchViewFactory().createEquipmentTouchViewAdapter();
        view.initForAuthoring(null);
        TouchViewControlFactory controlFactory = Foundation.springContext.getBean("EquipmentTouchViewControlFactory", TouchViewControlFactory.class);
        TouchViewControlAdapter field = (TouchViewControlAdapter) controlFactory.getAppliedControlInstance(ScreenLinkTextFieldControl.class, view.getTouchView());
        assertTrue(view.addControl(field, new Point(30, 40)));
        TextEntryAssistant text = new TextEntryAssistant(field, view.getTouchView(), new Point());
        // The field's starting text is kept, so the test holds whatever default text the control
        // begins with.
        String original = text.getString();

        text.moveToTheEnd(true, false);
        // The escape is one surrogate pair: two Java chars for a single code point. Removing only
        // one char would leave half of it behind.
        text.insertString("\uD83D\uDE00");
        assertEquals(original + "\uD83D\uDE00", text.getString());
        text.backspace();

        assertEquals(original, text.getString());
    }

    /**
     * A new view as the tool makes it, with undo on.
     */
    private static EquipmentTouchViewAdapter newUndoableView()
    {
        // Unlike newViewWithControl, this goes through the librarian's authored instance, and the
        // undo tests rely on the undo director that comes with it.
        ViewLibrarian views = Foundation.springContext.getBean("ViewLibrarian", ViewLibrarian.class);
        return (EquipmentTouchViewAdapter) views.getAuthoredViewInstance(EquipmentTouchViewAdapter.class);
    }

    private static List<String> screenIds(TouchViewAdapter view)
    {
        // Returns ids in the view's screen order, so comparing two lists checks both which screens
        // exist and where they sit.
        return view.getTouchView().getScreens().stream().map(Screen::getId).collect(Collectors.toList());
    }
}
