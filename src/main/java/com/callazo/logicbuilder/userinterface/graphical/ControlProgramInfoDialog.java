/*
 * Shows a modal Swing dialog for viewing and editing a control program's metadata: file name,
 * directory, creator, creation and last-revision dates, description, an optional alternate icon,
 * and revision history. show builds the window the first time it is called and reuses it
 * afterwards. On each call it gets a fresh editor from the ControlProgramInfoService, copies the
 * editor's values into the fields, applies the current language, and then blocks until the modal
 * dialog is hidden. OK, Cancel, Escape and the title-bar close button all go through close, which
 * writes the description and icon back only on OK, stores the window geometry, and drops the
 * editor.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.Feature;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.TableLayout;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedLabel;
import com.callazo.green.toolscommon.revision.Revision;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.serialize.ControlProgramInfoEditor;
import com.callazo.logicbuilder.foundation.serialize.ControlProgramInfoService;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.WindowConstants;

public class ControlProgramInfoDialog implements InternationalizationObserver
{
    /**
     * Key under which PreferencesAssistant restores the window geometry in setupUI and saves it in
     * close.
     */
    private static final String PREF_ID="cp-info";

    /**
     * Stays null until the first show builds it; languageInfoChanged returns early while it is
     * null.
     */
    private JDialog dialog;
    private JFrame frame;


    private InternationalizedButton okButton, cancelButton;
    private InternationalizedLabel fileNameHeader, directoryHeader, dateModifiedHeader, dateCreatedHeader,
            createdByHeader, iconHeader;

    private JLabel fileNameValue, directoryValue, dateModifiedValue, dateCreatedValue, createdByValue;
    private JComboBox iconComboBox;

    private JTextArea descriptionValue;

    private JTabbedPane tabs;


    /**
     * The list is bound to this model once, and populateRevisions clears and refills it on every
     * show. It holds Revision objects, so the list's default renderer shows their toString text.
     */
    private DefaultListModel historyModel = new DefaultListModel();
    private JList historyList = new JList(historyModel);

    private ControlProgramInfoService controlProgramInfoService;
    /**
     * Valid only from show until close, which sets it back to null, so each show must fetch its
     * own editor before populateFields reads it.
     */
    private ControlProgramInfoEditor editor;

    /**
     * The icon renderer reads this on every paint, so show and languageInfoChanged keep it
     * current.
     */
    private LanguageInfo languageInfo;
    private IconRenderer iconRenderer;

    public ControlProgramInfoDialog(JFrame frame, ControlProgramInfoService controlProgramInfoService)
    {
        this.frame=frame;
        this.controlProgramInfoService=controlProgramInfoService;
    }

    /**
     * The order matters. setupUI creates the components that populateFields writes into, the
     * editor must be fetched before those fields are read, and languageInfoChanged needs the
     * dialog to exist. Because setupUI uses languageInfo only on the first call, later calls rely
     * on languageInfoChanged to relabel the UI.
     */
    public void show(ControlProgram controlProgram, LanguageInfo languageInfo)
    {
        this.languageInfo=languageInfo;
        setupUI(languageInfo);
        editor=controlProgramInfoService.getEditor(controlProgram);
        populateFields();
        languageInfoChanged(languageInfo);

        dialog.setVisible(true);
    }

    private void setupUI(LanguageInfo languageInfo)
    {
        // A repeated show keeps the same window and components; only their contents are refreshed.
        if (dialog!=null) return;

        dialog=new JDialog(frame, true);
        // Closing is left to the listener below, so the title-bar button follows the same cancel
        // path as the Cancel button: geometry is saved and edits are discarded.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        dialog.addWindowListener(new WindowAdapter()
                                    {
                                        public void windowClosing(WindowEvent e)
                                        {
                                            close(false);
                                        }
                                    });

        JPanel mainPanel=new JPanel(new BorderLayout());
        dialog.getContentPane().add(mainPanel);

        mainPanel.add(getInfoPanel(languageInfo), BorderLayout.CENTER);
        mainPanel.add(getBottomPanel(languageInfo), BorderLayout.SOUTH);


        // Pressing Enter triggers OK. okButton only exists once getBottomPanel has run above, so
        // this line must come after it.
        dialog.getRootPane().setDefaultButton(okButton);
        // Escape cancels whenever focus is anywhere inside the dialog window.
        dialog.getRootPane().registerKeyboardAction(new ActionListener() 
        	{
            		public void actionPerformed(ActionEvent actionEvent)
            		{
        	   		close(false);
            		}
        	}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // The default is 500 by 500, centred on the parent. restoreSettings runs last, so any
        // stored geometry it applies replaces that default.
        dialog.setSize(500,500);
        dialog.setLocationRelativeTo(dialog.getParent());
        PreferencesAssistant.restoreSettings(dialog,PREF_ID,this.getClass());
    }

    private Component getInfoPanel(LanguageInfo languageInfo)
    {

        JPanel mainPanel=new JPanel(new BorderLayout());
        mainPanel.add(getStaticFieldPanel(languageInfo), BorderLayout.NORTH);
        mainPanel.add(getTabbedPanel(languageInfo), BorderLayout.CENTER);
        return mainPanel;

    }

    private Component getTabbedPanel(LanguageInfo languageInfo)
    {
        // The description tab is index 0 and the revisions tab is index 1; languageInfoChanged
        // retitles the tabs by these indices.
        tabs=new JTabbedPane();
        tabs.add(languageInfo.getText("description"),getDescriptionPanel());
        tabs.add(languageInfo.getText("revisions-tab"),getRevisionPanel(languageInfo));
        return tabs;
    }

    private Component getStaticFieldPanel(LanguageInfo languageInfo)
    {
        fileNameHeader=new InternationalizedLabel("file-name",languageInfo);
        fileNameValue=new JLabel();
        directoryHeader=new InternationalizedLabel("directory", languageInfo);
        directoryValue=new JLabel();
        dateModifiedHeader=new InternationalizedLabel("date-last-revised",languageInfo);
        dateModifiedValue=new JLabel();
        createdByHeader=new InternationalizedLabel("created-by",languageInfo);
        createdByValue=new JLabel();
        dateCreatedHeader=new InternationalizedLabel("date-created",languageInfo);
        dateCreatedValue=new JLabel();
        iconHeader=new InternationalizedLabel("equipment-icon",languageInfo);
        iconComboBox =new JComboBox();

        iconRenderer=new IconRenderer();
        iconComboBox.setRenderer(iconRenderer);

        JPanel panel=new JPanel();
        // Each header goes at column 0 of its row, with its value beside it in column 1. Row 5 is
        // added only when custom icons are supported.
        panel.setLayout(new TableLayout(6,2,0,10));
        panel.add(fileNameHeader,new TableLayout.Constraints(0,0));
        panel.add(fileNameValue,new TableLayout.Constraints(0,1));
        panel.add(directoryHeader,new TableLayout.Constraints(1,0));
        panel.add(directoryValue,new TableLayout.Constraints(1,1));
        panel.add(createdByHeader,new TableLayout.Constraints(2,0));
        panel.add(createdByValue,new TableLayout.Constraints(2,1));
        panel.add(dateCreatedHeader,new TableLayout.Constraints(3,0));
        panel.add(dateCreatedValue,new TableLayout.Constraints(3,1));
        panel.add(dateModifiedHeader,new TableLayout.Constraints(4,0));
        panel.add(dateModifiedValue,new TableLayout.Constraints(4,1));
        // The combo box is created and filled even when the feature is off, so populateFields and
        // saveSettings work either way.
        if (Feature.CustomControlProgramIcon.isSupported())
        {
            panel.add(iconHeader,new TableLayout.Constraints(5,0));
            panel.add(iconComboBox,new TableLayout.Constraints(5,1));
        }

        return panel;
    }

    private void populateIconComboBox()
    {
        // Clearing first keeps one program's choices from piling up on top of another's across
        // repeated shows.
        iconComboBox.removeAllItems();
        for(ControlProgramInfoEditor.IconChoice iconChoice : editor.getAlternateIconChoices())
        {
            iconComboBox.addItem(iconChoice);
        }
    }

    /**
     * Reuses one opaque label for every cell, refilling its icon, text and colours on each call;
     * being opaque lets the selection background show.
     */
    private class IconRenderer implements ListCellRenderer
    {
        private JLabel label;
        public IconRenderer()
        {
            label=new JLabel();
            label.setOpaque(true);
            label.setBorder(BorderFactory.createEmptyBorder(1,2,1,2));
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus)
        {
            // The cast relies on populateIconComboBox adding only IconChoice items.
            ControlProgramInfoEditor.IconChoice choice = (ControlProgramInfoEditor.IconChoice)value;
            label.setIcon(choice.getImageIcon());
            // The text is localized with the current languageInfo field, so a language change
            // shows on the next repaint.
            label.setText(choice.getText(languageInfo));
            if (isSelected)
            {
                label.setBackground(list.getSelectionBackground());
                label.setForeground(list.getSelectionForeground());
            }else
            {
                label.setBackground(list.getBackground());
                label.setForeground(list.getForeground());
            }
            
            label.revalidate();
            return label;
        }
    }
    private Component getDescriptionPanel()
    {
        // Words wrap at the text area's width and the horizontal scroll bar is disabled, so long
        // lines never scroll sideways.
        descriptionValue=new JTextArea();
        descriptionValue.setWrapStyleWord(true);
        descriptionValue.setLineWrap(true);

        JScrollPane scrollPane=new JScrollPane(descriptionValue);

        JPanel panel=new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        panel.add(scrollPane,BorderLayout.CENTER);

        descriptionValue.setBorder(BorderFactory.createLoweredBevelBorder());

        return panel;
    }

    private Component getRevisionPanel(LanguageInfo languageInfo)
    {
        JPanel panel=new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        JLabel historyLabel=new JLabel(languageInfo.getText("view.summary.revision-history"));
        historyLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);

        panel.add(historyLabel);

        JScrollPane historyPane = new JScrollPane(historyList);
        historyPane.setAlignmentX(JLabel.LEFT_ALIGNMENT);

        panel.add(historyPane);
        return panel;
    }

    private Component getBottomPanel(LanguageInfo languageInfo)
    {
        JPanel panel=new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        // OK saves through close(true); Cancel below discards through close(false).
        okButton=new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "okButtonText")
        {
            public void actionPerformed(ActionEvent e)
            {
                close(true);
            }
        }, languageInfo, 1);
        cancelButton=new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "cancelButtonText")
        {
            public void actionPerformed(ActionEvent e)
            {
                close(false);
            }
        }, languageInfo, 1);

        panel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
        // Glue on both sides centres the two buttons, with a 5-pixel gap between them.
        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    /**
     * The save step runs before the editor reference is dropped. Geometry is stored on every exit
     * path. Hiding the modal dialog is what lets the blocked show call return.
     */
    private void close(boolean save)
    {
        if (save) saveSettings();

        PreferencesAssistant.saveSettings(dialog, PREF_ID, this.getClass());
        editor=null;
        dialog.setVisible(false);
    }

    /**
     * This is called only from close(true), so the cancel paths never call editor.close. If the
     * combo box is empty, getSelectedItem returns null and that null is passed to the editor.
     */
    private void saveSettings()
    {
        String description=descriptionValue.getText();
        editor.setDescription(description);
        editor.setAlternateIconImage((ControlProgramInfoEditor.IconChoice) iconComboBox.getSelectedItem());
        editor.close(true);
    }

    /**
     * Both calendars are dereferenced without a check, so the editor must supply both dates.
     */
    private void populateFields()
    {
        fileNameValue.setText(editor.getFileName());
        directoryValue.setText(editor.getDirectory());
        descriptionValue.setText(editor.getDescription());
        createdByValue.setText(editor.getCreatedBy());
        // Moving the caret back to 0 after setText makes the scroll pane show the start of a long
        // description.
        descriptionValue.setCaretPosition(0);

        Calendar lastModifiedCalendar = editor.getLastModifiedDate();
        Calendar creationCalendar = editor.getCreationDate();

        // The dates use a long date and a medium time in the JVM's default locale, not a locale
        // taken from languageInfo.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM);

        // Set the date value in a label
        String dateString = dateFormat.format(lastModifiedCalendar.getTime());
        dateModifiedValue.setText(dateString);

        dateString = dateFormat.format(creationCalendar.getTime());
        dateCreatedValue.setText(dateString);
        populateIconComboBox();
        // A non-editable JComboBox ignores an item that is not in its list. If the editor's
        // current icon is not among the choices, the first choice, which was auto-selected when
        // added, stays selected.
        iconComboBox.setSelectedItem(editor.getAlternateIconImage());

        populateRevisions(editor.getRevisionHistory());
    }

    /**
     * Revisions are shown in the order the editor's list gives them.
     */
    private void populateRevisions(List<Revision> revisionHistory)
    {
        historyModel.clear();
        for(Revision revision : revisionHistory)
        {

            historyModel.addElement(revision);
        }
    }


    /**
     * Before the first show there are no components, so this does nothing. Afterwards it retitles
     * the localized headers, buttons and tabs. It also reapplies the language font to the plain
     * labels, the text area, the combo box and the shared renderer label, because those do not
     * observe language changes themselves. The icon header is updated even when it was never added
     * to the panel.
     */
    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        if (dialog==null) return;
        this.languageInfo=languageInfo;
        dialog.setTitle(languageInfo.getText("control-program-info-title"));
        okButton.languageInfoChanged(languageInfo);
        cancelButton.languageInfoChanged(languageInfo);
        fileNameHeader.languageInfoChanged(languageInfo);
        directoryHeader.languageInfoChanged(languageInfo);
        dateModifiedHeader.languageInfoChanged(languageInfo);
        dateCreatedHeader.languageInfoChanged(languageInfo);
        createdByHeader.languageInfoChanged(languageInfo);
        iconHeader.languageInfoChanged(languageInfo);

        fileNameValue.setFont(languageInfo.getFont());
        directoryValue.setFont(languageInfo.getFont());
        dateModifiedValue.setFont(languageInfo.getFont());
        createdByValue.setFont(languageInfo.getFont());
        dateCreatedValue.setFont(languageInfo.getFont());
        descriptionValue.setFont(languageInfo.getFont());
        tabs.setTitleAt(0,languageInfo.getText("description"));
        tabs.setTitleAt(1,languageInfo.getText("revisions-tab"));

        iconComboBox.setFont(languageInfo.getFont());
        iconRenderer.label.setFont(languageInfo.getFont());
    }
}
