/*
 * Shows a modal dialog in which the user reorders microblocks for sensor menus, highlights the
 * rows assigned to one screen and picks how long the first Home screen microblock is shown. show
 * builds the Swing components once, creates a fresh RnetMenuOrderEditor on each call and hands it
 * to the list model, which wraps each ordered object in a MultilineRow stored as its user data. A
 * single Canvas paints every list cell; it measures all rows lazily on its first paint, caching
 * column x positions and row y locations that click handling later reads. Move buttons pass the
 * selection to the editor and reselect the indices it returns, and closing calls endEditing with
 * true only for OK.
 */
package com.callazo.logicbuilder.userinterface.graphical.rnetmenuorder;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.services.OrderedMicroblockListService;
import com.callazo.logicbuilder.foundation.services.RnetMenuOrderEditor;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;
import com.callazo.logicbuilder.userinterface.graphical.properties.ExternalPopupAssistant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.LineMetrics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicListUI;

/**
 * <p>
 * Displays a dialog that allows the user to change the order microblocks appear in sensor
 * menus.
 *
 */
public class RnetMenuOrderDialog implements InternationalizationObserver
{

	/**
	* Identifies this dialog's settings for saving in the preferences file.  
	*/
	private static final String PREF_ID="rnet-menu-order";
    /** Additional pixel distance between columns beyond what is needed for the widest cell in the column. */
    private static final int COLUMN_BUFFER = 6;
    /**
     * Color of the one-pixel line Canvas draws along the bottom edge of every row.
     */
    public static final Color ROW_SEPARATOR_COLOR = new Color(210,210,210);

    /**
     * Screen whose rows are highlighted; set by highlightItems and read by Canvas on every paint,
     * so changing it only needs a repaint.
     */
    private RnetMenuOrderEditor.Screen highlightedShowType;

    /** Provides information about the control program and its views. */
    private ControlProgramViewInfoLord controlProgramViewInfoLord;

    /** For information about existing versions of microblocks. */
    private Librarian librarian;
    
    //Services
    private ChoicesFilterLord choicesFilterLord;
    private ServiceDirector serviceDirector;
    private FrameParentHTMLViewer mainFrameParentHTMLViewer;
    private FrameParentHTMLViewer fieldHelpFrameParentHTMLViewer;
    private ExternalPopupAssistant externalPopupAssistant;
    /**
     * Looked up once in the constructor from the service director.
     */
    private OrderedMicroblockListService editOrderService;

    private javax.swing.JDialog dialog;private javax.swing.JFrame frame;
    private javax.swing.JList list;
    private RnetMenuOrderListModel model;
    private InternationalizedButton okButton;
    private InternationalizedButton cancelButton;
    private InternationalizedButton moveDownButton;
    private InternationalizedButton moveUpButton;
    /**
     * Replaced with a new instance on each show and set to null by close, so it is only usable
     * while the dialog is open.
     */
    private RnetMenuOrderEditor<MultilineRow> editor;
    private OrderedObjectRenderer orderedObjectRenderer;
    private LanguageInfo languageInfo;
    private LanguageInfo applicationLanguageInfo;
    private JScrollPane scroll;
    private JRadioButton showFirstValueFor10SecondsRadioButton;
    private JRadioButton showFirstValueFor3SecondsRadioButton;
    private JRadioButton showAllRadioButton;
    private JRadioButton showHomeRadioButton;
    private JRadioButton showInfoRadioButton;
    private JRadioButton showDiagnosticsRadioButton;
    private JRadioButton showMaintenanceRadioButton;
    private JRadioButton showAlarmRadioButton;
    private ButtonGroup showButtonGroup;
    /**
     * Column order here is the left-to-right order on screen; each ordinal indexes the column
     * x-position and width arrays used by Canvas and calculateCellSizes.
     */
    private RnetMenuOrderEditor.Screen currentScreenType;

    /**
     * Columns in each displayed row.
     *
     * @see MultilineRow
     */
    public enum Column
    {
        Icon,
        Index,
        HeaderString,
        ValuesString,
        FirstOption,
        SecondOption
    }

