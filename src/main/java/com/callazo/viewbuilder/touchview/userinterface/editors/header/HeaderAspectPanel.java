/*
 * Draws one header aspect as a row: a checkbox with the aspect's name and a one-pixel gray
 * underline. The background shows whether the aspect is orderable. Clicking anywhere in the row
 * asks HeaderActuator to select the aspect. Toggling the checkbox reports the new used state and
 * then selects the aspect. HeaderAspectListPanel calls setSelected to draw or clear the blue
 * selection border.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.header;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.HeaderActuator;
import com.callazo.viewbuilder.touchview.foundation.view.control.CustomHeaderButtonControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class HeaderAspectPanel extends JPanel {

    /**
     * The fields must be assigned before init, because getAspectName reads touchViewAdapter and
     * screen. The checkbox state ends up as aspect.isUsed(), since use runs after init has set it
     * twice.
     */
    public HeaderAspectPanel(Aspect aspect, CustomScreen screen, TouchViewAdapter touchViewAdapter, HeaderActuator headerActuator, LanguageInfo languageInfo) {
        this.aspect = aspect;
        this.headerActuator = headerActuator;
        this.screen = screen;
        this.touchViewAdapter = touchViewAdapter;

        init(languageInfo);

        use(aspect.isUsed());
    }

    private void init(LanguageInfo languageInfo) {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // The same listener is added to every child, because a click on a child that has its own
        // mouse listener would not reach this panel, and the whole row has to react.
        addMouseListener(myMouseListener);
        setBackground(Color.WHITE);

        selectedPanel = new JPanel();
        selectedPanel.setLayout(new BoxLayout(selectedPanel, BoxLayout.Y_AXIS));
        selectedPanel.addMouseListener(myMouseListener);
        selectedPanel.setBorder(emptyBorder);

        innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.addMouseListener(myMouseListener);

        chosenCheckBox = new JCheckBox(getAspectName(aspect, screen));
        chosenCheckBox.setSelected(aspect.isSuggested() || !aspect.isOptional());
        chosenCheckBox.setHorizontalTextPosition(SwingConstants.RIGHT);
        chosenCheckBox.addMouseListener(myMouseListener);
        chosenCheckBox.addActionListener(myActionListener);
        innerPanel.add(chosenCheckBox);

        Component glue = Box.createHorizontalGlue();
        glue.addMouseListener(myMouseListener);
        innerPanel.add(glue);

        selectedPanel.add(innerPanel);
        add(selectedPanel);
        JPanel underlinePanel = new JPanel();
        underlinePanel.setBackground(Color.GRAY);
        underlinePanel.setPreferredSize(new Dimension(1, 1));
        underlinePanel.setMinimumSize(new Dimension(1, 1));
        underlinePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        underlinePanel.addMouseListener(myMouseListener);
        add(underlinePanel);

        makeOrderable();
        makeOptional();
    }

    /**
     * For a custom button, the related control's aspect title is used, falling back to the
     * aspect's own name when the title is empty. The cast requires that control to be a
     * CustomHeaderButtonControl.
     */
    public String getAspectName(Aspect aspect, CustomScreen screen) {
        if (!aspect.isCustomButton()) {
            return aspect.name();
        }

        TouchViewControlAdapter adapter = screen.getHeader().fetchRelatedControl(touchViewAdapter.getTouchView(), aspect.getType());
        String title = ((CustomHeaderButtonControl)adapter.getTouchViewControl()).getAspectTitle();

        return title.isEmpty() ? aspect.name() : title;
    }

    private void makeOrderable() {
        Color isOrderableColor = aspect.isOrderable() ? orderableColor : notOrderableColor;
        innerPanel.setBackground(isOrderableColor);
        chosenCheckBox.setBackground(isOrderableColor);
    }

    /**
     * A non-optional aspect is shown checked and disabled, so it cannot be switched off. An
     * optional one starts unchecked and editable.
     */
    private void makeOptional() {
        chosenCheckBox.setSelected(!aspect.isOptional());
        chosenCheckBox.setEnabled(aspect.isOptional());
    }

    public Aspect.Type getAspect() {
        return aspect.getType();
    }

    public boolean isChosen() {
        return chosenCheckBox.isSelected();
    }

    /**
     * Setting the checkbox in code does not fire its ActionListener, so reflecting a state here
     * does not call useAspect again.
     */
    public void use(boolean use) {
        if (chosenCheckBox.isSelected() != use) {
            chosenCheckBox.setSelected(use);
        }
    }

    /**
     * A row whose aspect is not orderable never shows a border, and isSelected stays false for it.
     */
    void setSelected(boolean select) {
        if (aspect.isOrderable()) {
            if (isSelected != select) {
                isSelected = select;

                if (isSelected()) {
                    selectedPanel.setBorder(selectedBorder);
                } else {
                    selectedPanel.setBorder(emptyBorder);
                }
            }
        }
    }

    boolean isSelected() {
        return isSelected;
    }

    private class MyMouseListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            headerActuator.selectAspect(aspect.getType(), screen);
        }
    }

    protected MyMouseListener myMouseListener = new MyMouseListener();

    private class MyActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The used state is reported before the aspect is selected, and the checkbox has
            // already toggled by the time this runs, so isChosen returns the new value.
            headerActuator.useAspect(aspect.getType(), isChosen(), screen, touchViewAdapter, this);
            headerActuator.selectAspect(aspect.getType(), screen);
        }
    }

    protected MyActionListener myActionListener = new MyActionListener();
    private Aspect aspect;
    private boolean isSelected = false;
    protected JPanel selectedPanel;
    protected JPanel innerPanel;
    private JCheckBox chosenCheckBox;
    /**
     * The 2-pixel empty border matches the 2-pixel line border, so the row keeps its size when
     * selection toggles.
     */
    protected static final Border selectedBorder = BorderFactory.createLineBorder(new Color(70, 152, 226), 2);
    protected static final Border emptyBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
    private Color orderableColor = Color.WHITE;
    private Color notOrderableColor = new Color(240, 240, 240);

    private HeaderActuator headerActuator;
    private CustomScreen screen;
    private TouchViewAdapter touchViewAdapter;
}
