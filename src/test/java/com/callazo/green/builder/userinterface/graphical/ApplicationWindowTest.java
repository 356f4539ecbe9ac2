package com.callazo.green.builder.userinterface.graphical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callazo.green.builder.common.BuilderUtilities.ReferenceNameChoice;
import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.AddGraphicControlActuator;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.graphic.NumberControl;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.association.EditLabelStyleDialog;
import com.callazo.green.builder.userinterface.graphical.association.NodeImageAssociationUI;
import com.callazo.green.common.LicensedState;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.FormatVersion;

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
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The graphics builder's window, started as the launch file starts it, behind the licence check
 * and on a display: the user makes a view, draws a control with the palette and drags it with the
 * mouse, saves, closes and opens the view again, edits a link and a label style.
 * Needs a display (DISPLAY, e.g. an Xvfb); java.awt.headless is set to false here, before AWT loads.
 * New views are saved in the format without permissions, the choice the tool's Configure menu
 * stores, since the protected format needs a cipher this build does not have.
 */
class ApplicationWindowTest
{
    static
    {
        System.setProperty("java.awt.headless", "false");
    }

    @TempDir
    static Path temp;
    private static JFrame frame;
    private static ViewDirector viewDirector;
    private static Robot robot;

    @BeforeAll
    static void startTheWindow() throws Exception
    {
        System.setProperty("java.util.prefs.userRoot", temp.resolve("prefs").toString());
        Preferences.userNodeForPackage(Foundation.class).put("default-format-version", FormatVersion.WithoutPermissions.getKey());
        System.setProperty("user.dir", new File("install").getAbsolutePath());
        LicensedState.begin("WC", "VB", "8.0");
        EventQueue.invokeAndWait(() -> Application.main(new String[0]));
        frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(Frame::isVisible).findFirst().orElseThrow();
        viewDirector = Foundation.springContext.getBean("ViewDirector", ViewDirector.class);
        robot = new Robot();
        robot.setAutoDelay(30);
    }

    @Test
    void drawMoveSaveAndReopenAView() throws Exception
    {
        View view = newView();
        assertTrue(view instanceof GraphicView);

        // the tool box loads in the background; its palette offers the controls by name
        AbstractButton number = until(() -> Arrays.stream(Window.getWindows()).map(w -> find(w, AbstractButton.class, b -> b.isShowing() && "Number".equals(b.getText())))
                .filter(b -> b != null).findFirst().orElse(null));
        robot.waitForIdle();
        EventQueue.invokeAndWait(number::doClick);
        JComponent surface = (JComponent) find(frame, JScrollPane.class, s -> true).getViewport().getView();
        robot.waitForIdle();
        Point origin = onScreen(surface, view);
        mouse(origin.x + 100, origin.y + 100, 0, 0);
        Control control = until(() -> view.getControls().isEmpty() ? null : view.getControls().get(0));
        assertTrue(control instanceof NumberControl);
        Rectangle drawn = new Rectangle(control.getBounds());
        assertTrue(drawn.contains(100, 100), drawn.toString());
        mouse(origin.x + 100, origin.y + 100, 50, 40);
        assertEquals(new Point(drawn.x + 50, drawn.y + 40), until(() -> {
            Point now = view.getControls().get(0).getLocation();
            return now.equals(drawn.getLocation()) ? null : now;
        }));

        File file = temp.resolve("ahu.view").toFile();
        menu("SaveViewAction");
        choose(modal(), file);
        until(() -> file.exists() && !view.isModified() ? file : null);
        EventQueue.invokeAndWait(() -> find(frame.getJMenuBar(), AbstractButton.class, action("CloseViewAction")).doClick());
        assertFalse(Arrays.asList(viewDirector.getAllViews()).contains(view));
        menu("OpenViewAction");
        choose(modal(), file);
        View reopened = until(() -> viewDirector.getView(file));
        assertEquals(reopened, viewDirector.getActiveView());

        assertEquals(1, reopened.getControls().size());
        Rectangle moved = new Rectangle(reopened.getControls().get(0).getBounds());
        assertEquals(new Point(drawn.x + 50, drawn.y + 40), moved.getLocation());
        // the drawing surface paints the reopened view: the control's place is not blank
        BufferedImage painted = new BufferedImage(surface.getWidth(), surface.getHeight(), BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> surface.paint(painted.createGraphics()));
        Point page = reopened.getOriginOffset();
        assertTrue(hasInk(painted, new Rectangle(page.x + moved.x, page.y + moved.y, moved.width, moved.height)));
    }

