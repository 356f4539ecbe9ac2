/*
 * Opens a dialog for editing show/hide conditionals on the active Bacview view and carries the
 * dialog's edits back to that view through the BacviewViewActuator. actionPerformed binds a new
 * MyConditionalWindowInteraction to the active view and hands it to one dialog built in the
 * constructor. The dialog then calls back into that interaction to list, inspect, add, update or
 * remove conditionals. The localized detail strings built at construction are attached to each
 * listed conditional, and the shared static renderer appends them to each row's text.
 */
package com.callazo.green.builder.userinterface.graphical.actions.bacview;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.actuators.BacviewViewActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.foundation.view.bacview.conditionals.Conditional;
import com.callazo.green.builder.foundation.view.bacview.conditionals.ConditionalLibrarian;
import com.callazo.green.builder.foundation.view.bacview.conditionals.ShowHideConditional;
import com.callazo.green.builder.userinterface.graphical.BacviewShowHideConditionalWindow;
import com.callazo.green.builder.userinterface.graphical.ConditionalWindowAbstract;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class BacviewShowHideConditionalAction extends InternationalizedAbstractAction
{
    private Component          applicationWindow;
    private BacviewViewActuator bacviewViewActuator;
    private ViewDirector divaViewDirector;
    /**
     * Built once in the constructor and shown again on each invocation rather than recreated.
     */
    private BacviewShowHideConditionalWindow bacviewShowHideConditionalWindow = null;
    /**
     * Localized suffixes wrapped in parentheses, set only by initDetailString during construction,
     * so they keep the language that was current then.
     */
    private String             showWhenTrue;
    private String             showWhenFalse;

    public BacviewShowHideConditionalAction(Component applicationWindow, ActuatorsDirector actuatorsDirector, ViewDirector divaViewDirector, LanguageInfo languageInfo)
    {
        super(languageInfo, "bacview.show-hide-conditional.title.action",
                            "conditionalicon.png",
                            "edit-show-hide-conditional-mnemonic",
                            "bacview.show-hide-conditional.tooltip",
                            null);
        this.applicationWindow = applicationWindow;
        this.divaViewDirector  = divaViewDirector;
        // Looked up once by class; the cast assumes the director returns a BacviewViewActuator for
        // that key.
        bacviewViewActuator = (BacviewViewActuator)actuatorsDirector.getActuator(BacviewViewActuator.class);
        bacviewShowHideConditionalWindow = new BacviewShowHideConditionalWindow(languageInfo);
        this.initDetailString(languageInfo);

    }

    private void initDetailString(LanguageInfo languageInfo){
        // For example, a looked-up text of Shown becomes ( Shown ).
        showWhenTrue  = "( " + languageInfo.getText("bacview.show-hide-conditional.detail-string.true") + " )";
        showWhenFalse = "( " + languageInfo.getText("bacview.show-hide-conditional.detail-string.false") + " )";
    }


    public void actionPerformed(ActionEvent e)
    {
        // Only an active BacviewView opens the dialog; any other view, or none, makes the action
        // do nothing.
        View divaView = divaViewDirector.getActiveView();
        if (divaView instanceof BacviewView)
        {
            // A fresh interaction per invocation pins the dialog's callbacks to the view that was
            // active at click time, even if the active view changes while the dialog is open.
            bacviewShowHideConditionalWindow.show(applicationWindow, new MyConditionalWindowInteraction((BacviewView)divaView));
        }
    }


    /**
     * Callback object for the dialog; every operation works on the one view captured at
     * construction and goes through the outer action's actuator and detail strings.
     */
    private class MyConditionalWindowInteraction implements ConditionalWindowAbstract.ConditionalWindowInteraction
    {
        private BacviewView bacviewView;

        private MyConditionalWindowInteraction(BacviewView bacviewView)
        {
            this.bacviewView = bacviewView;
        }

        /**
         * A non-null expression builds a new ShowHideConditional from the librarian with the
         * expression and show-when flag. It is added to the view when global is set or the
         * selection is not a ShowHideConditional; otherwise it updates the selected one. A null
         * expression picks a removal the same way: removeConditional on the view, or
         * removeConditionalGlobally for the selected ShowHideConditional. Only the add path
         * returns a value, the actuator's result; the update and both removals return null.
         */
        public Object applyEdits(String expression, boolean showWhenExpressionIsTrue, boolean global, Object selectedExistingConditional)
        {
            Conditional addedConditional = null;
            if (expression != null)
            {
                ShowHideConditional conditional = (ShowHideConditional)ConditionalLibrarian.getConditionalInstance(ShowHideConditional.class);
                conditional.setExpression(expression);
                conditional.setShowWhen(showWhenExpressionIsTrue);
                // Example: with global false and a ShowHideConditional selected, the update branch
                // runs; with global true, or a null selection, the add branch runs.
                if(global || !(selectedExistingConditional instanceof ShowHideConditional)){
                    addedConditional = bacviewViewActuator.addConditional(bacviewView, conditional, this);
                }
                else
                    bacviewViewActuator.updateConditional(conditional, (ShowHideConditional)selectedExistingConditional, bacviewView, this);
            }
            else //input expression was null
            {
                if(global || !(selectedExistingConditional instanceof ShowHideConditional)){
                    bacviewViewActuator.removeConditional(bacviewView, this);
                }
                else
                    bacviewViewActuator.removeConditionalGlobally((ShowHideConditional)selectedExistingConditional, bacviewView, this);
            }
            return addedConditional;
        }

        public Object getConditionalWithFocus()
        {
            // Returns the first focused conditional, or null when none has focus.
            final List<Conditional> list = bacviewView.getConditionalsWithFocus();
            if (list.size() > 0)
                return list.get(0);
            return null;
        }

        public boolean whenConditionIs(Object conditional, boolean defaultWhenTrue)
        {
            // A null or non-ShowHideConditional argument falls through to the caller's default.
            if (conditional instanceof ShowHideConditional)
            {
                final ShowHideConditional ShowHideConditional = (ShowHideConditional) conditional;
                return ShowHideConditional.showWhen();
            }
            return defaultWhenTrue;
        }

        public List getConditionals()
        {
           final List<Conditional> list = bacviewView.getConditionalsDirector().getConditionals();
           // Writes the detail description onto each conditional in the director's own list and
           // then returns that same list, so the renderer can show it; every element must be a
           // ShowHideConditional or the cast throws ClassCastException.
           for(Conditional conditional: list){              
               conditional.setDetailDescription(((ShowHideConditional)conditional).showWhen() ? showWhenTrue: showWhenFalse);
           }
            return list;
        }

        public ListCellRenderer getRenderer()
        {
            // Every interaction returns the same static renderer.
            return myListCellRenderer;
        }
    }


    /**
     * One static renderer is reused for every row: each call sets colours, text, enabled state and
     * border on the single JLabel, while the font is set only for Conditional values.
     */
    private static ListCellRenderer myListCellRenderer = new ListCellRenderer()
    {
        private JLabel rendererComponent = new JLabel();

        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            // Opaque so that the background colour set below is actually painted.
            rendererComponent.setOpaque(true);
            rendererComponent.setComponentOrientation(list.getComponentOrientation());

            if (isSelected)
            {
                rendererComponent.setBackground(list.getSelectionBackground());
                rendererComponent.setForeground(list.getSelectionForeground());
            }
            else
            {
                rendererComponent.setBackground(list.getBackground());
                rendererComponent.setForeground(list.getForeground());
            }

            // Row text is toString, then two spaces and the detail description when there is one;
            // a conditional printing as X with detail ( Shown ) renders as X  ( Shown ). System
            // conditionals use an italic font with the list font's family and size.
            if (value instanceof Conditional)
            {
                final Conditional conditional = (Conditional) value;
                String descriptiveString = conditional.toString();
                if(conditional.getDetailDescription() != null)
                    descriptiveString += "  " + conditional.getDetailDescription();
                rendererComponent.setText(descriptiveString);
                if (conditional.isSystemConditional())
                    rendererComponent.setFont(new Font(list.getFont().getFamily(), Font.ITALIC, list.getFont().getSize()));
                else
                    rendererComponent.setFont(list.getFont());
            }
            else
            {
                // Non-Conditional values show their toString, and null shows an empty row.
                rendererComponent.setText((value == null) ? "" : value.toString());
            }
            rendererComponent.setEnabled(list.isEnabled());

            Border border = null;
            // A focused and selected cell takes the look-and-feel's selected focus border. If that
            // border is missing, or the cell is not selected, it takes the plain focus border.
            if (cellHasFocus)
            {
                if (isSelected)
                    border = UIManager.getBorder("List.focusSelectedCellHighlightBorder");
                if (border == null)
                    border = UIManager.getBorder("List.focusCellHighlightBorder");
            }
            else
            {
                // Unfocused cells get a one-pixel empty border on each side.
                border = getNoFocusBorder();
            }
            rendererComponent.setBorder(border);
            return rendererComponent;
        }

        private Border getNoFocusBorder()
        {
            // With a security manager installed the private final border is returned, otherwise
            // the noFocusBorder field; both start as the same one-pixel EmptyBorder.
            if (System.getSecurityManager() != null)
            {
                return SAFE_NO_FOCUS_BORDER;
            }
            else
            {
                return noFocusBorder;
            }
        }

        protected Border noFocusBorder    = new EmptyBorder(1, 1, 1, 1);
        private final Border SAFE_NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);
    };

}
