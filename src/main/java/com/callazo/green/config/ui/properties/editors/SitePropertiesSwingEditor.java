/*
 * Builds a two-tab Swing form (General and Notes) for editing a site and binds each Swing field to
 * the matching field of a SitePropertiesEditor. The constructor registers fields with add() and
 * sets the optional download fields to null when the editor does not offer them; later methods
 * test those nulls to skip the fields. The password field is not set to null; each method checks
 * showSitePasswordField() again instead. createGeneralTab and its helpers lay the fields out in
 * nested panels and fill the natPanel, border and label fields, which populateFields and setFont
 * then use, so the General tab must be built before either runs.
 */
package com.callazo.green.config.ui.properties.editors;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.config.foundation.properties.editors.SitePropertiesEditor;
import com.callazo.green.config.ui.HelpLinks;
import com.callazo.green.config.ui.properties.PropertiesUtility;
import com.callazo.green.config.ui.properties.fields.NotationsFieldSwing;
import com.callazo.green.toolscommon.properties.swing.fields.BooleanSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.EnumerationWithOptionsSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.PasswordTextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.TextSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.radiobutton.BooleanRadioButtonSwingEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.radiobutton.RadioButtonEditorFieldGroup;
import com.callazo.green.toolscommon.properties.swing.properties.AbstractTabbedPropertiesSwingEditor;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class SitePropertiesSwingEditor extends AbstractTabbedPropertiesSwingEditor<SitePropertiesEditor> {
    private TextSwingEditorField displayNameField = new TextSwingEditorField("Name");
    private TextSwingEditorField referenceNameField = new TextSwingEditorField("Reference Name");
    private NotationsFieldSwing notationsField = new NotationsFieldSwing();
    private TextSwingEditorField siteNumberField = new TextSwingEditorField("Site Number");
    private TextSwingEditorField sitePasswordField = new PasswordTextSwingEditorField("Device Password", true);
    private BooleanSwingEditorField enableNatForSiteField = new BooleanSwingEditorField("Devices under this site are behind a NAT");
    private BooleanSwingEditorField deliverAlarmsThroughNatField = new BooleanSwingEditorField("Deliver alarms from this site to the server through a NAT");
    private EnumerationSwingEditorField peerCachingDeviceField = new EnumerationSwingEditorField("Device", false);
    /**
     * Built in the constructor with no label of its own, because its component sits inside the
     * "Time Zone" titled panel.
     */
    private EnumerationWithOptionsSwingEditorField timeZoneField;
    /**
     * The two buttons of each pair (time zone, peer caching) are built with opposite flags and
     * bound in populateFields to the same editor boolean field, so each pair edits one value.
     */
    private BooleanRadioButtonSwingEditorField useWorkstationTimeZoneField = new BooleanRadioButtonSwingEditorField("Use Server's Time Zone", true);
    private BooleanRadioButtonSwingEditorField doNotUseOSTimeZoneField = new BooleanRadioButtonSwingEditorField("Specify Time Zone", false);
    private BooleanRadioButtonSwingEditorField usePeerCachingEditorField = new BooleanRadioButtonSwingEditorField("Use Peer Caching", true);
    private BooleanRadioButtonSwingEditorField doNotUsePeerCachingEditorField = new BooleanRadioButtonSwingEditorField("Do Not Use Peer Caching", false);
    private BooleanSwingEditorField downloadOptionsField = new BooleanSwingEditorField("Download Source Files");
    private BooleanSwingEditorField optimizeCarrierPicDownloadField = new BooleanSwingEditorField("Optimize download for Open PIC controllers");
    private BooleanSwingEditorField optimizeCarrierProgrammableDownloadField =
            new BooleanSwingEditorField("Include graphics in Open programmable controller download");
    /**
     * These Swing parts stay null until createGeneralTab and its panel helpers assign them.
     */
    private JPanel downloadOptimizationPanel;
    private TitledBorder timeZoneTitledBorder;
    private TitledBorder peerCachingTitledBorder;
    private JLabel downloadFieldHintLabel;
    /**
     * Assigned by createNatPanel and hidden by populateFields when the editor has no NAT field.
     */
    JPanel natPanel;

    public SitePropertiesSwingEditor(SitePropertiesEditor editor, InternationalizationLord internationalizationLord) {
        super(editor, "Site");

        // A null title leaves the list unlabelled, and the setShow texts name the two list-size
        // options.
        timeZoneField = new EnumerationWithOptionsSwingEditorField(null, false);
        timeZoneField.setShowAllText("Show All Time Zones");
        timeZoneField.setShowCommonText("Show Only Common Time Zones");


        add(displayNameField);
        add(referenceNameField);
        add(notationsField);
        add(siteNumberField);
        // The same showSitePasswordField() check is repeated in createGeneralTab and
        // populateFields, so all three must agree.
        if (editor.showSitePasswordField()) {
            add(sitePasswordField);
        }
        add(enableNatForSiteField);
        add(deliverAlarmsThroughNatField);
        add(peerCachingDeviceField);
        add(timeZoneField);
        add(useWorkstationTimeZoneField);
        add(doNotUseOSTimeZoneField);
        add(usePeerCachingEditorField);
        add(doNotUsePeerCachingEditorField);
        if (editor.showDownloadOptionsField()) {
            add(downloadOptionsField);
        } else {
            // Setting this to null is the signal that createGeneralTab and populateFields test to
            // leave the download checkbox out.
            downloadOptionsField = null;
        }
        if (editor.supportsDownloadOptimization()) {
            add(optimizeCarrierPicDownloadField);
            add(optimizeCarrierProgrammableDownloadField);
        } else {
            // Both optimization fields are set to null together, so later code tests only
            // optimizeCarrierPicDownloadField and then uses the programmable field as well.
            optimizeCarrierPicDownloadField = null;
            optimizeCarrierProgrammableDownloadField = null;
        }

        HelpLinks.setHelpHandler(this, HelpLinks.HELP_LINK_SITE_PROPERTIES);
    }

    protected void addTabs() {
        addTab("General", createGeneralTab());
        addTab("Notes", PropertiesUtility.createNotesTab(notationsField));
    }

    private Tab createGeneralTab() {
        Tab tabPanel = new Tab();

        tabPanel.setLayout(new BoxLayout(tabPanel, BoxLayout.Y_AXIS));
        tabPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Grouping makes each pair of radio buttons exclusive, so only one choice per pair can be
        // selected.
        RadioButtonEditorFieldGroup peerCachingGroup = new RadioButtonEditorFieldGroup();
        peerCachingGroup.add(usePeerCachingEditorField);
        peerCachingGroup.add(doNotUsePeerCachingEditorField);
        RadioButtonEditorFieldGroup timeZoneGroup = new RadioButtonEditorFieldGroup();
        timeZoneGroup.add(useWorkstationTimeZoneField);
        timeZoneGroup.add(doNotUseOSTimeZoneField);

        tabPanel.add(displayNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(referenceNameField);
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(siteNumberField);
        tabPanel.add(Box.createVerticalStrut(10));
        if (editor.showSitePasswordField()) {
            tabPanel.add(sitePasswordField);
            tabPanel.add(Box.createVerticalStrut(10));
        }
        // This call also assigns natPanel, which populateFields may hide, so the tab must exist
        // before fields are populated.
        tabPanel.add(createNatPanel());
        // tabPanel is passed in so that fields placed inside nested panels can still be registered
        // with the tab for error tracking.
        tabPanel.add(createTimeZonePanel(tabPanel));
        tabPanel.add(Box.createVerticalStrut(10));
        tabPanel.add(createPeerCachingPanel(tabPanel));
        tabPanel.add(Box.createVerticalStrut(10));

        // The label is created even when there is no download option, because setFont sets its
        // font unconditionally.
        downloadFieldHintLabel = new JLabel();
        if (downloadOptionsField != null) {
            // The hint depends on optimization support: if the editor supports download
            // optimization, the PIC field is non-null and the hint reads "Default setting for new
            // ALC devices"; otherwise it reads "Default setting for new devices.".
            String downloadOptionHint = optimizeCarrierPicDownloadField == null ?
                    "Default setting for new devices." :
                    "Default setting for new ALC devices";
            downloadFieldHintLabel.setText(downloadOptionHint);
            downloadFieldHintLabel.setFont(getFont());
            downloadFieldHintLabel.setForeground(Color.GRAY);

            Tab dlPanel = new Tab();
            // A left-aligned FlowLayout with zero gaps keeps the checkbox and its grey hint on one
            // row, separated only by the 10-pixel strut.
            dlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
            dlPanel.add(downloadOptionsField);
            dlPanel.add(Box.createHorizontalStrut(10));
            dlPanel.add(downloadFieldHintLabel);

            tabPanel.add(dlPanel);
            tabPanel.add(Box.createVerticalStrut(10));
        }

        if (optimizeCarrierPicDownloadField != null) {
            tabPanel.add(createDownloadOptimizationPanel(tabPanel));
            // The glue pushes the stacked fields to the top when the optimization panel adds
            // height below them.
            tabPanel.add(Box.createVerticalGlue());
        }

        return tabPanel;
    }

    private JComponent createNatPanel() {
        // Stacks the two NAT checkboxes vertically using their raw components, with a 10-pixel gap
        // below the group.
        natPanel = new JPanel();
        natPanel.setLayout(new BoxLayout(natPanel, BoxLayout.Y_AXIS));
        natPanel.add(enableNatForSiteField.getComponent());
        natPanel.add(Box.createVerticalStrut(5));
        natPanel.add(deliverAlarmsThroughNatField.getComponent());
        natPanel.add(Box.createVerticalStrut(10));
        return natPanel;
    }

    private JComponent createTimeZonePanel(Tab tabPanel) {
        // The layout order is the "Specify Time Zone" button, then the time zone list indented 20
        // pixels beneath it, then "Use Server's Time Zone".
        JPanel outterPanel = new JPanel();
        outterPanel.setLayout(new BoxLayout(outterPanel, BoxLayout.Y_AXIS));
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.setBorder(BorderFactory.createEmptyBorder(0,20,0,0));
        innerPanel.add(timeZoneField.getComponent());

        // The border is kept in a field so that setFont can change its title font later.
        timeZoneTitledBorder = BorderFactory.createTitledBorder("Time Zone");
        outterPanel.setBorder(BorderFactory.createCompoundBorder(timeZoneTitledBorder, BorderFactory.createEmptyBorder(0, 10, 0, 10)));
        outterPanel.add(doNotUseOSTimeZoneField.getComponent());
        outterPanel.add(innerPanel);
        outterPanel.add(Box.createVerticalStrut(10));
        outterPanel.add(useWorkstationTimeZoneField.getComponent());

        // These fields are added to the nested panels only as raw components, so they are
        // registered with the tab just for error tracking.
        tabPanel.addForErrorTrackingOnly(timeZoneField);
        tabPanel.addForErrorTrackingOnly(useWorkstationTimeZoneField);
        tabPanel.addForErrorTrackingOnly(doNotUseOSTimeZoneField);

        return outterPanel;
    }

    private JComponent createPeerCachingPanel(Tab tabPanel) {
        // This mirrors the time zone panel: "Use Peer Caching" comes first, with the device
        // chooser indented under it, and "Do Not Use Peer Caching" below.
        JPanel outterPanel = new JPanel();
        outterPanel.setLayout(new BoxLayout(outterPanel, BoxLayout.Y_AXIS));
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.setBorder(BorderFactory.createEmptyBorder(0,20,0,0));
        innerPanel.add(peerCachingDeviceField.getComponent());

        peerCachingTitledBorder = BorderFactory.createTitledBorder("Peer Caching");
        outterPanel.setBorder(BorderFactory.createCompoundBorder(peerCachingTitledBorder, BorderFactory.createEmptyBorder(0, 10, 0, 10)));
        outterPanel.add(usePeerCachingEditorField.getComponent());
        outterPanel.add(innerPanel);
        outterPanel.add(Box.createVerticalStrut(10));
        outterPanel.add(doNotUsePeerCachingEditorField.getComponent());

        // As with the time zone panel, these fields are registered for error tracking only because
        // their components live in nested panels.
        tabPanel.addForErrorTrackingOnly(peerCachingDeviceField);
        tabPanel.addForErrorTrackingOnly(usePeerCachingEditorField);
        tabPanel.addForErrorTrackingOnly(doNotUsePeerCachingEditorField);

        return outterPanel;
    }

    /**
     * This is called only when optimizeCarrierPicDownloadField is non-null, which also means the
     * programmable field is non-null.
     */
    private JComponent createDownloadOptimizationPanel(Tab tabPanel) {

        downloadOptimizationPanel = new JPanel();
        downloadOptimizationPanel.setLayout(new BoxLayout(downloadOptimizationPanel, BoxLayout.Y_AXIS));

        downloadOptimizationPanel.add(Box.createVerticalStrut(10));
        downloadOptimizationPanel.add(optimizeCarrierPicDownloadField.getComponent());
        tabPanel.addForErrorTrackingOnly(optimizeCarrierPicDownloadField);

        downloadOptimizationPanel.add(Box.createVerticalStrut(10));
        downloadOptimizationPanel.add(optimizeCarrierProgrammableDownloadField.getComponent());
        tabPanel.addForErrorTrackingOnly(optimizeCarrierProgrammableDownloadField);

        return downloadOptimizationPanel;
    }

    @Override
    protected void populateFields(SitePropertiesEditor editor) {
        displayNameField.setTextEditorField(editor.getDisplayNameField());
        referenceNameField.setTextEditorField(editor.getReferenceNameField());
        notationsField.setNotationsField(editor.getNotationsField());
        siteNumberField.setTextEditorField(editor.getSiteNumberField());
        if (editor.showSitePasswordField()) 
        	sitePasswordField.setTextEditorField(editor.getSitePasswordField());
        enableNatForSiteField.setBooleanEditorField(editor.getEnableNatForSiteField());
        deliverAlarmsThroughNatField.setBooleanEditorField(editor.getDeliverAlarmsThroughNatField());
        // When the editor supplies no NAT field, the whole NAT group is hidden, and nothing here
        // shows it again.
        if (editor.getEnableNatForSiteField() == null) {
        	natPanel.setVisible(false);
        }
        peerCachingDeviceField.setEnumerationEditorField(editor.getPeerCachingDeviceField());
        timeZoneField.setEnumerationWithOptionsEditorField(editor.getTimeZoneField());
        usePeerCachingEditorField.setBooleanEditorField(editor.getUsePeerCachingField());
        // Both radio buttons take the same editor field, so they read and write one boolean value
        // from opposite sides.
        doNotUsePeerCachingEditorField.setBooleanEditorField(editor.getUsePeerCachingField());
        useWorkstationTimeZoneField.setBooleanEditorField(editor.getUseWorkstationTimeZoneField());
        // The time zone pair shares getUseWorkstationTimeZoneField in the same way as the peer
        // caching pair.
        doNotUseOSTimeZoneField.setBooleanEditorField(editor.getUseWorkstationTimeZoneField());
        if (downloadOptionsField != null) {
            downloadOptionsField.setBooleanEditorField(editor.getDownloadOptionsField());
        }
        if (optimizeCarrierPicDownloadField != null) {
            optimizeCarrierPicDownloadField.setBooleanEditorField(editor.getOptimizeCarrierPicDownloadField());
            // No null check is needed here, because the constructor sets the two optimization
            // fields to null together.
            optimizeCarrierProgrammableDownloadField.setBooleanEditorField(editor.getOptimizeCarrierProgrammableDownloadField());
        }
    }

    @Override
    public void setFont(Font font){
        super.setFont(font);
        timeZoneTitledBorder.setTitleFont(font);
        peerCachingTitledBorder.setTitleFont(font);
        downloadFieldHintLabel.setFont(font);
    }
}
