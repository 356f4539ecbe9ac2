/*
 * Shows a non-modal palette window where the user picks foreground and background colors, line and
 * fill patterns, glyph set, size and style, and a transparent-background flag. Each pick is first
 * stored in the PaletteLord and then, if the current logic block has selected figures, applied to
 * them through a newly built EditFigurePropertiesEditor that is given the control program's undo
 * lord. The constructor builds every widget once and then registers for language changes, which
 * relabel the widgets through languageInfoChanged. show() reloads the palette tab from the
 * PaletteLord and restores saved window settings, and close() saves those settings and hides the
 * window without disposing it.
 */
package com.callazo.logicbuilder.userinterface.graphical.palette.dialog;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.green.common.foundation.graphics.patterns.Pattern;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.SpringUtilities;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.PaletteLord;
import com.callazo.logicbuilder.foundation.services.EditFigurePropertiesEditor;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.FrameParentHTMLViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;

/**
 * Observes language changes; every widget field below is filled by setupUI, and the anonymous
 * callbacks it creates read and write the shared PaletteLord.
 */
public class PaletteDialog implements InternationalizationObserver {
    private JDialog dialog;
    /**
     * A non-null value means the UI has been built: setupUI returns early on it and
     * languageInfoChanged skips relabelling until it is set.
     */
    private InternationalizedButton closelButton;
    /**
     * Replaced on every language change; components built in setupUI receive whichever value is
     * current at build time.
     */
    private LanguageInfo languageInfo;
    private FrameParentHTMLViewer frameParentHTMLViewer;
    private PaletteLord paletteLord;
    private PatternComponent fillPatternComponent;
    private PatternComponent linePatternComponent;
    private ColorComponent foregroundComponent;
    private ColorComponent backgroundComponent;
    private JLabel foregroundLabel;
    private JLabel backgroundLabel;
    private JLabel linePatternLabel;
    private JLabel fillPatternLabel;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private ControlProgramUI controlProgramUI;
    private ServiceDirector serviceDirector;
    /**
     * Key that, together with this class, names the stored window settings used by restoreSettings
     * and saveSettings.
     */
    private static final String PREF_ID = "Palette-Dialog";
    private JLabel fontLabel;
    private JLabel sizeLabel;
    private JLabel transparentLabel;
    private SizeComponent sizeComponent;
    private JCheckBox transparentCheckBox;
    private JTabbedPane tabbedPane;
    private FontComponent fontComponent;
    private StyleComponent styleComponent;

    /**
     * Fields are assigned before setupUI because the panel builders and their callbacks read
     * paletteLord, languageInfo and frameParentHTMLViewer while constructing components.
     */
    public PaletteDialog(JFrame parent,
                         InternationalizationLord internationalizationLord,
                         FrameParentHTMLViewer frameParentHTMLViewer,
                         PaletteLord paletteLord,
                         ControlProgramViewInfoLord controlProgramViewInfoLord,
                         ControlProgramUI controlProgramUI,
                         ServiceDirector serviceDirector) {
        languageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
        this.frameParentHTMLViewer = frameParentHTMLViewer;
        this.paletteLord = paletteLord;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.controlProgramUI = controlProgramUI;
        this.serviceDirector = serviceDirector;

        // Non-modal (false), so the user can keep working in the parent frame while the palette
        // stays open.
        dialog = new JDialog(parent, false);
        // Needs the dialog created first, since it fills the dialog's content pane and attaches
        // listeners to it.
        setupUI();
        internationalizationLord.addInternationalizationObserver(this, true);
    }

