/*
 * Builds the general tab of the preferences dialog and moves values between its widgets and the
 * shared PreferencesContainer. The constructor calls init, which stacks one titled group per
 * setting into a single vertical panel: the three window transparency groups only when Dimmer
 * reports support, then revision history, then raster tolerance. Each group reads its stored
 * values into its checkboxes and spinners and then runs its own apply method right away, so delay
 * and tolerance strings are written back and the static raster tolerance is set as soon as the
 * panel exists. The dialog later calls apply to push every edit through the same three apply
 * methods.
 */
package com.callazo.green.builder.userinterface.graphical;

import com.callazo.green.builder.common.dimmer.Dimmer;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Serves the dialog's panel interface: toString gives the tab text, getDisplay gives the panel
 * itself, getHelp gives a help link, apply saves the edits and shouldUse decides inclusion.
 */
public class GeneralPreferencesPanel extends JPanel implements PreferencesDialog.PreferencesDialogInterface {
    /**
     * Text looked up under the general tab key in the constructor and returned by toString.
     */
    private String title;

    /**
     * Created only in initTransparencyPanel, so these three stay null when Dimmer is not
     * supported; every read of them sits behind the same Dimmer check or inside a listener
     * registered on them.
     */
    private JCheckBox controlPropertiesWindowTransparencyCheckBox;
    private JCheckBox toolPropertiesWindowTransparencyCheckBox;
    private JCheckBox systemWindowTransparencyCheckBox;
    /**
     * Created in initRevHistoryPanel, which runs on every platform, so it is non-null once the
     * constructor returns.
     */
    private JCheckBox retainRevHistoryOnSaveAsCheckBox;

    /**
     * Fade delays start at 6, range 1 to 12, step 1; each spinner has its own model so each window
     * kind keeps its own value.
     */
    private SpinnerNumberModel systemFadeDelayModel = new SpinnerNumberModel(6, 1, 12, 1);
    private SpinnerNumberModel toolFadeDelayModel = new SpinnerNumberModel(6, 1, 12, 1);
    private SpinnerNumberModel controlFadeDelayModel = new SpinnerNumberModel(6, 1, 12, 1);

    /**
     * Tolerance starts at 7 within 4 to 10, step 1; applyRasterTolerance copies it into
     * ImageAssociationOverlord.
     */
    private SpinnerNumberModel controlRasterToleranceModel = new SpinnerNumberModel(7, 4, 10, 1);
    /**
     * Spinners are built during field initialization, bound to their models, so they exist before
     * init sizes and places them.
     */
    private JSpinner controlPropertiesWindowTransparencyDelaySpinner = new JSpinner(controlFadeDelayModel);
    private JSpinner toolPropertiesWindowTransparencyDelaySpinner = new JSpinner(toolFadeDelayModel);
    private JSpinner systemWindowTransparencyDelaySpinner = new JSpinner(systemFadeDelayModel);
    private JSpinner controlRasterToleranceSpinner = new JSpinner(controlRasterToleranceModel);

    /**
     * Store read and written by string key; the apply methods compare against it to decide whether
     * a flag has changed.
     */
    private PreferencesContainer preferences;
    private LanguageInfo lookup;

    public GeneralPreferencesPanel(PreferencesContainer preferences, LanguageInfo lookup){
        this.preferences = preferences;
        this.lookup = lookup;
        title = lookup.getText("general.general-tab");

        // Runs after both fields are assigned because every label comes from lookup and every
        // initial value comes from preferences.
        init();
    }

    private void init() {
        // Vertical layout holding a single child, mainPanel, which carries all the groups.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Fixed preferred size of 371 by 350 pixels for the tab.
        setPreferredSize(new Dimension(371, 350));

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        // init transparency panel only if transparency is supported on this platform
        if (Dimmer.isSupported()) initTransparencyPanel(mainPanel);
        // Revision history and raster tolerance groups are added on every platform, below the
        // transparency groups when those exist.
        initRevHistoryPanel(mainPanel);
        initRasterTolerancePanel(mainPanel);

        add(mainPanel);
    }