    /**
     * Stores the collaborators and fetches the ordered-list service; no Swing components are built
     * until the first show.
     */
    @SuppressWarnings({ "OverlyCoupledMethod" })
    public RnetMenuOrderDialog(  javax.swing.JFrame frame
                               , ControlProgramViewInfoLord controlProgramViewInfoLord
                               , Librarian librarian
                               , ServiceDirector serviceDirector
                               , ChoicesFilterLord choicesFilterLord
                               , FrameParentHTMLViewer mainFrameParentHTMLViewer
                               , FrameParentHTMLViewer fieldHelpFrameParentHTMLViewer
                               , ExternalPopupAssistant externalPopupAssistant
    )
    {
        this.frame = frame;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.librarian = librarian;
        this.serviceDirector = serviceDirector;
        this.choicesFilterLord = choicesFilterLord;
        this.mainFrameParentHTMLViewer = mainFrameParentHTMLViewer;
        this.fieldHelpFrameParentHTMLViewer = fieldHelpFrameParentHTMLViewer;
        this.externalPopupAssistant = externalPopupAssistant;
        editOrderService = serviceDirector.getService(OrderedMicroblockListService.class);
    }

    public void show(LanguageInfo applicationLanguageInfo, ValueSetIdentifier valueSetIdentifier, LanguageInfo editingLanguageInfo, final Microblock initiallySelectedMicroblock)
    {
        // setupUI builds the components only on the first call, and languageInfoChanged returns
        // early unless the dialog exists, so it must come after setupUI.
        this.applicationLanguageInfo = applicationLanguageInfo;
        setupUI(applicationLanguageInfo);
        languageInfoChanged(applicationLanguageInfo);
        // With no current control program no editor is created and the dialog is never made
        // visible.
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        if (controlProgram == null)
            return;
        editor = new RnetMenuOrderEditor<MultilineRow>(controlProgram, librarian.getChoiceLord(), serviceDirector);
        // setEditor generates the rows using the languageInfo field that languageInfoChanged has
        // just set, so those two calls must stay in this order.
        model.setEditor(editor);
        showAllRadioButton.setSelected(true);
        highlightItems(RnetMenuOrderEditor.Screen.All);
        // Calling setSelected does not fire the buttons' ActionListener, so reflecting the
        // editor's stored choice here does not write it back.
        if (editor.showFirstValueFor10Seconds())
            showFirstValueFor10SecondsRadioButton.setSelected(true);
        else
            showFirstValueFor3SecondsRadioButton.setSelected(true);
        // Both runnables are queued and run in order on the event thread once the modal dialog's
        // event loop is pumping; they clear the cached column sizes so the next paint re-measures
        // with the new rows, then select the initial row.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                resetCellSizes();
                model.fireContentsChanged();
            }
        });
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                selectInitialItem(initiallySelectedMicroblock);
            }
        });
        // Runs before any row is selected, so the move buttons start from the availability of an
        // empty selection.
        enableButtonsAppropriately();
        // The dialog is modal, so this call blocks until close hides it.
        dialog.setVisible(true);
    }

    private void setupUI(LanguageInfo languageInfo)
    {
        // Components are built once and reused by later calls, keeping the language passed on the
        // first build for the action texts.
        if (dialog != null)
            return;
        dialog = new javax.swing.JDialog(frame, true);
        // The close box is routed to close(false) so it behaves like Cancel and ends editing
        // without saving.
        dialog.setDefaultCloseOperation(javax.swing.JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new java.awt.event.WindowAdapter(){
            public void windowClosing(java.awt.event.WindowEvent e)
            {
                close(false);
            }
        });
        
        javax.swing.JPanel mainPanel = new javax.swing.JPanel(new java.awt.BorderLayout());
        dialog.getContentPane().add(mainPanel);
        mainPanel.add(createListPanel(languageInfo), BorderLayout.CENTER);
        mainPanel.add(createSidePanel(languageInfo), BorderLayout.EAST);
        mainPanel.add(createBottomPanel(languageInfo), BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(okButton);
        // Escape is bound for the whole window and also acts as Cancel.
        dialog.getRootPane().registerKeyboardAction(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent actionEvent)
                    {
                        close(false);
                    }
                }
                , KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0)
                , javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW
        );
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Default size and position; restoreSettings may then replace them with the bounds saved
        // under PREF_ID.
        dialog.setSize(800,500);
        dialog.setLocationRelativeTo(dialog.getParent());
       
        PreferencesAssistant.restoreSettings(dialog, PREF_ID, getClass());
    }
    
 
    private Component createOptionsPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
        showFirstValueFor10SecondsRadioButton = new JRadioButton("10 Seconds");
        showFirstValueFor3SecondsRadioButton = new JRadioButton("3 Seconds");
        ButtonGroup showFirstButtonGroup = new ButtonGroup();
        showFirstButtonGroup.add(showFirstValueFor10SecondsRadioButton);
        showFirstButtonGroup.add(showFirstValueFor3SecondsRadioButton);
        // Default only; show overrides it from the editor each time the dialog opens.
        showFirstValueFor10SecondsRadioButton.setSelected(true);
        SaveShowFirstValueTimeListener listener = new SaveShowFirstValueTimeListener();
        showFirstValueFor10SecondsRadioButton.addActionListener(listener);
        showFirstValueFor3SecondsRadioButton.addActionListener(listener);
        panel.add(new JLabel("Show first microblock assigned to Home screen for:"));
        panel.add(Box.createHorizontalStrut(10));
        panel.add(showFirstValueFor10SecondsRadioButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(showFirstValueFor3SecondsRadioButton);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
        return panel;
    }

    private class SaveShowFirstValueTimeListener implements ActionListener
    {
        /**
         * Fires only on a user click, writing the choice straight into the current editor.
         */
        public void actionPerformed(ActionEvent e)
        {
            editor.setShowFirstValueFor10Seconds(showFirstValueFor10SecondsRadioButton.isSelected());
        }
    }

    /**
     * Wraps a component in a horizontal box with trailing glue so it stays at the left of the
     * vertical side panel.
     */
    private JComponent leftJustifyComponent(JComponent c)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
        panel.add(c);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    private Component createListPanel(LanguageInfo languageInfo)
    {
        model = new RnetMenuOrderListModel();
        list = new UpdateLayoutList(model);
        list.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent e)
            {
                // Ignores intermediate events while a drag selection is still changing.
                if (! e.getValueIsAdjusting())
                    enableButtonsAppropriately();
            }
        });
        list.addMouseListener(new java.awt.event.MouseAdapter(){
            public void mouseClicked(java.awt.event.MouseEvent e)
            {
                handleClick(e.getPoint());
            }
        });
        // A height of -1 makes the list ask the renderer for each row's preferred height, since
        // rows can span several lines.
        list.setFixedCellHeight(-1);
        orderedObjectRenderer = new OrderedObjectRenderer();
        // One renderer, and hence one Canvas, draws every cell.
        list.setCellRenderer(orderedObjectRenderer);
        scroll = new javax.swing.JScrollPane(list);
        return scroll;
    }
    /**
     * Recomputes the UI's cached cell sizes on each layout so rows whose heights changed after a
     * move or re-measure are laid out with their new heights.
     */
    public class UpdateLayoutList extends JList
    {
        public UpdateLayoutList(ListModel model)
        {
            super(model);
            setUI(new UpdateLayoutListUI());
        }
        @Override
        public void doLayout()
        {
            ((UpdateLayoutListUI) getUI()).updateLayoutState();
            super.doLayout();
        }
    }
    /**
     * Exists only to expose BasicListUI's protected updateLayoutState to UpdateLayoutList.
     */
    private static class UpdateLayoutListUI extends BasicListUI
    {
        public void updateLayoutState()
        {
            super.updateLayoutState();
        }
    }

    /**
     * Asks the editor what moves are possible for the current selected indices and enables the
     * move buttons to match.
     */
    private void enableButtonsAppropriately()
    {
        RnetMenuOrderEditor.FunctionAvailabilityHolder availability = editor.getFunctionAvailability(list.getSelectedIndices());
        moveUpButton.setEnabled(availability.canMoveUp);
        moveDownButton.setEnabled(availability.canMoveDown);
    }

    private javax.swing.JPanel createSidePanel(LanguageInfo languageInfo)
    {
        javax.swing.JPanel buttonPanel = new javax.swing.JPanel();
        buttonPanel.setLayout(new javax.swing.BoxLayout(buttonPanel, javax.swing.BoxLayout.Y_AXIS));
        moveDownButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null, "move-down.png", null, "edit-order-move-down-tooltip", null)
        {
            public void actionPerformed(ActionEvent e)
            {
                moveDown();
            }
        }, languageInfo, javax.swing.AbstractButton.LEFT);
        moveUpButton = new InternationalizedBuilderButton(new InternationalizedAbstractAction(languageInfo, null, "move-up.png", null, "edit-order-move-up-tooltip", null)
        {
            public void actionPerformed(ActionEvent e)
            {
                moveUp();
            }
        }, languageInfo, javax.swing.AbstractButton.LEFT);

        InternationalizedBuilderButton helpButton = new InternationalizedBuilderButton(
                new InternationalizedAbstractAction(languageInfo, null, "resources/toolbar/help.gif", "help-mnemonic", "logicbuilder-help-tooltip", null)
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        displayHelp();
                    }
                }
                , languageInfo
                , javax.swing.AbstractButton.LEFT
        );

        showButtonGroup = new ButtonGroup();
        // All six highlight buttons share one group, so exactly one screen is highlighted at a
        // time.
        showAllRadioButton = createShowRadioButton(RnetMenuOrderEditor.Screen.All, showButtonGroup);
        showHomeRadioButton = createShowRadioButton(RnetMenuOrderEditor.Screen.Home, showButtonGroup);
        showInfoRadioButton = createShowRadioButton(RnetMenuOrderEditor.Screen.Info, showButtonGroup);
        showDiagnosticsRadioButton = createShowRadioButton(RnetMenuOrderEditor.Screen.Diagnostics, showButtonGroup);
        showMaintenanceRadioButton = createShowRadioButton(RnetMenuOrderEditor.Screen.Maintenance, showButtonGroup);
        showAlarmRadioButton = createShowRadioButton(RnetMenuOrderEditor.Screen.Alarm, showButtonGroup);


        buttonPanel.add(javax.swing.Box.createVerticalStrut(20));
        buttonPanel.add(leftJustifyComponent(new JLabel("Highlight:")));
        buttonPanel.add(leftJustifyComponent(showAllRadioButton));
        buttonPanel.add(leftJustifyComponent(showHomeRadioButton));
        buttonPanel.add(leftJustifyComponent(showInfoRadioButton));
        buttonPanel.add(leftJustifyComponent(showDiagnosticsRadioButton));
        buttonPanel.add(leftJustifyComponent(showMaintenanceRadioButton));
        buttonPanel.add(leftJustifyComponent(showAlarmRadioButton));
        buttonPanel.add(javax.swing.Box.createVerticalStrut(30));
        buttonPanel.add(leftJustifyComponent(moveUpButton));
        buttonPanel.add(javax.swing.Box.createVerticalStrut(5));
        buttonPanel.add(leftJustifyComponent(moveDownButton));
        buttonPanel.add(javax.swing.Box.createVerticalStrut(30));
        buttonPanel.add(leftJustifyComponent(helpButton));
        buttonPanel.add(javax.swing.Box.createVerticalGlue());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));
        return buttonPanel;
    }

    /**
     * Builds a radio button labelled with the screen's text whose click highlights that screen;
     * the screen is also stored as a client property keyed by the Screen class.
     */
    private JRadioButton createShowRadioButton(final RnetMenuOrderEditor.Screen showType, ButtonGroup showButtonGroup)
    {
        JRadioButton showButton = new JRadioButton(new AbstractAction(showType.getText())
        {
            public void actionPerformed(ActionEvent e)
            {
                highlightItems(showType);
            }
        });
        showButton.putClientProperty(RnetMenuOrderEditor.Screen.class, showType);
        showButtonGroup.add(showButton);
        return showButton;
    }

    private void displayHelp()
    {
        mainFrameParentHTMLViewer.getHtmlViewer().displayPageUnderPrefixAddress("sensor_display_order", frame);
    }

    private Component createBottomPanel(LanguageInfo languageInfo)
    {
        javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.BorderLayout());
        panel.add(createOptionsPanel(), BorderLayout.NORTH);
        panel.add(createButtonPanel(languageInfo), BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Both buttons route to close, OK with true so the editor keeps the changes and Cancel with
     * false.
     */
    public Component createButtonPanel(LanguageInfo languageInfo)
    {
        javax.swing.JPanel buttonPanel = new javax.swing.JPanel();
        buttonPanel.setLayout(new javax.swing.BoxLayout(buttonPanel, javax.swing.BoxLayout.X_AXIS));
        okButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "okButtonText")
        {
            public void actionPerformed(ActionEvent e)
            {
                close(true);
            }
        }, languageInfo, 1);
        cancelButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "cancelButtonText")
        {
            public void actionPerformed(ActionEvent e)
            {
                close(false);
            }
        }, languageInfo, 1);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
        buttonPanel.add(javax.swing.Box.createHorizontalGlue());
        buttonPanel.add(okButton);
        buttonPanel.add(javax.swing.Box.createHorizontalStrut(5));
        buttonPanel.add(cancelButton);
        buttonPanel.add(javax.swing.Box.createHorizontalGlue());
        return buttonPanel;
    }


    /**
     * Window bounds are saved for both OK and Cancel; only the editor receives the flag. Setting
     * editor to null forces the next show to start from a fresh editor.
     */
    private void close(boolean saveSettings)
    {
        PreferencesAssistant.saveSettings(dialog, PREF_ID, getClass());
        editor.endEditing(saveSettings);
        editor = null;
        dialog.setVisible(false);
    }

    /**
     * Can be called as an observer before the dialog exists, in which case nothing is updated and
     * the language is not stored.
     */
    public void languageInfoChanged(LanguageInfo languageInfo)
    {
    	if (dialog == null)
    	{
            return;
    	}
		
        this.languageInfo = languageInfo;
        dialog.setTitle(languageInfo.getText("sensor-menu-order-title"));
        okButton.languageInfoChanged(languageInfo);
        cancelButton.languageInfoChanged(languageInfo);
        moveDownButton.languageInfoChanged(languageInfo);
        moveUpButton.languageInfoChanged(languageInfo);
    }

    /**
     * Does nothing when the selection is empty. Cached sizes are cleared so the next paint
     * recomputes row y positions and column widths for the new order.
     */
    private void moveDown()
    {
        java.util.List selection = getSelectedValues();
        if (selection == null)
        {
            return;
        }
        resetCellSizes();
        int[] newSelection = editor.moveAfter(selection);
        // For a downward move the editor picks the scroll target without forcing the
        // first-versus-last visibility that moveUp asks for.
        setSelection(newSelection, false, true);
        model.fireContentsChanged();
    }

    private void moveUp()
    {
        List selection = getSelectedValues();

        if (selection == null)
        {
            return;
        }
        resetCellSizes();
        int[] newSelection = editor.moveBefore(selection);
        setSelection(newSelection, true, true);
        model.fireContentsChanged();
        list.repaint();
    }


    /**
     * Forces sizes of each column to be re-computed when the list is repainted next.
     */
    private void resetCellSizes()
    {
        orderedObjectRenderer.canvas.resetCellSizes();
    }

    /**
     * Sets the selection to the specified sorted array of indexes.  Only those items in the range
     * will be selected.
     */
    private void setSelection(int[] newSelection, boolean ensureFirstVsLastIsVisible, boolean provideBuffer)
    {
        // A null result from the editor leaves the current selection and scroll position
        // untouched.
        if (newSelection == null)
        {
            return;
        }
        ListSelectionModel selectionModel = list.getSelectionModel();
        // Each index is added as a one-item interval, so a non-contiguous set such as {2, 5}
        // selects exactly those two rows.
        selectionModel.clearSelection();
        for (int i = 0; i < newSelection.length; ++i)
        {
            int index = newSelection[i];
            selectionModel.addSelectionInterval(index, index);
        }
        // The editor decides which of the new indices to scroll to, based on the direction flag
        // and whether to leave a buffer row.
        int visibleIndex = editor.getPostMoveScrollIndex(newSelection, ensureFirstVsLastIsVisible, provideBuffer);
        list.ensureIndexIsVisible(visibleIndex);
    }




    /**
     * Guaranteed to return a sorted collection.
     * @return list of selected values (or null if nothing selected)
     */
    private List<RnetMenuOrderEditor.MicroblockOrderedObject> getSelectedValues()
    {
        // JList returns selected values in ascending index order, which is what keeps the result
        // sorted.
        Object[] values = list.getSelectedValues();
        if (values == null || values.length == 0)
            return null;
        java.util.List<RnetMenuOrderEditor.MicroblockOrderedObject> results = new ArrayList<RnetMenuOrderEditor.MicroblockOrderedObject>();
        for (Object value : values)
        {
            // Every list element is a MultilineRow, because getElementAt returns the user data
            // that generateRows attached.
            MultilineRow row = (MultilineRow) value;
            RnetMenuOrderEditor.MicroblockOrderedObject orderedObject = row.getOrderedObject();
            results.add(orderedObject);
        }
        return results;
    }

    private class RnetMenuOrderListModel extends javax.swing.AbstractListModel
    {
        /**
         * Same editor as the dialog's field, set through setEditor on each show.
         */
        private RnetMenuOrderEditor<MultilineRow> editor;

        public void setEditor(RnetMenuOrderEditor<MultilineRow> editor)
        {
            this.editor = editor;
            generateRows();
            model.fireContentsChanged();
        }

        /**
         * Builds one MultilineRow per ordered object in the editor's working order and attaches it
         * as that object's user data, so rows follow their microblocks when the editor reorders
         * them.
         */
        private void generateRows()
        {
            for (RnetMenuOrderEditor<MultilineRow>.MicroblockOrderedObject<MultilineRow> microblock : editor.getWorkingOrder())
            {
                MultilineRow row = new MultilineRow(microblock, languageInfo);
                microblock.setUserData(row);
            }
        }

        @SuppressWarnings({ "ReturnOfCollectionOrArrayField" })
        protected void fireContentsChanged()
        {
            // Reports the whole list as changed, from index 0 to the editor's last index.
            super.fireContentsChanged(this, 0, editor.getSize() - 1);
        }
        
        public Object getElementAt(int index)
        {
            //noinspection unchecked
            return editor.getOrderedObjectAt(index).getUserData();
        }

        public int getSize()
        {
            return editor.getSize();
        }
    }

    /**
     * Stacks a left-justified header above the given component and caps the component's height at
     * 20 pixels so the vertical box layout cannot stretch it.
     */
    public static JPanel getComponentWithHeaderPanel(JComponent c, JComponent headerComponent)
    {
        JPanel headerAndComboPanel = new JPanel();
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));
        headerPanel.add(headerComponent);
        headerPanel.add(Box.createHorizontalGlue());
        headerAndComboPanel.setLayout(new BoxLayout(headerAndComboPanel, BoxLayout.Y_AXIS));
        headerAndComboPanel.add(headerPanel);
        headerAndComboPanel.add(c);
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE,20));
        return headerAndComboPanel;
    }

    private void selectInitialItem(Microblock initiallySelectedMicroblock)
    {
        // Falls back to the first row when no microblock is given or the editor cannot find it
        // (indexOf returns -1).
        int index = 0;
        if (initiallySelectedMicroblock != null)
        {
            index = editor.indexOf(initiallySelectedMicroblock);
            if (index == -1)
                index = 0;
        }
        // Nothing is selected when the list is empty or the index is past its end.
        if (model.getSize() <= 0 || model.getSize() <=index)
            return;
        list.setSelectedIndex(index);
        list.ensureIndexIsVisible(index);
    }

    private class OrderedObjectRenderer implements ListCellRenderer
    {
        /**
         * Reused for every cell; the list paints it once per row after this renderer loads that
         * row's data.
         */
        private Canvas canvas = new Canvas();

        public OrderedObjectRenderer()
        {
        }

        public Component getListCellRendererComponent(javax.swing.JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            MultilineRow row = (MultilineRow) value;
            canvas.setRow(row);
            // Row numbers shown in the Index column are one-based, so index 0 paints as row 1.
            canvas.rowNumber = index + 1;
            Color background;
            Color foreground;
            if (isSelected)
            {
                background = list.getSelectionBackground();
                foreground = list.getSelectionForeground();
            }
            else
            {
                background = list.getBackground();
                foreground = list.getForeground();
            }
            canvas.setBackground(background);
            canvas.setForeground(foreground);
            // Revalidating lays the Canvas out again for the row just set, whose height may differ
            // from the previous row's.
            canvas.invalidate();
            canvas.validate();
            return canvas;
        }
    }

    private class Canvas extends javax.swing.JPanel
    {
        private MultilineRow row;
        protected int rowNumber;

        /**
         * Null means the column layout must be measured on the next paint; resetCellSizes sets it
         * back to null.
         */
        private int[] columnXPositions = null;
        private int[] widths = new int[Column.values().length];
        /**
         * Placeholder width used until the first paint has measured all rows.
         */
        private int totalColumnWidth = 10;
        private int rowHeight = 10;

        protected void paintComponent(Graphics g)
        {
            // Works on a copy of the Graphics so the antialiasing hint and colors do not leak to
            // the caller; the copy is disposed at the end.
            g = g.create();
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Measuring needs font metrics from a real Graphics, which is why it happens lazily on
            // the first paint after a reset.
            if (columnXPositions == null)
                initializeSizes(g);
            float baseline = calculateBaseline(g);
            Dimension realSize = getSize();
            g.setColor(getBackground());
            g.fillRect(0, 0, realSize.width, realSize.height);
            g.setColor(ROW_SEPARATOR_COLOR);
            g.drawLine(0, realSize.height - 1, realSize.width, realSize.height - 1);
            g.setColor(getForeground());
            HighlightType highlightType;
            if (row != null)
            {
                // Each row decides its own highlight from the currently highlighted screen.
                highlightType = row.getHighlightType(highlightedShowType);
                row.paint((Graphics2D) g, rowNumber, baseline, columnXPositions, widths, highlightType);
            }
            g.dispose();
        }

        /**
         * Measures every row to fill the column positions, then fires a contents change so the
         * list re-queries cell sizes with the new width.
         */
        private void initializeSizes(Graphics g)
        {
            columnXPositions = new int[Column.values().length];
            totalColumnWidth = calculateCellSizes((Graphics2D) g, columnXPositions);
            model.fireContentsChanged();
            setSizeInternal();
        }

        public void setRow(MultilineRow row)
        {
            this.row = row;
            setSizeInternal();
        }

        /**
         * Sizes come from the current row's height and the shared total width; super is called
         * because this class's own size setters ignore every request.
         */
        private void setSizeInternal()
        {
            rowHeight = row.getHeight();
            Dimension size = new Dimension(totalColumnWidth, rowHeight);
            super.setMinimumSize(size);
            super.setPreferredSize(size);
            invalidate();
            validate();
        }

        /**
         * Override to avoid any chance of re-entrant call from the superclass.
         */
        public Dimension getSize(Dimension rv)
        {
            // Fills the caller's Dimension and returns the current size without delegating to the
            // superclass version.
            Dimension d = getSize();
            rv.setSize(d);
            return d;
        }

        /**
         * These setters are no-ops so the list and its layout cannot resize the Canvas; only
         * setSizeInternal changes its sizes.
         */
        public void setSize(int width, int height)
        {
        }

        public void setSize(Dimension d)
        {
        }

        public void setPreferredSize(Dimension preferredSize)
        {
        }

        public void setMaximumSize(Dimension maximumSize)
        {
        }

        public void setMinimumSize(Dimension minimumSize)
        {
        }

        /**
         * Gets the column in which x occurs, assuming it occurs in some column.  Extrapolates beyond
         * last column if necessary.
         *
         * @param point where it occurs.
         * @return column in which x occurs, null if there are no columns.
         */
        private Column getColumn(Point point)
        {
            // Returns null until the first paint has measured the columns.
            if (columnXPositions == null)
                return null;
            int x = point.x;
            int previousColumnBeginningX = 0;
            Column[] columns = Column.values();
            Column previousColumn = columns[0];
            // Scans column starts from left to right. With starts 0, 22, 48, 154, 210, 246, an x
            // of 50 passes the Index boundary at 22, then finds 48 <= 50 < 154 and returns
            // HeaderString.
            for (int columnSeq = 1; columnSeq < columns.length; columnSeq++)
            {
                Column column = columns[columnSeq];
                int columnBeginningX = columnXPositions[column.ordinal()];
                if (previousColumnBeginningX <= x && columnBeginningX > x)
                    return previousColumn;
                previousColumn = column;
                previousColumnBeginningX = columnBeginningX;
            }
            // An x at or beyond the last column's start is assigned to the last column.
            return columns[columns.length - 1];
        }

        public void resetCellSizes()
        {
            columnXPositions = null;
        }

    }

    /**
     * Returns width of row.
     *
     * @param g2d              to calculate sizes
     * @param columnXPositions output
     * @return width of row
     */
    @SuppressWarnings({ "MagicNumber" })
    private int calculateCellSizes(Graphics2D g2d, int[] columnXPositions)
    {
        // Row heights and widths come from each MultilineRow; y locations are stacked from 0 so
        // they match list coordinates used by handleClick.
        int xPosition = 0;
        float baseline = calculateBaseline(g2d);
        int[] widths = new int[Column.values().length];
        int rowBeginningY = 0;
        int rowIndex;
        for (rowIndex = 0; rowIndex < model.getSize(); rowIndex++)
        {
            MultilineRow row = (MultilineRow) model.getElementAt(rowIndex);
            int[] rowWidths = row.calculateSizes(g2d, rowIndex, baseline);
            row.setYLocation(rowBeginningY);
            rowBeginningY += row.getHeight();
            // Keeps, for each column, the widest width seen across all rows.
            MultilineRow.calculateWidest(widths, rowWidths);
        }
        // Each column starts after the previous one plus COLUMN_BUFFER. Widths 16, 20, 100, 50,
        // 30, 30 give starts 0, 22, 48, 154, 210, 246 and a total of 282 - 6 = 276.
        for (int columnIndex = 0; columnIndex < widths.length; columnIndex++)
        {
            int width = widths[columnIndex];
            columnXPositions[columnIndex] = xPosition;
            xPosition += width + COLUMN_BUFFER;
        }
        // The trailing buffer after the last column is not counted; with no rows all widths are 0
        // and the result is 30.
        return xPosition - COLUMN_BUFFER;
    }

    @SuppressWarnings({ "MagicNumber" })
    private float calculateBaseline(Graphics g)
    {
        //noinspection ConstantConditions
        String sample = "aAgj";
        // Only the ascent is used, so the baseline sits one font ascent below the top of a line.
        LineMetrics metrics = g.getFontMetrics().getLineMetrics(sample, g);
        return metrics.getAscent();
    }

    private void highlightItems(RnetMenuOrderEditor.Screen showType)
    {
        // Only the stored screen and a repaint are needed, since each row computes its highlight
        // while painting.
        highlightedShowType = showType;
        list.repaint();
    }

    private void handleClick(Point point)
    {
        // locationToIndex returns -1 only for an empty list; a click below the last row maps to
        // the last row.
        int rowIndex = list.locationToIndex(point);
        if (rowIndex == -1)
            return;
        // The column comes from the shared Canvas's cached positions, so a click before the first
        // paint has measured anything is ignored.
        Column column = orderedObjectRenderer.canvas.getColumn(point);
        if (column == null)
            return;
        MultilineRow row = (MultilineRow) model.getElementAt(rowIndex);
        // Converts the click to a y offset inside the row using the y location stored by
        // calculateCellSizes, which the row uses to find the sub-line under the click.
        int rowY = point.y - row.getYLocation();
        SubLine subLine = row.getSubLine(rowY);
        if (subLine == null)
            return;
        Cell cell = subLine.getCellAtColumn(column);
        if (cell == null)
            return;
        int thisColumnsX = orderedObjectRenderer.canvas.columnXPositions[column.ordinal()];
        // The cell receives the click's x relative to the start of its column.
        int cellX = point.x - thisColumnsX;
        cell.handleClick(cellX);
        // Repaints so any state the cell changed on click is shown.
        list.repaint();
    }

}
