/*
 * Runs a separate debugging window alongside the main application window, built from the
 * collaborators handed to the constructor. The constructor only stores them and registers for
 * foundation events; the Swing frame is built lazily by display(), which can be called repeatedly
 * because setupUI() builds the frame only once. Closing disposes the frame after telling every
 * tab, and a later display() shows the same frame and tabs again. Window bounds, extended state
 * and the selected tab go to per-package user preferences on shutdown and are read back when the
 * frame is first built. The status bar shows heap usage on demand and the canvas cursor position
 * with its grid-snapped equivalent, fed by a canvas listener.
 */
package com.callazo.logicbuilder.userinterface.debug;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingGlassPane;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.earlyaccess.EarlyAccessWarningDialog;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.Utility;
import com.callazo.logicbuilder.foundation.services.AddManyService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.userinterface.common.interfaces.DefinitionableAdderAndEditor;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.debug.actions.AddManyMicroblocksAction;
import com.callazo.logicbuilder.userinterface.debug.actions.DebugExecutionOrderAction;
import com.callazo.logicbuilder.userinterface.debug.actions.RefreshMicroblockImageCacheAction;
import com.callazo.logicbuilder.userinterface.graphical.ActionLord;
import com.callazo.logicbuilder.userinterface.graphical.CanvasListener;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.EditorInterpretorLord;
import com.callazo.logicbuilder.userinterface.graphical.ImportEiwWarningDialog;
import com.callazo.logicbuilder.userinterface.graphical.actions.debug.CopyControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.editor.UIEditorLord;
import com.callazo.logicbuilder.userinterface.graphical.interactions.SwingCloseInteraction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

public class Debugger implements Foundation.FoundationObserver, InternationalizationObserver, BlockingParent
{
    private Foundation foundation;
    private ActionLord actionLord;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private EditorInterpretorLord editorInterpretorLord;
    private UIEditorLord editorLord;
    private ControlProgramUI controlProgramUI;
    private EditorInteraction interaction;
    private DefinitionableAdderAndEditor adderAndEditor;
    private JFrame debuggerFrame;
    private JFrame logicBuilderApplicationFrame;
    private JLabel cursorLocationLabel;
    private JLabel closestGridLocationLabel;
    private BlockingGlassPane blockingGlassPane = new BlockingGlassPane(true);
    /**
     * Created in getMainComponent(), so it stays null until the first display(); close() and the
     * display loop depend on it being set.
     */
    private DebugTab[] debugTabs;
    private JTabbedPane tabbedPane;
    private JLabel memoryLabel;
    private InternationalizationLord internationalizationLord;
    private FileChooserAssistant fileChooserAssistant;
    private ControlProgramLord controlProgramLord;
    /**
     * May be null; displayCommandLine() replaces a null value with a one-element array holding an
     * empty string.
     */
    private String[] logicBuilderCommandLineArguments;
    
    public Debugger(final JFrame logicBuilderApplicationFrame, Foundation foundation, ActionLord actionLord, ControlProgramViewInfoLord controlProgramViewInfoLord, EditorInterpretorLord editorInterpretorLord, UIEditorLord editorLord, ControlProgramUI controlProgramUI, EditorInteraction interaction, DefinitionableAdderAndEditor adderAndEditor, InternationalizationLord internationalizationLord, FileChooserAssistant fileChooserAssistant, ControlProgramLord controlProgramLord, String[] logicBuilderCommandLineArguments)
    {
        this.logicBuilderApplicationFrame = logicBuilderApplicationFrame;
        this.foundation = foundation;
        this.actionLord = actionLord;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.editorInterpretorLord = editorInterpretorLord;
        this.editorLord = editorLord;
        this.controlProgramUI = controlProgramUI;
        this.interaction = interaction;
        this.adderAndEditor = adderAndEditor;
        this.internationalizationLord = internationalizationLord;
        this.fileChooserAssistant = fileChooserAssistant;
        this.controlProgramLord = controlProgramLord;
        this.logicBuilderCommandLineArguments = logicBuilderCommandLineArguments;
    
    
        // Registration happens before any window exists, so shuttingDown() can arrive for a
        // debugger that was never displayed; saveSettings() returns early in that case.
        foundation.addFoundationObserver(this, false);
    }
    