    /**
     * Builds the raster tolerance group, loads the stored tolerance into the spinner, then applies
     * it.
     */
    private void initRasterTolerancePanel(JPanel mainPanel) {
        // Pinning preferred, maximum and minimum size to 45 by 25 stops the X-axis BoxLayout from
        // stretching the spinner across the row.
        Dimension prefferedSize = new Dimension(45, 25);

        controlRasterToleranceSpinner.setPreferredSize(prefferedSize);
        controlRasterToleranceSpinner.setMaximumSize(prefferedSize);
        controlRasterToleranceSpinner.setMinimumSize(prefferedSize);

        JPanel controlRasterPanel = new JPanel();
        controlRasterPanel.setLayout(new BoxLayout(controlRasterPanel, BoxLayout.Y_AXIS));
        controlRasterPanel.setBorder(BorderFactory.createTitledBorder(lookup.getText("preferences.general.raster-tolerance")));

        JPanel controlRasterPanel1 = new JPanel();
        controlRasterPanel1.setLayout(new BoxLayout(controlRasterPanel1, BoxLayout.X_AXIS));

        controlRasterPanel1.add(Box.createRigidArea(new Dimension(5, 0)));
        controlRasterPanel1.add(controlRasterToleranceSpinner);
        controlRasterPanel1.add(Box.createRigidArea(new Dimension(5, 0)));
        controlRasterPanel1.add(new JLabel("Association tool wall thickness tolerance"));
        controlRasterPanel1.add(Box.createHorizontalGlue());
        controlRasterPanel1.add(Box.createRigidArea(new Dimension(5, 0)));

        controlRasterPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        controlRasterPanel.add(controlRasterPanel1);
        controlRasterPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        mainPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        mainPanel.add(controlRasterPanel);
        // A missing key leaves the spinner at its model default of 7; a stored value such as "5"
        // goes through its string form to Integer 5.
        Object rasterToleranceValue = preferences.getPropertyValue("tool-properties-raster-tolerance");
        if (rasterToleranceValue != null){
            controlRasterToleranceSpinner.setValue(Integer.valueOf(rasterToleranceValue.toString()));
        }

        // Runs even when nothing was stored, so the default 7 is written to the key and set as the
        // current raster tolerance during construction.
        applyRasterTolerance();
    }

