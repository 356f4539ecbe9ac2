/*
 * Modal dialog for editing the simulated date and time, the communications flag and the step
 * timing. show stores the editor and observer, builds the Swing tree on the first call only, loads
 * current values from the SimulationEditor, applies language texts, then blocks in
 * setVisible(true) until the dialog is hidden. OK writes the fields back as one SimulationSettings
 * object and then notifies the DateTimeChangedObserver; Cancel and the window's close button only
 * hide the dialog. Step fields hold seconds while the editor holds milliseconds, so values are
 * divided by 1000 on load and multiplied by 1000 on save.
 */
package com.callazo.logicbuilder.userinterface.graphical.simulator;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.SwingCalendar;
import com.callazo.green.common.ui.SwingTimeControl;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedCheckBox;
import com.callazo.green.common.ui.languages.swing.InternationalizedLabel;
import com.callazo.green.common.ui.languages.swing.InternationalizedTitledBorder;
import com.callazo.logicbuilder.foundation.services.SimulationService;
import com.callazo.logicbuilder.foundation.simulator.SimulationEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class SimulatorSetupDialog
        implements InternationalizationObserver
{
    private JDialog dialog;
    /**
     * Restore and save both use this key, so the stored dialog settings round-trip between shows.
     */
    private static final String PREFS_ID = "simulator-setup";
    private LanguageInfo languageInfo;

    private InternationalizedButton okButton;
    private InternationalizedButton cancelButton;

    private InternationalizedTitledBorder calendarBorder;
    private InternationalizedTitledBorder communicationsBorder;
    private InternationalizedTitledBorder timeIncrementBorder;

    private InternationalizedLabel timeHeader;
    private InternationalizedLabel dateHeader;
    private InternationalizedLabel dayHeader;
    private InternationalizedLabel stepEveryHeader;
    private InternationalizedLabel stepSizeHeader;

    private InternationalizedCheckBox communicationsCheckBox;

    private SwingCalendar calendar;
    private SwingTimeControl timeField;
    private SwingTimeControl stepEveryField;
    private SwingTimeControl stepSizeField;

    /**
     * Replaced on every show, so OK writes to whichever editor was passed most recently, even
     * though the components are reused.
     */
    private SimulationEditor simulationEditor;
    private DateTimeChangedObserver dateTimeChangedObserver;

    /**
     * setupUI must run before initializeValues and languageInfoChanged, because both dereference
     * components it creates. On later calls setupUI returns early, so a different parent passed
     * then is ignored, and the button actions keep the languageInfo from the first call.
     */
    public void show(JFrame parent, LanguageInfo languageInfo, SimulationEditor simulationEditor, DateTimeChangedObserver dateTimeChangedObserver)
    {
        this.languageInfo = languageInfo;
        this.simulationEditor = simulationEditor;
        this.dateTimeChangedObserver = dateTimeChangedObserver;

        setupUI(parent, languageInfo);
        initializeValues();
        languageInfoChanged(languageInfo);

        dialog.setVisible(true);
    }

    private void initializeValues()
    {
        communicationsCheckBox.setSelected(simulationEditor.areCommunicationsOk());

        Calendar simulatedDateTime = simulationEditor.getSimulatedDateTime();
        // Extracts the time of day as the integer the time control expects; the date part goes to
        // the calendar separately on the next lines.
        int time = SwingTimeControl.HoursMinutesSecondsTimeFormat.getHoursMinutesSecondsFromCalendar(simulatedDateTime);

        timeField.setValue(time);
        calendar.setDate(simulatedDateTime);
        // Integer division truncates: a 2500 ms interval shows as 2, and pressing OK then stores
        // 2000 ms.
        stepEveryField.setValue(simulationEditor.getRealTimeStepInterval() / 1000);
        stepSizeField.setValue(simulationEditor.getSimulatedTimeStepInterval() / 1000);
    }

    private void setupUI(JFrame parent, LanguageInfo languageInfo)
    {
        // The components are built only once and reused by every later show.
        if (dialog != null)
        {
            return;
        }

        // A modal dialog makes setVisible(true) in show block until close hides the dialog.
        dialog = new JDialog(parent, true);
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        dialog.getContentPane().add(panel);

        panel.add(getMainPanel(languageInfo), BorderLayout.CENTER);
        panel.add(getButtonPanel(languageInfo), BorderLayout.SOUTH);

        // The default size and centering are applied first, so restoreSettings can override them
        // with any saved values.
        dialog.setSize(400, 600);
        dialog.setLocationRelativeTo(dialog.getParent());
        PreferencesAssistant.restoreSettings(dialog, PREFS_ID, getClass());
        // DO_NOTHING_ON_CLOSE routes the close button through windowClosing to close(false). The
        // dialog is hidden rather than disposed, and its preferences are still saved.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                close(false);
            }
        });
    }

    private Component getMainPanel(LanguageInfo languageInfo)
    {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        mainPanel.add(getCalendarComponent(languageInfo));
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(getCommunicationsComponent(languageInfo));
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(getTimeIncrementComponent(languageInfo));
        // Vertical glue absorbs spare height so the three sections stay packed at the top.
        mainPanel.add(Box.createVerticalGlue());

        mainPanel.setAlignmentX(0);

        return mainPanel;
    }

    private Component getButtonPanel(LanguageInfo languageInfo)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        okButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "okButtonText")
        {
            public void actionPerformed(ActionEvent e)
            {
                SimulatorSetupDialog.this.close(true);
            }
        }, languageInfo, 1);

        cancelButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "cancelButtonText")
        {
            public void actionPerformed(ActionEvent e)
            {
                SimulatorSetupDialog.this.close(false);
            }
        }, languageInfo, 1);

        panel.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    /**
     * The editor is updated only when saveSettings is true, that is, for OK. Dialog preferences
     * are saved on both paths, and hiding the dialog returns control to the caller of show.
     */
    private void close(boolean saveSettings)
    {
        if (saveSettings)
        {
            saveSettings();
        }

        PreferencesAssistant.saveSettings(dialog, PREFS_ID, getClass());
        dialog.setVisible(false);
    }

    private void saveSettings()
    {
        // Field value times 1000, for example 90 becomes 90000 ms.
        int stepEveryMilliseconds = stepEveryField.getValue() * 1000;
        int stepSizeMilliseconds = stepSizeField.getValue() * 1000;
        Calendar date = calendar.getDate();
        // getDate supplies the date, and fillInCalendarValue writes the time field's value into
        // that same Calendar, so one object carries both.
        SwingTimeControl.HoursMinutesSecondsTimeFormat.fillInCalendarValue(date, timeField.getValue());

        simulationEditor.setSimulationSettings(new SimulationService.SimulationSettings(stepEveryMilliseconds, stepSizeMilliseconds, communicationsCheckBox.isSelected(), date));

        // The observer runs only after the editor has received the new settings, so it sees the
        // updated values.
        dateTimeChangedObserver.changeOccurred();
    }

    private Component getCalendarComponent(LanguageInfo languageInfo)
    {
        JPanel calendarPanel = new JPanel();
        calendarPanel.setLayout(new BoxLayout(calendarPanel, BoxLayout.Y_AXIS));
        // The border title is set from its key here and set again whenever languageInfoChanged is
        // called.
        calendarBorder = new InternationalizedTitledBorder("simulation-calendar", languageInfo);
        calendarPanel.setBorder(BorderFactory.createCompoundBorder(calendarBorder, BorderFactory.createEmptyBorder(0, 10, 10, 10)));

        timeHeader = new InternationalizedLabel("simulator-time", languageInfo);
        dateHeader = new InternationalizedLabel("simulator-date", languageInfo);
        dayHeader = new InternationalizedLabel("simulator-day", languageInfo);

        timeField = new SwingTimeControl(new SwingTimeControl.HoursMinutesSecondsTimeFormat(false));
        calendar = new SwingCalendar(languageInfo);
        calendar.getComponent().setBorder(BorderFactory.createLoweredBevelBorder());

        calendarPanel.add(getComponentWithHeaderPanel(timeField, timeHeader));
        calendarPanel.add(Box.createVerticalStrut(5));
        // Passing -1 leaves the calendar's maximum height uncapped; only the three-argument
        // overload accepts a JComponent and a height.
        calendarPanel.add(getComponentWithHeaderPanel(calendar.getComponent(), dateHeader, -1));

        calendarPanel.setAlignmentX(0);
        timeHeader.setAlignmentX(0);
        calendar.getComponent().setAlignmentX(0);
        dateHeader.setAlignmentX(0);
        dayHeader.setAlignmentX(0);

        return calendarPanel;
    }


    private Component getCommunicationsComponent(LanguageInfo languageInfo)
    {
        JPanel communicationsPanel = new JPanel();
        communicationsPanel.setLayout(new BoxLayout(communicationsPanel, BoxLayout.Y_AXIS));
        communicationsBorder = new InternationalizedTitledBorder("simulator-communications", languageInfo);
        communicationsPanel.setBorder(BorderFactory.createCompoundBorder(communicationsBorder, BorderFactory.createEmptyBorder(0, 10, 10, 10)));

        JPanel checkBoxPanel = new JPanel();
        checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.X_AXIS));
        communicationsCheckBox = new InternationalizedCheckBox("communications-ok", languageInfo);

        checkBoxPanel.add(communicationsCheckBox);
        checkBoxPanel.add(Box.createHorizontalGlue());
        checkBoxPanel.setAlignmentX(0);

        communicationsPanel.setAlignmentX(0);
        communicationsCheckBox.setAlignmentX(0);

        communicationsPanel.add(checkBoxPanel);

        return communicationsPanel;
    }

    private Component getTimeIncrementComponent(LanguageInfo languageInfo)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        timeIncrementBorder = new InternationalizedTitledBorder("simulator-time-increment", languageInfo);
        panel.setBorder(BorderFactory.createCompoundBorder(timeIncrementBorder, BorderFactory.createEmptyBorder(0, 10, 10, 10)));

        stepEveryHeader = new InternationalizedLabel("simulator-step-every", languageInfo);
        stepSizeHeader = new InternationalizedLabel("simulator-step-size", languageInfo);

        stepEveryField = new SwingTimeControl(new SwingTimeControl.MinutesSecondsDurationFormat(99));
        stepSizeField = new SwingTimeControl(new SwingTimeControl.MinutesSecondsDurationFormat(99));

        panel.add(getComponentWithHeaderPanel(stepEveryField, stepEveryHeader));
        panel.add(Box.createVerticalStrut(5));
        panel.add(getComponentWithHeaderPanel(stepSizeField, stepSizeHeader));

        panel.setAlignmentX(0);
        stepEveryHeader.setAlignmentX(0);
        stepSizeHeader.setAlignmentX(0);

        return panel;
    }

    /**
     * Requires setupUI to have run, since dialog and every component are dereferenced; show
     * guarantees this by calling setupUI first.
     */
    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        dialog.setTitle(languageInfo.getText("setup-simulator-title"));
        okButton.languageInfoChanged(languageInfo);
        cancelButton.languageInfoChanged(languageInfo);

        communicationsCheckBox.languageInfoChanged(languageInfo);

        calendarBorder.languageInfoChanged(languageInfo);
        communicationsBorder.languageInfoChanged(languageInfo);
        timeIncrementBorder.languageInfoChanged(languageInfo);

        timeHeader.languageInfoChanged(languageInfo);
        dateHeader.languageInfoChanged(languageInfo);
        dayHeader.languageInfoChanged(languageInfo);

        // The time controls have no language keys, so only their font changes.
        timeField.setFont(languageInfo.getFont());
        stepEveryField.setFont(languageInfo.getFont());
        stepSizeField.setFont(languageInfo.getFont());
    }

    /**
     * Stacks the header above the field and caps the field's maximum height unless the value is
     * -1. All three components are left-aligned so BoxLayout lines them up.
     */
    private JPanel getComponentWithHeaderPanel(JComponent field, JLabel header, int maximumHeight)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(header);
        panel.add(field);

        if (maximumHeight != -1)
        {
            field.setMaximumSize(new Dimension(Integer.MAX_VALUE, maximumHeight));
        }

        field.setAlignmentX(0);
        header.setAlignmentX(0);
        panel.setAlignmentX(0);

        return panel;
    }

    /**
     * Takes a plain Component, which has no setAlignmentX, so only the header and the panel are
     * aligned here.
     */
    private JPanel getComponentWithHeaderPanel(Component field, JLabel header)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(header);
        panel.add(field);

        header.setAlignmentX(0);
        panel.setAlignmentX(0);

        return panel;
    }
}
