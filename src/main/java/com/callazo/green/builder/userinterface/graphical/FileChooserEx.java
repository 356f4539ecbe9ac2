/*
 * Extends the Swing file chooser with a column of shortcut buttons, a preview pane and,
 * optionally, a second tab listing the embedded resources of the current view. The constructor
 * builds the shortcut buttons into a list, and createDialog later lays them out beside the
 * chooser's own content pane. The resources tab reports back through buttonSelected or
 * itemDoubleClicked. A selection there sets a flag and stores the chosen resources, so the next
 * getSelectedFile or getSelectedFiles call returns files built from resource keys and clears the
 * flag. showDialog resets the flag and refreshes the resource list before each display.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.common.BuilderConstants;
import com.callazo.green.builder.common.PropertyHelper;
import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.common.filechooserlike.FileChooserLikePanel;
import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.view.ResourceDependentView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewProvider;
import com.callazo.green.builder.userinterface.graphical.utilities.ImagePreviewForFileChooser;
import com.callazo.green.builder.userinterface.graphical.utilities.ViewPreviewForFileChooser;
import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.FileChooserSaveNameValidator;
import com.callazo.green.common.ui.LookAndFeelManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileSystemView;

/**
 * A more convenient implementation of FileChooser.
 */
public class FileChooserEx extends JFileChooser implements ResourceChooserPanel.Notification {
    /**
     * Shortcut buttons in creation order; createButton appends each one and getShortcutButtonPanel
     * stacks them top to bottom in that order.
     */
    private List<JButton> buttons = new LinkedList<JButton>();
    /**
     * Target of the home shortcut; it starts as the default documents directory and
     * setHomeLocation can replace it.
     */
    private File homeLocation;
    private boolean showResourcesTab = false;
    /**
     * Set when the resources tab approves a selection; the next getSelectedFile or
     * getSelectedFiles call reads selectedResources instead and clears it.
     */
    private boolean resourceTabIsSelected = false;
    /**
     * Supplies the view whose resource director fills the resources tab; when it is null the list
     * is never refreshed.
     */
    private ViewProvider viewProvider;
    /**
     * Created by the first createDialog call that shows the resources tab, then reused by later
     * dialogs.
     */
    private ResourceChooserPanel resourceChooserPanel;
    /**
     * Items chosen in the resources tab; getFileArray casts each one to EmbeddedResource.
     */
    private Object[] selectedResources;
    private LanguageInfo languageInfo;

    public FileChooserEx() {
        // Always throws, so every instance must come from the three-argument constructor.
        throw new RuntimeException("Cannot instantiate default constructor for this class!");
    }
    public FileChooserEx(LanguageInfo lookup, boolean showResourcesTab, ViewProvider viewProvider) {
        languageInfo = lookup;
        this.viewProvider = viewProvider;
        createShortcutButtons(lookup);
        this.showResourcesTab = showResourcesTab;
        FileChooserSaveNameValidator.setUpSaveNameFieldValidation(this, languageInfo);
        setupEnterKeyListener();
    }