    /**
     * Builds three matching groups, one per window kind, each with one row holding a checkbox, a
     * delay spinner and a seconds label, then loads their stored state and applies it.
     */
    private void initTransparencyPanel(JPanel mainPanel) {
        controlPropertiesWindowTransparencyCheckBox = new JCheckBox(lookup.getText("preferences.general.transparency-enabled"));

        // Each checkbox's listener enables or disables its own delay spinner to match its
        // selection.
        controlPropertiesWindowTransparencyCheckBox.addActionListener(event -> controlPropertiesWindowTransparencyChangeControls());

        toolPropertiesWindowTransparencyCheckBox = new JCheckBox(lookup.getText("preferences.general.transparency-enabled"));

        toolPropertiesWindowTransparencyCheckBox.addActionListener(event -> toolPropertiesWindowTransparencyChangeControls());

        systemWindowTransparencyCheckBox = new JCheckBox(lookup.getText("preferences.general.transparency-enabled"));

        systemWindowTransparencyCheckBox.addActionListener(event -> systemWindowTransparencyChangeControls());

        // One shared 45 by 25 size keeps all three delay spinners fixed in their rows.
        Dimension prefferedSize = new Dimension(45, 25);

        controlPropertiesWindowTransparencyDelaySpinner.setPreferredSize(prefferedSize);
        controlPropertiesWindowTransparencyDelaySpinner.setMaximumSize(prefferedSize);
        controlPropertiesWindowTransparencyDelaySpinner.setMinimumSize(prefferedSize);

        toolPropertiesWindowTransparencyDelaySpinner.setPreferredSize(prefferedSize);
        toolPropertiesWindowTransparencyDelaySpinner.setMaximumSize(prefferedSize);
        toolPropertiesWindowTransparencyDelaySpinner.setMinimumSize(prefferedSize);

        systemWindowTransparencyDelaySpinner.setPreferredSize(prefferedSize);
        systemWindowTransparencyDelaySpinner.setMaximumSize(prefferedSize);
        systemWindowTransparencyDelaySpinner.setMinimumSize(prefferedSize);

        // Each group is a titled vertical panel holding one horizontal row padded with 5 pixel
        // struts; the glue pushes the row's contents to the left.
        JPanel controlTransparencyPanel = new JPanel();
        controlTransparencyPanel.setLayout(new BoxLayout(controlTransparencyPanel, BoxLayout.Y_AXIS));
        controlTransparencyPanel.setBorder(BorderFactory.createTitledBorder(lookup.getText("preferences.general.control-properties-window-transparency")));

        JPanel controlTransparencyPanel1 = new JPanel();
        controlTransparencyPanel1.setLayout(new BoxLayout(controlTransparencyPanel1, BoxLayout.X_AXIS));

        controlTransparencyPanel1.add(Box.createRigidArea(new Dimension(5, 0)));
        controlTransparencyPanel1.add(controlPropertiesWindowTransparencyCheckBox);
        controlTransparencyPanel1.add(Box.createRigidArea(new Dimension(5, 0)));
        controlTransparencyPanel1.add(controlPropertiesWindowTransparencyDelaySpinner);
        controlTransparencyPanel1.add(Box.createRigidArea(new Dimension(5, 0)));
        controlTransparencyPanel1.add(new JLabel(lookup.getText("preferences.general.seconds-delay")));
        controlTransparencyPanel1.add(Box.createHorizontalGlue());
        controlTransparencyPanel1.add(Box.createRigidArea(new Dimension(5, 0)));

        controlTransparencyPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        controlTransparencyPanel.add(controlTransparencyPanel1);
        controlTransparencyPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        JPanel toolTransparencyPanel = new JPanel();
        toolTransparencyPanel.setLayout(new BoxLayout(toolTransparencyPanel, BoxLayout.Y_AXIS));
        toolTransparencyPanel.setBorder(BorderFactory.createTitledBorder(lookup.getText("preferences.general.tool-properties-window-transparency")));

        JPanel toolTransparencyPanel1 = new JPanel();
        toolTransparencyPanel1.setLayout(new BoxLayout(toolTransparencyPanel1, BoxLayout.X_AXIS));

        toolTransparencyPanel1.add(Box.createRigidArea(new Dimension(5, 0)));
        toolTransparencyPanel1.add(toolPropertiesWindowTransparencyCheckBox);
        toolTransparencyPanel1.add(Box.createRigidArea(new Dimension(5, 0)));
        toolTransparencyPanel1.add(toolPropertiesWindowTransparencyDelaySpinner);
        toolTransparencyPanel1.add(Box.createRigidArea(new Dimension(5, 0)));
        toolTransparencyPanel1.add(new JLabel(lookup.getText("preferences.general.seconds-delay")));
        toolTransparencyPanel1.add(Box.createHorizontalGlue());
        toolTransparencyPanel1.add(Box.createRigidArea(new Dimension(5, 0)));

        toolTransparencyPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        toolTransparencyPanel.add(toolTransparencyPanel1);
        toolTransparencyPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        JPanel systemTransparencyPanel = new JPanel();
        systemTransparencyPanel.setLayout(new BoxLayout(systemTransparencyPanel, BoxLayout.Y_AXIS));
        systemTransparencyPanel.setBorder(BorderFactory.createTitledBorder(lookup.getText("preferences.general.system-window-transparency")));

        JPanel systemTransparencyPanel1 = new JPanel();
        systemTransparencyPanel1.setLayout(new BoxLayout(systemTransparencyPanel1, BoxLayout.X_AXIS));

        systemTransparencyPanel1.add(Box.createRigidArea(new Dimension(5, 0)));
        systemTransparencyPanel1.add(systemWindowTransparencyCheckBox);
        systemTransparencyPanel1.add(Box.createRigidArea(new Dimension(5, 0)));
        systemTransparencyPanel1.add(systemWindowTransparencyDelaySpinner);
        systemTransparencyPanel1.add(Box.createRigidArea(new Dimension(5, 0)));
        systemTransparencyPanel1.add(new JLabel(lookup.getText("preferences.general.seconds-delay")));
        systemTransparencyPanel1.add(Box.createHorizontalGlue());
        systemTransparencyPanel1.add(Box.createRigidArea(new Dimension(5, 0)));

        systemTransparencyPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        systemTransparencyPanel.add(systemTransparencyPanel1);
        systemTransparencyPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        // Groups are placed in the order tool, control, system, which differs from the order they
        // were built in.
        mainPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        mainPanel.add(toolTransparencyPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        mainPanel.add(controlTransparencyPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        mainPanel.add(systemTransparencyPanel);

        // Each checkbox takes the stored boolean flag; a delay is loaded only when its key is
        // present, so a missing key keeps the default 6.
        toolPropertiesWindowTransparencyCheckBox.setSelected(preferences.getPropertyValueBoolean("tool-properties-window-transparency-enabled"));
        Object toolDelayValue = preferences.getPropertyValue("tool-properties-window-transparency-delay");
        if (toolDelayValue != null) toolPropertiesWindowTransparencyDelaySpinner.setValue(Integer.valueOf(toolDelayValue.toString()));

        controlPropertiesWindowTransparencyCheckBox.setSelected(preferences.getPropertyValueBoolean("control-properties-window-transparency-enabled"));
        Object controlDelayValue = preferences.getPropertyValue("control-properties-window-transparency-delay");
        if (controlDelayValue != null) controlPropertiesWindowTransparencyDelaySpinner.setValue(Integer.valueOf(controlDelayValue.toString()));

        systemWindowTransparencyCheckBox.setSelected(preferences.getPropertyValueBoolean("system-window-transparency-enabled"));
        Object systemDelayValue = preferences.getPropertyValue("system-window-transparency-delay");
        if (systemDelayValue != null) systemWindowTransparencyDelaySpinner.setValue(Integer.valueOf(systemDelayValue.toString()));

        // The checkboxes were just set from the stored flags, so this call normally finds no flag
        // changes and only writes the delay strings back.
        applyTransparency();
    }

    /**
     * Keeps the tool delay spinner enabled only while its checkbox is ticked; it runs from that
     * checkbox's action listener, not during loading.
     */
    private void toolPropertiesWindowTransparencyChangeControls(){
        boolean isSelected = toolPropertiesWindowTransparencyCheckBox.isSelected();
        toolPropertiesWindowTransparencyDelaySpinner.setEnabled(isSelected);
    }

    private void controlPropertiesWindowTransparencyChangeControls() {
        boolean isSelected = controlPropertiesWindowTransparencyCheckBox.isSelected();
        controlPropertiesWindowTransparencyDelaySpinner.setEnabled(isSelected);
    }

    private void systemWindowTransparencyChangeControls() {
        boolean isSelected = systemWindowTransparencyCheckBox.isSelected();
        systemWindowTransparencyDelaySpinner.setEnabled(isSelected);
    }

    /**
     * Builds the revision history group with its single checkbox, loads the stored flag and
     * applies it.
     */
    private void initRevHistoryPanel(JPanel mainPanel) {
        retainRevHistoryOnSaveAsCheckBox = new JCheckBox(lookup.getText("preferences.general.rev-history-retain-on-save-as"));

        retainRevHistoryOnSaveAsCheckBox.addActionListener(event -> retainRevHistoryOnSaveAsCheckBox.isSelected());

        JPanel revisionHistoryPanel = new JPanel();
        revisionHistoryPanel.setLayout(new BoxLayout(revisionHistoryPanel, BoxLayout.Y_AXIS));
        revisionHistoryPanel.setBorder(BorderFactory.createTitledBorder(lookup.getText("preferences.general.rev-history")));

        JPanel revisionHistoryPanel1 = new JPanel();
        revisionHistoryPanel1.setLayout(new BoxLayout(revisionHistoryPanel1, BoxLayout.X_AXIS));

        revisionHistoryPanel1.add(Box.createRigidArea(new Dimension(5, 0)));
        revisionHistoryPanel1.add(retainRevHistoryOnSaveAsCheckBox);
        // buildPanels finishes the row and wraps it in the titled group with the same padding as
        // the other groups.
        buildPanels(revisionHistoryPanel, revisionHistoryPanel1);

        mainPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        mainPanel.add(revisionHistoryPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 5)));

        retainRevHistoryOnSaveAsCheckBox.setSelected(preferences.getPropertyValueBoolean("retain-rev-history-on-save-as"));

        // The checkbox now mirrors the stored flag, so this apply writes nothing during
        // construction.
        applyRevHistoryChoice();
    }