    @Test
    void editLinkListsItsActions() throws Exception
    {
        View view = newView();
        ActuatorsDirector actuators = Foundation.springContext.getBean("ActuatorsDirector", ActuatorsDirector.class);
        EventQueue.invokeAndWait(() -> view.selectControl(((AddGraphicControlActuator) actuators.getActuator(AddGraphicControlActuator.class))
                .add(NumberControl.class, view, new Point(40, 40), new Point(40, 40), this), false));

        menu("EditLinkAction");
        JDialog editLink = modal();
        JComboBox<?> actions = find(editLink, JComboBox.class, box -> box.getItemCount() > 0 && box.getItemAt(0) instanceof ReferenceNameChoice);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < actions.getItemCount(); i++)
            names.add(actions.getItemAt(i).toString());
        click(editLink, "Cancel");

        assertEquals(List.of("Status", "Reports"), names);
    }

    @Test
    void labelStyleListsFontSizesAndColours() throws Exception
    {
        LanguageInfo languageInfo = new InternationalizationLord().getCurrentApplicationLanguageInfo();
        NodeImageAssociationUI ui = (NodeImageAssociationUI) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {NodeImageAssociationUI.class},
                (proxy, method, args) -> method.getName().equals("getViewDirector") ? viewDirector : null);
        EventQueue.invokeLater(() -> new EditLabelStyleDialog(ui, languageInfo, null, new ImageAssociationOverlord(null, null, languageInfo), null)
                .show(new JDialog(frame)));
        JDialog style = modal();
        JComboBox<?> sizes = find(style, JComboBox.class, box -> true);
        List<Object> sizeChoices = new ArrayList<>();
        for (int i = 0; i < sizes.getItemCount(); i++)
            sizeChoices.add(sizes.getItemAt(i));
        List<Color> colours = new ArrayList<>();
        collect(style, AbstractButton.class, b -> b.getClass().getSimpleName().equals("ColorChoiceButton"), b -> colours.add(b.getBackground()));
        click(style, "Cancel");

        assertEquals(List.of(8, 10, 12, 14, 18), sizeChoices);
        assertEquals(12, colours.size());
        assertEquals(Color.BLACK, colours.get(0));
    }

    /** File > New, the first view type offered (graphic). */
    private static View newView() throws Exception
    {
        View before = viewDirector.getActiveView();
        menu("NewViewAction");
        click(modal(), "OK");
        return until(() -> viewDirector.getActiveView() != before ? viewDirector.getActiveView() : null);
    }

    /** Presses the mouse at a point of the screen, drags it by the given distance in steps and releases it. */
    private static void mouse(int x, int y, int dx, int dy)
    {
        frame.toFront();
        robot.waitForIdle();
        robot.mouseMove(x - 10, y - 10);
        robot.mouseMove(x, y);
        robot.waitForIdle();
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int step = 1; step <= 10; step++)
            robot.mouseMove(x + dx * step / 10, y + dy * step / 10);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }

    /** Where the view's page origin is on the screen. */
    private static Point onScreen(JComponent surface, View view)
    {
        Point origin = surface.getLocationOnScreen();
        origin.translate(view.getOriginOffset().x, view.getOriginOffset().y);
        return origin;
    }

    private static boolean hasInk(BufferedImage image, Rectangle area)
    {
        for (int x = area.x; x < area.x + area.width; x++)
            for (int y = area.y; y < area.y + area.height; y++)
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF)
                    return true;
        return false;
    }

    private static void menu(String actionClass)
    {
        AbstractButton item = find(frame.getJMenuBar(), AbstractButton.class, action(actionClass));
        assertNotNull(item, actionClass);
        EventQueue.invokeLater(item::doClick);
    }

    private static java.util.function.Predicate<AbstractButton> action(String actionClass)
    {
        return button -> button.getAction() != null && button.getAction().getClass().getSimpleName().equals(actionClass);
    }

    private static JDialog modal() throws Exception
    {
        return until(() -> Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()).map(w -> (JDialog) w).findFirst().orElse(null));
    }

    private static void click(Container container, String text) throws Exception
    {
        AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()));
        EventQueue.invokeAndWait(button::doClick);
    }

    private static void choose(JDialog dialog, File file) throws Exception
    {
        JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
        EventQueue.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    private static <T> T until(Callable<T> value) throws Exception
    {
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
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T> void collect(Component component, Class<T> type, java.util.function.Predicate<T> test, java.util.function.Consumer<T> into)
    {
        if (type.isInstance(component) && test.test(type.cast(component)))
            into.accept(type.cast(component));
        Component[] children = component instanceof javax.swing.JMenu ? ((javax.swing.JMenu) component).getMenuComponents()
                : component instanceof Container ? ((Container) component).getComponents() : new Component[0];
        for (Component child : children)
            collect(child, type, test, into);
    }
}
