package com.callazo.green.builder.common;

import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewProvider;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.FileChooserEx;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

/**
 *
 * Styled List component used in Builder tools. Tools users can use to
 * pick a list of files and organize files in a particular order.
 *
 */

public class BuilderFileList extends JPanel {

    /**
     * Passed to the chooser before every dialog so the previous choice is not preselected.
     */
    private static final File emptyFile = new File("");
    private JButton addButton = new JButton();
    private JButton removeButton = new JButton();
    private JButton moveUpButton = new JButton();
    private JButton moveDownButton = new JButton();
    DefaultListModel model = new DefaultListModel();
    private JList list = new JList(model);
    private JScrollPane scrollPane = new JScrollPane(list);
    private ListSelectionListener listSelectionListener = null;
    private BuilderFileListDataListener listDataListener = null;
    // creates the objects held in the list from the chosen files
    ListContentObjectCreator listContentObjectCreator = null;
    private ViewProvider viewProvider;
    private LanguageInfo languageInfo;
    private boolean isMultiSelect;
    private boolean hasUpDownButtons;
    private FileChooserAssistant fileChooserAssistant;
    private List<FileFilter> fileFilters;
    private FileChooserEx fileChooser;

    /**
     * Get the selected item. There should only be one
     * item selected at a time.
     *
     */
    public Object getSelectedItem() {
        return list.getSelectedValue();
    }

    /**
     * Select the specified item.
     *
     */
    public void setSelectedItem(Object listItem) {
        list.setSelectedValue(listItem, true);
    }

    /**
     * Return the selected index of the active item.
     *
     */
    public int getSelectedIndex() {
        return list.getSelectedIndex();
    }

    /**
     * Activate item at specified index.
     *
     */
    public void setSelectedIndex(int index) {
        list.setSelectedIndex(index);
    }

    /**
     * Returns the JList object. The objects in the list are created by the
     * ListContentObjectCreator and need not be <code>File</code> objects.
     *
     */
    public JList getFileList() {
        return list;
    }

    /**
     * Get the list of items as a java.util.List object.
     *
     */
    public List getListItems() {
        java.util.ArrayList items = new java.util.ArrayList();
        for (int index = 0; index < list.getModel().getSize(); index++) {
            items.add(list.getModel().getElementAt(index));
        }
        return items;
    }

    /**
     * Fill the list with the passed items.
     *
     */
    public void setListItems(List items) {
        // The registered selection listener is detached while the contents are swapped, so the
        // clear and refill raise no selection callbacks to it; data listeners still see each
        // change.
        list.removeListSelectionListener(listSelectionListener);
        DefaultListModel model = (DefaultListModel) list.getModel();
        model.removeAllElements();
        for (Object listItem : items) model.addElement(listItem);
        list.addListSelectionListener(listSelectionListener);
    }

    /**
     * Method to register for item selections from caller page.
     *
     */
    public synchronized void addListSelectionListener(ListSelectionListener lsl) {
        // Only one selection listener is tracked; a second call replaces the stored reference, yet
        // the earlier one stays attached to the JList.
        listSelectionListener = lsl;
        list.addListSelectionListener(listSelectionListener);
    }

    /**
     * Stop listening for selection events on the list.
     *
     */
    public synchronized void removeListSelectionListener(ListSelectionListener lsl) {
        // The stored reference is cleared whatever is passed, so setListItems will not reattach
        // any listener afterwards.
        listSelectionListener = null;
        list.removeListSelectionListener(lsl);
    }

    /**
     * Start listening for changes to list data (add, remove, etc...).
     *
     */
    public synchronized void addListDataListener(BuilderFileListDataListener bfldl) {
        // Holds a single data listener; a later call replaces the earlier one.
        listDataListener = bfldl;
    }

    /**
     * Stop listening to list data changes.
     *
     */
    public synchronized void removeListDataListener(BuilderFileListDataListener lsl) {
        listDataListener = null;
    }

    /**
     *
     * Deliver the Data change event to the
     * listener.
     *
     */
    private void notifyListDataListener(ListDataEvent e) {
        if (listDataListener != null) listDataListener.listChanged(e);
    }