    private void setupEnterKeyListener() {
        // Binds Enter anywhere inside the chooser to the approveSelection action name, through the
        // map used when a descendant has focus.
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        InputMap map = getInputMap(FileChooserEx.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        map.put(enter, "approveSelection");
        addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {

            }

            public void keyPressed(KeyEvent e) {

            }

            public void keyReleased(KeyEvent e) {
                if (e.getID() == KeyEvent.KEY_RELEASED && e.getKeyCode() == KeyEvent.VK_ENTER) {
                    Component comp = e.getComponent();
                    // Approves only when the event source is inside this chooser and is not a
                    // button, so Enter released on a button does not also approve.
                    if (isAncestorOf(comp) && !(comp instanceof JButton))
                        approveSelection();
                }
            }
        });
    }

    private void createShortcutButtons(LanguageInfo lookup) {
        // The home directory and the default directory each get a button; the second is skipped
        // when both are the same, so no duplicate shortcut appears.
        File desktop = FileSystemView.getFileSystemView().getHomeDirectory();
        createButton(desktop);
        File myDocuments = FileSystemView.getFileSystemView().getDefaultDirectory();
        if (!desktop.equals(myDocuments))
            createButton(myDocuments);
        AbstractAction goHomeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                goHome();
            }
        };
        // The web root button uses the web root folder's own name as its tooltip.
        createButton(PropertyHelper.getWebroot(), VbImage.WEBROOT_DIRECTORY.getIcon(), PropertyHelper.getWebroot().getName());
        // The home button goes to the documents directory unless setHomeLocation changes it.
        homeLocation = new File(myDocuments.getAbsolutePath());
        // goHomeAction reads homeLocation at click time, so a later setHomeLocation takes effect
        // without rebuilding this button.
        createButton(VbImage.SAVED_DIRECTORY.getIcon(), lookup.getText("go-to-home"), goHomeAction);
        // The symbols directory is resolved once here, when the buttons are built.
        createButton(getSymbolViewsDirectory(), VbImage.SYMBOL_VIEWS_DIRECTORY.getIcon(), lookup.getText("go-to-symbols-views"));
    }

    private BuilderButton createButton(File file) {
        // Icon and tooltip come from the platform's file system view for that file.
        Icon icon = FileSystemView.getFileSystemView().getSystemIcon(file);
        String tooltip = FileSystemView.getFileSystemView().getSystemDisplayName(file);
        return createButton(file, icon, tooltip);
    }

    private BuilderButton createButton(final File file, Icon image, String tooltip) {
        // The file is captured by the anonymous action, so each click navigates to the same
        // directory.
        return createButton(image, tooltip, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                goToLocation(file);
            }
        });
    }

    /**
     * Max, min, preferred and current size are all set to one value so the box layout cannot
     * stretch or shrink any button.
     */
    private BuilderButton createButton(Icon image, String tooltip, Action action) {
        BuilderButton button = new BuilderButton(action);
        button.setIcon(image);
        button.setToolTipText(tooltip);
        button.setMargin(new Insets(1, 1, 1, 1));
        button.setMaximumSize(FileChooserLikePanel.BUTTON_SIZE);
        button.setMinimumSize(FileChooserLikePanel.BUTTON_SIZE);
        button.setPreferredSize(FileChooserLikePanel.BUTTON_SIZE);
        button.setSize(FileChooserLikePanel.BUTTON_SIZE);
        buttons.add(button);
        return button;
    }

    private File getSymbolViewsDirectory() {
        // Chooses the standard images library or the carrier symbols library under the web root,
        // depending on the product setting. It falls back to the web root itself when that folder
        // does not exist.
        File file = new File(PropertyHelper.getWebroot(), CJProduct.doesUsedStandardLibraries()
                ? BuilderConstants.IMAGES_LIBRARY_DIRECTORY_STANDARD
                : BuilderConstants.SYMBOLS_LIBRARY_DIRECTORY_CARRIER);
        if (!file.exists())
            file = PropertyHelper.getWebroot();
        return file;
    }

    private void goToLocation(File file) {
        setCurrentDirectory(file);
        // Clears the selection so a file picked in the previous folder is not carried over.
        setSelectedFile(null);
        invalidate();
        repaint();
    }
    private void goHome() {
        goToLocation(homeLocation);
    }

    protected JDialog createDialog(Component parent) throws HeadlessException {
        // The superclass builds the dialog with the chooser in its content pane. That pane is then
        // nested in a vertical panel inside a horizontal main panel, with the shortcuts on the
        // left and a preview added last, on the right.
        JDialog dialog = super.createDialog(parent);

        // Create a main panel that will contain all other panels.
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

        Container contentPane = dialog.getContentPane();

        // Only add our shortcut buttons when the look and feel does not provide its own.
        if (!LookAndFeelManager.doesFileChooserHaveShortcutsAlready()) {
            JPanel shortcutPanel = getShortcutButtonPanel();
            shortcutPanel.setBorder(BorderFactory.createEmptyBorder(50, 10, 0, 0));
            mainPanel.add(shortcutPanel);
        }
        JPanel fileChooserPanel = new JPanel();
        fileChooserPanel.setLayout(new BoxLayout(fileChooserPanel, BoxLayout.Y_AXIS));
        fileChooserPanel.add(contentPane);
        // A 10-pixel gap below the chooser content.
        fileChooserPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        mainPanel.add(fileChooserPanel);

        // Show the image preview if there is to be a resources tab, otherwise the view preview
        if (showResourcesTab)
            mainPanel.add(new ImagePreviewForFileChooser(this), BorderLayout.EAST);
        else
            mainPanel.add(new ViewPreviewForFileChooser(this), BorderLayout.EAST);

        // With the resources tab, the whole main panel becomes the Files tab and the resource list
        // the second tab.
        if (showResourcesTab) {
            JPanel panel = new JPanel();
            JTabbedPane tabs = new JTabbedPane();
            panel.add(tabs);
            tabs.add("Files", mainPanel);

            // On the first display the panel does not exist yet when showDialog calls
            // setupResourceChooserPanel, so it is filled here right after creation.
            if (resourceChooserPanel == null) {
                resourceChooserPanel = new ResourceChooserPanel(this);
                setupResourceChooserPanel();
            }
            tabs.add("Resources", resourceChooserPanel);
            dialog.setContentPane(panel);
        }
        else
            dialog.setContentPane(mainPanel);
        // Sizes the dialog to the rearranged content.
        dialog.pack();
        return dialog;
    }

    private JPanel getShortcutButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        for (JButton button : buttons) {
            panel.add(button);
            // A 5-pixel gap follows every button, including the last.
            panel.add(Box.createVerticalStrut(5));
        }
        return panel;
    }

    public void setHomeLocation(File file) {
        homeLocation = file;
    }

    public int showDialog(Component component, String approveButtonText) throws HeadlessException {
        // Reset this parameter so that a set of arrays returned does not break future pressings of the OK button.
        resourceTabIsSelected = false;
        // Refreshes the resource list and syncs multi-selection before the superclass builds and
        // shows the dialog.
        setupResourceChooserPanel();
        return super.showDialog(component, approveButtonText);
    }

    private void setupResourceChooserPanel() {
        if (resourceChooserPanel != null) {
            if (viewProvider != null) {
                View view = viewProvider.getView();
                if (view != null)
                    resourceChooserPanel.refreshResourcesList(((ResourceDependentView)view).getResourceDirector(), getChoosableFileFilters());
            }
            // Keeps the resource list's selection mode the same as the chooser's.
            resourceChooserPanel.setMultiSelectionEnabled(isMultiSelectionEnabled());
        }
    }

    public File getSelectedFile() {
        if (resourceTabIsSelected) {
            resourceTabIsSelected = false;
            // Returns only the first chosen resource; the flag is cleared first, so a second call
            // falls back to the chooser's normal selection.
            return getFileArray()[0];
        }
        return super.getSelectedFile();
    }

    public File[] getSelectedFiles() {
        if (resourceTabIsSelected) {
            resourceTabIsSelected = false;
            return getFileArray();
        }
        return super.getSelectedFiles();
    }

    public void setShowResourcesTab(boolean showResourcesTab) {
        this.showResourcesTab = showResourcesTab;
    }

    private File[] getFileArray() {
        // One File per resource key, in selection order; for example, two selected resources give
        // a two-element array.
        File[] resources = new File[selectedResources.length];
        for (int i = 0; i < selectedResources.length; i++) {
            ResourceDirector.EmbeddedResource item = (ResourceDirector.EmbeddedResource) selectedResources[i];
            resources[i] = new File(item.getResourceKey());
        }
        return resources;
    }

    public void buttonSelected(int whichButton, Object[] selectedResourceFiles) {
        // Any value other than SELECT_BUTTON_PRESSED is treated as a cancel.
        if (whichButton == ResourceChooserPanel.SELECT_BUTTON_PRESSED) {
            // Set this parameter to true to indicate that either the getSelectedFile or getSelectedFiles methods
            // will be called so that this gets reset.
            resourceTabIsSelected = true;
            // Stored before approveSelection so the selection getters can read it once the dialog
            // approves.
            selectedResources = selectedResourceFiles;
            approveSelection();
        }
        else {
            resourceTabIsSelected = false;
            cancelSelection();
        }
    }

    public void itemDoubleClicked(ResourceDirector.EmbeddedResource item) {
        // A double-click acts like pressing select with a one-element selection.
        Object[] selectedItem = new Object[1];
        selectedItem[0] = item;
        buttonSelected(ResourceChooserPanel.SELECT_BUTTON_PRESSED, selectedItem);
    }
}
