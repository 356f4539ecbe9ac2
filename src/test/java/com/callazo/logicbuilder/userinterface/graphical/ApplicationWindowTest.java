/*
 * The tests share one Application, started once in start, and run in a fixed order, each building
 * on what the one before left: test 1 stores the new program and test 2 stores the integrator,
 * which later tests reuse. Input reaches the GUI as synthetic AWT events dispatched through the
 * event queue to the canvas, the palette bar, text fields and the file chooser. Reads of Swing
 * state go through onEventQueue. Because the application reacts asynchronously, most checks poll
 * with until. Standard error and output are copied into errors so that test 1 can look for
 * start-up failures.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.LicensedState;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.figures.TextFigure;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.validation.ValidationService;
import com.callazo.logicbuilder.userinterface.graphical.contexts.LogicBuilderUIApplicationContext;
import com.callazo.logicbuilder.userinterface.graphical.palette.LogicBuilderPalette;
import com.callazo.logicbuilder.userinterface.graphical.palette.generic.AbstractPaletteItem;
import org.apache.commons.io.output.TeeOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.text.JTextComponent;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The logic tool's window, started as its launch file starts it (as Application.main does, the
 * foundation in the background), behind the licence check (a logic tool licence of version 8.0) and
 * on a display: the menus carry their texts, and File > New opens an untitled control program whose
 * Microblocks menu offers the palette of install/resources/logicbuilder/microblocks/basic.mbs; no
 * file the start reads is missing. On that program, in order, as a user does it with the palette
 * and the mouse on the canvas: a wire, an input label and a text, a block's properties, Save As,
 * Close and Open, and a drag, a shift click and a right click's context menu.
 * Needs a display (DISPLAY, e.g. an Xvfb); java.awt.headless is set to false here, before AWT loads.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApplicationWindowTest
{
    /**
     * A static initializer runs when the class loads, so the property is set before any AWT class
     * reads it.
     */
    static
    {
        System.setProperty("java.awt.headless", "false");
    }

    /**
     * The field is static so that the BeforeAll method can use it; it holds the preferences and
     * the saved program.
     */
    @TempDir
    static Path temp;

    private static Application application;
    /**
     * Collects everything printed to standard error and output from start on.
     */
    private static ByteArrayOutputStream errors = new ByteArrayOutputStream();
    /**
     * Set by the first test and used by every later one, including rate and notConnected.
     */
    private static ControlProgram program;
    /**
     * Set by the second test and opened by the fourth.
     */
    private static Microblock integrator;

    @BeforeAll
    static void start()
    {
        // On the file-system preferences backend this property moves the user preference root into
        // the temporary directory.
        System.setProperty("java.util.prefs.userRoot", temp.resolve("prefs").toString());
        // user.dir is set to the absolute install folder before the application is built, so
        // anything that reads it points at the install resources.
        System.setProperty("user.dir", new File("install").getAbsolutePath());
        LicensedState.begin("WC", "LB", "8.0", "product.config.mb.type=logicbuilder");
        // what the start prints to standard error and output, kept as well as shown
        System.setErr(new PrintStream(new TeeOutputStream(System.err, errors), true));
        // Both streams flush on each println and still reach the console through the tee.
        System.setOut(new PrintStream(new TeeOutputStream(System.out, errors), true));
        application = new Application();
        // The window appears after this returns, so the first test polls for it.
        application.initialize(new LogicBuilderUIApplicationContext(), true);
    }

    @Test
    @Order(1)
    void opensWithItsMenusAndMakesANewProgram() throws Exception
    {
        // The main frame is recognised as a visible JFrame whose menu bar already has a Multiblock
        // menu, which shows that its menus are built.
        JFrame frame = until(() -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof JFrame && f.isVisible() && onEventQueue(() -> menus((JFrame) f)).containsKey("Multiblock"))
                    return (JFrame) f;
            return null;
        });
        Map<String, List<String>> menus = onEventQueue(() -> menus(frame));
        // The key order is the menu bar's order, because menus builds a LinkedHashMap.
        assertEquals(List.of("File", "Edit", "Reorder", "Control Program", "Options", "Microblocks", "Multiblock", "Favorites", "Plugins", "Window", "Help"),
                new ArrayList<>(menus.keySet()));
        // The separator shows as - because menus maps a null item to it.
        assertEquals(List.of("New", "Open...", "Reopen", "Close", "-", "Save", "Save As..."), menus.get("File").subList(0, 7));
        assertEquals("Exit", menus.get("File").get(menus.get("File").size() - 1));
        assertTrue(menus.get("Edit").containsAll(List.of("Undo", "Redo", "Cut", "Copy", "Paste", "Delete", "Find...", "Select All")));
        assertTrue(menus.get("Control Program").containsAll(List.of("Simulate", "Errors")));
        assertEquals(List.of("Add New Multiblock", "-", "Step Inside Multiblock", "Step Outside of Multiblock"), menus.get("Multiblock"));

        // The program that is current before New is remembered, so the new one can be told apart
        // later.
        ControlProgram first = current();
        // This clicks the first item of the first menu, which the assertions above show is File >
        // New.
        EventQueue.invokeAndWait(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick());
        assertTrue(until(() -> frame.getTitle().contains("Untitled") ? frame.getTitle() : null).startsWith("EIKON - Untitled"));
        // The Microblocks menu fills only after the new program opens, so the test polls until the
        // menu is non-empty and then expects the Basic palette alone.
        assertEquals(List.of("Basic"), until(() -> {
            List<String> palettes = onEventQueue(() -> menus(frame)).get("Microblocks");
            return palettes.isEmpty() ? null : palettes;
        }));
        // the files the tool reads at its start are there: no stack trace of a missing one
        assertFalse(errors.toString().contains("FileNotFoundException"), errors.toString());
        assertFalse(errors.toString().contains("Logo resource not found"), errors.toString());
        assertFalse(errors.toString().contains("help properties file"), errors.toString());
        // The new program becomes current a little later; waiting until it differs from the
        // remembered one sets the shared field.
        program = until(() -> current() != first ? current() : null);
    }

    @Test
    @Order(2)
    void wiresAnAnalogValueToAnIntegrator() throws Exception
    {
        // place returns the block appended at the end of the flat list.
        Microblock analogValue = place("Analog Value", new Point(100, 100));
        // the integrator's first input level with the analog value's output
        integrator = place("Integrator", new Point(300, 104));
        // each unconnected input of the integrator is an error
        assertEquals(2, notConnected());

        // With the wire tool, the test presses at the output receptacle, then drags and releases
        // at the input; the wire's joints must be exactly those two points.
        pick("wire");
        Point from = analogValue.getOutputReceptacles().get(0).getLocation(), to = integrator.getInputReceptacles().get(0).getLocation();
        mouse(MouseEvent.MOUSE_PRESSED, from);
        mouse(MouseEvent.MOUSE_DRAGGED, to);
        mouse(MouseEvent.MOUSE_RELEASED, to);
        assertEquals(List.of(from, to), program.getLogicBlock().getLogicList().getWires().get(0).getCopyOfJoints());
        // only the reset input is left unconnected
        assertEquals(1, notConnected());
    }

    @Test
    @Order(3)
    void addsAnInputLabelAndAText() throws Exception
    {
        // A click with the input-label tool places the label at that point.
        pick("input-label");
        click(new Point(100, 200));
        // the label's properties open for its text
        type("Label", "Flow");
        // No label showing in the Properties dialog may have null text.
        assertTrue(onEventQueue(() -> components(properties(), JLabel.class).stream().noneMatch(label -> label.isShowing() && label.getText() == null)));
        pick("text-figure");
        click(new Point(100, 250));
        type("text", "Pump room");
        LogicList logic = program.getLogicBlock().getLogicList();
        // The label name and the figure text change asynchronously, so both are polled; the text
        // is read on the event queue.
        assertEquals("Flow", until(() -> "Flow".equals(logic.getLabels().get(0).getDisplayName()) ? "Flow" : null));
        assertEquals("Pump room", until(() -> onEventQueue(() -> ((TextFigure) logic.getFigures().get(0)).getText())));
    }

    @Test
    @Order(4)
    void opensABlocksPropertiesFromTheCanvas() throws Exception
    {
        // The Properties dialog still showing is closed first, so that properties() below finds
        // the block's own dialog.
        JDialog dialog = properties();
        EventQueue.invokeAndWait(() -> components(dialog, AbstractButton.class).stream().filter(button -> "Close".equals(button.getText())).findFirst().orElseThrow().doClick());
        // The center is in program coordinates; mouse converts it to canvas coordinates.
        Point middle = new Point((int) integrator.getBounds().getCenterX(), (int) integrator.getBounds().getCenterY());
        // a double click on the block
        click(middle);
        click(middle);
        // Both interval and rate start at 1 for m$integ, so type picks the last field showing 1;
        // the check below confirms that the field was rate.
        type("1", "2.5");
        assertEquals("2.5", until(() -> "2.5".equals(rate(integrator)) ? "2.5" : null));
    }

    @Test
    @Order(5)
    void savesClosesAndOpensTheProgram() throws Exception
    {
        File file = temp.resolve("pump.equipment").toFile();
        menuItem("File", "Save As...");
        choose(file);
        // Saving is done once the program reports the chosen file and no longer counts as
        // modified.
        until(() -> file.equals(program.getFile()) && !program.isModified() ? true : null);
        menuItem("File", "Close");
        until(() -> current() != program ? true : null);
        menuItem("File", "Open...");
        choose(file);
        // Open has succeeded once the current program's file is the saved one.
        ControlProgram opened = until(() -> current() != null && file.equals(current().getFile()) ? current() : null);

        LogicList logic = opened.getLogicBlock().getLogicList();
        List<Microblock> blocks = logic.getMicroblocksAsFlatList();
        // The reference names av and integ, in placement order, show that both blocks came back.
        assertEquals(List.of("av", "integ"), blocks.stream().map(Microblock::getReferenceName).toList());
        // The reopened wire is compared with the wire of the original program, which is still in
        // memory.
        assertEquals(program.getLogicBlock().getLogicList().getWires().get(0).getCopyOfJoints(), logic.getWires().get(0).getCopyOfJoints());
        assertEquals("Flow", logic.getLabels().get(0).getDisplayName());
        assertEquals("Pump room", ((TextFigure) logic.getFigures().get(0)).getText());
        assertEquals("2.5", rate(blocks.get(1)));
    }

    @Test
    @Order(6)
    void movesSelectsAndDeletesBlocksWithTheMouse() throws Exception
    {
        // Works on the program reopened by the previous test.
        LogicBlockCanvas canvas = application.getControlProgramUI().getLogicBlockCanvas();
        LogicList logic = current().getLogicBlock().getLogicList();
        Microblock analogValue = logic.getMicroblocksAsFlatList().get(0), integ = logic.getMicroblocksAsFlatList().get(1);
        // a left drag moves the block
        Point before = analogValue.getBounds().getLocation(), middle = center(analogValue);
        mouse(MouseEvent.MOUSE_PRESSED, middle);
        // The drag moves the press point by 40 and 60 pixels; only the fact that the location
        // changed is checked.
        mouse(MouseEvent.MOUSE_DRAGGED, new Point(middle.x + 40, middle.y + 60));
        mouse(MouseEvent.MOUSE_RELEASED, new Point(middle.x + 40, middle.y + 60));
        assertNotEquals(before, analogValue.getBounds().getLocation());
        // a shift click on a second block adds it to the selection and opens no menu
        click(center(analogValue));
        // A shift key press and release bracket the second click, and the mouse events carry
        // SHIFT_DOWN_MASK as well.
        EventQueue.invokeAndWait(() -> canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED)));
        mouse(MouseEvent.MOUSE_PRESSED, center(integ), InputEvent.SHIFT_DOWN_MASK, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_RELEASED, center(integ), InputEvent.SHIFT_DOWN_MASK, MouseEvent.BUTTON1);
        EventQueue.invokeAndWait(() -> canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED)));
        assertEquals(Set.of(analogValue, integ), Set.copyOf(current().getLogicBlock().getSelectionLord().getMicroblocks()));
        // An empty selection path means that no popup menu is open.
        assertEquals(0, MenuSelectionManager.defaultManager().getSelectedPath().length);
        // a right click on a block opens the context menu; Delete removes the block
        click(new Point(600, 400));
        // The press carries BUTTON3_DOWN_MASK and the release carries no modifiers, as a real
        // right click reports them.
        mouse(MouseEvent.MOUSE_PRESSED, center(integ), InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        mouse(MouseEvent.MOUSE_RELEASED, center(integ), 0, MouseEvent.BUTTON3);
        // The open popup is the first element of the menu selection path.
        JPopupMenu menu = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        List<String> items = components(menu, JMenuItem.class).stream().map(JMenuItem::getText).toList();
        assertEquals(List.of("Cut", "Copy", "Paste", "Delete"), items.subList(0, 4));
        // This clicks the fourth item, which the assertion above shows is Delete.
        EventQueue.invokeAndWait(components(menu, JMenuItem.class).get(3)::doClick);
        assertEquals(List.of(analogValue), logic.getMicroblocksAsFlatList());
    }

    private static Point center(Microblock block)
    {
        return new Point((int) block.getBounds().getCenterX(), (int) block.getBounds().getCenterY());
    }

    /**
     * Reads whichever program the UI shows now; the answer changes with New, Close and Open.
     */
    private static ControlProgram current()
    {
        return application.getControlProgramUI().getControlProgramViewInfoLord().getCurrentControlProgram();
    }

    /**
     * Uses the shared program's default value set identifier, also for blocks of the reopened
     * program.
     */
    private static String rate(Microblock block)
    {
        return block.getPropertyValue(new PathInstance("rate", "value"), program.getValueSetLord().getDefaultValueSetIdentifier());
    }

    /** The number of "not connected" errors Control Program > Errors lists for the program now. */
    private static long notConnected() throws Exception
    {
        ErrorList list = new ErrorList();
        // Validation runs synchronously on the event queue; errors are then matched by their
        // English message.
        EventQueue.invokeAndWait(() -> application.getFoundation().getServiceDirector().getService(ValidationService.class).validateImmediately(program, list));
        return list.asList().stream().filter(error -> error.getMessage(Locale.ENGLISH).contains("is not connected")).count();
    }

    private static Microblock place(String name, Point at) throws Exception
    {
        // The list size before the click is the index the new block gets.
        int before = program.getLogicBlock().getLogicList().getMicroblocksAsFlatList().size();
        pick(name);
        click(at);
        return program.getLogicBlock().getLogicList().getMicroblocksAsFlatList().get(before);
    }

    /** A press on the palette item of that name (a microblock's text, else its definition's name). */
    private static void pick(String name) throws Exception
    {
        // The palette field is private in Application, so it is read through reflection.
        Field field = Application.class.getDeclaredField("logicBuilderPalette");
        field.setAccessible(true);
        LogicBuilderPalette palette = (LogicBuilderPalette) field.get(application);
        // The press is dispatched to the palette main panel's second component, where the item
        // locations apply.
        JComponent bar = (JComponent) palette.getMainPanel().getComponent(1);
        // Items match by their text or by their descriptor string, such as wire or input-label for
        // tools.
        Point at = palette.getCurrentPaletteSection().getItems().stream().filter(item -> name.equals(item.getText()) || name.equals(item.getPaletteItemDescriptor().toString()))
                .map(item -> ((AbstractPaletteItem) item).getLocation()).findFirst().orElseThrow();
        // The press lands 8 pixels inside the item's top-left corner.
        EventQueue.invokeAndWait(() -> bar.dispatchEvent(new MouseEvent(bar, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, at.x + 8, at.y + 8, 1, false, MouseEvent.BUTTON1)));
    }

    private static void click(Point at) throws Exception
    {
        mouse(MouseEvent.MOUSE_PRESSED, at);
        mouse(MouseEvent.MOUSE_RELEASED, at);
    }

    /** A left button event on the canvas at a point of the program. */
    private static void mouse(int id, Point at) throws Exception
    {
        // A drag carries the left-button down mask and no button; a press or release carries
        // button 1 and no modifiers.
        boolean drag = id == MouseEvent.MOUSE_DRAGGED;
        mouse(id, at, drag ? InputEvent.BUTTON1_DOWN_MASK : 0, drag ? 0 : MouseEvent.BUTTON1);
    }

    private static void mouse(int id, Point at, int modifiers, int button) throws Exception
    {
        LogicBlockCanvas canvas = application.getControlProgramUI().getLogicBlockCanvas();
        EventQueue.invokeAndWait(() -> {
            // Program coordinates are converted to canvas coordinates through a one-point
            // rectangle.
            Rectangle point = canvas.toCanvasRectangle(new Rectangle(at));
            canvas.dispatchEvent(new MouseEvent(canvas, id, System.currentTimeMillis(), modifiers, point.x, point.y, 1, false, button));
        });
        // The 100 ms pause gives the application time to handle the event before the next one
        // arrives.
        Thread.sleep(100);
    }

    private static JDialog properties() throws Exception
    {
        // Polls until a showing dialog titled Properties exists.
        return (JDialog) until(() -> Arrays.stream(Window.getWindows())
                .filter(window -> window.isShowing() && window instanceof JDialog && "Properties".equals(((JDialog) window).getTitle())).findFirst().orElse(null));
    }

    /** Types the value into the last field of the properties that shows the old text, then Enter. */
    private static void type(String old, String value) throws Exception
    {
        JDialog dialog = properties();
        // reduce keeps the last match, so rate wins over interval when both fields show 1.
        JTextComponent field = until(() -> onEventQueue(() -> components(dialog, JTextComponent.class).stream()
                .filter(text -> text.isShowing() && old.equals(text.getText())).reduce((first, last) -> last).orElse(null)));
        EventQueue.invokeAndWait(() -> {
            // The text is set first and then Enter is sent, which commits the value.
            field.setText(value);
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        });
    }

    private static void choose(File file) throws Exception
    {
        // Polls until some showing window contains a file chooser.
        JFileChooser chooser = until(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
                .flatMap(window -> components(window, JFileChooser.class).stream()).findFirst().orElse(null));
        EventQueue.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            // approveSelection confirms the choice as the dialog's Open or Save button would.
            chooser.approveSelection();
        });
    }

    private static void menuItem(String menu, String item) throws Exception
    {
        // Every matching item in the named menu is clicked; the null checks skip separators and
        // missing menus.
        JMenuBar bar = ((JFrame) application.getWindow()).getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
            for (int j = 0; bar.getMenu(i) != null && menu.equals(bar.getMenu(i).getText()) && j < bar.getMenu(i).getItemCount(); j++)
                if (bar.getMenu(i).getItem(j) != null && item.equals(bar.getMenu(i).getItem(j).getText()))
                    EventQueue.invokeAndWait(bar.getMenu(i).getItem(j)::doClick);
    }

    /**
     * Searches depth-first in component order; the container itself is not included.
     */
    private static <T> List<T> components(Container container, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents())
        {
            if (type.isInstance(component))
                found.add(type.cast(component));
            if (component instanceof Container)
                found.addAll(components((Container) component, type));
        }
        return found;
    }

    /** The menu bar's menus by their text, with the texts of their items ("-" for a separator). */
    private static Map<String, List<String>> menus(JFrame frame)
    {
        // Invisible items are left out, so the lists show only what a user sees.
        Map<String, List<String>> menus = new LinkedHashMap<>();
        JMenuBar bar = frame.getJMenuBar();
        for (int i = 0; bar != null && i < bar.getMenuCount(); i++)
        {
            JMenu menu = bar.getMenu(i);
            if (menu == null)
                continue;
            List<String> items = new ArrayList<>();
            for (int j = 0; j < menu.getItemCount(); j++)
            {
                JMenuItem item = menu.getItem(j);
                if (item == null)
                    items.add("-");
                else if (item.isVisible())
                    items.add(item.getText());
            }
            menus.put(menu.getText(), items);
        }
        return menus;
    }

    private static <T> T onEventQueue(Callable<T> call) throws Exception
    {
        // The result leaves the event-queue lambda through an AtomicReference. Checked exceptions
        // are wrapped, and invokeAndWait rethrows them as InvocationTargetException.
        AtomicReference<T> result = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try
            {
                result.set(call.call());
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        return result.get();
    }

    /** Waits up to a minute for a non-null answer. */
    private static <T> T until(Callable<T> condition) throws Exception
    {
        // 600 tries with a 100 ms pause each make the minute.
        for (int i = 0; i < 600; i++)
        {
            T value = condition.call();
            if (value != null)
                return value;
            Thread.sleep(100);
        }
        // fail throws, so its generic return value is never actually produced.
        return fail("the window did not get there in time");
    }
}