    /**
     * Adds the trailing glue and strut to the row, then places the row between two 5 pixel
     * vertical struts inside the titled group.
     */
    private void buildPanels(JPanel revisionHistoryPanel, JPanel revisionHistoryPanel1) {

        revisionHistoryPanel1.add(Box.createHorizontalGlue());
        revisionHistoryPanel1.add(Box.createRigidArea(new Dimension(5, 0)));
        revisionHistoryPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        revisionHistoryPanel.add(revisionHistoryPanel1);
        revisionHistoryPanel.add(Box.createRigidArea(new Dimension(0, 5)));
    }

    @Override
    public String toString() {
        return title;
    }

    /**
     * Help text is the string form of HELP_LINK_8, whose id is
     * view_builder_preferences_transparency.
     */
    @Override
    public String getHelp() { return HelpLinks.HELP_LINK_8.toString(); }

    /**
     * The panel itself is the component the dialog shows.
     */
    @Override
    public Component getDisplay() {
        return this;
    }

    /**
     * Pushes all three groups; applyTransparency does nothing when Dimmer is unsupported, so the
     * null transparency widgets are never touched.
     */
    @Override
    public void apply() {
        applyTransparency();
        applyRasterTolerance();
        applyRevHistoryChoice();
    }

    /**
     * decides whether this preferences panels should be included in the dialog for this platform
     * @return true if apply settings are valid on this system.
     */
    @Override
    public boolean shouldUse() {
        return true;    // always use these options
    }

