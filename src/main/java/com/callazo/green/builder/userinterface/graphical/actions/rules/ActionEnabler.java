/*
 * Keeps the enabled state of the editor's Swing actions in step with the current view, its
 * selection, its undo history and the system session. Each action is tied to a rule list made of
 * shared boolean RuleValue flags: some pairs are read from an XML rules file, the rest are added
 * in code. The class listens to view, selection, modification, session and system-selection
 * events, recomputes the affected flags and re-applies every rule list to its action. initialize
 * must run once after construction: until then the rule list is empty and a refresh enables or
 * disables nothing.
 */
package com.callazo.green.builder.userinterface.graphical.actions.rules;

import com.callazo.green.builder.foundation.actuators.RuleValue;
import com.callazo.green.builder.common.PropertyHelper;
import com.callazo.green.builder.common.UpdateUIListener;
import com.callazo.green.builder.common.ViewScreensChangeListener;
import com.callazo.green.builder.foundation.ContainerFacility;
import com.callazo.green.builder.foundation.EntityModificationObserver;
import com.callazo.green.builder.foundation.GroupFacilitator;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewChangeObserver;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.ViewObserver;
import com.callazo.green.builder.foundation.ViewPropertiesModifiedObserver;
import com.callazo.green.builder.foundation.entities.Entity;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ImageContainer;
import com.callazo.green.builder.foundation.selection.SelectionObserver;
import com.callazo.green.builder.foundation.system.SystemSelection;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.Grouping;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.actions.AlignBottomAction;
import com.callazo.green.builder.userinterface.graphical.actions.AlignLeftAction;
import com.callazo.green.builder.userinterface.graphical.actions.AlignRightAction;
import com.callazo.green.builder.userinterface.graphical.actions.AlignTopAction;
import com.callazo.green.builder.userinterface.graphical.actions.CenterHorizontalAction;
import com.callazo.green.builder.userinterface.graphical.actions.CenterVerticalAction;
import com.callazo.green.builder.userinterface.graphical.actions.ConfigureViewPreferencesAction;
import com.callazo.green.builder.userinterface.graphical.actions.DeleteAction;
import com.callazo.green.builder.userinterface.graphical.actions.DeselectAllAction;
import com.callazo.green.builder.userinterface.graphical.actions.ExportImageFromControlAction;
import com.callazo.green.builder.userinterface.graphical.actions.FindReplaceAction;
import com.callazo.green.builder.userinterface.graphical.actions.LockEntitiesAction;
import com.callazo.green.builder.userinterface.graphical.actions.MoveBackwardAction;
import com.callazo.green.builder.userinterface.graphical.actions.MoveForwardAction;
import com.callazo.green.builder.userinterface.graphical.actions.MoveToBackAction;
import com.callazo.green.builder.userinterface.graphical.actions.MoveToFrontAction;
import com.callazo.green.builder.userinterface.graphical.actions.MoveToLayerAction;
import com.callazo.green.builder.userinterface.graphical.actions.SelectAllAction;
import com.callazo.green.builder.userinterface.graphical.actions.SetExpressionAction;
import com.callazo.green.builder.userinterface.graphical.actions.SetSalesChannelAction;
import com.callazo.green.builder.userinterface.graphical.actions.SpaceEvenlyBetweenHorizontalAction;
import com.callazo.green.builder.userinterface.graphical.actions.SpaceEvenlyBetweenVerticalAction;
import com.callazo.green.builder.userinterface.graphical.actions.UnlockAllAction;
import com.callazo.green.builder.userinterface.graphical.actions.UnlockEntitiesAction;
import com.callazo.green.builder.userinterface.graphical.actions.paste.PasteAction;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.builder.userinterface.graphical.system.SystemSessionObserver;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainerType;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewSizableControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HeaderControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableScreen;
import com.callazo.viewbuilder.touchview.userinterface.action.TouchView4To5InchUpgradeAction;
import com.callazo.viewbuilder.touchview.userinterface.action.UnifyWidthAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableDeleteColumnAction;
import com.callazo.viewbuilder.touchview.userinterface.action.table.TableDeleteRowAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Registers for every event channel it implements in the constructor, so one instance has to
 * outlive the views it watches. Flag state is shared by all rules, so a change to one RuleValue
 * affects every action whose rule list holds that object.
 */