    public void display()
    {
        // Called on every display(), including redisplays after close(), while the frame itself is
        // built only the first time.
        internationalizationLord.addInternationalizationObserver(this, true);
    
        setupUI();

        // Tabs are notified after the UI exists and before the frame becomes visible, so they can
        // prepare their content on each showing, not just the first.
        for(DebugTab debugTab : debugTabs)
            debugTab.aboutToBeDisplayed();

        debuggerFrame.setVisible(true);
    }
    
    private void setupUI()
    {
        // A disposed frame can be made visible again, so the existing frame, tabs, menus and
        // listeners are reused instead of rebuilt.
        if(debuggerFrame != null)
            return;
    
        debuggerFrame = new JFrame();
        debuggerFrame.setGlassPane(blockingGlassPane);

        
        
        // The frame must exist before getMainComponent() and the menus run, because the tabs and
        // menu actions receive debuggerFrame as their parent.
        debuggerFrame.setIconImage(logicBuilderApplicationFrame.getIconImage());
        debuggerFrame.setSize(800, 500);
        debuggerFrame.setLocation(150,200);
        // Saved preferences, or the defaults 50,50 and 1100x900 when none exist, replace the size
        // and location set just above.
        restoreFrameSettings();
        debuggerFrame.setTitle(internationalizationLord.getCurrentApplicationLanguageInfo().getText("debugger-title"));
    
        /* Handle when the user clicks the x */
        debuggerFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // With DO_NOTHING_ON_CLOSE the window stays open unless close() runs, which lets the tabs
        // hear aboutToBeClosed before disposal.
        debuggerFrame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(final WindowEvent e)
            {
                close();
            }
        });


        // The labels must exist before getStatusBar() adds them, and they start as a single space
        // rather than empty text.
        cursorLocationLabel = new JLabel(" ");
        closestGridLocationLabel = new JLabel(" ");
        setupListners();
        
        JPanel outterPanel = new JPanel(new BorderLayout());
        outterPanel.add(getMainComponent(), BorderLayout.CENTER);
        outterPanel.add(createToolbar(), BorderLayout.NORTH);
        outterPanel.add(getStatusBar(), BorderLayout.SOUTH);


        debuggerFrame.setJMenuBar(createMenuBar());
        debuggerFrame.getContentPane().add(outterPanel);

        debuggerFrame.invalidate();
        debuggerFrame.validate();

        // Must run after getMainComponent(), because it reads tabbedPane to restore the selected
        // tab.
        restoreSettings();

        setupObservers();
    }

    private Component getMainComponent()
    {
        tabbedPane = new JTabbedPane();

        // Array order fixes the tab indexes stored under "current-tabbed-pane": 0 is the
        // connection view and 1 the execution order panel, so reordering changes which tab a saved
        // index restores.
        debugTabs = new DebugTab[] {
                new ConnectionViewPanel(foundation, controlProgramUI.getLogicBlockCanvas(), debuggerFrame, controlProgramViewInfoLord),
                new ExecutionOrderPanel(this, controlProgramUI.getLogicBlockCanvas(), controlProgramViewInfoLord, internationalizationLord, controlProgramLord)
        };


        for(DebugTab debugTab : debugTabs)
            tabbedPane.add(debugTab.getName(), debugTab.getMainPanel());
        
        return tabbedPane;
    }

    /**
     * Only reachable once setupUI() has run, through the window's close button or the Exit menu
     * item; it hides the debugger only and leaves the main application running.
     */
    private void close()
    {
        for(DebugTab debugTab : debugTabs)
            debugTab.aboutToBeClosed();

        debuggerFrame.dispose();
    }
    
    public void startupComplete()
    {

    }
    
    public void definitionsLoaded()
    {
        
    }

    public void shutdownComplete()
    {
        
    }

    /**
     * Persists window geometry and the selected tab while the application shuts down, not when the
     * debugger window is closed.
     */
    public void shuttingDown()
    {
        saveSettings();
    }
    
    private void setupObservers()
    {
        
    }
    
    private JMenuBar createMenuBar()
    {
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(getFileMenu());
        menuBar.add(getOptionMenu());
        return menuBar;
    }

    private JMenu createMenu(final String resourceKey)
    {
        // Each menu registers itself as a language observer so its text follows language changes
        // without help from languageInfoChanged().
        InternationalizedMenu menu = new InternationalizedMenu(internationalizationLord.getCurrentApplicationLanguageInfo(), resourceKey, null);
        internationalizationLord.addInternationalizationObserver(menu, true);
        return menu;
    }
    
    private JMenu getFileMenu()
    {
        JMenu menu = createMenu("action-menu");

        // The plain AbstractAction label stays fixed when the language changes, unlike the
        // internationalized items.
        addMenuItem(menu, new AbstractAction("Save CP Image...")
        {
            public void actionPerformed(final ActionEvent e)
            {
                dumpControlProgramImage();
            }
        });

        // Reuses the action instance held by the shared ActionLord instead of creating a new one.
        addMenuItem(menu, actionLord.getAction(CopyControlProgramAction.class));
        
        menu.addSeparator();

        // The service is looked up once, while the menu is built, and cast to the type the action
        // expects.
        menu.add(new AddManyMicroblocksAction(debuggerFrame, (AddManyService)getService(AddManyService.class), controlProgramViewInfoLord, interaction, internationalizationLord.getCurrentApplicationLanguageInfo()));
        
        menu.addSeparator();
    
        menu.add(new RefreshMicroblockImageCacheAction(controlProgramUI.getLogicBlockCanvas(), controlProgramViewInfoLord, internationalizationLord));
    
        menu.addSeparator();

        menu.add(new DebugExecutionOrderAction(logicBuilderApplicationFrame, controlProgramViewInfoLord,
                controlProgramUI.getLogicBlockCanvas(), foundation.getServiceDirector(),
                internationalizationLord.getCurrentApplicationLanguageInfo(), controlProgramLord));

        menu.addSeparator();

        addMenuItem(menu, new AbstractAction("Reset Eikon Import Warning")
        {
            public void actionPerformed(final ActionEvent e)
            {
                // Passes true to the import warning dialog's static setting, matching what the
                // menu label describes.
                ImportEiwWarningDialog.shouldContinueWarning(true);
            }
        });

        menu.addSeparator();

        // Wrapped by addMenuItem() in an InternationalizedMenuItem, so its label is looked up from
        // the "exit" resource and follows language changes.
        addMenuItem(menu, new InternationalizedAbstractAction(internationalizationLord.getCurrentApplicationLanguageInfo(), "exit")
        {
            public void actionPerformed(final ActionEvent e)
            {
                close();
            }
        });
        
        return menu;
    }

    private JMenu getOptionMenu()
    {
        JMenu menu = new JMenu("Options");

        // The early access toggle is offered only in developer builds; the save prompt toggle
        // appears in every build.
        if(CJProduct.isDeveloper())
            menu.add(createDisableEarlyAccessWarningMenuItem());

        menu.add(createDisplaySavePromptOnCloseMenuItem());

        return menu;
    }

    private JMenuItem addMenuItem(JMenu menu, Action action)
    {
        // Uses null and (char)0 as the markers for no accelerator and no mnemonic.
        return addMenuItem(menu, action, null, (char)0);
    }

    private JMenuItem addMenuItem(JMenu menu, Action action, KeyStroke accelerator, char mnemonic)
    {
        JMenuItem item;
        // Only internationalized actions get an item registered for language changes; any other
        // action gets an ordinary JMenuItem whose text comes from the action's name.
        if(action instanceof InternationalizedAbstractAction)
        {
            InternationalizedMenuItem internationalizedMenuItem = new InternationalizedMenuItem((InternationalizedAbstractAction)action, internationalizationLord.getCurrentApplicationLanguageInfo(), 1);
            internationalizationLord.addInternationalizationObserver(internationalizedMenuItem, true);
            item = internationalizedMenuItem;
        }
        else
            item = new JMenuItem(action);

        menu.add(item);
        if(accelerator != null)
            item.setAccelerator(accelerator);
        if(mnemonic != (char)0)
            item.setMnemonic(mnemonic);

        return item;
    }

    private JPanel createToolbar()
    {
        JToolBar toolbar = new JToolBar();

        toolbar.setFloatable(false);

        // The non-floatable toolbar is wrapped in a vertical box panel that becomes the NORTH
        // component; it currently holds only a separator and trailing glue.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(toolbar);
        
        toolbar.addSeparator();
        toolbar.add(Box.createHorizontalGlue());
        
        return panel;
    }
    
    private String getMemoryUsage()
    {
        // Used memory is the JVM's allocated heap minus its free part, for example 64,000,000
        // total and 16,000,000 free gives 48,000,000.
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        long usedMemory = totalMemory - freeMemory;
        // The pattern groups digits in threes, so 48000000 prints as "48,000,000 bytes", with the
        // grouping symbol taken from the default locale.
        NumberFormat format = new DecimalFormat("###,###,###");
        String usage = format.format(usedMemory);
        usage += " bytes";

        return usage;
    }
    
    private void dumpControlProgramImage()
    {
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        // Does nothing when no control program is currently shown.
        if(controlProgram == null)
            return;

        // The chooser opens in the application's working directory with "dump.png" proposed as the
        // file name.
        JFileChooser chooser = new JFileChooser(Foundation.WORKING_DIRECTORY);
        chooser.setSelectedFile(new File("dump.png"));
        // Cancelling, or approving without a file, returns before any image is written.
        if(chooser.showSaveDialog(debuggerFrame) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null)
            return;

        // The image is rendered for the value set currently selected in the view.
        Utility.dumpControlProgramImage(chooser.getSelectedFile(), controlProgram, controlProgramViewInfoLord.getCurrentValueSetIdentifier());
    }
    
    private void setupListners()
    {
        // Registered once per debugger, since setupUI() runs only on the first display; only mouse
        // moves and drags update the labels, and the other events are ignored.
        controlProgramUI.getLogicBlockCanvas().addCanvasListener(new CanvasListener()
        {
            public void mouseDragged(final Point point, final boolean isRightButton)
            {
                setCursorLocation(cursorLocationLabel, closestGridLocationLabel, point);
            }

            public void mouseClicked(final Point point, final boolean isRightButton, final int modifiers, final int clickCount)
            {
            }

            public void mouseReleased(final Point point, final boolean isRightButton)
            {
            }

            public void mousePressed(final Point point, final boolean isRightButton)
            {
            }

            public void mouseEntered(final Point point)
            {
            }

            public void mouseExited(final Point point)
            {
            }

            public void mouseMoved(final Point point, final boolean isRightButton)
            {
                setCursorLocation(cursorLocationLabel, closestGridLocationLabel, point);
            }

            public void keyPressed(final int keyCode, final int modifiers)
            {
            }

            public void keyReleased(final int keyCode, final int modifiers)
            {
            }

            public void keyTyped(final int keyCode, final int modifiers)
            {
            }
        });
    }

    /**
     * Takes the labels as parameters, though callers always pass the two status bar fields.
     */
    private void setCursorLocation(JLabel cursorLocationLabel, JLabel closestGridLocationLabel, Point point)
    {
        cursorLocationLabel.setText("("+point.x+","+point.y+")");
        // Snapping works on a copy, so the point supplied by the canvas is not changed by it.
        Point gridPoint = new Point(point);
        Utility.snapPointToGrid(gridPoint);
        // The "G" prefix and red text mark the grid-snapped coordinate apart from the raw cursor
        // position.
        closestGridLocationLabel.setText("G ("+gridPoint.x+","+gridPoint.y+")");
    }
    
    private JPanel getStatusBar()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        // Leading glue pushes the memory panel and both coordinate labels to the right edge of the
        // status bar.
        panel.add(Box.createHorizontalGlue());
        panel.add(createMemoryPanel());
        panel.add(Box.createHorizontalStrut(5));
        panel.add(cursorLocationLabel);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(closestGridLocationLabel);

        cursorLocationLabel.setHorizontalAlignment(JLabel.CENTER);
        cursorLocationLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        // Fixed preferred widths, 64 and 84 pixels, keep the labels from resizing as coordinate
        // digits change.
        cursorLocationLabel.setPreferredSize(new Dimension(64, 20));
        closestGridLocationLabel.setHorizontalAlignment(JLabel.CENTER);
        closestGridLocationLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        closestGridLocationLabel.setPreferredSize(new Dimension(84, 20));

        closestGridLocationLabel.setForeground(Color.red);
        
        panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        
        return panel;
    }

    private JPanel createMemoryPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        // The placeholder stays until the update button is pressed; heap usage is not polled.
        memoryLabel = new JLabel("???,???,??? bytes");
        final InternationalizedBuilderButton updateMemoryButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(internationalizationLord.getCurrentApplicationLanguageInfo(), null, "small-update.png", null, null, null)
        {
            public void actionPerformed(final ActionEvent e)
            {
                memoryLabel.setText(getMemoryUsage());
            }
        }, internationalizationLord.getCurrentApplicationLanguageInfo(), 2);
        final InternationalizedBuilderButton copyMemoryButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(internationalizationLord.getCurrentApplicationLanguageInfo(), null, "small-copy.png", null, null, null)
        {
            public void actionPerformed(final ActionEvent e)
            {
                // Copies whatever the label shows, so before the first update the placeholder text
                // is copied; the null owner means no notification when the clipboard changes
                // later.
                StringSelection selection = new StringSelection(memoryLabel.getText());
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
            }
        }, internationalizationLord.getCurrentApplicationLanguageInfo(), 2);
        
        panel.add(memoryLabel);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(updateMemoryButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(copyMemoryButton);
        Border border = BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
                                                           BorderFactory.createEmptyBorder(0,10,0,10));
        panel.setBorder(border);
        
        return panel;
    }

    private void saveSettings()
    {
        // A debugger that was never displayed has no frame, so nothing is written and earlier
        // preferences stay as they were.
        if(debuggerFrame == null)
            return;
        Point p = debuggerFrame.getLocation();
        Dimension size = debuggerFrame.getSize();

        Preferences prefs = Preferences.userNodeForPackage(getClass());
        prefs.putInt("debug window x", p.x);
        prefs.putInt("debug window y", p.y);
        prefs.putInt("debug window width", size.width);
        prefs.putInt("debug window height", size.height);
        // The extended state is stored too, so a maximized window reopens maximized.
        prefs.putInt("debug window state", debuggerFrame.getExtendedState());
        prefs.putInt("current-tabbed-pane", tabbedPane.getSelectedIndex());
    }
    
    /**
     * Applies the extended state before location and size; the default state is the frame's
     * current one, leaving it unchanged when nothing was saved.
     */
    private void restoreFrameSettings()
    {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        
        int x = prefs.getInt("debug window x", 50);
        int y = prefs.getInt("debug window y", 50);
        int width = prefs.getInt("debug window width", 1100);
        int height = prefs.getInt("debug window height", 900);
        int state = prefs.getInt("debug window state", debuggerFrame.getExtendedState());

        debuggerFrame.setExtendedState(state);
        debuggerFrame.setLocation(x, y);
        debuggerFrame.setSize(width, height);
    }

    private void restoreSettings()
    {
        Preferences prefs = Preferences.userNodeForPackage(getClass());

        int currentTabbedPane = prefs.getInt("current-tabbed-pane", 0);
        // A stored index outside the current tab range, such as 5 with two tabs or -1 when nothing
        // was selected, is ignored and the default first tab stays selected.
        if(currentTabbedPane >= 0 && currentTabbedPane < tabbedPane.getTabCount())
            tabbedPane.setSelectedIndex(currentTabbedPane);
    }

    /**
     * Takes a raw Class and returns a plain Object, so callers cast the result to the service type
     * they asked for.
     */
    private Object getService(final Class serviceClass)
    {
        return foundation.getServiceDirector().getService(serviceClass);
    }
    
    /**
     * Updates only the frame title; menus and internationalized menu items are registered
     * separately and update themselves.
     */
    public void languageInfoChanged(final LanguageInfo languageInfo)
    {
        debuggerFrame.setTitle(languageInfo.getText("debugger-title"));
    }

    private Component createDisableEarlyAccessWarningMenuItem()
    {
        // The check mark starts from the stored warning setting at the time the Options menu is
        // built.
        boolean isChecked = EarlyAccessWarningDialog.displayWarning();
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(new AbstractAction("Early Access Warning")
        {
            public void actionPerformed(final ActionEvent e)
            {
                // Inverts the stored flag itself; the check box flips its own mark on each click,
                // so both move together from matching starting states.
                boolean displayed = EarlyAccessWarningDialog.displayWarning();
                EarlyAccessWarningDialog.displayWarning(!displayed);
            }
        });
        item.setSelected(isChecked);
        return item;
    }

    private Component createDisplaySavePromptOnCloseMenuItem()
    {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(new AbstractAction("Prompt To Save On Close")
        {
            public void actionPerformed(final ActionEvent e)
            {
                // Toggles the shared static flag and persists it at once, so the change outlives
                // the debugger window and application restarts.
                boolean confirm = SwingCloseInteraction.promptOverwrite;
                SwingCloseInteraction.promptOverwrite = !confirm;
                SwingCloseInteraction.saveSettings();
            }
        });
        // The check mark is taken from the static flag when the menu is built, after the action is
        // attached.
        boolean isChecked = SwingCloseInteraction.promptOverwrite;
        item.setSelected(isChecked);
        return item;
    }
    
    public void reportStartupError(String errorMessage)
    {
        // Startup errors go to standard output only; nothing is shown in the debugger window.
        System.out.println(errorMessage);
    }

    public Window getWindow()
    {
        // Returns null until display() has built the frame.
        return debuggerFrame;
    }

    public Image getIconImage()
    {
        return debuggerFrame.getIconImage();
    }

    public void block(boolean block)
    {
        // The glass pane was installed on the debugger frame in setupUI(), so blocking covers only
        // the debugger window, not the main application frame.
        blockingGlassPane.block(block);
    }
    
    private void displayCommandLine()
    {
        // The replacement is stored back into the field, so later calls see a one-element array
        // holding an empty string.
        if(logicBuilderCommandLineArguments == null)
        {
            logicBuilderCommandLineArguments = new String[1];
            logicBuilderCommandLineArguments[0] = "";
        }

        JTextArea textArea = new JTextArea();
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setBorder(BorderFactory.createLoweredBevelBorder());

        StringBuilder builder = new StringBuilder();
        // Joins the arguments with a newline between them and none after the last, so {"-a","b"}
        // becomes "-a" and "b" on two lines.
        for(int index=0; index<logicBuilderCommandLineArguments.length; index++)
        {
            builder.append(logicBuilderCommandLineArguments[index]);
            if(index+1 <logicBuilderCommandLineArguments.length)
                builder.append("\n");
        }
        textArea.setText(builder.toString());
        
        JScrollPane scroll = new JScrollPane(textArea);
        // The scroll pane's fixed preferred size of 500x200 keeps a long argument list from
        // growing the dialog past that size.
        scroll.setPreferredSize(new Dimension(500,200));
        JOptionPane.showMessageDialog(debuggerFrame, scroll, "Command Line Arguments", JOptionPane.PLAIN_MESSAGE);
    }
}
