/*
 * Shows the aspects of the loaded screen's header as a scrollable column of HeaderAspectPanel
 * rows, with up and down buttons to reorder them. load swaps the header this panel listens to and
 * rebuilds the rows. The buttons only ask HeaderActuator to move the selected aspect. The visible
 * change arrives back through the Header.AspectsChangeListener callbacks, which move or reselect
 * rows and scroll the selected one into view. customScreen, touchViewAdapter and the row list are
 * shared state that every callback reads.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.header;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SpringLayoutUtilities;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.HeaderActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.CustomHeaderButtonControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.CustomHeaderButtonLinkAspect;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Header;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SpringLayout;

public class HeaderAspectListPanel extends JPanel implements Header.AspectsChangeListener {

    public HeaderAspectListPanel(HeaderActuator headerActuator, LanguageInfo languageInfo) {
        this.headerActuator = headerActuator;
        this.languageInfo = languageInfo;

        init();
    }

    private void init() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createTitledBorder(languageInfo.getText("touchview.screen.header.aspects")));

        JPanel borderPanel = new JPanel();
        borderPanel.setLayout(new BoxLayout(borderPanel, BoxLayout.X_AXIS));
        borderPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        aspectsPanel = new JPanel();
        aspectsPanel.setLayout(new BoxLayout(aspectsPanel, BoxLayout.Y_AXIS));
        aspectsPanel.setBackground(Color.WHITE);

        scrollPane = new JScrollPane(aspectsPanel);
        // Clearing the parent of this input map drops the look-and-feel key bindings, so arrow and
        // page keys pressed inside a row do not scroll the list.
        scrollPane.getInputMap(JScrollPane.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).setParent(null);
        scrollPane.setAlignmentY(TOP_ALIGNMENT);
        // 12 pixels per scroll-wheel or arrow step; the default of 1 makes scrolling very slow.
        scrollPane.getVerticalScrollBar().setUnitIncrement(12);
        borderPanel.add(scrollPane);

        borderPanel.add(Box.createRigidArea(new Dimension(3, 0)));		// put a little space between list and buttons
        borderPanel.add(createScreenButtonPanel(languageInfo));
        add(borderPanel);
    }

    private JPanel createScreenButtonPanel(LanguageInfo languageInfo) {
        JPanel buttonPanel = new JPanel();
        SpringLayout springLayout = new SpringLayout();
        buttonPanel.setLayout(springLayout);

        buttonPanel.setAlignmentY(TOP_ALIGNMENT);

        // Each button's listener field is initialised where it is declared, so it is already set
        // when init runs from the constructor.
        moveUpButton = BasicEditor.createIconButton(VbImage.IMAGE_MOVE_UP.getIcon(), VbImage.IMAGE_MOVE_UP_PRESSED.getIcon(), null,
                languageInfo.getText("editor.up"), moveAspectUpButtonListener);
        buttonPanel.add(moveUpButton);

        moveDownButton = BasicEditor.createIconButton(VbImage.IMAGE_MOVE_DOWN.getIcon(), VbImage.IMAGE_MOVE_DOWN_PRESSED.getIcon(), null,
                languageInfo.getText("editor.down"), moveAspectDownButtonListener);
        buttonPanel.add(moveDownButton);

        SpringLayoutUtilities.makeCompactGrid(SpringLayoutUtilities.ComponentDirection.StripeVertically, buttonPanel, 2, 1, 0, 0, 0, 3);
        return buttonPanel;
    }

    private class MoveAspectUpButtonListener implements ActionListener {
        public void actionPerformed(ActionEvent event) {
            // customScreen is null until load receives a CustomScreen, but the buttons are
            // disabled in that case, so this handler does not run.
            Aspect.Type selectedAspectType = customScreen.getHeader().fetchSelectedAspectType();
            headerActuator.moveAspectUp(selectedAspectType, customScreen, this, touchViewAdapter);
        }
    }

    private MoveAspectUpButtonListener moveAspectUpButtonListener = new MoveAspectUpButtonListener();

    private class MoveAspectDownButtonListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            Aspect.Type selectedAspectType = customScreen.getHeader().fetchSelectedAspectType();
            headerActuator.moveAspectDown(selectedAspectType, customScreen, this, touchViewAdapter);
        }
    }

    private MoveAspectDownButtonListener moveAspectDownButtonListener = new MoveAspectDownButtonListener();

    /**
     * The listener is removed from the old header before customScreen is replaced, so a previously
     * loaded screen can no longer call back into this panel. A screen that is not a CustomScreen
     * leaves customScreen null, which gives an empty list with disabled move buttons.
     */
    public void load(Screen screen, TouchViewAdapter touchViewAdapter) {
        if (customScreen != null) {
            customScreen.getHeader().removeAspectsChangeListener(this);
        }

        customScreen = null;

        if (screen instanceof CustomScreen) {
            customScreen = (CustomScreen) screen;
        }

        this.touchViewAdapter = touchViewAdapter;
        buildAspectOptions();

        if (customScreen != null) {
            customScreen.getHeader().addAspectsChangeListener(this);
        }
    }

    /**
     * Rebuilds every row from the header's aspect order. A custom header button aspect gets no row
     * when the touch view is a CustomTouchView and its related control reports the link as
     * disabled. In any other kind of touch view such aspects are always listed.
     */
    private void buildAspectOptions() {
        aspectsPanel.removeAll();

        if (customScreen != null) {
            Header header = customScreen.getHeader();

            List<Aspect> aspects = header.getAspects();

            for (Aspect aspect : aspects) {
                boolean isVisible = true;

                if (aspect instanceof CustomHeaderButtonLinkAspect) {
                    TouchViewControlAdapter controlAdapter = header.fetchRelatedControl(touchViewAdapter.getTouchView(), aspect.getType());

                    if (touchViewAdapter.getTouchView() instanceof CustomTouchView) {
                        // The cast requires the related control to be a CustomHeaderButtonControl,
                        // and fetchRelatedControl must return a non-null adapter for this aspect.
                        CustomHeaderButtonControl customHeaderButtonControl = (CustomHeaderButtonControl) controlAdapter.getTouchViewControl();

                        if (customHeaderButtonControl != null) {
                            if (!((ScreenLink) customHeaderButtonControl).isLinkEnabled()) {
                                isVisible = false;
                            }
                        }
                    }
                }
                if (isVisible) {
                    aspectsPanel.add(new HeaderAspectPanel(aspect, customScreen, touchViewAdapter, headerActuator, languageInfo));
                }
            }
        }

        enableMoveButtons(customScreen != null);
        // Layout has to run before scrolling, because makeSureSelectedPanelIsVisible reads the
        // rows' bounds and new rows have none until validate lays them out.
        validate();
        repaint();

        makeSureSelectedPanelIsVisible();
    }

    private void enableMoveButtons(boolean enable) {
        moveUpButton.setEnabled(enable);
        moveDownButton.setEnabled(enable);
    }

    /**
     * Scrolls as little as possible. A row above the view is aligned with the view's top edge; a
     * row below it is aligned with the bottom edge. Example: view y 0 to 100, row y 120 height 20.
     * The bottom at 140 exceeds 100 by 40, so the view moves to y 40 and now ends at 140.
     */
    private void makeSureSelectedPanelIsVisible() {
        if (customScreen != null) {
            Aspect.Type selectedAspectType = customScreen.getHeader().fetchSelectedAspectType();

            if (selectedAspectType != null) {
                // This is null when the selected aspect has no row, for example a hidden custom
                // button, and there is then nothing to scroll to.
                HeaderAspectPanel selectedHeaderAspectPanel = getHeaderAspectPanel(selectedAspectType);
                if (selectedHeaderAspectPanel == null) {
                    return;
                }
                Rectangle viewPortsCurrentBounds = scrollPane.getViewport().getViewRect();
                Rectangle selectedConditionalImagePanelsBounds = selectedHeaderAspectPanel.getBounds();

                if (!viewPortsCurrentBounds.contains(selectedConditionalImagePanelsBounds)) {
                    Point viewPortsTop = viewPortsCurrentBounds.getLocation();
                    Point viewPortsBottom = new Point(viewPortsTop.x, viewPortsTop.y + viewPortsCurrentBounds.height);
                    Point selectedPanelsTop = selectedConditionalImagePanelsBounds.getLocation();
                    Point selectedPanelsBottom = new Point(selectedPanelsTop.x, selectedPanelsTop.y + selectedConditionalImagePanelsBounds.height);

                    if (selectedPanelsTop.y < viewPortsTop.y) {
                        scrollPane.getViewport().setViewPosition(selectedPanelsTop);
                    } else if (selectedPanelsBottom.y > viewPortsBottom.y) {
                        int exceedsBy = selectedPanelsBottom.y - viewPortsBottom.y;
                        scrollPane.getViewport().setViewPosition(new Point(viewPortsTop.x, viewPortsTop.y + exceedsBy));
                    }
                }
            }
        }
    }

    /**
     * Passing null only clears the old border, which happens when the newly selected aspect has no
     * row.
     */
    private void selectHeaderAspectPanel(HeaderAspectPanel selectedHeaderAspectPanel) {
        if (this.selectedHeaderAspectPanel != null) {
            this.selectedHeaderAspectPanel.setSelected(false);
        }

        this.selectedHeaderAspectPanel = selectedHeaderAspectPanel;

        if (this.selectedHeaderAspectPanel != null) {
            this.selectedHeaderAspectPanel.setSelected(true);
        }
    }

    private List<HeaderAspectPanel> getHeaderAspectPanels() {
        List<HeaderAspectPanel> headerAspectPanels = new ArrayList<HeaderAspectPanel>();
        Component[] components = aspectsPanel.getComponents();

        for (Component aspectsPanelComponent : components) {
            if (aspectsPanelComponent instanceof HeaderAspectPanel) {
                headerAspectPanels.add((HeaderAspectPanel) aspectsPanelComponent);
            }
        }

        return headerAspectPanels;
    }

    private HeaderAspectPanel getHeaderAspectPanel(Aspect.Type aspectType) {
        List<HeaderAspectPanel> headerAspectPanels = getHeaderAspectPanels();

        for(HeaderAspectPanel headerAspectPanel : headerAspectPanels) {
            // getAspect returns the row's Aspect.Type, so this compares types, not Aspect objects.
            if (headerAspectPanel.getAspect().equals(aspectType)) {
                return headerAspectPanel;
            }
        }

        return null;
    }

    public void aspectSelectionChanged(Aspect.Type aspectType, int selectedIndex, int unselectedIndex) {
        HeaderAspectPanel headerAspectPanel = getHeaderAspectPanel(aspectType);
        selectHeaderAspectPanel(headerAspectPanel);
    }

    public void aspectUsedStateChanged(Aspect.Type aspectType, int index) {
        getHeaderAspectPanel(aspectType);
    }

    /**
     * The moved row is removed and inserted again at the position matching the header's new
     * index, so the row order keeps matching the header. Hidden rows are skipped when the header
     * index is mapped to a panel index. A hidden aspect has no row to move. The aspect is then
     * selected again and scrolled into view.
     */
    public void aspectMovedDown(Aspect.Type aspectType, int originalIndex, int newIndex) {
        HeaderAspectPanel headerAspectPanel = getHeaderAspectPanel(aspectType);
        if (headerAspectPanel == null) {
            return;
        }
        aspectsPanel.remove(headerAspectPanel);
        aspectsPanel.add(headerAspectPanel, getPanelIndex(newIndex));
        headerActuator.selectAspect(aspectType, customScreen);
        validate();
        repaint();

        makeSureSelectedPanelIsVisible();
    }

    /**
     * Converts a header index into a child index of aspectsPanel by counting only the aspects
     * before it that have a row. Example: header A, B (hidden), C with headerIndex 2 counts A but
     * not B, giving 1. The caller removes the moved row first, so that row is never counted.
     * headerIndex must lie between 0 and the aspect count, or subList throws.
     */
    private int getPanelIndex(int headerIndex) {
        List<Aspect> aspects = customScreen.getHeader().getAspects();
        int panelIndex = 0;
        for (Aspect aspect : aspects.subList(0, headerIndex)) {
            if (getHeaderAspectPanel(aspect.getType()) != null) {
                panelIndex++;
            }
        }
        return panelIndex;
    }

    /**
     * Mirrors aspectMovedDown step for step. getPanelIndex works for either direction, so only the
     * header's move differs.
     */
    public void aspectMovedUp(Aspect.Type aspectType, int originalIndex, int newIndex) {
        HeaderAspectPanel headerAspectPanel = getHeaderAspectPanel(aspectType);
        if (headerAspectPanel == null) {
            return;
        }
        aspectsPanel.remove(headerAspectPanel);
        aspectsPanel.add(headerAspectPanel, getPanelIndex(newIndex));
        headerActuator.selectAspect(aspectType, customScreen);
        validate();
        repaint();

        makeSureSelectedPanelIsVisible();
    }

    private LanguageInfo languageInfo;
    /**
     * The only children of aspectsPanel are HeaderAspectPanel rows, in the same order as the
     * header's visible aspects.
     */
    private JPanel aspectsPanel;
    private JScrollPane scrollPane;
    private JButton moveUpButton;
    private JButton moveDownButton;

    /**
     * Kept so that the previous row's border can be cleared when the selection changes.
     */
    private HeaderAspectPanel selectedHeaderAspectPanel = null;
    private HeaderActuator headerActuator;
    /**
     * Null whenever the loaded screen is not a CustomScreen.
     */
    private CustomScreen customScreen;
    private TouchViewAdapter touchViewAdapter;
}
