/*
 * Builds a color-chooser tab that shows a grid of clickable color swatches, where each visible
 * color group from EikColorLord is a column and each color's position in its group sets its row.
 * The group data is measured once and kept in a static field, so every panel instance shares it.
 * Clicking a swatch pushes its color into the owning JColorChooser, while updateChooser does
 * nothing, so chooser changes never flow back into the grid.
 */
package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.ColorBlock;
import com.callazo.green.common.ui.TableLayout;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.EikColorLord;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.EikColorLord.ColorGroup;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.EikColorLord.ColorInfo;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.colorchooser.AbstractColorChooserPanel;

/**
 * Class EikonColorPanel implements an array of Eikon color swatches as a color chooser panel
 */
@SuppressWarnings("serial")
public class EikonColorPanel extends AbstractColorChooserPanel {

    /**
     * Holds the visible groups and the grid size: one column per group, and as many rows as the
     * largest group has colors.
     */
    private class EikonColorInfo {
        private List<ColorGroup> colorGroups;
        private int maximumNumberOfRows;

        public EikonColorInfo(List<ColorGroup> colorGroups) {
            this.colorGroups = colorGroups;
            initialize();
        }

        public int getMaximumNumberOfRows() {
            return maximumNumberOfRows;
        }

        public int getMaximumNumberOfColumns() {
            return colorGroups.size();
        }

        /**
         * Each group's size is compared with the running maximum; for example, groups of 5, 8 and
         * 3 colors give 8 rows, and an empty group list leaves 0.
         */
        public void initialize() {
            for (Iterator<ColorGroup> iterator = colorGroups.iterator(); iterator.hasNext();) {
                ColorGroup colorGroup = iterator.next();
                maximumNumberOfRows = Math.max(maximumNumberOfRows, colorGroup
                        .getColorInfo().size());
            }
        }
    }

    private JColorChooser chooser;
    private LanguageInfo languageInfo;

    /**
     * Static, so it is filled at most once and shared by every panel, including later-created
     * ones.
     */
    private static EikonColorInfo globalColorInfo;

    private static final int COLOR_BLOCK_SIZE = 16; // in pixels

    /**
     * Constructor for EikonColorPanel
     */
    public EikonColorPanel(JColorChooser chooser, LanguageInfo languageInfo) {
        this.chooser = chooser;
        this.languageInfo = languageInfo;
    }

    /**
     * This method initializes the global color info
     */
    private void initialize() {
        // Later calls reuse the first result and never rebuild it from EikColorLord.
        if (globalColorInfo != null) {
            // we've already initialized this
            return;
        }

        List<ColorGroup> groups = EikColorLord.getColorGroups();
        for (Iterator<ColorGroup> iterator = groups.iterator(); iterator.hasNext();) {
            ColorGroup colorGroup = iterator.next();
            // Hidden groups are removed before the grid is measured, so they take neither a column
            // nor rows.
            if (!colorGroup.isVisible()) {
                iterator.remove();
            }
        }
        EikonColorInfo colorInfo = new EikonColorInfo(groups);

        globalColorInfo = colorInfo;
    }

    private void setupUI() {
        initialize();

        Dimension size = new Dimension(EikonColorPanel.COLOR_BLOCK_SIZE,
                                       EikonColorPanel.COLOR_BLOCK_SIZE);
        final int maximumRows = globalColorInfo.getMaximumNumberOfRows();
        setLayout(new TableLayout(maximumRows, globalColorInfo
                .getMaximumNumberOfColumns()));
        for (int i = 0; i < globalColorInfo.getMaximumNumberOfColumns(); i++) {
            ColorGroup colorGroup = globalColorInfo.colorGroups.get(i);
            for (int j = 0; j < colorGroup.getColorInfo().size(); j++) {
                final ColorInfo info = colorGroup.getColorInfo().get(j);
                final ColorBlock colorBlock = new ColorBlock(info.getColor(),
                                                             size);
                // A press rather than a full click is enough to select the color, and the color
                // comes from the block itself.
                colorBlock.addMouseListener(new MouseAdapter() {

                    @Override
                    public void mousePressed(MouseEvent e) {
                        chooser.setColor(colorBlock.getColor());
                    }
                });
                // The group index in the color info is 1-based, so it is shifted to a 0-based row;
                // for example, the third color of the second group lands at row 2, column 1.
                add(colorBlock, new TableLayout.Constraints(info
                        .getIndexInGroup() - 1, i));
            }
        }
    }

    /**
     * Left empty, so the swatches never show the chooser's current color as selected.
     */
    @Override
    public void updateChooser() {
    }

    @Override
    protected void buildChooser() {
        // Swing calls buildChooser when the panel is installed in a chooser, so the grid is built
        // then and not in the constructor.
        setupUI();
    }

    @Override
    public String getDisplayName() {
        return languageInfo.getText("color-swatches"); //$NON-NLS-1$;
    }

    @Override
    public Icon getSmallDisplayIcon() {
        return null;
    }

    @Override
    public Icon getLargeDisplayIcon() {
        return null;
    }

}