public class ActionEnabler implements ViewObserver, ViewPropertiesModifiedObserver,
        ViewChangeObserver, SelectionObserver, EntityModificationObserver,
        SystemSessionObserver, SystemSelection.ChangeObserver, ViewScreensChangeListener, UpdateUIListener {

    /**
     * Name of the XML attribute on each action element that holds the fully qualified action class
     * name.
     */
    private static final String CLASS = "class";
    /**
     * Asked for the active view at start-up and by updateEnablerFlags, which skips events for
     * views that aren't active.
     */
    private ViewDirector viewDirector;

    /**
     * Walked in insertion order on every refresh. Rules from the XML file come first and rules
     * added in code follow. An action listed twice gets setEnabled once per entry, and the last
     * entry in the list wins.
     */
    private List<ActionRule> actionRules = new ArrayList<ActionRule>();

    /**
     * These RuleValue objects are shared by reference between the flag-update code and every
     * RuleList that holds them. Setting a value changes nothing on screen until
     * enableActionsAppropriately runs.
     */
    private RuleValue viewOpened = new RuleValue();
    private RuleValue graphicViewOpened = new RuleValue();
    private RuleValue touchViewOpened = new RuleValue();
    /**
     * Unlike the plain flags, this one computes its own value from a view through applyRule, which
     * returns the new value that updateEnablerFlags compares with the old one.
     */
    private TouchViewUpgradeableRule touchViewUpgradeable = new TouchViewUpgradeableRule();
    private RuleValue bacviewViewOpened = new RuleValue();
    private RuleValue graphicOrTouchViewOpened = new RuleValue();
    private RuleValue currentViewModified = new RuleValue();
    private RuleValue atLeastOneStandardEntityIsSelected = new RuleValue();
    private RuleValue multipleEntitiesAreSelected = new RuleValue();
    private RuleValue threeOrMoreEntitiesAreSelected = new RuleValue();
    private RuleValue multipleTouchViewSizableControlsAreSelected = new RuleValue();
    private RuleValue groupSelected = new RuleValue();
    private RuleValue focusedEntityLocked = new RuleValue();
    private RuleValue showHideIsSupported = new RuleValue();
    private RuleValue variableColorIsSupported = new RuleValue();
    private RuleValue linkIsSupported = new RuleValue();
    private RuleValue styleIsSupported = new RuleValue();
    private RuleValue enableDisableIsSupported = new RuleValue();
    private RuleValue systemSessionOpen = new RuleValue();
    private RuleValue systemSelectionActive = new RuleValue();
    private RuleValue setExpressionSupported = new RuleValue();
    private RuleValue containedEntitiesSelected = new RuleValue();
    private RuleValue undoTokensAvailable = new RuleValue();
    private RuleValue redoTokensAvailable = new RuleValue();
    private RuleValue lockedEntitiesSelected = new RuleValue();
    private RuleValue atLeastOneCellSelected = new RuleValue();
    private RuleValue hasActiveControlContainer = new RuleValue();
    /**
     * Kept as the negation of hasActiveControlContainer wherever the two are set, so XML rules can
     * require the absence of a container. The positive form has no tag of its own.
     */
    private RuleValue noActiveControlContainer = new RuleValue();
    private RuleValue canDeleteTouchViewTableColumn = new RuleValue();
    private RuleValue canDeleteTouchViewTableRow = new RuleValue();
    private RuleValue focusedEntityIsImageContainer = new RuleValue();

    /**
     * Tag texts accepted inside must-have and must-not-have elements of the rules file. Each maps
     * to one flag in getRuleValue. Flags with no tag here, such as touchViewOpened or
     * canDeleteTouchViewTableRow, can only be used by rules built in code.
     */
    private static String VIEW_OPENED_TAG = "any-view-open";
    private static String GRAPHIC_VIEW_OPENED_TAG = "graphic-view-open";
    private static String BACVIEW_VIEW_OPENED_TAG = "bacview-view-open";
    private static String CURRENT_VIEW_MODIFIED_TAG = "current-view-modified";
    private static String AT_LEAST_ONE_ENTITY_IS_SELECTED_TAG = "entity-selected";
    private static String MULTIPLE_ENTITIES_ARE_SELECTED_TAG = "multiple-entities-selected";
    private static String THREE_OR_MORE_ENTITIES_ARE_SELECTED_TAG = "three-or-more-entities-selected";
    private static String GROUP_SELECTED_TAG = "group-selected";
    private static String FOCUSED_ENTITY_LOCKED_TAG = "focused-entity-locked";
    private static String SHOW_HIDE_SUPPORTED_TAG = "show-hide-supported";
    private static String VARIABLE_COLOR_SUPPORTED = "variable-color-supported";
    private static String LINK_SUPPORT = "link-supported";
    private static String STYLE_SUPPORTED = "style-supported";
    private static String ENABLE_DISABLE_SUPPORTED = "enable-disable-supported";
    private static String SYSTEM_SESSION_OPEN = "system-session-open";
    private static String SYSTEM_SELECTION_ACTIVE = "system-selection-active";
    private static String SET_EXPRESSION_SUPPORTED = "set-expression-supported";
    private static String CONTAINED_ENTITIES_SELECTED = "contained-entities-selected";
    private static String UNDO_TOKENS_AVAILABLE = "undo-tokens-available";
    private static String REDO_TOKENS_AVAILABLE = "redo-tokens-available";
    private static String LOCKED_ENTITIES_SELECTED = "locked-entities-selected";
    private static String AT_LEAST_ONE_CELL_SELECTED = "at-least-one-cell-selected";
    private static String NO_ACTIVE_CONTROL_CONTAINER = "no-active-control-container";

    /**
     * Element names that decide which list a rule tag joins. A child with any other name is still
     * checked for a known tag but otherwise ignored.
     */
    private static String MUST_HAVE = "must-have";
    private static String MUST_NOT_HAVE = "must-not-have";


    /**
     * Pairs one action instance with the rule list that decides whether it is enabled. Both
     * references are fixed at construction.
     */
    private class ActionRule {
        private Action action;
        private RuleList rules;

        public ActionRule(Action action, RuleList rules) {
            this.action = action;
            this.rules = rules;
        }
    }

    /**
     * Only subscribes to the three event sources and stores the view director. No flags are
     * computed and no actions are touched until initialize runs.
     */
    public ActionEnabler(ViewDirector viewDirector, ModificationObservable modificationObservable, SystemSession systemSession) {
        this.viewDirector = viewDirector;
        viewDirector.addSelectionObserver(this);
        viewDirector.addViewObserver(this);
        viewDirector.addViewModifiedObserver(this);
        modificationObservable.addEntityObserver(this, true);
        modificationObservable.addViewFlagObserver(this, true);
        systemSession.addSystemSessionObserver(this);
        systemSession.addSystemSelectionChangeObserver(this);
    }

    /**
     * The order matters: rules must exist before the first refresh, and the flags must be set
     * before the rules are evaluated, or actions would be enabled from unset values.
     */
    public void initialize(ActionsDirector actionsDirector) {
        readRules(actionsDirector);
        setInitialRuleValues();
        enableActionsAppropriately();
    }

    /**
     * Fails fast with a RuntimeException when the rules file is missing or can't be parsed, so
     * start-up stops rather than leaving every action in its default state.
     */
    private void readRules(ActionsDirector actionsDirector) {
        // The file is resolved inside the view-builder resources folder named by PropertyHelper,
        // for example resources/action-rules.xml.
        File ruleFile = new File(PropertyHelper.getViewBuilderResources() + File.separator + "action-rules.xml");
        if (!ruleFile.exists()) {
            throw new RuntimeException("Missing file: " + ruleFile);
        }
        Element root = getRootElement(ruleFile);
        if (root == null) {
            throw new RuntimeException("Corrupt file: " + ruleFile + ". Not a valid XML file.");
        }

        // Every direct child of the root is treated as an action element, whatever its element
        // name.
        for (Object o : root.getChildren()) {
            Element child = (Element) o;
            processActionElement(child, actionsDirector);
        }

        // Code-defined rules are appended after the XML ones. They use flags that have no tag in
        // the file.
        addGraphicOrTouchViewRules(actionsDirector);
    }

    /**
     * Each helper adds the view-kind flag as a must-have. Most also add a selection or container
     * flag, and none except the MoveToLayer rule adds a must-not-have entry. Actions such as
     * FindReplace or SelectAll need only an open graphic or touch view.
     */
    private void addGraphicOrTouchViewRules(ActionsDirector actionsDirector) {
        addGraphicOrTouchViewRule(actionsDirector, AlignRightAction.class, atLeastOneStandardEntityIsSelected);
        addGraphicOrTouchViewRule(actionsDirector, AlignLeftAction.class, atLeastOneStandardEntityIsSelected);
        addGraphicOrTouchViewRule(actionsDirector, AlignTopAction.class, atLeastOneStandardEntityIsSelected);
        addGraphicOrTouchViewRule(actionsDirector, AlignBottomAction.class, atLeastOneStandardEntityIsSelected);
        addGraphicOrTouchViewRule(actionsDirector, CenterHorizontalAction.class, atLeastOneStandardEntityIsSelected);
        addGraphicOrTouchViewRule(actionsDirector, CenterVerticalAction.class, atLeastOneStandardEntityIsSelected);
        // Even spacing needs at least three top-level entities, because with two there is no gap
        // between them to even out.
        addGraphicOrTouchViewRule(actionsDirector, SpaceEvenlyBetweenHorizontalAction.class, threeOrMoreEntitiesAreSelected);
        addGraphicOrTouchViewRule(actionsDirector, SpaceEvenlyBetweenVerticalAction.class, threeOrMoreEntitiesAreSelected);
        addGraphicOrTouchViewRule(actionsDirector, MoveBackwardAction.class, atLeastOneStandardEntityIsSelected);
        addGraphicOrTouchViewRule(actionsDirector, LockEntitiesAction.class, atLeastOneStandardEntityIsSelected);
        addGraphicOrTouchViewRule(actionsDirector, UnlockEntitiesAction.class, atLeastOneStandardEntityIsSelected);
        addGraphicOrTouchViewRule(actionsDirector, MoveToBackAction.class, atLeastOneStandardEntityIsSelected);
        addGraphicOrTouchViewRule(actionsDirector, MoveForwardAction.class, atLeastOneStandardEntityIsSelected);
        addGraphicOrTouchViewRule(actionsDirector, MoveToFrontAction.class, atLeastOneStandardEntityIsSelected);
        // Delete and Paste need any kind of open view, Bacview included, rather than a graphic or
        // touch view.
        addViewRule(actionsDirector, DeleteAction.class, atLeastOneStandardEntityIsSelected);
        // hasActiveControlContainer defaults to true outside touch views, so Paste there depends
        // only on a view being open.
        addViewRule(actionsDirector, PasteAction.class, hasActiveControlContainer);
        // Built directly because the upgrade rule needs only its self-computing flag, with no
        // view-kind flag alongside it.
        actionRules.add(new ActionRule(actionsDirector.getAction(TouchView4To5InchUpgradeAction.class), new RuleList(Arrays.asList(touchViewUpgradeable), Arrays.asList())));
        addViewRule(actionsDirector, SetSalesChannelAction.class, viewOpened);
        addViewRule(actionsDirector, ConfigureViewPreferencesAction.class, graphicViewOpened);
        addGraphicOrTouchViewRule(actionsDirector, TableDeleteColumnAction.class, canDeleteTouchViewTableColumn);
        addGraphicOrTouchViewRule(actionsDirector, TableDeleteRowAction.class, canDeleteTouchViewTableRow);
        // Set Expression needs three flags at once: a graphic or touch view, a focused control
        // that supports a microblock path, and a non-null system selection.
        actionRules.add(new ActionRule(actionsDirector.getAction(SetExpressionAction.class), new RuleList(Arrays.asList(graphicOrTouchViewOpened, setExpressionSupported, systemSelectionActive), Arrays.asList())));
        // Unify Width counts only touch-view sizable controls, so at least two of them must be
        // selected in a touch view.
        actionRules.add(new ActionRule(actionsDirector.getAction(UnifyWidthAction.class), new RuleList(Arrays.asList(touchViewOpened, multipleTouchViewSizableControlsAreSelected), Arrays.asList())));
        // The two-argument overload adds only the view-kind flag, with no selection requirement.
        addGraphicOrTouchViewRule(actionsDirector, FindReplaceAction.class);
        addGraphicOrTouchViewRule(actionsDirector, UnlockAllAction.class);
        addGraphicOrTouchViewRule(actionsDirector, SelectAllAction.class);
        addGraphicOrTouchViewRule(actionsDirector, DeselectAllAction.class);
        addGraphicOrTouchViewRule(actionsDirector, ExportImageFromControlAction.class, focusedEntityIsImageContainer);
        // The only code rule with a must-not-have entry: Move To Layer is ruled out while the
        // selection includes control containers.
        addGraphicViewRule(actionsDirector, MoveToLayerAction.class, atLeastOneStandardEntityIsSelected, new RuleValue[]{containedEntitiesSelected});
    }

    /**
     * The must-have list is graphicViewOpened plus the given flag, and the array becomes the
     * must-not-have list.
     */
    private void addGraphicViewRule(ActionsDirector actionsDirector, Class<? extends AbstractAction> actionClass, RuleValue numberOfSelectedEntitiesRule, RuleValue[] notRule) {
        actionRules.add(new ActionRule(actionsDirector.getAction(actionClass), new RuleList(Arrays.asList(graphicViewOpened, numberOfSelectedEntitiesRule), Arrays.asList(notRule))));
    }

    /**
     * The must-have list is graphicOrTouchViewOpened plus the given flag, and the must-not-have
     * list is empty.
     */
    private void addGraphicOrTouchViewRule(ActionsDirector actionsDirector, Class<? extends AbstractAction> actionClass, RuleValue numberOfSelectedEntitiesRule) {
        actionRules.add(new ActionRule(actionsDirector.getAction(actionClass), new RuleList(Arrays.asList(graphicOrTouchViewOpened, numberOfSelectedEntitiesRule), Arrays.asList())));
    }

    private void addGraphicOrTouchViewRule(ActionsDirector actionsDirector, Class<? extends AbstractAction> actionClass) {
        actionRules.add(new ActionRule(actionsDirector.getAction(actionClass), new RuleList(Arrays.asList(graphicOrTouchViewOpened), Arrays.asList())));
    }


    /**
     * Like the graphic-or-touch variant but keyed on viewOpened, so a Bacview view also qualifies.
     */
    private void addViewRule(ActionsDirector actionsDirector, Class<? extends AbstractAction> actionClass, RuleValue valueList) {
        actionRules.add(new ActionRule(actionsDirector.getAction(actionClass), new RuleList(Arrays.asList(viewOpened, valueList), Arrays.asList())));
    }

    /**
     * Resolves the class with this class's loader and asks the ActionsDirector for its single
     * instance of that action.
     */
    private void processActionElement(Element actionElement, ActionsDirector actionsDirector) {
        String className = actionElement.getAttributeValue(CLASS);
        try {
            // A null class attribute or an unknown name ends in the catch below, which prints the
            // name and skips the element.
            Class myClass = getClass().getClassLoader().loadClass(className);
            Action action = actionsDirector.getAction(myClass);
            RuleList rules = buildRuleList(actionElement);
            // An action element with no must-have or must-not-have children stops start-up rather
            // than leaving that action unmanaged.
            if (rules == null) {
                throw new RuntimeException("class: '" + myClass + "' has no rules.");
            }
            actionRules.add(new ActionRule(action, rules));
        }
        catch (ClassNotFoundException e) {
            // Unlike an unknown rule tag, a missing class only prints a message and start-up
            // carries on without that action.
            System.out.println("Missing class: " + className);
        }
    }


    /**
     * Returns null when no child adds a rule, and the caller treats that as an error. Any child
     * whose text is not a known tag throws, whatever its element name.
     */
    private RuleList buildRuleList(Element actionNode) {
        Iterator iterator = actionNode.getChildren().iterator();
        List<RuleValue> mustHaveRules = new ArrayList<RuleValue>();
        List<RuleValue> mustNotHaveRules = new ArrayList<RuleValue>();

        while (iterator.hasNext()) {
            Element child = (Element) iterator.next();
            // The text is compared exactly against the tag constants, so surrounding whitespace
            // inside the element makes the tag unknown.
            RuleValue value = getRuleValue(child.getText());
            if (value == null) {
                throw new RuntimeException("Unknown rule: " + child.getText());
            }

            // The check runs after the tag lookup, so an element with an unexpected name and a bad
            // tag still throws, while one with a good tag is silently dropped.
            if (child.getName().equals(MUST_NOT_HAVE)) {
                mustNotHaveRules.add(value);
            }
            else if (child.getName().equals(MUST_HAVE)) {
                mustHaveRules.add(value);
            }
        }

        // For example, an element whose only child is named note adds nothing to either list and
        // yields null here.
        if (mustHaveRules.isEmpty() && mustNotHaveRules.isEmpty()) {
            return null;
        }

        return new RuleList(mustHaveRules, mustNotHaveRules);
    }

    /**
     * Gives every flag a starting value from the active view at initialization. updateEnablerFlags
     * later changes them only when they differ.
     */
    private void setInitialRuleValues() {
        View activeView = viewDirector.getActiveView();
        // With no view open every flag is false except hasActiveControlContainer, which is true.
        // Rules that use it also require viewOpened, so Paste stays disabled.
        if (activeView == null) {
            viewOpened.setValue(false);
            graphicViewOpened.setValue(false);
            bacviewViewOpened.setValue(false);
            touchViewOpened.setValue(false);
            graphicOrTouchViewOpened.setValue(false);
            currentViewModified.setValue(false);
            atLeastOneStandardEntityIsSelected.setValue(false);
            multipleEntitiesAreSelected.setValue(false);
            threeOrMoreEntitiesAreSelected.setValue(false);
            multipleTouchViewSizableControlsAreSelected.setValue(false);
            groupSelected.setValue(false);
            focusedEntityLocked.setValue(false);
            showHideIsSupported.setValue(false);
            variableColorIsSupported.setValue(false);
            linkIsSupported.setValue(false);
            styleIsSupported.setValue(false);
            enableDisableIsSupported.setValue(false);
            containedEntitiesSelected.setValue(false);
            undoTokensAvailable.setValue(false);
            redoTokensAvailable.setValue(false);
            lockedEntitiesSelected.setValue(false);
            atLeastOneCellSelected.setValue(false);
            // True here keeps this flag on the same default that updateEnablerFlags uses outside
            // touch views.
            hasActiveControlContainer.setValue(true);
            noActiveControlContainer.setValue(false);
            canDeleteTouchViewTableColumn.setValue(false);
            canDeleteTouchViewTableRow.setValue(false);
            focusedEntityIsImageContainer.setValue(false);
        }
        else {
            viewOpened.setValue(true);
            // A view may match none of the three kinds, for example a view that is neither
            // graphic, Bacview nor touch, in which case only viewOpened is true.
            graphicViewOpened.setValue(activeView instanceof GraphicView);
            bacviewViewOpened.setValue(activeView instanceof BacviewView);
            touchViewOpened.setValue(activeView instanceof TouchViewAdapter);
            graphicOrTouchViewOpened.setValue((activeView instanceof GraphicView) || (activeView instanceof TouchViewAdapter));
            currentViewModified.setValue(activeView.isModified());
            atLeastOneStandardEntityIsSelected.setValue(atLeastOneNoneHeaderControlSelected(activeView));
            // The count is of top-level entities from GroupFacilitator, not of raw selections. A
            // count of 2 makes this flag true and the next one false, and a count of 3 makes both
            // true.
            multipleEntitiesAreSelected.setValue( GroupFacilitator.getHighestLevelEntities(activeView.getSelectedEntities()).size() > 1);
            threeOrMoreEntitiesAreSelected.setValue( GroupFacilitator.getHighestLevelEntities(activeView.getSelectedEntities()).size() > 2);
            multipleTouchViewSizableControlsAreSelected.setValue(multipleTouchViewSizableControlsAreSelected(activeView));
            // Only views implementing Grouping can report selected groups. Other views always
            // count as having none.
            if (activeView instanceof Grouping) {
                groupSelected.setValue( (( Grouping ) activeView).getSelectedGroups().size() > 0);
            }
            else {
                groupSelected.setValue(false);
            }

            // The lock and image-container reads assume a focused control whenever something is
            // selected. The trait reads below run only when a control is focused.
            focusedEntityLocked.setValue(activeView.getSelectedEntities().size() > 0 && activeView.getFocusedControl().isLocked());
            // The second operand runs only when the selection is non-empty, because &&
            // short-circuits. With nothing selected, getFocusedControl is never called here.
            focusedEntityIsImageContainer.setValue((activeView.getSelectedEntities().size() > 0) && (activeView.getFocusedControl() instanceof ImageContainer));
            // trait flags: 1 show/hide, 2 variable color, 8 link, 4 style, 16 enable/disable
            if (activeView.getFocusedControl() != null) {
            // With no focused control these six flags, setExpressionSupported among them, are left
            // unset at start-up and get values only on a later refresh with a focused control.
            showHideIsSupported.setValue(activeView.getFocusedControl().getTraits().isActiveTrait(Traits.SHOW_HIDE_EXPRESSION_TRAIT_ID));
            variableColorIsSupported.setValue(activeView.getFocusedControl().getTraits().isActiveTrait(Traits.VARIABLE_COLOR_EXPRESSION_TRAIT_ID));
            linkIsSupported.setValue(activeView.getFocusedControl().getTraits().isActiveTrait(Traits.LINK_TRAIT_ID));
            styleIsSupported.setValue(activeView.getFocusedControl().getTraits().isActiveTrait(Traits.STYLE_TRAIT_ID));
            enableDisableIsSupported.setValue(activeView.getFocusedControl().getTraits().isActiveTrait(Traits.ENABLE_DISABLE_EXPRESSION_TRAIT_ID));
            setExpressionSupported.setValue(activeView.getFocusedControl().supportsMicroblockPath());
            }
            // True when the selection includes any control container that ContainerFacility
            // recognizes. MoveToLayer uses it as a must-not-have.
            containedEntitiesSelected.setValue(ContainerFacility.getControlContainers(activeView.getSelectedEntities()).size() > 0);
            // Read from the view's undo/redo director. A count of 0 disables actions whose rules
            // need undo or redo tokens.
            undoTokensAvailable.setValue(activeView.getUndoRedoDirector().getUndoCount() > 0);
            redoTokensAvailable.setValue(activeView.getUndoRedoDirector().getRedoCount() > 0);
            lockedEntitiesSelected.setValue(activeView.selectedEntitiesLocked());
            // Cell selection exists only in Bacview views. In other views this flag is not set
            // here.
            if (activeView instanceof BacviewView) {
                atLeastOneCellSelected.setValue(((BacviewView) activeView).getSelectedObjects(false).size() > 0);
            }
            // In views other than touch views this flag is not set here. That is harmless only
            // because it was not changed since construction.
            if (activeView instanceof TouchViewAdapter) {
                hasActiveControlContainer.setValue(((TouchViewAdapter) activeView).activeControlContainer() != null);
            }
            // Derived after the branch above, so both container flags always agree when a view is
            // open.
            noActiveControlContainer.setValue(!hasActiveControlContainer.getValue());
            canDeleteTouchViewTableColumn.setValue(canDeleteTouchViewTableColumn(activeView));
            canDeleteTouchViewTableRow.setValue(canDeleteTouchViewTableRow(activeView));
        }
        // systemSessionOpen always starts false, and sessionOpened later sets it.
        // systemSelectionActive is not set here at all and changes only in systemSelectionChange.
        systemSessionOpen.setValue(false);
        // Runs for both branches, so the upgrade flag also gets a value, typically false, when no
        // view is open.
        touchViewUpgradeable.applyRule(activeView);
    }

    /**
     * True only in a touch view whose active control container is a table, and only when that
     * table itself allows deleting a row.
     */
    private boolean canDeleteTouchViewTableRow(View activeView) {
        if(activeView instanceof TouchViewAdapter) {
            TouchViewAdapter adapter = (TouchViewAdapter)activeView;
            ControlContainer activeContainer = adapter.activeControlContainer();
            // The type check guards the cast. Any other container type, or none, yields false.
            if(activeContainer!=null && activeContainer.isType(ControlContainerType.table)) {
                TableScreen tableScreen = (TableScreen) activeContainer;
                return tableScreen.canDeleteRow();
            }
        }
        return false;
    }

    private boolean canDeleteTouchViewTableColumn(View activeView) {
        if(activeView instanceof TouchViewAdapter) {
            TouchViewAdapter adapter = (TouchViewAdapter)activeView;
            ControlContainer activeContainer = adapter.activeControlContainer();
            if(activeContainer!=null && activeContainer.isType(ControlContainerType.table)) {
                TableScreen tableScreen = (TableScreen) activeContainer;
                return tableScreen.canDeleteColumn();
            }
        }
        return false;
    }

    /**
     * Counts TouchViewSizableControlAdapter entries in the selection. For example, a selection of
     * sizable, header and sizable gives 2, so the result is true. A view other than a touch view
     * always gives 0 and so false.
     */
    private boolean multipleTouchViewSizableControlsAreSelected(View activeView) {
        int sizableTouchViewControlAdapterCount = 0;
        if(activeView instanceof TouchViewAdapter) {
            List entities = activeView.getSelectedEntities();
            for (Object entity : entities) {
                if (entity instanceof TouchViewSizableControlAdapter) {
                    sizableTouchViewControlAdapterCount++;
                }
            }
        }
        // More than one is required: a single sizable control leaves Unify Width disabled.
        return sizableTouchViewControlAdapterCount > 1;
    }

    /**
     * Returns true as soon as one selected object either isn't a touch-view control adapter or
     * wraps something other than a HeaderControl. For example, two header adapters give false,
     * while a header adapter followed by a graphic control gives true.
     */
    private boolean atLeastOneNoneHeaderControlSelected(View activeView) {
        // Uses getSelectedObjects, unlike the other selection checks, which use
        // getSelectedEntities. An empty list returns false.
        List entities = activeView.getSelectedObjects();
        for (Object entity : entities) {
            // Header controls on touch views don't count as standard entities, so selecting only
            // headers keeps align, move and delete disabled.
            if (entity instanceof TouchViewControlAdapter) {
                if (!(((TouchViewControlAdapter) entity).getTouchViewControl() instanceof HeaderControl)) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Any parse or I/O failure is printed and becomes null, which readRules reports as a corrupt
     * file.
     */
    private Element getRootElement(File file) {
        Document document;
        SAXBuilder builder = new SAXBuilder();
        try {
            document = builder.build(file);
        }
        catch (Exception e) {
            // Only the stack trace is printed, and the exception itself doesn't reach the caller.
            e.printStackTrace();
            return null;
        }

        return document.getRootElement();
    }

    /**
     * Maps one tag text to its shared flag object, so every rule naming the same tag sees the same
     * value. Returns null for unknown text, which buildRuleList turns into an exception.
     */
    private RuleValue getRuleValue(String tagName) {
        if (VIEW_OPENED_TAG.equals(tagName)) {
            return viewOpened;
        }

        if (GRAPHIC_VIEW_OPENED_TAG.equals(tagName)) {
            return graphicViewOpened;
        }

        if (BACVIEW_VIEW_OPENED_TAG.equals(tagName)) {
            return bacviewViewOpened;
        }

        if (CURRENT_VIEW_MODIFIED_TAG.equals(tagName)) {
            return currentViewModified;
        }

        if (AT_LEAST_ONE_ENTITY_IS_SELECTED_TAG.equals(tagName)) {
            return atLeastOneStandardEntityIsSelected;
        }

        if (MULTIPLE_ENTITIES_ARE_SELECTED_TAG.equals(tagName)) {
            return multipleEntitiesAreSelected;
        }

        if (THREE_OR_MORE_ENTITIES_ARE_SELECTED_TAG.equals(tagName)) {
            return threeOrMoreEntitiesAreSelected;
        }

        if (GROUP_SELECTED_TAG.equals(tagName)) {
            return groupSelected;
        }

        if (FOCUSED_ENTITY_LOCKED_TAG.equals(tagName)) {
            return focusedEntityLocked;
        }

        if (SHOW_HIDE_SUPPORTED_TAG.equals(tagName)) {
            return showHideIsSupported;
        }

        if (VARIABLE_COLOR_SUPPORTED.equals(tagName)) {
            return variableColorIsSupported;
        }

        if (LINK_SUPPORT.equals(tagName)) {
            return linkIsSupported;
        }

        if (STYLE_SUPPORTED.equals(tagName)) {
            return styleIsSupported;
        }

        if (ENABLE_DISABLE_SUPPORTED.equals(tagName)) {
            return enableDisableIsSupported;
        }

        if (SET_EXPRESSION_SUPPORTED.equals(tagName)) {
            return setExpressionSupported;
        }

        if (SYSTEM_SESSION_OPEN.equals(tagName)) {
            return systemSessionOpen;
        }

        if (SYSTEM_SELECTION_ACTIVE.equals(tagName)) {
            return systemSelectionActive;
        }

        if (CONTAINED_ENTITIES_SELECTED.equals(tagName)) {
            return containedEntitiesSelected;
        }

        if (UNDO_TOKENS_AVAILABLE.equals(tagName)) {
            return undoTokensAvailable;
        }

        if (REDO_TOKENS_AVAILABLE.equals(tagName)) {
            return redoTokensAvailable;
        }

        if (LOCKED_ENTITIES_SELECTED.equals(tagName)) {
            return lockedEntitiesSelected;
        }

        if (AT_LEAST_ONE_CELL_SELECTED.equals(tagName)) {
            return atLeastOneCellSelected;
        }

        if (NO_ACTIVE_CONTROL_CONTAINER.equals(tagName)) {
            return noActiveControlContainer;
        }

        // Only the tags above are accepted. Flags like touchViewOpened or
        // canDeleteTouchViewTableColumn have no tag and are usable only by rules built in code.
        return null;
    }

    /**
     * Public entry for callers that changed state outside the observed events and need the actions
     * re-evaluated with the current flags.
     */
    public void enableActions() {
        enableActionsAppropriately();
    }

    /**
     * Evaluates every rule list against the current flag values and pushes the result to its Swing
     * action, even for actions whose state did not change.
     */
    private void enableActionsAppropriately() {
        for (ActionRule actionRule : actionRules) {
            // How the must-have and must-not-have lists combine is decided by RuleList.
            boolean enabled = actionRule.rules.isEnabled();
            actionRule.action.setEnabled(enabled);
        }
    }

    /**
     * Main refresh path: it recomputes each flag for the given view and re-evaluates actions only
     * when at least one flag actually changed, which avoids redundant setEnabled calls on every
     * selection event.
     */
    public void updateEnablerFlags(View view) {
        boolean actuallyChanged = false;

        // The upgrade rule is recomputed first and for any view, including null or a view that
        // isn't active, before the checks below.
        boolean touchViewUpgradeableState = touchViewUpgradeable.getValue();
        // applyRule returns the new value, so comparing it with the saved old value tells whether
        // the upgrade rule changed.
        actuallyChanged = touchViewUpgradeableState != touchViewUpgradeable.applyRule(view);
        // A null view means no view is open. Only the flags listed below are reset. Trait flags,
        // container flags, table-delete flags and cell selection keep their last values. Actions
        // are re-evaluated here unconditionally.
        if (view == null) {
            viewOpened.setValue(false);
            graphicViewOpened.setValue(false);
            bacviewViewOpened.setValue(false);
            touchViewOpened.setValue(false);
            graphicOrTouchViewOpened.setValue(false);
            currentViewModified.setValue(false);
            undoTokensAvailable.setValue(false);
            redoTokensAvailable.setValue(false);
            atLeastOneStandardEntityIsSelected.setValue(false);
            multipleEntitiesAreSelected.setValue(false);
            multipleTouchViewSizableControlsAreSelected.setValue(false);
            threeOrMoreEntitiesAreSelected.setValue(false);
            lockedEntitiesSelected.setValue(false);
            groupSelected.setValue(false);
            focusedEntityLocked.setValue(false);
            focusedEntityIsImageContainer.setValue(false);
            // Always refreshes the actions in this branch, whether or not any value changed, then
            // stops before the active-view checks.
            enableActionsAppropriately();
            return;
        }

        // The given view isn't the active view, nothing to update.
        if (viewDirector.getActiveView() != view) {
            // Events about background views are ignored, so a flag always describes the active
            // view. The upgrade flag set above is the only one that may have changed.
            return;
        }

        // Each block below follows the same pattern: compute the new value, and only when it
        // differs from the stored flag set it and mark a change.
        if (!viewOpened.getValue()) {
            viewOpened.setValue(true);
            actuallyChanged = true;
        }
        if (graphicViewOpened.getValue() != (view instanceof GraphicView)) {
            graphicViewOpened.setValue(view instanceof GraphicView);
            actuallyChanged = true;
        }
        if (bacviewViewOpened.getValue() != (view instanceof BacviewView)) {
            bacviewViewOpened.setValue(view instanceof BacviewView);
            actuallyChanged = true;
        }
        if (touchViewOpened.getValue() != (view instanceof TouchViewAdapter)) {
            touchViewOpened.setValue(view instanceof TouchViewAdapter);
            actuallyChanged = true;
        }
        if (graphicOrTouchViewOpened.getValue() != ((view instanceof GraphicView) || (view instanceof TouchViewAdapter))) {
            graphicOrTouchViewOpened.setValue((view instanceof GraphicView) || (view instanceof TouchViewAdapter));
            actuallyChanged = true;
        }
        // Header-only selections on touch views count as no selection, as computed by
        // atLeastOneNoneHeaderControlSelected.
        boolean atLeastOneEntity = atLeastOneNoneHeaderControlSelected(view);
        if (atLeastOneStandardEntityIsSelected.getValue() != atLeastOneEntity) {
            atLeastOneStandardEntityIsSelected.setValue(atLeastOneEntity);
            actuallyChanged = true;
        }

        // Defaults to true, so in views other than touch views the container rules behave as if a
        // container were active.
        boolean activeControlContainerBool = true;
        // touchViewOpened was just set from instanceof for this same view, so the cast cannot fail
        // here.
        if (touchViewOpened.getValue()) {
            activeControlContainerBool = ((TouchViewAdapter) view).activeControlContainer() != null;
        }
        if (hasActiveControlContainer.getValue() != activeControlContainerBool) {
            hasActiveControlContainer.setValue(activeControlContainerBool);
            noActiveControlContainer.setValue(!activeControlContainerBool);
            actuallyChanged = true;
        }

        boolean canDeleteColumn = canDeleteTouchViewTableColumn(view);
        if (canDeleteTouchViewTableColumn.getValue() != canDeleteColumn) {
            canDeleteTouchViewTableColumn.setValue(canDeleteColumn);
            actuallyChanged = true;
        }
        boolean canDeleteRow = canDeleteTouchViewTableRow(view);
        if (canDeleteTouchViewTableRow.getValue() != canDeleteRow) {
            canDeleteTouchViewTableRow.setValue(canDeleteRow);
            actuallyChanged = true;
        }

        // For example, three top-level entities selected give true for multiple and true for
        // three-or-more, while two give true and false.
        boolean multipleNowSelected = GroupFacilitator.getHighestLevelEntities(view.getSelectedEntities()).size() > 1;
        if (multipleEntitiesAreSelected.getValue() != multipleNowSelected) {
            multipleEntitiesAreSelected.setValue(multipleNowSelected);
            actuallyChanged = true;
        }
        // The top-level entity list is fetched again instead of reusing the earlier result, so
        // both thresholds read the same selection only if nothing changes between the calls.
        boolean threeOrMoreSelected = GroupFacilitator.getHighestLevelEntities(view.getSelectedEntities()).size() > 2;
        if (threeOrMoreEntitiesAreSelected.getValue() != threeOrMoreSelected) {
            threeOrMoreEntitiesAreSelected.setValue(threeOrMoreSelected);
            actuallyChanged = true;
        }
        boolean multipleTouchViewSizableControlsSelected = multipleTouchViewSizableControlsAreSelected(view);
        if (multipleTouchViewSizableControlsAreSelected.getValue() != multipleTouchViewSizableControlsSelected) {
            multipleTouchViewSizableControlsAreSelected.setValue(multipleTouchViewSizableControlsSelected);
            actuallyChanged = true;
        }
        // Any selected control container found by ContainerFacility sets this flag, which disables
        // Move To Layer.
        boolean containedEntitiesSelectedBool = ContainerFacility.getControlContainers(view.getSelectedEntities()).size() > 0;
        if (containedEntitiesSelected.getValue() != containedEntitiesSelectedBool) {
            containedEntitiesSelected.setValue(containedEntitiesSelectedBool);
            actuallyChanged = true;
        }
        boolean selectedEntitiesLockedBool = view.selectedEntitiesLocked();
        if (lockedEntitiesSelected.getValue() != selectedEntitiesLockedBool) {
            lockedEntitiesSelected.setValue(selectedEntitiesLockedBool);
            actuallyChanged = true;
        }
        // Outside Bacview views the cell flag is left as it was, not reset.
        if (view instanceof BacviewView) {
            BacviewView bacviewView = (BacviewView) view;
            boolean atLeastOneCell = bacviewView.getSelectedObjects(false).size() > 0;
            if (atLeastOneCell != atLeastOneCellSelected.getValue()) {
                atLeastOneCellSelected.setValue(atLeastOneCell);
                actuallyChanged = true;
            }
        }
        // Views that don't implement Grouping always report no selected group.
        boolean groupNowSelected = false;
        if (view instanceof Grouping) {
            groupNowSelected = (( Grouping ) view).getSelectedGroups().size() > 0;
        }
        if (groupSelected.getValue() != groupNowSelected) {
            groupSelected.setValue(groupNowSelected);
            actuallyChanged = true;
        }

        // Compares the view's own modified state, so saving the view can turn this flag back to
        // false.
        boolean viewModified = view.isModified();
        if (viewModified != currentViewModified.getValue()) {
            currentViewModified.setValue(viewModified);
            actuallyChanged = true;
        }
        boolean undoTokensAvailableBoolean = view.getUndoRedoDirector().getUndoCount() > 0;
        if (undoTokensAvailableBoolean != undoTokensAvailable.getValue()) {
            undoTokensAvailable.setValue(undoTokensAvailableBoolean);
            actuallyChanged = true;
        }
        boolean redoTokensAvailableBoolean = view.getUndoRedoDirector().getRedoCount() > 0;
        if (redoTokensAvailableBoolean != redoTokensAvailable.getValue()) {
            redoTokensAvailable.setValue(redoTokensAvailableBoolean);
            actuallyChanged = true;
        }
        // With no focused control the lock, trait, expression and image-container flags keep their
        // previous values instead of being cleared.
        Control focusedControl = view.getFocusedControl();

        // Each trait is read through the control's Traits object. The meaning of the trait ids
        // belongs to Traits.
        if (focusedControl != null) {
            boolean newlyFocusedEntityLocked = focusedControl.isLocked();

            if (newlyFocusedEntityLocked != focusedEntityLocked.getValue()) {
                focusedEntityLocked.setValue(newlyFocusedEntityLocked);
                actuallyChanged = true;
            }

            boolean isTraitActive = focusedControl.getTraits().isActiveTrait(Traits.SHOW_HIDE_EXPRESSION_TRAIT_ID);

            if (isTraitActive != showHideIsSupported.getValue()) {
                showHideIsSupported.setValue(isTraitActive);
                actuallyChanged = true;
            }
            isTraitActive = focusedControl.getTraits().isActiveTrait(Traits.VARIABLE_COLOR_EXPRESSION_TRAIT_ID);
            if (isTraitActive != variableColorIsSupported.getValue()) {
                variableColorIsSupported.setValue(isTraitActive);
                actuallyChanged = true;
            }
            isTraitActive = focusedControl.getTraits().isActiveTrait(Traits.LINK_TRAIT_ID);
            if (isTraitActive != linkIsSupported.getValue()) {
                linkIsSupported.setValue(isTraitActive);
                actuallyChanged = true;
            }
            isTraitActive = focusedControl.getTraits().isActiveTrait(Traits.STYLE_TRAIT_ID);
            if (isTraitActive != styleIsSupported.getValue()) {
                styleIsSupported.setValue(isTraitActive);
                actuallyChanged = true;
            }
            isTraitActive = focusedControl.getTraits().isActiveTrait(Traits.ENABLE_DISABLE_EXPRESSION_TRAIT_ID);
            if (isTraitActive != enableDisableIsSupported.getValue()) {
                enableDisableIsSupported.setValue(isTraitActive);
                actuallyChanged = true;
            }
            isTraitActive = focusedControl.supportsMicroblockPath();
            if (isTraitActive != setExpressionSupported.getValue()) {
                setExpressionSupported.setValue(isTraitActive);
                actuallyChanged = true;
            }
            // Assigned directly without marking a change, so it reaches the actions only when
            // another flag in this call changed or a later refresh runs.
            focusedEntityIsImageContainer.setValue(focusedControl instanceof ImageContainer);
        }

        // When no tracked flag moved, the actions keep their current enabled state.
        if (actuallyChanged) {
            enableActionsAppropriately();
        }
    }

    /**
     * Switching views goes through the same refresh, which first ignores any view that is not the
     * active one.
     */
    @Override
    public void activeViewChanged(View view) {
        updateEnablerFlags(view);
    }

    @Override
    public void viewOpened(View view) {
        updateEnablerFlags(view);
    }

    /**
     * The closed view is passed on as it is. The reset branch runs only for a null view, and
     * otherwise the active-view check decides whether anything is recomputed.
     */
    @Override
    public void viewClosed(View view) {
        updateEnablerFlags(view);
    }

    @Override
    public void viewSaved(View view) {
        updateEnablerFlags(view);
    }

    /**
     * The newly focused entity isn't used, because the refresh reads focus and selection from the
     * view.
     */
    @Override
    public void selectionChanged(View view, Entity newFocusedEntity) {
        updateEnablerFlags(view);
    }

    /**
     * The refresh may set currentViewModified from view.isModified(), but it is then forced to
     * true and the actions are always re-evaluated, even for a view that isn't active.
     */
    @Override
    public void viewPropertiesModified(View view) {
        updateEnablerFlags(view);
        // Set after the refresh so the refresh cannot overwrite it with an older modified state.
        currentViewModified.setValue(true);
        enableActionsAppropriately();
    }

    /**
     * Creation and removal are not handled here. Resulting selection changes arrive through
     * selectionChanged.
     */
    @Override
    public void entityCreated(Entity entity, View view, Object createdBy) {
    }

    @Override
    public void entityRemoved(List removedEntities, Object removedBy, View view) {
    }

    /**
     * Reacts by hint. Repaint-only changes return at once. A lock change updates just the
     * focused-lock flag, and trait or group changes run the full refresh. The entity argument
     * itself is never read.
     */
    @Override
    public void entityModified(Entity entity, View view, Object changedBy, EntityModificationHint hint) {
        // Early return keeps frequent repaint notifications from recomputing every flag.
        if (hint.isHintedAt(Hint.JustRepaintControl)) {
            return;
        }

        // Reads the focused control, not the modified entity, so locking a selected but unfocused
        // entity doesn't change this flag.
        if (hint.isHintedAt(Hint.LockedStatusChanged) && view.getFocusedControl() != null) {
            boolean newlyFocusedEntityLocked = view.getFocusedControl().isLocked();

            if (newlyFocusedEntityLocked != focusedEntityLocked.getValue()) {
                focusedEntityLocked.setValue(newlyFocusedEntityLocked);
                enableActionsAppropriately();
            }
        }

        // When a hint carries both TraitChanged and GroupStatusChanged the refresh runs twice. The
        // second pass finds no differences and leaves the actions untouched.
        if (hint.isHintedAt(Hint.TraitChanged)) {
            updateEnablerFlags(view);
        }

        if (hint.isHintedAt(Hint.GroupStatusChanged)) {
            updateEnablerFlags(view);
        }
    }

    /**
     * Batch modifications are treated as one change to the view's focused control. The entity list
     * is not read.
     */
    @Override
    public void entitiesModified(List entityList, View view, Object changedBy, EntityModificationHint hint) {
        // The focused control may be null, which is fine because entityModified never uses its
        // entity argument.
        entityModified(view.getFocusedControl(), view, changedBy, hint);
    }

    @Override
    public void updateUI(View view) {
        updateEnablerFlags(view);
    }

    @Override
    public void viewChange(View view) {
        updateEnablerFlags(view);
    }

    @Override
    public void screensChanged(View view) {
        updateEnablerFlags(view);
    }

    /**
     * Session changes don't depend on any view, so only this one flag is set and the actions are
     * re-evaluated at once.
     */
    @Override
    public void sessionClosed(SystemSession session) {
        systemSessionOpen.setValue(false);
        enableActionsAppropriately();
    }

    @Override
    public void sessionOpened(SystemSession session) {
        systemSessionOpen.setValue(true);
        enableActionsAppropriately();
    }

    /**
     * systemSelectionActive is set only here. Before the first notification it keeps whatever
     * initial value RuleValue has.
     */
    @Override
    public void systemSelectionChange(SystemSelection systemSelection) {
        // Any non-null selection counts as active, whatever it contains.
        systemSelectionActive.setValue(systemSelection.getSelection() != null);
        enableActionsAppropriately();
    }
}
