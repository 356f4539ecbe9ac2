/*
 * Starts one Application for the whole class and drives its Swing window as a user would, then
 * asserts on the foundation's model. start() fixes the preferences root and working directory,
 * begins the licensed state, initializes the application, and waits for the extension's
 * LogicSystem and a visible frame with more than five menus. Tests build programs through
 * newProgram and pick items with select. Swing state is read and written on the event queue. until
 * polls the caller's condition every 100 ms. All tests share the one application, so a dialog left
 * open or a program left current carries into the next test.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.addonsupport.logicbuilder.LogicSystem;
import com.callazo.green.common.LicensedState;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.JCheckBoxList2;
import com.callazo.logicbuilder.extension.LogicBuilderExtensionLord;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.services.AddLabelEditor;
import com.callazo.logicbuilder.foundation.services.ChoiceEditor;
import com.callazo.logicbuilder.foundation.services.EditorInteractionAdapter;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.test.compilecomparison.EquipmentComparisonOptions;
import com.callazo.logicbuilder.foundation.validation.ValidationService;
import com.callazo.logicbuilder.userinterface.graphical.actions.GraphicPropertiesForMicroblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GroupAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MapThirdPartyProtocolsAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveBackwardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveForwardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveToBackAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveToFrontAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.PreferencesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UngroupAction;
import com.callazo.logicbuilder.userinterface.graphical.contexts.LogicBuilderUIApplicationContext;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorLord;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs of the logic tool's window, started as its launch file starts it, behind the licence check
 * (a logic tool licence that maps third-party protocols) and on a display: reordering images,
 * Preferences' custom types, the property editor of a block of the basic library, Map
 * Third-Party Protocols, a block's properties for graphics, the errors panel, the Group and Ungroup
 * names, the I and O keys of a new label and the compile comparison's options. Programs are made
 * through the add-on API the window hands its add-ons.
 * Needs a display (DISPLAY, e.g. an Xvfb); java.awt.headless is set to false here, before AWT loads.
 */
class LogicToolJobsTest
{
    static
    {
        // With headless set, creating the JFrame and the dialogs would throw HeadlessException, so
        // the value must be in place before any AWT class is touched.
        System.setProperty("java.awt.headless", "false");
    }

    @TempDir
    static Path temp;

    /**
     * These three are set once in start() and read by every test and helper.
     */
    private static Application application;
    private static LogicSystem logicSystem;
    private static LanguageInfo languageInfo;

    @BeforeAll
    static void start() throws Exception
    {
        // Points the Preferences user root into the temporary directory, so preferences written
        // during the run land there.
        System.setProperty("java.util.prefs.userRoot", temp.resolve("prefs").toString());
        // new File("install") is made absolute before the property changes, so it resolves against
        // the original working directory.
        System.setProperty("user.dir", new File("install").getAbsolutePath());
        // Called before the Application is built, so this configuration is in place when
        // initialize runs.
        LicensedState.begin("WC", "LB", "8.0", "product.config.mb.type=logicbuilder", "product.config.logicbuilder.pmt=true");
        application = new Application();
        application.initialize(new LogicBuilderUIApplicationContext(), true);
        // Right after initialize the extension lord may still be null. until retries until both it
        // and its LogicSystem are non-null.
        logicSystem = until(() -> LogicBuilderExtensionLord.getInstance() == null ? null : LogicBuilderExtensionLord.getInstance().getLogicSystem());
        // the window is up once its frame shows the menus of a started tool
        until(() -> onEventQueue(() -> {
            JFrame frame = (JFrame) application.getWindow();
            // until stops only on a non-null value, so false becomes null. The check runs on the
            // event queue because it reads Swing state.
            return frame != null && frame.isVisible() && frame.getJMenuBar() != null && frame.getJMenuBar().getMenuCount() > 5 ? true : null;
        }));
        Thread.sleep(1000);
        // Read once the window is up. It serves every lookup of a localized title or button text
        // below.
        languageInfo = application.getInternationalizationLord().getCurrentApplicationLanguageInfo();
    }