    /**
     * Builds the whole window; calling it again after the close button exists does nothing.
     */
    private void setupUI() {
        if (closelButton != null) {
            return;
        }

        tabbedPane = new JTabbedPane();

        JPanel palettePanel = new JPanel(new BorderLayout());
        palettePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.getContentPane().add(palettePanel);
        // Closing from the title bar does nothing by default, so the listener below sends it
        // through close(), which saves settings before hiding instead of disposing.
        dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });

        // The tab titles are fixed strings; languageInfoChanged only changes the tab font, not
        // these titles.
        tabbedPane.add("Palette", getComponentPanel());
        tabbedPane.add("Font", getFontPanel());

        palettePanel.add(tabbedPane, BorderLayout.CENTER);
        palettePanel.add(getButtonPanel(), BorderLayout.SOUTH);
        dialog.setSize(200, 400);

        // Centers on the parent; pack() then resizes to the preferred size of the content.
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.pack();
        // closelButton was created by getButtonPanel in the add call above, so it is non-null here
        // and Enter closes the dialog.
        dialog.getRootPane().setDefaultButton(closelButton);
        // Escape closes the dialog while focus is anywhere inside the window, again going through
        // close().
        dialog.getRootPane().registerKeyboardAction(
                new ActionListener() {
                    public void actionPerformed(ActionEvent actionEvent) {
                        close();
                    }
                },
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Restores saved settings, then applies title, label text and fonts; closelButton is
        // already set here, so languageInfoChanged performs its full relabel.
        PreferencesAssistant.restoreSettings(dialog, PREF_ID, this.getClass());
        languageInfoChanged(languageInfo);
    }

    /**
     * Builds the palette tab as a grid of label and picker pairs, wiring each picker's callback to
     * update the PaletteLord and then the selected figures.
     */
    private JPanel getComponentPanel() {
        JPanel panel = new JPanel(new SpringLayout());
        // When a fill pattern is chosen it is stored in the PaletteLord first, because
        // setFillPattern passes the PaletteLord on to the editor, which applies it to the figures.
        fillPatternComponent = new PatternComponent(
                languageInfo,
                frameParentHTMLViewer,
                new PatternSettable() {
                    public void setPattern(Pattern pattern) {
                        paletteLord.setFillPattern(pattern);
                        setFillPattern();
                    }
                });
        linePatternComponent = new PatternComponent(
                languageInfo,
                frameParentHTMLViewer,
                new PatternSettable() {
                    public void setPattern(Pattern pattern) {
                        paletteLord.setLinePattern(pattern);
                        setLinePattern();
                    }
                });
        // A new foreground color also rebuilds both pattern pickers so their previews use the new
        // foreground with the current background; the fill picker gets true and the line picker
        // false, as in initialize().
        foregroundComponent = new ColorComponent(
                languageInfo,
                frameParentHTMLViewer,
                new ColorSettable() {
                    public void setColor(Color color) {
                        // this sets the PaletteLord foreground color
                        paletteLord.setForeground(color);
                        // now set our components to respect that new color
                        fillPatternComponent.initialize(
                                color,
                                paletteLord.getBackgroundColor(),
                                paletteLord.getFillPattern(),
                                true);
                        linePatternComponent.initialize(
                                color,
                                paletteLord.getBackgroundColor(),
                                paletteLord.getLinePattern(),
                                false);
                        // now tell the control program ui to respect that color
                        setForeground();
                    }
                });
        backgroundComponent = new ColorComponent(
                languageInfo,
                frameParentHTMLViewer,
                new ColorSettable() {
                    public void setColor(Color color) {
                        // this sets the PaletteLord background color
                        paletteLord.setBackground(color);
                        // Choosing a background color clears the transparent flag in the
                        // PaletteLord and unticks the checkbox so both agree; the checkbox exists
                        // by then, since this callback only runs on user input after setupUI has
                        // finished.
                        paletteLord.setTransparentBackground(false);
                        // now set our transparent check box
                        transparentCheckBox.setSelected(false);
                        // now set our components to respect that new color
                        fillPatternComponent.initialize(
                                paletteLord.getForegroundColor(),
                                color,
                                paletteLord.getFillPattern(),
                                true);
                        linePatternComponent.initialize(
                                paletteLord.getForegroundColor(),
                                color,
                                paletteLord.getLinePattern(),
                                false);
                        // now tell the control program ui to respect that color
                        setBackground();
                    }
                });
        // Labels get their text now; languageInfoChanged sets it again whenever the language
        // changes.
        foregroundLabel = new JLabel(languageInfo.getText("foreground"));
        backgroundLabel = new JLabel(languageInfo.getText("background"));
        linePatternLabel = new JLabel(languageInfo.getText("line-patterns"));
        fillPatternLabel = new JLabel(languageInfo.getText("fill-patterns"));

        // Adds alternate label and component because makeCompactGrid fills the panel row by row;
        // this order yields four rows of label plus picker.
        panel.add(foregroundLabel);
        foregroundLabel.setLabelFor(foregroundComponent.getComponent());
        panel.add(foregroundComponent.getComponent());
        panel.add(backgroundLabel);
        backgroundLabel.setLabelFor(backgroundComponent.getComponent());
        panel.add(backgroundComponent.getComponent());
        panel.add(linePatternLabel);
        linePatternLabel.setLabelFor(linePatternComponent.getComponent());
        panel.add(linePatternComponent.getComponent());
        panel.add(fillPatternLabel);
        fillPatternLabel.setLabelFor(fillPatternComponent.getComponent());
        panel.add(fillPatternComponent.getComponent());

        // The grid is 4 rows by 2 columns with a 4 pixel initial offset and 6 pixel padding; rows
        // times columns must equal the eight components added above, so adding a pair means
        // raising the row count.
        SpringUtilities.makeCompactGrid(panel,
                4, 2,                            //rows, cols
                4, 4,                            //initX, initY
                6, 6);                           //xPad, yPad

        return panel;
    }

    /**
     * Applies the PaletteLord background to the selection; returns with no edit when no logic
     * block is current or the selection list is null or empty, so an editor is built only when
     * there are figures.
     */
    private void setBackground() {
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (logicBlock == null) {
            return;
        }
        SelectionLord selectionLord = logicBlock.getSelectionLord();
        List<Figure> figures = selectionLord.getFigures();
        if (figures == null || figures.isEmpty()) {
            return;
        }
        EditFigurePropertiesEditor editFigurePropertiesEditor = initializeEditor();
        editFigurePropertiesEditor.setBackground(figures, paletteLord, controlProgramUI);
    }

    /**
     * Builds a fresh editor on every call from the current view info: its current logic block's
     * logic list, displayed field editor info, the service director, the value set identifier and
     * the control program's undo lord. It assumes a current view info exists; callers reach it
     * only after checking that a current logic block exists.
     */
    private EditFigurePropertiesEditor initializeEditor() {
        // Set up environment
        ControlProgramViewInfo currentControlProgramViewInfo = controlProgramViewInfoLord.getCurrentControlProgramViewInfo();
        ControlProgram controlProgram = currentControlProgramViewInfo.getControlProgram();
        LogicList logicList = currentControlProgramViewInfo.getCurrentLogicBlock().getLogicList();
        EditFigurePropertiesEditor editFigurePropertiesEditor = new EditFigurePropertiesEditor(logicList,
                controlProgramUI.createDisplayedFieldEditorInfo(),
                serviceDirector,
                currentControlProgramViewInfo.getValueSetIdentifier(),
                controlProgram.getUndoLord());
        return editFigurePropertiesEditor;
    }

    /**
     * Same guard as setBackground, applying the PaletteLord foreground to the selected figures.
     */
    private void setForeground() {
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (logicBlock == null) {
            return;
        }
        SelectionLord selectionLord = logicBlock.getSelectionLord();
        List<Figure> figures = selectionLord.getFigures();
        if (figures == null || figures.isEmpty()) {
            return;
        }
        EditFigurePropertiesEditor editFigurePropertiesEditor = initializeEditor();
        editFigurePropertiesEditor.setForeground(figures, paletteLord, controlProgramUI);
    }

    /**
     * Same guard, applying the PaletteLord line pattern to the selection.
     */
    private void setLinePattern() {
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (logicBlock == null) {
            return;
        }
        SelectionLord selectionLord = logicBlock.getSelectionLord();
        List<Figure> figures = selectionLord.getFigures();
        if (figures == null || figures.isEmpty()) {
            return;
        }
        EditFigurePropertiesEditor editFigurePropertiesEditor = initializeEditor();
        editFigurePropertiesEditor.setLinePattern(figures, paletteLord, controlProgramUI);
    }

    /**
     * Same guard, applying the PaletteLord fill pattern to the selection.
     */
    private void setFillPattern() {
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (logicBlock == null) {
            return;
        }
        SelectionLord selectionLord = logicBlock.getSelectionLord();
        List<Figure> figures = selectionLord.getFigures();
        if (figures == null || figures.isEmpty()) {
            return;
        }
        EditFigurePropertiesEditor editFigurePropertiesEditor = initializeEditor();
        editFigurePropertiesEditor.setFillPattern(figures, paletteLord, controlProgramUI);
    }

    /**
     * Builds the font tab as a vertical stack: font and size rows, then the style component, then
     * the transparent row, with vertical glue at the end pushing them to the top.
     */
    private JPanel getFontPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JPanel subPanel = new JPanel();
        subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.Y_AXIS));
        fontLabel = new JLabel(languageInfo.getText("font"));
        sizeLabel = new JLabel(languageInfo.getText("size"));
        // The size callback stores the size and applies it to the selection; getGlyphSet lets the
        // size component read the glyph set currently in the PaletteLord.
        sizeComponent = new SizeComponent(new SizeSettable() {
            public void setSize(int size) {
                paletteLord.setGlyphSize(size);
                setGlyphSize();
            }

            public GlyphSet getGlyphSet() {
                return paletteLord.getGlyphSet();
            }
        }, languageInfo, frameParentHTMLViewer);
        // sizeComponent is created first because this callback refers to it.
        fontComponent = new FontComponent(
                new GlyphSettable() {
                    public void setGlyphSet(GlyphSet glyphSet) {
                        paletteLord.setGlyphSet(glyphSet);
                        // After a new glyph set is stored, the size choices are rebuilt from it
                        // before the set is applied to the selected figures.
                        sizeComponent.populateChoices();
                        setMyGlyphSet();
                    }
                },
                languageInfo);

        JPanel fontPanel = new JPanel();
        fontPanel.setLayout(new BoxLayout(fontPanel, BoxLayout.X_AXIS));
        fontPanel.add(fontLabel);
        fontPanel.add(Box.createHorizontalStrut(3));
        fontLabel.setLabelFor(fontComponent.getComponent());
        fontPanel.add(fontComponent.getComponent());
        JPanel sizePanel = new JPanel();
        sizePanel.setLayout(new BoxLayout(sizePanel, BoxLayout.X_AXIS));
        sizePanel.add(sizeLabel);
        sizePanel.add(Box.createHorizontalStrut(3));
        sizeLabel.setLabelFor(sizeComponent.getComponent());
        sizePanel.add(sizeComponent.getComponent());
        subPanel.add(fontPanel);
        subPanel.add(Box.createVerticalStrut(5));
        subPanel.add(sizePanel);
        subPanel.setBorder(BorderFactory.createEmptyBorder(6, 4, 4, 4));

        // The style arrives as an int and goes to the PaletteLord unchanged before being applied
        // to the selection.
        styleComponent = new StyleComponent(new StyleSettable() {
            public void setStyle(int style) {
                paletteLord.setGlyphStyle(style);
                setMyStyle();
            }
        }, languageInfo);

        panel.add(subPanel);
        panel.add(Box.createVerticalStrut(4));
        panel.add(styleComponent.getComponent());
        panel.add(Box.createVerticalStrut(4));
        panel.add(getTransparentPanel());
        panel.add(Box.createVerticalGlue());

        return panel;
    }

    /**
     * Same guard as the palette setters, applying the PaletteLord glyph style to the selection.
     */
    private void setMyStyle() {
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (logicBlock == null) {
            return;
        }
        SelectionLord selectionLord = logicBlock.getSelectionLord();
        List<Figure> figures = selectionLord.getFigures();
        if (figures == null || figures.isEmpty()) {
            return;
        }
        EditFigurePropertiesEditor editFigurePropertiesEditor = initializeEditor();
        editFigurePropertiesEditor.setGlyphStyle(figures, paletteLord, controlProgramUI);
    }

    /**
     * Same guard, applying the PaletteLord glyph set to the selection.
     */
    private void setMyGlyphSet() {
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (logicBlock == null) {
            return;
        }
        SelectionLord selectionLord = logicBlock.getSelectionLord();
        List<Figure> figures = selectionLord.getFigures();
        if (figures == null || figures.isEmpty()) {
            return;
        }
        EditFigurePropertiesEditor editFigurePropertiesEditor = initializeEditor();
        editFigurePropertiesEditor.setGlyphSet(figures, paletteLord, controlProgramUI);
    }

    /**
     * Same guard, applying the PaletteLord glyph size to the selection.
     */
    private void setGlyphSize() {
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (logicBlock == null) {
            return;
        }
        SelectionLord selectionLord = logicBlock.getSelectionLord();
        List<Figure> figures = selectionLord.getFigures();
        if (figures == null || figures.isEmpty()) {
            return;
        }
        EditFigurePropertiesEditor editFigurePropertiesEditor = initializeEditor();
        editFigurePropertiesEditor.setGlyphSize(figures, paletteLord, controlProgramUI);
    }

    /**
     * Builds the checkbox row; each click copies the checkbox state into the PaletteLord and then
     * applies it to the selection.
     */
    private Component getTransparentPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        transparentLabel = new JLabel(languageInfo.getText("transparent-background"));
        transparentCheckBox = new JCheckBox();
        transparentCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                paletteLord.setTransparentBackground(transparentCheckBox.isSelected());
                setTransparentBackground();
            }
        });

        panel.add(transparentCheckBox);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(transparentLabel);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

        return panel;
    }

    /**
     * Same guard, applying the PaletteLord transparent-background flag to the selected figures.
     */
    private void setTransparentBackground() {
        LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
        if (logicBlock == null) {
            return;
        }
        SelectionLord selectionLord = logicBlock.getSelectionLord();
        List<Figure> figures = selectionLord.getFigures();
        if (figures == null || figures.isEmpty()) {
            return;
        }
        EditFigurePropertiesEditor editFigurePropertiesEditor = initializeEditor();
        editFigurePropertiesEditor.setTransparentBackground(figures, paletteLord, controlProgramUI);
    }

    /**
     * The glue on both sides centers the close button; it also becomes the root pane's default
     * button in setupUI.
     */
    private Component getButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        closelButton = new InternationalizedButton(
                new InternationalizedAbstractAction(languageInfo, "close") {
                    public void actionPerformed(ActionEvent e) {
                        close();
                    }
                },
                languageInfo,
                1);
        panel.add(Box.createHorizontalGlue());
        panel.add(closelButton);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        return panel;
    }

    /**
     * Settings are saved before hiding; the dialog is not disposed, so show() can display the same
     * instance again.
     */
    private void close() {
        PreferencesAssistant.saveSettings(dialog, PREF_ID, this.getClass());
        dialog.setVisible(false);
    }

    /**
     * The title is always updated; everything else is skipped while closelButton is null, meaning
     * the widgets do not exist yet.
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
        Font font = languageInfo.getFont();

        dialog.setTitle(languageInfo.getText("palette-dialog-title"));
        if (closelButton == null) {
            return;
        }

        // Set the text
        foregroundLabel.setText(languageInfo.getText("foreground"));
        backgroundLabel.setText(languageInfo.getText("background"));
        linePatternLabel.setText(languageInfo.getText("line-patterns"));
        fillPatternLabel.setText(languageInfo.getText("fill-patterns"));

        // Set the fonts
        foregroundLabel.setFont(font);
        backgroundLabel.setFont(font);
        linePatternLabel.setFont(font);
        fillPatternLabel.setFont(font);

        // Set the text
        fontLabel.setText(languageInfo.getText("font"));
        sizeLabel.setText(languageInfo.getText("size"));

        // Set the fonts
        fontLabel.setFont(font);
        sizeLabel.setFont(font);

        // set up the glyph components
        sizeComponent.languageInfoChanged(languageInfo);
        fontComponent.languageInfoChanged(languageInfo);
        styleComponent.languageInfoChanged(languageInfo);

        // set up the transparent background label
        transparentLabel.setText(languageInfo.getText("transparent-background"));
        transparentLabel.setFont(font);

        closelButton.languageInfoChanged(languageInfo);
        tabbedPane.setFont(font);
    }

    /**
     * Syncs only the palette tab with the PaletteLord, colors first and then both pattern
     * previews; the font tab and the transparent checkbox are not refreshed here.
     */
    private void initialize() {
        foregroundComponent.initialize(paletteLord.getForegroundColor());
        backgroundComponent.initialize(paletteLord.getBackgroundColor());
        fillPatternComponent.initialize(
                paletteLord.getForegroundColor(),
                paletteLord.getBackgroundColor(),
                paletteLord.getFillPattern(),
                true);
        linePatternComponent.initialize(
                paletteLord.getForegroundColor(),
                paletteLord.getBackgroundColor(),
                paletteLord.getLinePattern(),
                false);
    }

    /**
     * Re-reads the PaletteLord on every show, so palette changes made while hidden appear, then
     * restores saved settings before showing.
     */
    public void show() {
        initialize();
        PreferencesAssistant.restoreSettings(dialog, PREF_ID, this.getClass());
        dialog.setVisible(true);
    }

    /**
     * Callback the pattern picker calls with the chosen pattern; the dialog supplies it
     * anonymously.
     */
    interface PatternSettable {
        void setPattern(Pattern pattern);
    }

    /**
     * Callback the color pickers call with the chosen color.
     */
    interface ColorSettable {
        void setColor(Color color);
    }

    /**
     * Callback the font component calls with the chosen glyph set.
     */
    interface GlyphSettable {
        void setGlyphSet(GlyphSet glyphSet);
    }

    /**
     * Callback the style component calls with the chosen style value.
     */
    interface StyleSettable {
        void setStyle(int style);
    }

    /**
     * Callback for the size component; it stores the chosen value as the glyph size and exposes
     * the current glyph set.
     */
    interface SizeSettable {
        void setSize(int index);

        GlyphSet getGlyphSet();
    }
}
