/*
 * Drives the real application window with a Robot and with Swing calls from the test thread,
 * sharing one started frame, its view director and the Robot across all tests. Most tests make a
 * view through File > New, act through menu items, palette buttons, mouse drags or actuators run
 * on the event thread, and then poll with until for the effect, since the window reacts
 * asynchronously. Views a test makes stay open unless that test closes them, so each test works
 * through the view it made or the active view. Two tests exit the program in a child JVM that runs
 * main, and the last-ordered test opens a database system in this JVM.
 */
package com.callazo.green.builder.userinterface.graphical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.addonsupport.web.auth.CreateOperatorFromIdentity;
import com.callazo.green.addonsupport.web.auth.FederatedIdentity;
import com.callazo.green.builder.userinterface.graphical.system.SystemWindow;
import com.callazo.green.builder.userinterface.graphical.system.actions.SetExpressionPopupAction;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTree;
import com.callazo.green.builder.userinterface.graphical.tools.EntityPropertiesWindow;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.Operator;
import com.callazo.green.builder.common.BuilderUtilities.ReferenceNameChoice;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.AddGraphicControlActuator;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.builder.foundation.actuators.ChangeViewPropertiesActuator;
import com.callazo.green.builder.foundation.actuators.control.DroplistControlActuator;
import com.callazo.green.builder.foundation.actuators.control.GqlExpressionActuator;
import com.callazo.green.builder.foundation.entities.controls.graphic.DroplistControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.TrendGraphControl;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.NumberControl;
import com.callazo.green.builder.foundation.entities.controls.graphic.drawing.RectangleDrawingControl;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.bacview.BacviewView2;
import com.callazo.green.builder.userinterface.graphical.association.EditLabelStyleDialog;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.common.LicensedState;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.EquipmentTouchViewAdapter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The graphics builder's window, started as the launch file starts it, behind the licence check
 * and on a display: the user makes a view, draws a control with the palette and drags it with the
 * mouse, saves, closes and opens the view again, edits a link and a label style; the actions are
 * enabled to fit the open view and the selection; a rectangle is drawn and edited with the drawing
 * tools; touch views and BACviews bring their own menus and pop-up menus; a changed view is closed
 * (and the program exited) without saving; trends, editable droplists and BACview controls are added;
 * Set Path and Find and Replace show in the control properties window; the background colour shows;
 * a refused touch view save leaves no file.
 * Needs a display (DISPLAY, e.g. an Xvfb); java.awt.headless is set to false here, before AWT loads.
 * The preferences start fresh, as a new user's.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApplicationWindowTest
{
    static
    {
        System.setProperty("java.awt.headless", "false");
    }

    /**
     * One temporary folder serves the whole class; main points it at the child's own folder, so a
     * child's preferences and files stay apart from the parent's.
     */
    @TempDir
    static Path temp;
    /**
     * The main frame, its view director and the Robot are looked up once and shared by every test
     * and helper.
     */
    private static JFrame frame;
    private static ViewDirector viewDirector;
    private static Robot robot;

    @BeforeAll
    static void startTheWindow() throws Exception
    {
        // Preferences are kept under the temporary folder, so each run, and each child JVM with
        // its own folder, starts with none stored.
        System.setProperty("java.util.prefs.userRoot", temp.resolve("prefs").toString());
        // user.dir is set to the install folder, so paths the application resolves against the
        // working directory land there.
        System.setProperty("user.dir", new File("install").getAbsolutePath());
        LicensedState.begin("WC", "VB", "8.0");
        // Application.main runs on the event thread, and invokeAndWait returns once it has
        // finished; the frame is then the first visible one.
        EventQueue.invokeAndWait(() -> Application.main(new String[0]));
        frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(Frame::isVisible).findFirst().orElseThrow();
        viewDirector = Foundation.springContext.getBean("ViewDirector", ViewDirector.class);
        robot = new Robot();
        // A 30 ms pause after each Robot event gives the window time to react between presses,
        // moves and releases.
        robot.setAutoDelay(30);
    }

    /** Runs first, while no view is open. */
    @Test
    @Order(1)
    void actionsAreEnabledToFitTheViewAndSelection() throws Exception
    {
        // the tool boxes still build in the background: nothing may throw on the event thread
        // meanwhile, and nothing else may paint or lay out the shown windows
        List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Exceptions that reach no handler on any thread, including the event thread, are
        // collected rather than only printed, so the test can assert there were none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        List<String> offTheEventThread = new java.util.concurrent.CopyOnWriteArrayList<>();
        // This repaint manager records the class of each showing component that is asked to
        // repaint from a thread other than the event thread, then repaints as usual.
        javax.swing.RepaintManager.setCurrentManager(new javax.swing.RepaintManager()
        {
            @Override
            public void addDirtyRegion(JComponent component, int x, int y, int width, int height)
            {
                if (!EventQueue.isDispatchThread() && component.isShowing())
                    offTheEventThread.add(component.getClass().getName());
                super.addDirtyRegion(component, x, y, width, height);
            }
        });
        // With no view open, both the save action and the alignment action must be disabled.
        assertNull(viewDirector.getActiveView());
        assertFalse(item("SaveViewAction").isEnabled());
        assertFalse(item("AlignLeftAction").isEnabled());

        View view = newView();
        Control left = addNumber(view, new Point(40, 40));
        Control right = addNumber(view, new Point(160, 100));
        // Both controls are selected on the event thread; alignment works on this selection.
        EventQueue.invokeAndWait(() -> view.selectControls(List.of(left, right), false));
        assertTrue(item("SaveViewAction").isEnabled());
        assertTrue(item("AlignLeftAction").isEnabled());
        menu("AlignLeftAction");
        // Align left moves the right control to the left one's x. until turns the wait into a
        // value by returning null until the two x values agree.
        assertEquals(left.getLocation().x, (int) until(() -> right.getLocation().x == left.getLocation().x ? right.getLocation().x : null));
        // Clearing the handler on the event thread lets every event queued before it run first, so
        // errors those events raise are still collected.
        EventQueue.invokeAndWait(() -> Thread.setDefaultUncaughtExceptionHandler(null));
        assertEquals(List.of(), thrown);
        assertEquals(List.of(), offTheEventThread);
    }

    @Test
    void drawARectangleAndEditIt() throws Exception
    {
        View view = newView();
        // The rectangle tool's button may sit on an unselected tab; showingButton brings that tab
        // forward, and until retries until the button shows.
        AbstractButton rectangle = until(() -> showingButton(action("RectangleDrawingAction")));
        EventQueue.invokeAndWait(rectangle::doClick);
        JComponent surface = (JComponent) find(frame, JScrollPane.class, s -> true).getViewport().getView();
        Point origin = onScreen(surface, view);
        // A drag from 60,60 on the page by 100 across and 60 down draws the rectangle; its bounds
        // are then checked with slack, at least 90 by 50.
        mouse(origin.x + 60, origin.y + 60, 100, 60);
        RectangleDrawingControl drawn = (RectangleDrawingControl) until(() -> view.getControls().stream()
                .filter(c -> c instanceof RectangleDrawingControl).findFirst().orElse(null));
        // A copy is taken, so the values compared after the edit are those from before it.
        Rectangle bounds = new Rectangle(drawn.getBounds());
        assertTrue(bounds.width >= 90 && bounds.height >= 50, bounds.toString());

        // the edit-drawing tool: the lower right corner is dragged further out
        EventQueue.invokeAndWait(() -> view.selectControl(drawn, false));
        AbstractButton edit = until(() -> showingButton(action("EditDrawingAction")));
        EventQueue.invokeAndWait(edit::doClick);
        // The press lands on the last pixel inside the lower right corner, bounds.x + width - 1,
        // and the drag moves that corner 40 right and 30 down.
        mouse(origin.x + bounds.x + bounds.width - 1, origin.y + bounds.y + bounds.height - 1, 40, 30);
        // A plain click far from the shape, with no drag, follows the edit before the new bounds
        // are read.
        mouse(origin.x + 400, origin.y + 300, 0, 0);
        // Waits until the first control is wider than before. Only the lower right corner was
        // dragged, so the left edge must stay put and the height must grow.
        Rectangle edited = until(() -> view.getControls().get(0).getBounds().width > bounds.width ? view.getControls().get(0).getBounds() : null);
        assertEquals(bounds.x, edited.x);
        assertTrue(edited.height > bounds.height, edited.toString());
    }

    @Test
    void eachViewTypeHasItsMenusAndPopUp() throws Exception
    {
        View touch = newView(EquipmentTouchViewAdapter.class);
        assertTrue(touch instanceof EquipmentTouchViewAdapter);
        // The menu bar is rebuilt for each active view type: a touch view's bar has the Unify
        // Width item, while a BACview's has Set Object Name and no Unify Width.
        until(() -> find(frame.getJMenuBar(), AbstractButton.class, action("UnifyWidthAction")));
        assertTrue(rightClickShowsPopUp(touch));

        View bacview = newView(BacviewView2.class);
        until(() -> find(frame.getJMenuBar(), AbstractButton.class, action("SetObjectNameAction")));
        assertNull(find(frame.getJMenuBar(), AbstractButton.class, action("UnifyWidthAction")));
        assertTrue(rightClickShowsPopUp(bacview));
    }

    @Test
    void drawMoveSaveAndReopenAView() throws Exception
    {
        View view = newView();
        assertTrue(view instanceof GraphicView);

        // the tool box loads in the background; its palette offers the controls by name
        AbstractButton number = until(() -> showingButton(b -> "Number".equals(b.getText())));
        // waitForIdle lets pending events settle before the palette button is pressed, and again
        // before the surface's screen position is read.
        robot.waitForIdle();
        EventQueue.invokeAndWait(number::doClick);
        JComponent surface = (JComponent) find(frame, JScrollPane.class, s -> true).getViewport().getView();
        robot.waitForIdle();
        Point origin = onScreen(surface, view);
        // A press and release at 100,100 on the page with no drag places the chosen Number control
        // there, so its bounds must contain that point.
        mouse(origin.x + 100, origin.y + 100, 0, 0);
        Control control = until(() -> view.getControls().isEmpty() ? null : view.getControls().get(0));
        assertTrue(control instanceof NumberControl);
        Rectangle drawn = new Rectangle(control.getBounds());
        assertTrue(drawn.contains(100, 100), drawn.toString());
        // Dragging from the same point inside the control by 50 across and 40 down moves it; until
        // returns the control's location only once it differs from where it was drawn.
        mouse(origin.x + 100, origin.y + 100, 50, 40);
        assertEquals(new Point(drawn.x + 50, drawn.y + 40), until(() -> {
            Point now = view.getControls().get(0).getLocation();
            return now.equals(drawn.getLocation()) ? null : now;
        }));

        File file = temp.resolve("ahu.view").toFile();
        menu("SaveViewAction");
        // The save opens a file chooser as a modal dialog; the test then waits until the file
        // exists and the view is no longer marked modified.
        choose(modal(), file);
        until(() -> file.exists() && !view.isModified() ? file : null);
        // invokeAndWait is usable here because the just-saved view closes without a question, so
        // the click does not block on a modal dialog; once the click returns, the view must be
        // gone.
        EventQueue.invokeAndWait(() -> find(frame.getJMenuBar(), AbstractButton.class, action("CloseViewAction")).doClick());
        assertFalse(Arrays.asList(viewDirector.getAllViews()).contains(view));
        menu("OpenViewAction");
        choose(modal(), file);
        // getView(file) stays null until the view read from that file is open.
        View reopened = until(() -> viewDirector.getView(file));
        assertEquals(reopened, viewDirector.getActiveView());

        assertEquals(1, reopened.getControls().size());
        Rectangle moved = new Rectangle(reopened.getControls().get(0).getBounds());
        assertEquals(new Point(drawn.x + 50, drawn.y + 40), moved.getLocation());
        // the drawing surface paints the reopened view: the control's place is not blank (the view's background)
        Point page = reopened.getOriginOffset();
        // The control's place on the surface is the page origin offset plus its bounds, e.g. an
        // offset of 20,20 and a control at 150,140 give 170,160.
        Rectangle place = new Rectangle(page.x + moved.x, page.y + moved.y, moved.width, moved.height);
        // Waits until the surface is large enough to hold that place, so every pixel read below
        // lies inside the painted image.
        until(() -> surface.getWidth() >= place.x + place.width && surface.getHeight() >= place.y + place.height ? true : null);
        BufferedImage painted = new BufferedImage(surface.getWidth(), surface.getHeight(), BufferedImage.TYPE_INT_RGB);
        // The surface paints into an image on the event thread; any pixel in the control's place
        // that differs from the view's background shows the control was drawn.
        EventQueue.invokeAndWait(() -> surface.paint(painted.createGraphics()));
        assertTrue(hasInk(painted, place, reopened.getBackgroundColor()));
    }

    @Test
    void editLinkListsItsActions() throws Exception
    {
        View view = newView();
        ActuatorsDirector actuators = Foundation.springContext.getBean("ActuatorsDirector", ActuatorsDirector.class);
        // The actuator adds a Number control at 40,40, with the same start and end point so no
        // size is dragged, and the view selects it, so Edit Link acts on it.
        EventQueue.invokeAndWait(() -> view.selectControl(((AddGraphicControlActuator) actuators.getActuator(AddGraphicControlActuator.class))
                .add(NumberControl.class, view, new Point(40, 40), new Point(40, 40), this), false));

        menu("EditLinkAction");
        JDialog editLink = modal();
        // The action list is the combo box whose first item is a reference name choice; any other
        // combo boxes in the dialog are passed over.
        JComboBox<?> actions = find(editLink, JComboBox.class, box -> box.getItemCount() > 0 && box.getItemAt(0) instanceof ReferenceNameChoice);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < actions.getItemCount(); i++)
            names.add(actions.getItemAt(i).toString());
        // Cancel is pressed before the assertion, so the dialog closes even when the names differ.
        click(editLink, "Cancel");

        assertEquals(List.of("Status", "Reports"), names);
    }

    @Test
    void labelStyleListsFontSizesAndColours() throws Exception
    {
        LanguageInfo languageInfo = new InternationalizationLord().getCurrentApplicationLanguageInfo();
        // A proxy answers getViewDirector with the window's view director and returns null for
        // every other method, so the dialog can be built without the rest of its user interface.
        NodeImageAssociationUI ui = (NodeImageAssociationUI) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {NodeImageAssociationUI.class},
                (proxy, method, args) -> method.getName().equals("getViewDirector") ? viewDirector : null);
        // invokeLater is used instead of invokeAndWait because showing the dialog blocks until it
        // closes, and the test thread must stay free to find it and press Cancel.
        EventQueue.invokeLater(() -> new EditLabelStyleDialog(ui, languageInfo, null, new ImageAssociationOverlord(null, null, languageInfo), null)
                .show(new JDialog(frame)));
        JDialog style = modal();
        JComboBox<?> sizes = find(style, JComboBox.class, box -> true);
        List<Object> sizeChoices = new ArrayList<>();
        for (int i = 0; i < sizes.getItemCount(); i++)
            sizeChoices.add(sizes.getItemAt(i));
        List<Color> colours = new ArrayList<>();
        // Colour choices are found by their button class's simple name and recorded by background
        // colour, in container order; Cancel again comes before the assertions.
        collect(style, AbstractButton.class, b -> b.getClass().getSimpleName().equals("ColorChoiceButton"), b -> colours.add(b.getBackground()));
        click(style, "Cancel");

        assertEquals(List.of(8, 10, 12, 14, 18), sizeChoices);
        assertEquals(12, colours.size());
        assertEquals(Color.BLACK, colours.get(0));
    }

    @Test
    void closeAChangedViewAnsweringNo() throws Exception
    {
        View view = newView();
        addNumber(view, new Point(40, 40));
        // Adding a control marks the view modified, so closing it asks whether to save.
        assertTrue(view.isModified());
        menu("CloseViewAction");
        JDialog ask = modal();
        // The question names the view; it is found as a label whose text contains the view's name.
        assertTrue(find(ask, javax.swing.JLabel.class, l -> String.valueOf(l.getText()).contains(view.getName())) != null);
        // No closes the view without saving, and the wait ends once the director no longer lists
        // the view.
        click(ask, "No");
        until(() -> Arrays.asList(viewDirector.getAllViews()).contains(view) ? null : true);
    }

    /**
     * Exit with a changed view, answering No to saving it: the program ends with its exit code.
     * System.exit ends the JVM, so the window runs in a child JVM (see {@link #main}).
     */
    @Test
    void exitWithAChangedViewAnsweringNo() throws Exception
    {
        // There are no extra arguments, so the child skips the BACview switch and the properties
        // window bounds.
        exitInAChild("child");
    }

    /**
     * The control properties window's place and size, set before File > Exit, are stored for the
     * next start (the child first switches views while the graphic tool box loads, see {@link #main}).
     */
    @Test
    void exitStoresThePropertiesWindowsPlace() throws Exception
    {
        exitInAChild("moved", "321,123,400,300");
        // The child's preferences live under moved/prefs, because startTheWindow points userRoot
        // at the child's folder. The file-based store keeps each package's node as prefs.xml below
        // .java/.userPrefs, one directory per part of the package name.
        String stored = java.nio.file.Files.readString(temp.resolve("moved/prefs/.java/.userPrefs")
                .resolve(EntityPropertiesWindow.class.getPackageName().replace('.', '/')).resolve("prefs.xml"));
        // Each of the four bounds given to the child, 321,123,400,300, must appear as an entry
        // whose key starts with component properties window.
        for (String entry : List.of("x\" value=\"321", "y\" value=\"123", "width\" value=\"400", "height\" value=\"300"))
            assertTrue(stored.contains("\"component properties window " + entry + "\""), stored);
    }

    /** Runs {@link #main} in a child JVM with the given arguments (its folder under the temporary one first) and expects exit code 100. */
    private static void exitInAChild(String folder, String... more) throws Exception
    {
        // Class path entries are gathered from every URL class loader up the chain and then from
        // java.class.path. The linked set keeps them in their first order and drops duplicates, so
        // the child sees the same classes as this JVM.
        java.util.Set<String> classPath = new java.util.LinkedHashSet<>();
        for (ClassLoader loader = ApplicationWindowTest.class.getClassLoader(); loader != null; loader = loader.getParent())
            if (loader instanceof java.net.URLClassLoader)
                for (java.net.URL url : ((java.net.URLClassLoader) loader).getURLs())
                    classPath.add(new File(url.toURI()).getAbsolutePath());
        classPath.addAll(Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
        // The child's output and errors go to folder.log, which becomes the failure message when
        // the exit code is not 100.
        File log = temp.resolve(folder + ".log").toFile();
        // The child runs this class's main with headless off and the same program data folder, or
        // a folder under the temporary one when none is set. Its first argument is its own folder,
        // and the caller's extra arguments follow.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.awt.headless=false",
                "-Dcjprogramdata.dir=" + System.getProperty("cjprogramdata.dir", temp.resolve("programdata").toString()),
                "-cp", String.join(File.pathSeparator, classPath), ApplicationWindowTest.class.getName(), temp.resolve(folder).toString()));
        command.addAll(Arrays.asList(more));
        Process child = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // The child gets 120 seconds to end; waitFor returns false if it is still running after
        // that.
        assertTrue(child.waitFor(120, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(100, child.exitValue(), java.nio.file.Files.readString(log.toPath()));
    }

    /**
     * The child JVM of {@link #exitInAChild}: File > Exit on a changed view, No to saving. With a
     * second argument x,y,width,height a BACview is first made active while the graphic tool box is
     * still built in the background (its palette must come all the same), and the control
     * properties window is given those bounds before the exit.
     */
    public static void main(String[] args) throws Exception
    {
        // The temporary folder becomes the child's own folder, so startTheWindow below puts the
        // preferences there.
        temp = java.nio.file.Files.createDirectories(Path.of(args[0]));
        startTheWindow();
        ViewLibrarian views = Foundation.springContext.getBean("ViewLibrarian", ViewLibrarian.class);
        if (args.length > 1)
            EventQueue.invokeAndWait(() -> {
                for (Class<? extends View> type : List.of(GraphicView.class, BacviewView2.class))
                {
                    View view = views.getViewInstance(type);
                    viewDirector.addView(view);
                    viewDirector.changeActiveView(view);
                }
            });
        // A new graphic view with one Number control is changed, so the exit asks whether to save
        // it.
        addNumber(newView(), new Point(40, 40));
        // the tool box has loaded
        until(() -> showingButton(b -> "Number".equals(b.getText())));
        if (args.length > 1)
        {
            // The second argument is split into four integers, e.g. 321,123,400,300 gives x 321, y
            // 123, width 400 and height 300.
            int[] b = Arrays.stream(args[1].split(",")).mapToInt(Integer::parseInt).toArray();
            Window properties = Arrays.stream(Window.getWindows()).filter(w -> w instanceof EntityPropertiesWindow).findFirst().orElseThrow();
            EventQueue.invokeAndWait(() -> properties.setBounds(b[0], b[1], b[2], b[3]));
        }
        // Exit brings up the save question; answering No lets the program end with its own exit
        // code.
        menu("ExitApplicationAction");
        click(modal(), "No");
        // If the program has not ended within 30 seconds, the child exits with 1, and the parent's
        // check for 100 reports that as a failure along with the log.
        Thread.sleep(30000);
        System.exit(1);
    }

    @Test
    void addATrendAndAnEditableDroplist() throws Exception
    {
        View view = newView();
        ActuatorsDirector actuators = Foundation.springContext.getBean("ActuatorsDirector", ActuatorsDirector.class);
        AddGraphicControlActuator add = (AddGraphicControlActuator) actuators.getActuator(AddGraphicControlActuator.class);
        Control[] added = new Control[2];
        EventQueue.invokeAndWait(() -> {
            // Both controls are added, and the droplist made editable, in a single event; equal
            // start and end points mean no size is dragged.
            added[0] = add.add(TrendGraphControl.class, view, new Point(20, 20), new Point(20, 20), this);
            added[1] = add.add(DroplistControl.class, view, new Point(20, 260), new Point(20, 260), this);
            ((DroplistControlActuator) actuators.getActuator(DroplistControl.class)).setEditable(true, (DroplistControl) added[1], this, view);
        });
        // The view lists its controls in the order they were added.
        assertEquals(List.of(added[0], added[1]), view.getControls());
        assertTrue(((DroplistControl) added[1]).isEditable());
        JComponent surface = (JComponent) find(frame, JScrollPane.class, s -> true).getViewport().getView();
        BufferedImage painted = new BufferedImage(surface.getWidth(), surface.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Painting runs on the event thread, and invokeAndWait rethrows anything the paint throws,
        // so the test fails if the trend or the editable droplist cannot be drawn.
        EventQueue.invokeAndWait(() -> surface.paint(painted.createGraphics()));
    }

    @Test
    void addAControlToABacview() throws Exception
    {
        View bacview = newView(BacviewView2.class);
        AbstractButton number = until(() -> showingButton(b -> "Number".equals(b.getText())));
        robot.waitForIdle();
        EventQueue.invokeAndWait(number::doClick);
        JComponent surface = (JComponent) find(frame, JScrollPane.class, s -> true).getViewport().getView();
        robot.waitForIdle();
        Point origin = onScreen(surface, bacview);
        // A BACview draws its active screen at an offset within the page; the click lands 5 pixels
        // inside that screen.
        Point screen = ((com.callazo.green.builder.foundation.view.bacview.BacviewView) bacview).getScreenOffset();
        mouse(origin.x + screen.x + 5, origin.y + screen.y + 5, 0, 0);
        // The new control is looked for in the active screen's control list, and until waits while
        // that list is empty.
        assertTrue(until(() -> {
            List<?> controls = ((com.callazo.green.builder.foundation.view.bacview.BacviewView) bacview).getActiveScreen().getControlsInScreen();
            return controls.isEmpty() ? null : controls.get(0);
        }) instanceof Control);
    }

    @Test
    void findAndReplaceThenSwitchViewsAndAddAControl() throws Exception
    {
        View view = newView();
        // the tool box has loaded
        until(() -> showingButton(b -> "Number".equals(b.getText())));
        Control number = addNumber(view, new Point(40, 40));
        ActuatorsDirector actuators = Foundation.springContext.getBean("ActuatorsDirector", ActuatorsDirector.class);
        // The Number control's expression is set through its actuator; its microblock path then
        // holds the text that is searched for below.
        EventQueue.invokeAndWait(() -> ((GqlExpressionActuator) actuators.getActuator(NumberControl.class)).setExpression("#ahu_1/rat", number, this, view));
        menu("FindReplaceAction");
        JDialog dialog = until(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing()
                && "Find and Replace".equals(((JDialog) w).getTitle())).map(w -> (JDialog) w).findFirst().orElse(null));
        // The dialog's combo boxes are gathered in container order: the first takes the text to
        // find and the second its replacement.
        List<JComboBox> boxes = new ArrayList<>();
        collect(dialog, JComboBox.class, box -> true, boxes::add);
        EventQueue.invokeAndWait(() -> boxes.get(0).setSelectedItem("ahu_1"));
        click(dialog, "Find");
        // The search has finished once the status label reports one item, the control set above.
        until(() -> find(dialog, javax.swing.JLabel.class, l -> String.valueOf(l.getText()).startsWith("Search complete: 1 item")));
        EventQueue.invokeAndWait(() -> boxes.get(1).setSelectedItem("ahu_2"));
        click(dialog, "Replace");
        // Replace turns ahu_1 into ahu_2 in the path; until waits while the old path remains.
        assertEquals("#ahu_2/rat", until(() -> "#ahu_1/rat".equals(number.getMicroblockPath()) ? null : number.getMicroblockPath()));

        // With the dialog still open, a second view is made and a control is placed on it from the
        // palette; the dialog is closed only at the end.
        View next = newView();
        AbstractButton palette = until(() -> showingButton(b -> "Number".equals(b.getText())));
        robot.waitForIdle();
        EventQueue.invokeAndWait(palette::doClick);
        JComponent surface = (JComponent) find(frame, JScrollPane.class, s -> true).getViewport().getView();
        robot.waitForIdle();
        Point origin = onScreen(surface, next);
        mouse(origin.x + 60, origin.y + 60, 0, 0);
        assertTrue(until(() -> next.getControls().isEmpty() ? null : next.getControls().get(0)) instanceof NumberControl);
        click(dialog, "Close");
    }

    @Test
    void aViewsBackgroundColourShowsOnTheCanvas() throws Exception
    {
        View view = newView();
        ActuatorsDirector actuators = Foundation.springContext.getBean("ActuatorsDirector", ActuatorsDirector.class);
        EventQueue.invokeAndWait(() -> ((ChangeViewPropertiesActuator) actuators.getActuator(ChangeViewPropertiesActuator.class))
                .changeBackgroundColor(view, new Color(0x336699)));
        JComponent surface = (JComponent) find(frame, JScrollPane.class, s -> true).getViewport().getView();
        BufferedImage painted = new BufferedImage(surface.getWidth(), surface.getHeight(), BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> surface.paint(painted.createGraphics()));
        Point page = view.getOriginOffset();
        // The pixel 30,30 into the page must be exactly the chosen colour; only the low 24 bits
        // are compared.
        assertEquals(0x336699, painted.getRGB(page.x + 30, page.y + 30) & 0xFFFFFF);
    }

    /** A new user's view with a rectangle and a trend: Save As, Close and Open bring both back. */
    @Test
    void saveAsCloseAndOpenANewUsersView() throws Exception
    {
        View view = newView();
        AbstractButton rectangle = until(() -> showingButton(action("RectangleDrawingAction")));
        EventQueue.invokeAndWait(rectangle::doClick);
        Point origin = onScreen((JComponent) find(frame, JScrollPane.class, s -> true).getViewport().getView(), view);
        // A drag of 100 by 60 from 20,20 draws the rectangle; the actuator then adds the trend at
        // 160,20.
        mouse(origin.x + 20, origin.y + 20, 100, 60);
        until(() -> view.getControls().isEmpty() ? null : true);
        AddGraphicControlActuator add = (AddGraphicControlActuator) Foundation.springContext.getBean("ActuatorsDirector", ActuatorsDirector.class)
                .getActuator(AddGraphicControlActuator.class);
        EventQueue.invokeAndWait(() -> add.add(TrendGraphControl.class, view, new Point(160, 20), new Point(160, 20), this));
        File file = temp.resolve("pump_room.view").toFile();
        menu("SaveViewAsAction");
        choose(modal(), file);
        until(() -> file.exists() && !view.isModified() ? file : null);
        // The view was just saved, so closing it asks nothing, and the wait ends once the director
        // drops it.
        menu("CloseViewAction");
        until(() -> Arrays.asList(viewDirector.getAllViews()).contains(view) ? null : true);
        menu("OpenViewAction");
        choose(modal(), file);
        View reopened = until(() -> viewDirector.getView(file));
        // The reopened view must hold a rectangle and a trend, in that order.
        assertEquals(List.of(RectangleDrawingControl.class, TrendGraphControl.class), reopened.getControls().stream().map(Object::getClass).toList());
    }

    /** The same view with permissions chosen cannot be saved in this build: refused, no file left. */
    @Test
    void aViewWithPermissionsIsRefused() throws Exception
    {
        View view = newView();
        addNumber(view, new Point(40, 40));
        // The flag is set on this view only; the menu save then acts on it as the active view.
        com.callazo.green.builder.foundation.actuators.FilePermissionsActuator.setEncryptedFileFormat(view, true);
        saveIsRefused("protected.view");
        // A refused save leaves the view marked modified.
        assertTrue(view.isModified());
    }

    /** File > Save to the temporary folder: refused with a message, and no file of that name is left. */
    private static void saveIsRefused(String name) throws Exception
    {
        menu("SaveViewAction");
        choose(modal(), temp.resolve(name).toFile());
        // The chooser's dialog may still be the modal one for a moment, so until waits until the
        // modal dialog shown is titled Cannot Save.
        JDialog refusal = until(() -> "Cannot Save".equals(modal().getTitle()) ? modal() : null);
        assertNotNull(find(refusal, javax.swing.JLabel.class, l -> "The view could not be saved.".equals(l.getText())));
        click(refusal, "OK");
        // Any name in the temporary folder that begins with the requested one counts, so a
        // leftover file with that prefix fails the check too.
        assertEquals(List.of(), Arrays.stream(temp.toFile().list()).filter(n -> n.startsWith(name)).toList());
    }

    @Test
    void aRefusedTouchViewSaveLeavesNoFileAndTheViewUnsaved() throws Exception
    {
        View touch = newView(EquipmentTouchViewAdapter.class);
        saveIsRefused("refused.touch");
        // After the refusal the touch view has no name and no file, as if it had never been saved.
        assertFalse(touch.isNamedView());
        assertNull(touch.getFile());
    }

    @Test
    void switchViewsAfterAControlIsAddedToATouchView() throws Exception
    {
        List<Throwable> thrown = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Uncaught exceptions are collected again, as in the first test, so any error during the
        // view switches fails the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        View touch = newView(EquipmentTouchViewAdapter.class);
        // The touch tool box's palette button is found by its action class and pressed once it
        // shows.
        AbstractButton first = until(() -> showingButton(action("ComponentButtonPressed")));
        robot.waitForIdle();
        EventQueue.invokeAndWait(first::doClick);
        JComponent surface = (JComponent) find(frame, JScrollPane.class, s -> true).getViewport().getView();
        Point origin = onScreen(surface, touch);
        mouse(origin.x + 100, origin.y + 100, 0, 0);
        until(() -> touch.getControls().isEmpty() ? null : true);
        View graphic = newView();
        View bacview = newView(BacviewView2.class);
        ActuatorsDirector actuators = Foundation.springContext.getBean("ActuatorsDirector", ActuatorsDirector.class);
        // Changing the BACview's background marks it modified, so closing it below asks whether to
        // save.
        EventQueue.invokeAndWait(() -> ((ChangeViewPropertiesActuator) actuators.getActuator(ChangeViewPropertiesActuator.class))
                .changeBackgroundColor(bacview, Color.GRAY));
        // Each view is made active in turn on the event thread, and then the graphic view once
        // more.
        for (View view : List.of(touch, graphic, bacview))
            EventQueue.invokeAndWait(() -> viewDirector.changeActiveView(view));
        EventQueue.invokeAndWait(() -> viewDirector.changeActiveView(graphic));
        // The menu bar now fits the graphic view: it has the BACview import item and no touch view
        // upgrade item.
        until(() -> find(frame.getJMenuBar(), AbstractButton.class, action("ImportBacviewHtmlAction")));
        assertNull(find(frame.getJMenuBar(), AbstractButton.class, action("TouchView4To5InchUpgradeAction")));
        EventQueue.invokeAndWait(() -> viewDirector.changeActiveView(bacview));
        assertTrue(bacview.isModified());
        menu("CloseViewAction");
        click(modal(), "No");
        until(() -> Arrays.asList(viewDirector.getAllViews()).contains(bacview) ? null : true);
        assertEquals(List.of(), thrown);
    }

    /**
     * Runs last: it opens a Derby system of its own in this JVM. Set Path in the system window
     * writes the chosen node's path into the selected control; the control properties window
     * shows it and keeps it when another control is selected.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void setAPathWithSetPathAndSeeItInThePropertiesWindow() throws Exception
    {
        // A database system named vbwindow is created and opened in this JVM before any operator
        // or node is written to it.
        CoreTestSystems.enter();
        File system = CoreTestSystems.create("vbwindow");
        CoreDatabaseServer.open("vbwindow", false, true, CoreDatabaseServer.TOOLS_MODE);
        // An administrator operator is made from a federated identity; its password is set in the
        // session below, so the system window's login can use it.
        new CreateOperatorFromIdentity().create(new FederatedIdentity() {
            public String getLoginId() { return "alice"; }
            public String getDisplayName() { return "Alice"; }
            public String getSubjectId() { return "alice"; }
            public java.util.Set<String> getRoles() { return java.util.Set.of("administrator"); }
        });
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            Operator.getOperatorNode(cs, "alice").getExpectedChild("password").setValueString("Graphics-1");
            // an equipment is stored with its control program (it is a delta master of its definition)
            cs.getExpectedNode("/trees/geographic").createChild((short) 9, "floor1").createChild((short) 207, "ahu1").setAttribute(CoreNode.DEFINITION,
                    CoreTestSystems.controlProgram(cs, "ahu").getPath());
            // The commit stores the password and the new nodes before the system window reads
            // them.
            cs.commit();
        }

        View view = newView();
        Control first = addNumber(view, new Point(40, 40));
        Control second = addNumber(view, new Point(160, 100));
        // Set Path writes into the selected control, so the first Number control is selected
        // before the system window opens.
        EventQueue.invokeAndWait(() -> view.selectControl(first, false));
        menu("ToggleSystemWindowAction");
        SystemWindow systemWindow = (SystemWindow) until(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof SystemWindow && w.isShowing()).findFirst().orElse(null));
        javax.swing.JTextField folder = until(() -> find(systemWindow, javax.swing.JTextField.class, javax.swing.JTextField::isShowing));
        // The first page asks for the system folder and the next for operator and password; the
        // geographic tree appears after the second Next.
        EventQueue.invokeAndWait(() -> folder.setText(system.getPath()));
        click(systemWindow, "Next");
        javax.swing.JPasswordField password = until(() -> find(systemWindow, javax.swing.JPasswordField.class, Component::isShowing));
        EventQueue.invokeAndWait(() -> {
            find(systemWindow, JComboBox.class, Component::isShowing).setSelectedItem("alice");
            password.setText("Graphics-1");
        });
        click(systemWindow, "Next");
        // Waits for a showing system tree that has a root and already knows the ahu1 node.
        SystemTree geographic = until(() -> find(systemWindow, SystemTree.class, t -> t.isShowing() && t.getTree().getModel().getRoot() != null
                && t.getCoreNode("/trees/geographic/floor1/ahu1") != null));
        CoreNode ahu = geographic.getCoreNode("/trees/geographic/floor1/ahu1");
        EventQueue.invokeAndWait(() -> geographic.selectNode(geographic.getSystemTreeNode(ahu)));
        // The Set Path pop-up action runs directly, with no event, on the selected tree node, as a
        // menu choice would run it.
        EventQueue.invokeAndWait(() -> systemWindow.getTreeActionsDirector().getPopupAction(SetExpressionPopupAction.class).actionPerformed(null));
        assertEquals(ahu.getFullPath(), first.getMicroblockPath());

        // Selecting the other control and then this one again must leave the path in place, and
        // the properties window must then show the path in a text component.
        EventQueue.invokeAndWait(() -> view.selectControl(second, false));
        EventQueue.invokeAndWait(() -> view.selectControl(first, false));
        assertEquals(ahu.getFullPath(), first.getMicroblockPath());
        Window properties = Arrays.stream(Window.getWindows()).filter(w -> w instanceof EntityPropertiesWindow).findFirst().orElseThrow();
        until(() -> find(properties, javax.swing.text.JTextComponent.class, t -> ahu.getFullPath().equals(t.getText())));
    }

    /** Import BACview HTML: the page becomes a BACview with no error box. */
    @Test
    void importABacviewPage() throws Exception
    {
        File page = temp.resolve("ahu.html").toFile();
        java.nio.file.Files.writeString(page.toPath(), """
                <html><body password="1234">
                <a name="home" hotkey="1" access="0"></a>
                <table><tbody>
                <tr><td>AHU 1</td></tr>
                <tr><td>Zone <input name="zone_temp" size="5.1" maxlength="0"></td></tr>
                </tbody></table>
                </body></html>
                """);
        // A view is made first, so the import runs with a view already open.
        newView();
        menu("ImportBacviewHtmlAction");
        choose(modal(), page);
        // The import makes a BACview the active view; until waits for it.
        until(() -> viewDirector.getActiveView() instanceof BacviewView2 ? true : null);
        // no "Import Failed" box follows the import
        robot.waitForIdle();
        // A half-second pause after the queue goes idle gives an error box time to appear before
        // the check that no modal dialog shows.
        Thread.sleep(500);
        assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()));
    }

    /** File > Import: a FrontPage page of a system, with a text, an image and a number, becomes a graphic view. */
    @Test
    void importAFrontPagePage() throws Exception
    {
        // The page and its 4 by 4 image are placed together in a graphics folder under the systems
        // directory, so the page's relative image source ahu.png names that file.
        File graphics = new File(com.callazo.green.common.CJProductDirectories.getSystemsDir(), "imported/graphics");
        graphics.mkdirs();
        javax.imageio.ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(graphics, "ahu.png"));
        File page = new File(graphics, "ahu1.jsp");
        // The page has a preview section between JSP comments, a header include and a footer
        // include, and three absolutely positioned elements; their left and top become the control
        // locations, and the image's width and height become its size.
        java.nio.file.Files.writeString(page.toPath(), "<% /* only used while editing with FrontPage %>\n<html><body>preview\n<% */ %>\n"
                + "<%@ include file=\"/_common/lvl5/includes/graphics_header.jsp\" %>\n"
                + "<img src=\"ahu.png\" style=\"position:absolute; left:20px; top:30px; width:100px; height:60px\">\n"
                + "<span style=\"position:absolute; left:150px; top:40px\">Supply air</span>\n"
                + "<span style=\"position:absolute; left:150px; top:70px\"><gql:number expr=\"#ahu1/sat\" /></span>\n"
                + "<%@ include file=\"/_common/lvl5/includes/graphics_footer.jsp\" %>\n");
        newView();
        // The views open before the import are remembered, so a view made active during the
        // background tool box load is not taken for the imported one.
        List<View> before = List.of(viewDirector.getAllViews());
        menu("ImportFrontpageJSPAction");
        choose(modal(), page);
        // the tool boxes load in the background and may make an earlier view active for a moment
        View imported = until(() -> !before.contains(viewDirector.getActiveView()) && viewDirector.getActiveView() instanceof GraphicView
                && !viewDirector.getActiveView().getControls().isEmpty() ? viewDirector.getActiveView() : null);
        assertEquals(3, imported.getControls().size());
        Control image = find(imported, com.callazo.green.builder.foundation.entities.controls.graphic.ImageControl.class);
        assertEquals(new Rectangle(20, 30, 100, 60), image.getBounds());
        Control text = find(imported, com.callazo.green.builder.foundation.entities.controls.graphic.InlineTextControl.class);
        assertEquals("Supply air", ((com.callazo.green.builder.foundation.entities.controls.graphic.InlineTextControl) text).getValue());
        assertEquals(new Point(150, 40), text.getLocation());
        NumberControl number = find(imported, NumberControl.class);
        assertEquals("#ahu1/sat", number.getMicroblockPath());
        assertEquals(new Point(150, 70), number.getLocation());
        // the number shows its digits on the drawing surface
        until(() -> viewDirector.getActiveView() == imported ? true : null);
        JComponent surface = (JComponent) find(frame, JScrollPane.class, s -> true).getViewport().getView();
        BufferedImage painted = new BufferedImage(surface.getWidth(), surface.getHeight(), BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> surface.paint(painted.createGraphics()));
        Rectangle shown = number.getBounds();
        shown.translate(imported.getOriginOffset().x, imported.getOriginOffset().y);
        assertTrue(hasInk(painted, shown));
    }

    private static <T> T find(View view, Class<T> type)
    {
        // Returns the first control of the given type; NoSuchElementException fails the test when
        // there is none.
        return view.getControls().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /** File > New, the first view type offered (graphic). */
    private static View newView() throws Exception
    {
        return newView(GraphicView.class);
    }

    /** File > New, the given type chosen in the list of view types. */
    private static View newView(Class<?> type) throws Exception
    {
        // The active view from before the dialog is the mark that shows when the new view has been
        // made.
        View before = viewDirector.getActiveView();
        menu("NewViewAction");
        JDialog dialog = modal();
        JList<?> types = find(dialog, JList.class, l -> true);
        // The list offers the view types in the librarian's order, so the type's index in that
        // order is the row to select.
        int index = Foundation.springContext.getBean("ViewLibrarian", ViewLibrarian.class).getSupportedViewTypes().indexOf(type);
        EventQueue.invokeAndWait(() -> types.setSelectedIndex(index));
        click(dialog, "OK");
        // a touch view's creation editor asks for its screen size next
        return until(() -> {
            // Each try returns the new active view once it differs from before; until then, any
            // other modal dialog, such as a touch view's screen size prompt, is answered with OK.
            if (viewDirector.getActiveView() != before)
                return viewDirector.getActiveView();
            JDialog next = Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal())
                    .map(w -> (JDialog) w).findFirst().orElse(null);
            // The New dialog itself may still be showing on the first tries and is left alone.
            if (next != null && next != dialog)
                click(next, "OK");
            return null;
        });
    }

    /**
     * Right-clicks the view's page (again while its tool box still loads in the background) and
     * reports whether a pop-up menu with items came up.
     */
    private static boolean rightClickShowsPopUp(View view) throws Exception
    {
        JComponent surface = (JComponent) find(frame, JScrollPane.class, s -> true).getViewport().getView();
        Point origin = onScreen(surface, view);
        // Every try brings the frame forward and right-clicks 20,20 into the page again, since a
        // click made while the tool box still loads may bring up no menu.
        javax.swing.JPopupMenu popUp = until(() -> {
            frame.toFront();
            robot.mouseMove(origin.x + 20, origin.y + 20);
            robot.waitForIdle();
            robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
            robot.waitForIdle();
            return Arrays.stream(Window.getWindows()).map(w -> find(w, javax.swing.JPopupMenu.class, Component::isShowing))
                    .filter(p -> p != null).findFirst().orElse(null);
        });
        boolean hasItems = popUp.getComponentCount() > 0;
        // The pop-up is hidden so it does not cover the page for later clicks.
        EventQueue.invokeAndWait(() -> popUp.setVisible(false));
        return hasItems;
    }

    private static Control addNumber(View view, Point at) throws Exception
    {
        ActuatorsDirector actuators = Foundation.springContext.getBean("ActuatorsDirector", ActuatorsDirector.class);
        Control[] added = new Control[1];
        // Adds the control on the event thread with equal start and end points, and hands back the
        // new control through a one-element array, since a lambda cannot assign a local variable.
        EventQueue.invokeAndWait(() -> added[0] = ((AddGraphicControlActuator) actuators.getActuator(AddGraphicControlActuator.class))
                .add(NumberControl.class, view, at, at, ApplicationWindowTest.class));
        return added[0];
    }

    /** The action of the menu bar's item for the given action class. */
    private static javax.swing.Action item(String actionClass)
    {
        AbstractButton item = find(frame.getJMenuBar(), AbstractButton.class, action(actionClass));
        // A missing item fails the test with the action class name as the message.
        assertNotNull(item, actionClass);
        return item.getAction();
    }

    /** The button of a shown window that passes the test, its tab brought to the front. */
    private static AbstractButton showingButton(java.util.function.Predicate<AbstractButton> test) throws Exception
    {
        // Searches only showing windows and takes the first matching button found.
        AbstractButton button = Arrays.stream(Window.getWindows()).filter(Window::isShowing).map(w -> find(w, AbstractButton.class, test))
                .filter(b -> b != null).findFirst().orElse(null);
        if (button != null)
            EventQueue.invokeAndWait(() -> {
                // Walking up from the button, each tabbed pane on the way selects the tab holding
                // it, so a button on a hidden tab becomes visible.
                for (Component c = button; c.getParent() != null; c = c.getParent())
                    if (c.getParent() instanceof javax.swing.JTabbedPane)
                        ((javax.swing.JTabbedPane) c.getParent()).setSelectedComponent(c);
            });
        // Null when no button matches or the button still does not show, which makes until try
        // again.
        return button != null && button.isShowing() ? button : null;
    }

    /** Presses the mouse at a point of the screen, drags it by the given distance in steps and releases it. */
    private static void mouse(int x, int y, int dx, int dy)
    {
        frame.toFront();
        robot.waitForIdle();
        // The pointer goes first to 10 pixels up and left, then to the point, so a move event
        // reaches the target even if the pointer was already there.
        robot.mouseMove(x - 10, y - 10);
        robot.mouseMove(x, y);
        robot.waitForIdle();
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        // The drag moves in ten steps of a tenth each, using integer division: for dx 50 the steps
        // go 5, 10, and so on up to 50, ending exactly at x + dx. With 0 and 0 the press and
        // release make a plain click.
        for (int step = 1; step <= 10; step++)
            robot.mouseMove(x + dx * step / 10, y + dy * step / 10);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }

    /** Where the view's page origin is on the screen. */
    private static Point onScreen(JComponent surface, View view)
    {
        Point origin = surface.getLocationOnScreen();
        // E.g. a surface at 300,200 on screen with a page offset of 20,20 gives 320,220.
        origin.translate(view.getOriginOffset().x, view.getOriginOffset().y);
        return origin;
    }

    private static boolean hasInk(BufferedImage image, Rectangle area)
    {
        // Checks against white, the background used when no colour is given.
        return hasInk(image, area, Color.WHITE);
    }

    /** Whether a pixel of the area differs from the background colour. */
    private static boolean hasInk(BufferedImage image, Rectangle area, Color background)
    {
        // Only the low 24 bits are compared, so alpha differences never count as ink; an empty
        // area returns false.
        for (int x = area.x; x < area.x + area.width; x++)
            for (int y = area.y; y < area.y + area.height; y++)
                if ((image.getRGB(x, y) & 0xFFFFFF) != (background.getRGB() & 0xFFFFFF))
                    return true;
        return false;
    }

    /** Clicks the menu item of the action, waiting while the menu bar is rebuilt for a view change. */
    private static void menu(String actionClass) throws Exception
    {
        // Waits up to the usual 10 seconds for the item, since the menu bar may be rebuilt after a
        // view change.
        AbstractButton item = until(() -> find(frame.getJMenuBar(), AbstractButton.class, action(actionClass)));
        // invokeLater is used because an action that opens a modal dialog would block
        // invokeAndWait until that dialog closed, and the test must go on to answer it.
        EventQueue.invokeLater(item::doClick);
    }

    private static java.util.function.Predicate<AbstractButton> action(String actionClass)
    {
        // Matches on the simple class name of the button's Action; buttons with no action never
        // match.
        return button -> button.getAction() != null && button.getAction().getClass().getSimpleName().equals(actionClass);
    }

    private static JDialog modal() throws Exception
    {
        // Returns the first showing modal dialog, waited for like any other value.
        return until(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()).map(w -> (JDialog) w).findFirst().orElse(null));
    }

    private static void click(Container container, String text) throws Exception
    {
        // When no button has that text, button is null and taking button::doClick throws
        // NullPointerException, which ends the test there.
        AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()));
        EventQueue.invokeAndWait(button::doClick);
    }

    private static void choose(JDialog dialog, File file) throws Exception
    {
        JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
        EventQueue.invokeAndWait(() -> {
            // Setting the file and approving it closes the chooser, as if the user had typed the
            // name and pressed the approve button.
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    private static <T> T until(Callable<T> value) throws Exception
    {
        // Up to 100 tries 100 ms apart, about 10 seconds in all. A callable signals not yet by
        // returning null, which is why boolean waits return true or null.
        for (int tries = 0; tries < 100; tries++)
        {
            T found = value.call();
            if (found != null)
                return found;
            Thread.sleep(100);
        }
        throw new AssertionError("waited 10 s in vain");
    }

    private static <T> T find(Component component, Class<T> type, java.util.function.Predicate<T> test)
    {
        List<T> found = new ArrayList<>();
        collect(component, type, test, found::add);
        // Returns the first match in depth-first order, a parent before its children, or null if
        // nothing matches.
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T> void collect(Component component, Class<T> type, java.util.function.Predicate<T> test, java.util.function.Consumer<T> into)
    {
        if (type.isInstance(component) && test.test(type.cast(component)))
            into.accept(type.cast(component));
        // A menu's items live in its pop-up menu rather than among its children, so
        // getMenuComponents is used for menus to reach the menu bar's items.
        Component[] children = component instanceof javax.swing.JMenu ? ((javax.swing.JMenu) component).getMenuComponents()
                : component instanceof Container ? ((Container) component).getComponents() : new Component[0];
        for (Component child : children)
            collect(child, type, test, into);
    }
}