    /**
     * Constructs a BuilderFileList for the passed configuration.
     *
     * @param listContentObjectCreator  specifies the object to be instantiated to hold each item in the list
     * @param fileChooserAssistant an instance of a class that helps manage preferences for the choose file dialog
     * @param fileFilters a list of file filters to use with the file choose dialog
     * @param isMultiSelect true if multiple files can be selected
     * @param hasUpDown true if up and down button should be included with add and remove buttons
     * @param viewProvider a class for looking up the current view
     * @param languageInfo the class used to return language specific text for strings
     *
     */
    public BuilderFileList(ListContentObjectCreator listContentObjectCreator,
                           FileChooserAssistant fileChooserAssistant,
                           List fileFilters,
                           boolean isMultiSelect,
                           boolean hasUpDown,
                           ViewProvider viewProvider,
                           LanguageInfo languageInfo) {
        super();
        // This architecture allows users of BuilderFileList to add their own object types to the list.
        this.listContentObjectCreator = listContentObjectCreator;
        this.fileChooserAssistant = fileChooserAssistant;
        this.viewProvider = viewProvider;
        this.languageInfo = languageInfo;
        this.isMultiSelect = isMultiSelect;
        this.hasUpDownButtons = hasUpDown;
        this.fileFilters = fileFilters;

        initializeList();
        initializeFileChooser();
        setupUI();
    }

    // initialize attributes of the filelist (JList)
    private void initializeList() {
        // don't allow more than one entry to be selected at a time
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // add a listener for changes to list contents.
        // send the changes events to class that listens for changes
        model.addListDataListener(new ListDataListener() {
            public void contentsChanged(ListDataEvent e) {
                notifyListDataListener(e);
            }

            public void intervalAdded(ListDataEvent e) {
                notifyListDataListener(e);
            }

            public void intervalRemoved(ListDataEvent e) {
                notifyListDataListener(e);
            }
        });

    }

    // setup FileChooser (JFileChooser) with the document filters requested by
    // clients of this class
    private void initializeFileChooser() {
        boolean useDefaultFilter = true;
        fileChooser = new FileChooserEx(languageInfo, false, viewProvider);
        if (fileFilters != null) {
            for (FileFilter filter : fileFilters) {
                // Any supplied filter turns off the accept-all filter; a null or empty list keeps
                // it.
                useDefaultFilter = false;
                fileChooser.addChoosableFileFilter(filter);
            }
        }
        fileChooser.setAcceptAllFileFilterUsed(useDefaultFilter);
    }