    @Test
    void imagesMoveToTheFrontAndBack() throws Exception
    {
        // The test relies on figures 0 and 1 being the two images in the order they were appended.
        ControlProgram program = newProgram(logic -> {
            logic.appendImage("first.png", png());
            logic.appendImage("second.png", png());
        });
        LogicBlock block = program.getLogicBlock();
        List<Figure> figures = block.getLogicList().getFigures();
        Figure first = figures.get(0), second = figures.get(1);
        select(program, first);
        // the first image is at the back: it can only come forward
        assertEquals(List.of(true, true, false, false), enabled(MoveToFrontAction.class, MoveForwardAction.class, MoveBackwardAction.class, MoveToBackAction.class));

        // Front means last in the figure list. After the move the list reads second, first, and
        // only the two backward actions stay enabled.
        perform(MoveToFrontAction.class);
        assertEquals(List.of(second, first), new ArrayList<>(block.getLogicList().getFigures()));
        assertEquals(List.of(false, false, true, true), enabled(MoveToFrontAction.class, MoveForwardAction.class, MoveBackwardAction.class, MoveToBackAction.class));

        // Moving to the back puts first at index 0 again, which restores the order from before the
        // first move.
        perform(MoveToBackAction.class);
        assertEquals(List.of(first, second), new ArrayList<>(block.getLogicList().getFigures()));
    }

    @Test
    void preferencesAddAnRnetTag() throws Exception
    {
        // invokeLater lets the test go on even if the action blocks while its dialog is open.
        // window then finds the dialog by its title.
        EventQueue.invokeLater(() -> application.getActionLord().getAction(PreferencesAction.class).actionPerformed(null));
        Window preferences = window(languageInfo.getText("preferences-title"));
        EventQueue.invokeAndWait(() -> {
            // The first tabbed pane found in the depth-first walk is taken to be the Preferences
            // tabs.
            JTabbedPane tabs = components(preferences, JTabbedPane.class).get(0);
            tabs.setSelectedIndex(tabs.indexOfTab(languageInfo.getText("edit-rnet-tags")));
        });
        // the binary tag list's add button (the first of the Rnet tag tabs)
        AbstractButton add = buttonWithTip(preferences, languageInfo.getText("add-rnet-tag"));
        // Clicked later for the same reason as the dialog was opened later. The prompt it shows is
        // then found by its title.
        EventQueue.invokeLater(add::doClick);
        Window prompt = window("Add New");
        // the display name; the tag's number is given
        JTextComponent name = components(prompt, JTextComponent.class).get(0);
        EventQueue.invokeAndWait(() -> name.setText("Pump_On"));
        // The prompt's OK comes first, then the Preferences OK. The Preferences dialog must close
        // before the choices are read.
        EventQueue.invokeAndWait(() -> button(prompt, languageInfo.getText("OK")).doClick());
        EventQueue.invokeAndWait(() -> button(preferences, languageInfo.getText("OK")).doClick());
        until(() -> preferences.isVisible() ? null : true);

        List<String> tagsNow = new ArrayList<>();
        // The new tag is looked for among the choices under the BinaryRnetTag key, by comparing
        // each choice's resource key with the name that was typed.
        for (Choice choice : application.getFoundation().getChoiceLord().getChoices(ChoiceEditor.UserChoice.BinaryRnetTag.getKey()).getChoices())
            tagsNow.add(choice.getResourceKey());
        assertTrue(tagsNow.contains("Pump_On"), tagsNow.toString());
    }