    /**
     * Applies the choices for the transparency options
     */
    public void applyTransparency() {
        // This guard matches the one in init: without support, the transparency widgets were never
        // created.
        if (Dimmer.isSupported()){
            // store tool setting values
            String toolDelayStringValue = toolPropertiesWindowTransparencyDelaySpinner.getValue().toString();
            // Delays are written on every apply, whether or not they changed; each enabled flag
            // below is written only when it changes.
            preferences.setPropertyValue("tool-properties-window-transparency-delay", toolDelayStringValue);

            // test against previous value
            if (toolPropertiesWindowTransparencyCheckBox.isSelected() != preferences.getPropertyValueBoolean("tool-properties-window-transparency-enabled")){
                // Example: stored flag false and checkbox ticked gives true != false, so "true" is
                // stored and the director gets the new state; a second apply with no further
                // change finds them equal and reports nothing.
                preferences.setPropertyValue("tool-properties-window-transparency-enabled", String.valueOf(toolPropertiesWindowTransparencyCheckBox.isSelected()));

                // set the new active value for the preference
                preferences.getPreferencesDirector().toolPropertyTransparencyModified(toolPropertiesWindowTransparencyCheckBox.isSelected());
            }

            // store control setting values
            String controlDelayStringValue = controlPropertiesWindowTransparencyDelaySpinner.getValue().toString();
            preferences.setPropertyValue("control-properties-window-transparency-delay", controlDelayStringValue);

            // test against previous value
            if (controlPropertiesWindowTransparencyCheckBox.isSelected() != preferences.getPropertyValueBoolean("control-properties-window-transparency-enabled")){
                preferences.setPropertyValue("control-properties-window-transparency-enabled", String.valueOf(controlPropertiesWindowTransparencyCheckBox.isSelected()));

                // set the new active value for the preference
                preferences.getPreferencesDirector().entityPropertyTransparencyModified(controlPropertiesWindowTransparencyCheckBox.isSelected());
            }

            // store system setting values
            String systemDelayStringValue = systemWindowTransparencyDelaySpinner.getValue().toString();
            preferences.setPropertyValue("system-window-transparency-delay", systemDelayStringValue);

            // test against previous value
            if (systemWindowTransparencyCheckBox.isSelected() != preferences.getPropertyValueBoolean("system-window-transparency-enabled")){
                preferences.setPropertyValue("system-window-transparency-enabled", String.valueOf(systemWindowTransparencyCheckBox.isSelected()));

                // set the new active value for the preference
                preferences.getPreferencesDirector().systemWindowTransparencyModified(systemWindowTransparencyCheckBox.isSelected());
            }
        }
    }

    /**
     * Stores the spinner value as a string and sets the static
     * ImageAssociationOverlord.currentRasterTolerance from that same string; a spinner at 8 stores
     * "8" and sets 8.
     */
    public void applyRasterTolerance(){
        String rasterToleranceValue = controlRasterToleranceSpinner.getValue().toString();
        preferences.setPropertyValue("tool-properties-raster-tolerance", rasterToleranceValue);
        ImageAssociationOverlord.currentRasterTolerance = Integer.parseInt(rasterToleranceValue);
    }

    /**
     * Writes the flag only when it differs from the stored one; unlike applyTransparency, no
     * director is told of the change.
     */
    public void applyRevHistoryChoice() {
        // test against previous value
        if (retainRevHistoryOnSaveAsCheckBox.isSelected() != preferences.getPropertyValueBoolean("retain-rev-history-on-save-as")){
            preferences.setPropertyValue("retain-rev-history-on-save-as", String.valueOf(retainRevHistoryOnSaveAsCheckBox.isSelected()));
        }
    }
}