    // add components to the JPanel
    private void setupUI() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        add(createButtonPanel());
        add(Box.createRigidArea(new Dimension(0, 1)));
        add(scrollPane);
        // double click replaces the selected item with a newly chosen file
        class MyMouseListener extends MouseAdapter {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // Double click reuses the add path in replace mode, so the selected row is
                    // swapped for the chosen file and its properties are copied across.
                    int newSelection = addItemToList(true);
                    if (newSelection >= 0) list.setSelectedIndex(newSelection);
                }
            }
        }
        list.addMouseListener(new MyMouseListener());
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        addButton(buttonPanel, addButton, VbImage.IMAGE_ADD.getIcon(), VbImage.IMAGE_ADD_PRESSED.getIcon(), "ADD", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int newSelection = addItemToList(false);
                if (newSelection >= 0) list.setSelectedIndex(newSelection);
            }
        });

        addButton(buttonPanel, removeButton, VbImage.IMAGE_REMOVE.getIcon(), VbImage.IMAGE_REMOVE_PRESSED.getIcon(), "DELETE", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DefaultListModel model = (DefaultListModel) list.getModel();
                int rowToDeleteIndex = list.getSelectedIndex();
                if (rowToDeleteIndex > -1) {
                    model.remove(rowToDeleteIndex);
                    // After removing row r, if r now equals the size the last row went away and
                    // the selection moves to r-1; for a one-row list that is -1, which clears the
                    // selection.
                    if (rowToDeleteIndex == model.getSize()) {    // Last row has been deleted.
                        list.setSelectedIndex(rowToDeleteIndex - 1);
                    } else {
                        list.setSelectedIndex(rowToDeleteIndex);
                    }
                }
            }
        });
        if (hasUpDownButtons) {
            addButton(buttonPanel, moveUpButton, VbImage.IMAGE_MOVE_UP.getIcon(), VbImage.IMAGE_MOVE_UP_PRESSED.getIcon(), "UP",
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            DefaultListModel model = (DefaultListModel) list.getModel();
                            int rowToMoveIndex = list.getSelectedIndex();
                            // Row 0 cannot move up; -1 (no selection) is also excluded by this
                            // test.
                            if (rowToMoveIndex > 0) {
                                Object rowToMove = list.getSelectedValue();
                                // removeElement drops the first equal element; with unique entries
                                // that is the selected row, so reinserting at index-1 swaps it
                                // with its upper neighbour.
                                model.removeElement(rowToMove);
                                model.insertElementAt(rowToMove, rowToMoveIndex - 1);
                                list.setSelectedValue(rowToMove, true);
                            }
                        }
                    });
            addButton(buttonPanel, moveDownButton, VbImage.IMAGE_MOVE_DOWN.getIcon(), VbImage.IMAGE_MOVE_DOWN_PRESSED.getIcon(), "DOWN",
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            DefaultListModel model = (DefaultListModel) list.getModel();
                            int rowToMoveIndex = list.getSelectedIndex();
                            // The last row cannot move down, and -1 means nothing is selected.
                            if ((rowToMoveIndex < (model.getSize() - 1)) && (rowToMoveIndex > -1)) {
                                Object rowToMove = list.getSelectedValue();
                                model.removeElement(rowToMove);
                                model.insertElementAt(rowToMove, rowToMoveIndex + 1);
                                list.setSelectedValue(rowToMove, true);
                            }
                        }
                    });
        }
        // The panel height follows the move-down pressed image, so all icons are taken to be no
        // taller than it.
        int maxButtonHeight = VbImage.IMAGE_MOVE_DOWN_PRESSED.getImage().getHeight();
        buttonPanel.setPreferredSize(new Dimension(240, maxButtonHeight));
        buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, maxButtonHeight));
        buttonPanel.setMinimumSize(new Dimension(1, maxButtonHeight));
        buttonPanel.add(Box.createHorizontalGlue());
        return buttonPanel;
    }

    private JButton addButton(JPanel buttonPanel, JButton button, ImageIcon icon, ImageIcon pressedIcon, String stringSubstitute, ActionListener actionListener) {
        if (icon != null) {
            // The passed button is replaced by a new one; the field passed in is never the button
            // placed on the panel.
            button = new JButton(icon);
            if (pressedIcon != null) button.setPressedIcon(pressedIcon);
            button.setContentAreaFilled(false);
            button.setBorder(null);
        } else {
            button = new JButton(stringSubstitute);
        }

        button.addActionListener(actionListener);
        // A 5-pixel strut goes between buttons but not before the first.
        if (buttonPanel.getComponentCount() > 0) buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(button);
        return button;
    }

    private int addItemToList(boolean replaceSelectedItem) {
        int newRow = -1;
        if (isMultiSelect) {
            List selectedListObjects = chooseFiles();
            if (selectedListObjects != null) {
                // With several files only the row of the last one added is returned and then
                // selected.
                for (Object listObject : selectedListObjects)
                    newRow = addItemToListInternal(listObject, replaceSelectedItem);
            }
        } else {
            Object selectedListObject = chooseFile();
            if (selectedListObject != null) {
                newRow = addItemToListInternal(selectedListObject, replaceSelectedItem);
            }
        }
        return newRow;
    }

    /**
     * Returns the row holding newItem, or -1 if nothing changed. Equal items are not added twice;
     * the row of the existing one is returned instead.
     */
    private int addItemToListInternal(Object newItem, boolean replaceSelectedItem) {
        int newRow = -1;
        DefaultListModel model = (DefaultListModel) list.getModel();
        int selectedRowIndex = list.getSelectedIndex();

        // This check is used when duplicates are not allowed.
        int indexOfNewItem = getSelectedListObjectIndex(model, newItem);
        boolean alreadyInList = indexOfNewItem > -1;
        boolean entriesMustBeUnique = true;
        // if the newItem is already in the list and
        // items are only supposed to be unique then don't put it in the list
        if (entriesMustBeUnique && alreadyInList) {
            // Already in the list, return the index of the existing item.
            if (alreadyInList) {
                selectedRowIndex = indexOfNewItem;
                newRow = indexOfNewItem;
            }
        } else {
            // Put the new object in the list
            if (selectedRowIndex > -1) {
                if (replaceSelectedItem) {
                    // Remove the old one
                    Object previousItem = model.remove(selectedRowIndex);
                    if (previousItem != null) {
                        // copy previous data to the new object
                        listContentObjectCreator.copyPropertiesForReplace(previousItem, newItem);
                    }
                } else {
                    // Without replacement the new item goes directly after the selected row, e.g.
                    // selection 2 inserts at 3.
                    selectedRowIndex++;
                }
                // replace the item at currently selected item
                // or insert after the selected item
                if (selectedRowIndex < model.size()) {
                    model.add(selectedRowIndex, newItem);
                    newRow = selectedRowIndex;
                } else {
                    model.addElement(newItem);
                    // indexOf finds the first equal element, which is the appended one because
                    // duplicates are refused above.
                    newRow = model.indexOf(newItem);
                }
            } else {
                model.addElement(newItem);
                newRow = model.indexOf(newItem);
            }
        }
        return newRow;
    }

    /**
     * Returns the first row equal to the object, or -1; the loop stops at the first match.
     */
    private int getSelectedListObjectIndex(DefaultListModel model, Object selectedListObject) {
        int objectIndex = -1;
        Enumeration listContents = model.elements();
        while (listContents.hasMoreElements() && objectIndex == -1) {
            Object listContentObject = listContents.nextElement();
            if (listContentObject.equals(selectedListObject)) {
                objectIndex = model.indexOf(listContentObject);
            }
        }
        return objectIndex;
    }

    private Object chooseFile() {
        Object listContentObject = null;
        View view = viewProvider.getView();
        resetFileChooser(view);
        int buttonChoice = fileChooser.showDialog(scrollPane, languageInfo.getText("general.select"));
        // Zero is JFileChooser.APPROVE_OPTION; cancel or error yields null.
        if (0 == buttonChoice) {
            File selectedFile = fileChooser.getSelectedFile();
            if (fileChooserAssistant != null) {
                fileChooserAssistant.setLastVisitedDirectory(selectedFile, BuilderFileList.class);
            }
            listContentObject = listContentObjectCreator.createListContentObject(selectedFile, view);
        }
        return listContentObject;
    }

    private List chooseFiles() {
        ArrayList listObjects = new ArrayList();
        View view = viewProvider.getView();
        resetFileChooser(view);
        int buttonChoice = fileChooser.showDialog(scrollPane, languageInfo.getText("general.select"));
        if (0 == buttonChoice) {
            File[] selectedFiles = fileChooser.getSelectedFiles();
            for (int index = 0; index < selectedFiles.length; index++) {
                File file = selectedFiles[index];
                // Only the first chosen file records the last visited directory, since all
                // multi-selected files share one folder.
                if (fileChooserAssistant != null && index == 0) {
                    fileChooserAssistant.setLastVisitedDirectory(file, BuilderFileList.class);
                }
                // objects whose text marks them as invalid files are skipped
                Object listContentObject = listContentObjectCreator.createListContentObject(file, view);
                // toString() is called on each created object, so the creator must not return null
                // here.
                if (!listContentObject.toString().equalsIgnoreCase("<File not valid>")) {
                    listObjects.add(listContentObject);
                }
            }
            return listObjects;
        }
        // Null means the dialog was dismissed; an empty list means every chosen file was skipped.
        return null;
    }

    private void resetFileChooser(View view) {
        if (fileChooserAssistant != null) {
            // Let the assistant set up the directory for this dialog
            fileChooserAssistant.initializeFileChooser(fileChooser, BuilderFileList.class);
        } else {
            // Just use the user directory for each dialog
            fileChooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
        }
        // A named view with a file sets the home location to that file's folder.
        if (view != null && view.getFile() != null && view.isNamedView()) {
            fileChooser.setHomeLocation(view.getFile().getParentFile());
        } else {
            // Use the current directory as the home location.
            fileChooser.setHomeLocation(fileChooser.getCurrentDirectory());
        }
        fileChooser.setMultiSelectionEnabled(isMultiSelect);
        fileChooser.setSelectedFile(emptyFile);
    }

    /**
     * Interface that causes data items to be added to the list. The classes that implement this interface
     * must provide functions to add the appropriate data from the selected file to the correct objects and
     * their data fields. The <code>createListContentObject</code> method
     * returns the instance of the object that BuilderFileList will hold.
     *
     */
    public interface ListContentObjectCreator<T> {
        /**
         * Create the data objects that this class expects to hold in itself for clients that implement this
         * class.
         *
         */
        T createListContentObject(File selectedFile, View view);

        /**
         * if this data object is being replaced by a different selected file, then it needs to keep the selected
         * properties of then old object.
         *
         */
        void copyPropertiesForReplace(T oldListObject, T newListObject);
    }


    /**
     * Interface that listens for changes to the list data (add, delete, update).
     *
     */
    public interface BuilderFileListDataListener {
        void listChanged(ListDataEvent e);
    }
}