    @Test
    void integratorPropertiesAreShownAndChanged() throws Exception
    {
        ControlProgram program = newProgram(logic -> logic.appendMicroblock("integ"));
        Microblock integrator = program.getLogicBlock().getLogicList().getMicroblocksAsFlatList().get(0);
        select(program, integrator);
        // a double click opens the property editor of the selected block
        Field field = Application.class.getDeclaredField("propertyEditorLord");
        field.setAccessible(true);
        PropertyEditorLord propertyEditorLord = (PropertyEditorLord) field.get(application);
        EventQueue.invokeAndWait(() -> {
            // Both releases run in one event-queue task, so no other event gets between them.
            propertyEditorLord.mouseReleased(new Point(5, 5), false);
            propertyEditorLord.mouseReleased(new Point(5, 5), false);
        });
        // The editor is any visible window that holds a label reading Rate, so the test does not
        // depend on the window's title.
        Window editor = until(() -> {
            for (Window window : Window.getWindows())
                if (window.isVisible() && !components(window, JLabel.class).stream().filter(label -> "Rate".equals(label.getText())).toList().isEmpty())
                    return window;
            return null;
        });
        List<String> labels = new ArrayList<>();
        components(editor, JLabel.class).forEach(label -> labels.add(label.getText()));
        assertTrue(labels.containsAll(List.of("Interval (minutes)", "Rate")), labels.toString());

        List<JTextComponent> fields = components(editor, JTextComponent.class);
        // The second text field whose text is 1 is taken as the Rate field, so the test depends on
        // the order the editor lays out its fields.
        JTextComponent rate = fields.stream().filter(text -> "1".equals(text.getText())).toList().get(1);
        // typed, then Enter
        EventQueue.invokeAndWait(() -> {
            rate.setText("2.5");
            rate.dispatchEvent(new KeyEvent(rate, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            rate.dispatchEvent(new KeyEvent(rate, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        });
        assertEquals("2.5", until(() -> {
            // The value is read at path rate/value in the default value set. Polling keeps going
            // while it is not yet 2.5, so a late write is still seen.
            String value = integrator.getPropertyValue(new PathInstance("rate", "value"), program.getValueSetLord().getDefaultValueSetIdentifier());
            return "2.5".equals(value) ? value : null;
        }));
    }

    @Test
    void mapThirdPartyProtocolsMapsAPoint() throws Exception
    {
        ControlProgram program = newProgram(logic -> logic.appendMicroblock("mbav"));
        Microblock analogValue = program.getLogicBlock().getLogicList().getMicroblocksAsFlatList().get(0);
        // a block added in the window is selected
        select(program, analogValue);
        // The test waits for the action to be enabled after the selection before it performs it.
        until(() -> onEventQueue(() -> application.getActionLord().getAction(MapThirdPartyProtocolsAction.class).isEnabled() ? true : null));
        EventQueue.invokeAndWait(() -> application.getActionLord().getAction(MapThirdPartyProtocolsAction.class).actionPerformed(null));
        Window tool = window(languageInfo.getText("third-party-editor-title"));
        // Only a table that is showing and has rows is taken, which is the table on the visible
        // tab.
        JTable table = until(() -> onEventQueue(() -> {
            for (JTable candidate : components(tool, JTable.class))
                if (candidate.isShowing() && candidate.getRowCount() > 0)
                    return candidate;
            return null;
        }));
        // every tab's columns have their texts
        com.callazo.logicbuilder.userinterface.pmt.table.TableModel model = (com.callazo.logicbuilder.userinterface.pmt.table.TableModel) table.getModel();
        List<String> columns = onEventQueue(() -> {
            List<String> names = new ArrayList<>();
            for (JTable candidate : components(tool, JTable.class))
                for (int column = 0; column < candidate.getModel().getColumnCount(); column++)
                    names.add(candidate.getModel().getColumnName(column));
            return names;
        });
        // Every table's column names are gathered. A null name fails the test, and the three named
        // columns must appear somewhere among them.
        assertFalse(columns.contains(null), columns.toString());
        assertTrue(columns.containsAll(List.of("Enabled", "Point\nAddress", "Point\nType")), columns.toString());

        // the point gets a BACnet object instance pasted into its Object ID cell (paste and import
        // count the columns after the leading Add/Remove one)
        EventQueue.invokeAndWait(() -> {
            // Row 0 is the one point, the analog value block. If the Object ID is real column 5,
            // the value goes to setValueAt(..., 0, 4).
            for (int column = 0; column < model.getColumnCount(); column++)
                if (languageInfo.getText("object-id").equals(model.getRealColumnName(column)))
                    model.setValueAt("42", 0, column - 1);
        });
        // closing the tool keeps the mapping and gives the logic tool's window back
        EventQueue.invokeAndWait(() -> tool.dispatchEvent(new WindowEvent(tool, WindowEvent.WINDOW_CLOSING)));
        // WINDOW_CLOSING is the event the window's close button sends, so the tool's own close
        // handling runs. The test waits for the tool to be hidden before it reads the value.
        until(() -> tool.isVisible() ? null : true);
        // The pasted 42 must reach the block's object_id value in the default value set.
        assertEquals("42", analogValue.getPropertyValue(new PathInstance("object_id", "value"), program.getValueSetLord().getDefaultValueSetIdentifier()));
        assertFalse(application.isBlocked());
    }

    @Test
    void graphicsPropertyTicksKeepTheirChangeThroughACommentEdit() throws Exception
    {
        ControlProgram program = newProgram(logic -> logic.appendMicroblock("integ"));
        select(program, program.getLogicBlock().getLogicList().getMicroblocksAsFlatList().get(0));
        // Opened with invokeLater, like Preferences, and then found by its title.
        EventQueue.invokeLater(() -> application.getActionLord().getAction(GraphicPropertiesForMicroblockAction.class).actionPerformed(null));
        Window properties = window(languageInfo.getText("select-property-for-graphics-title"));
        // components is called with the raw class, so the list is held as JCheckBoxList2<?>.
        JCheckBoxList2<?> list = onEventQueue(() -> components(properties, JCheckBoxList2.class).get(0));
        // Only the first two rows are checked, and both start unticked.
        assertEquals(List.of(false, false), onEventQueue(() -> List.of(list.isChecked(0), list.isChecked(1))));

        // the first row is ticked with the space bar, then given no comment: the tick stays
        EventQueue.invokeAndWait(() -> {
            // The selected row is the one the space key and the comment button act on.
            list.setSelectedIndex(0);
            list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '));
        });
        // editComment returns only once the comment dialog is hidden, so the check that follows
        // sees the list as OK left it.
        editComment(properties, "");
        assertTrue(onEventQueue(() -> list.isChecked(0)));

        // the second row, not ticked, is given a comment: that ticks it
        EventQueue.invokeAndWait(() -> list.setSelectedIndex(1));
        editComment(properties, "Shown on the equipment graphic");
        assertTrue(onEventQueue(() -> list.isChecked(1)));

        // Cancel is clicked and the test waits for the dialog to close, so no dialog stays open
        // for the next test in the shared application.
        EventQueue.invokeAndWait(() -> button(properties, languageInfo.getText("cancelButtonText")).doClick());
        until(() -> properties.isVisible() ? null : true);
    }

    @Test
    void errorsPanelWithoutACanvasShowsTheErrors() throws Exception
    {
        // an integrator wired to nothing has "not connected" errors
        ControlProgram program = newProgram(logic -> logic.appendMicroblock("integ"));
        ErrorList errors = new ErrorList();
        // Validation runs on the event queue and fills the ErrorList passed in. The test needs at
        // least one error.
        EventQueue.invokeAndWait(() -> application.getFoundation().getServiceDirector().getService(ValidationService.class).validateImmediately(program, errors));
        assertFalse(errors.asList().isEmpty());

        // as the compile comparison shows them: no canvas to scroll or highlight on
        ErrorsPanel panel = onEventQueue(() -> new ErrorsPanel(null, languageInfo));
        EventQueue.invokeAndWait(() -> {
            // The logic block is set before the errors are populated.
            panel.setLogicBlock(program.getLogicBlock());
            panel.populateErrorList(errors);
            panel.show();
        });
        // the first error is chosen
        assertEquals(0, onEventQueue(() -> components(panel.getMainPanel(), JList.class).get(0).getSelectedIndex()));
    }

    @Test
    void groupAndUngroupShowTheirOwnNames() throws Exception
    {
        // Each name is read from the action's Action.NAME value. The two must be the literal texts
        // Group and Ungroup, not one shared text.
        assertEquals(List.of("Group", "Ungroup"), onEventQueue(() -> List.of(
                application.getActionLord().getAction(GroupAction.class).getValue(Action.NAME),
                application.getActionLord().getAction(UngroupAction.class).getValue(Action.NAME))));
    }

    @Test
    void theIAndOKeysMakeAnInputAndAnOutputLabel() throws Exception
    {
        ControlProgram program = newProgram(logic -> { });
        LogicBlock block = program.getLogicBlock();
        // editorLord is another private field of Application read by reflection, with the same
        // risk if it is renamed.
        Field field = Application.class.getDeclaredField("editorLord");
        field.setAccessible(true);
        UIEditorLord editorLord = (UIEditorLord) field.get(application);
        List<Boolean> inputs = onEventQueue(() -> {
            List<Boolean> placed = new ArrayList<>();
            // For i = 0, VK_I is pressed and the label is placed at (100, 100). For i = 1, VK_O is
            // pressed and the label goes to (100, 300).
            int[] keys = {KeyEvent.VK_I, KeyEvent.VK_O};
            for (int i = 0; i < keys.length; i++)
            {
                // Both labels start from the input-label definition's add editor. Only the key
                // pressed differs, and the assertion expects it to decide isInput.
                AddLabelEditor editor = (AddLabelEditor) program.getLibrarian().getDefinition("input-label").createAddEditor(
                        application.getFoundation().getServiceDirector(), false, program.getUndoLord(), block, new EditorInteractionAdapter(),
                        program, program.getValueSetLord().getDefaultValueSetIdentifier(), program.getResourceDirector(), program.getGraphicInfo(),
                        application.getFoundation().getApplicationContext(), program, program);
                // The key goes to the interpreter the editor lord returns for this editor, before
                // the final location is set.
                editorLord.getEditorInterpretor(editor).keyPressed(keys[i], 0);
                placed.add(editor.setFinalLocation(new Point(100, 100 + 200 * i), false).isInput());
            }
            return placed;
        });
        assertEquals(List.of(true, false), inputs);
    }

    @Test
    void aHiddenFormatTypeOfACompileComparisonIsKept() throws Exception
    {
        // the panel's own default is the LogicBuilder format, not the first one
        assertEquals(EquipmentComparisonOptions.FormatType.LogicBuilderEquipment,
                onEventQueue(() -> new CompareCompileOptionPanel(languageInfo, false).getOptions().getFormatType()));
    }

    // ---------------------------------------------------------------------------------------------

    private interface LogicEdit
    {
        /**
         * Declared to throw Exception, so add-on API calls need no try block inside the test
         * lambdas.
         */
        void edit(com.callazo.addonsupport.logicbuilder.controlprogram.logic.Logic logic) throws Exception;
    }

    /** A new program in the window, made and edited through the add-on API; it becomes the current one. */
    private static ControlProgram newProgram(LogicEdit edit) throws Exception
    {
        // The count of programs open before the edit is how the new program is recognized once it
        // arrives.
        int before = application.getFoundation().getControlProgramLord().getCopyOfControlPrograms().size();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // The add-on calls run on the event queue. invokeAndWait would wrap an exception thrown
        // there, so it is stored in failure and rethrown as itself afterward.
        EventQueue.invokeAndWait(() -> {
            try
            {
                logicSystem.getControlProgramManager().createNew().runAction(program -> {
                    try
                    {
                        edit.edit(program.getLogic());
                    }
                    catch (Exception e)
                    {
                        // A checked exception from the edit is wrapped as a RuntimeException so it
                        // can leave the callback.
                        throw new RuntimeException(e);
                    }
                }, "test edit");
            }
            catch (Exception e)
            {
                failure.set(e);
            }
        });
        if (failure.get() != null)
            throw failure.get();
        // Waits until more programs are open than before, then takes the last one in the copy as
        // the new program.
        List<ControlProgram> programs = until(() -> {
            List<ControlProgram> open = application.getFoundation().getControlProgramLord().getCopyOfControlPrograms();
            return open.size() > before ? open : null;
        });
        ControlProgram program = programs.get(programs.size() - 1);
        // The method returns only once this program is current, so the window's actions then work
        // on it.
        until(() -> application.getControlProgramUI().getControlProgramViewInfoLord().getCurrentControlProgram() == program ? true : null);
        return program;
    }

    private static void select(ControlProgram program, com.callazo.logicbuilder.foundation.interfaces.Boundable item) throws Exception
    {
        LogicBlock block = program.getLogicBlock();
        EventQueue.invokeAndWait(() -> application.getFoundation().getServiceDirector().getService(SelectionService.class)
                .selectObject(item, block.getLogicList(), block.getSelectionLord(), new EditorInteractionAdapter(), LogicToolJobsTest.class));
        // The pause and the empty task let events queued by the selection run first. invokeAndWait
        // on an empty task returns only after everything queued before it has run.
        Thread.sleep(300);
        EventQueue.invokeAndWait(() -> { });
    }

    /** Edits the comment of the chosen row of Select Property for Graphics and confirms it. */
    private static void editComment(Window properties, String text) throws Exception
    {
        // invokeLater, because the click opens the comment dialog that is then found by its title.
        EventQueue.invokeLater(() -> buttonWithTip(properties, languageInfo.getText("graphic-properties-edit-comments-tooltip")).doClick());
        Window comment = window(languageInfo.getText("comment-for-property-for-graphics-title"));
        EventQueue.invokeAndWait(() -> {
            components(comment, JTextArea.class).get(0).setText(text);
            // The text is set and OK is clicked in the same task, so the dialog closes with this
            // text.
            button(comment, languageInfo.getText("okButtonText")).doClick();
        });
        until(() -> comment.isVisible() ? null : true);
    }

    @SafeVarargs
    private static List<Boolean> enabled(Class<? extends Action>... actions) throws Exception
    {
        // All the enabled flags are read in one event-queue task, so they come from one moment.
        // The list follows the order of the classes passed in.
        return onEventQueue(() -> {
            List<Boolean> enabled = new ArrayList<>();
            for (Class<? extends Action> action : actions)
                enabled.add(application.getActionLord().getAction(action).isEnabled());
            return enabled;
        });
    }

    private static void perform(Class<? extends Action> action) throws Exception
    {
        EventQueue.invokeAndWait(() -> application.getActionLord().getAction(action).actionPerformed(null));
        // The same settling as in select: the pause, then an empty task, so the move has taken
        // effect before the caller asserts.
        Thread.sleep(300);
        EventQueue.invokeAndWait(() -> { });
    }

    private static ByteArrayInputStream png() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Encodes a 4 by 4 RGB image, all black, as PNG. Each call returns a new stream, so each
        // appended image has its own unread bytes.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", bytes);
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    private static Window window(String title) throws Exception
    {
        // Only visible dialogs and frames can match. Any other window gives a null title, which
        // never equals the title asked for.
        return until(() -> {
            for (Window window : Window.getWindows())
                if (window.isVisible() && title.equals(window instanceof java.awt.Dialog ? ((java.awt.Dialog) window).getTitle()
                        : window instanceof java.awt.Frame ? ((java.awt.Frame) window).getTitle() : null))
                    return window;
            return null;
        });
    }

    private static AbstractButton button(Container container, String text)
    {
        for (AbstractButton button : components(container, AbstractButton.class))
            if (text.equals(button.getText()))
                return button;
        // fail always throws. Its generic return type only lets it stand as the method's result.
        return fail("no button " + text);
    }

    private static AbstractButton buttonWithTip(Container container, String tip)
    {
        // Unlike button, a button that is not showing is passed over, so a matching button on a
        // hidden tab is never the one clicked.
        for (AbstractButton button : components(container, AbstractButton.class))
            if (button.isShowing() && tip.equals(button.getToolTipText()))
                return button;
        return fail("no button with the tip " + tip);
    }

    private static <T> List<T> components(Container container, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        // Walks the tree depth-first: each child is checked, then its own subtree, then the next
        // child. The get(0) and get(1) picks above rely on this order.
        for (Component component : container.getComponents())
        {
            if (type.isInstance(component))
                found.add(type.cast(component));
            if (component instanceof Container)
                found.addAll(components((Container) component, type));
        }
        return found;
    }

    private static <T> T onEventQueue(Callable<T> call) throws Exception
    {
        // The result crosses from the event thread through an AtomicReference. A checked exception
        // from call is wrapped and surfaces from invokeAndWait as an InvocationTargetException.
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
        // 600 tries with a 100 ms pause each. The condition runs on the calling thread, so a
        // caller that reads Swing state wraps it in onEventQueue.
        for (int i = 0; i < 600; i++)
        {
            T value = condition.call();
            if (value != null)
                return value;
            Thread.sleep(100);
        }
        // Fails the test once the tries run out. The return only makes the line compile.
        return fail("the window did not get there in time");
    }
}
