/*
 * Keeps the enabled state of the editor's actions, and of the undo and redo buttons, in step with
 * the active control program: its contents, selection, undo history, validation errors, lock
 * state, ownership and figure order. Each observer callback recomputes a set of shared boolean
 * Rule flags from the event, then calls evaluate, which walks a list of pairings and enables each
 * action only when every one of its rules is true. initialize must run first, because it stores
 * the Application, registers with the lock, reorder, validation and undo sources, builds the
 * pairings and evaluates once. Every Rule starts false, so that first evaluate disables every
 * paired action until a program is activated.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.ReorderableList;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.Marker;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.figures.Figure;
import com.callazo.logicbuilder.foundation.figures.ImageFigure;
import com.callazo.logicbuilder.foundation.interfaces.ControlProgramObserver;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.SelectionObserver;
import com.callazo.logicbuilder.foundation.links.Wire;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;
import com.callazo.logicbuilder.foundation.services.LockedControlProgramService;
import com.callazo.logicbuilder.foundation.services.ReorderFigureService;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.foundation.validation.ValidationResultsObserver;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.graphical.actions.AddNewMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.AddSelectionToFavoritesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.BundleResourcesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CloseControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CloseControlProgramAlternateAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ControlProgramInfoAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CopyAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.CutAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.DeleteAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.DisplayErrorsAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditCommonMicroblockPropertiesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditPermissionsAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditPropertyPageAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.EditShapeAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ExportSymbolAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.FindLabelUsagesAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.FindReplaceAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GoToSourceAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GraphicPropertiesForControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.GraphicPropertiesForMicroblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.HighlightConnectionAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ImportSymbolAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.InsertImageAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MapThirdPartyProtocolsAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveBackwardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveForwardAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveToBackAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.MoveToFrontAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.PasteAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.PrintAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.RedoAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SaveControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SelectAllAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SetExecutionRateAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ShowInEditOrderAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.SimulateAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.StepInsideMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.StepOutsideOfMultiblockAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleGridAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleLogicPageSupressionAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleMagnetismAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleMetricAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.ToggleUseUnitaryNamingAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UndoAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UnlockControlProgramAction;
import com.callazo.logicbuilder.userinterface.graphical.actions.UnlockMultiblockAction;

import java.util.ArrayList;
import java.util.List;

/**
 * The purpose of this class is to enable disable the various application actions (and buttons) depending upon
 * the connected information sources.
 */
public class EnableDisableLord implements ControlProgramObserver, ActiveControlProgramObserver, SelectionObserver, UndoService.UndoRedoObserver,
        ReorderFigureService.ReorderObserver, ValidationResultsObserver, LockedControlProgramService.LockedStateObserver, CompileTypeService.CompileTypeObserver {
    /**
     * Set only when a program with a non-null ControlProgram is activated. The callbacks below
     * compare incoming programs or undo lords with it by reference, so that events for other open
     * programs are ignored.
     */
    private ControlProgram currentControlProgram;

    //Rules
    private final Rule controlProgramOpen = new Rule();
    private final Rule controlProgramModified = new Rule();
    private final Rule controlProgramNotEmpty = new Rule();
    private final Rule controlProgramFatalErrorFree = new Rule();
    /**
     * Kept as the complement of isControlProgramLocked wherever a program is active, because a
     * pairing can only require a rule to be true, never false.
     */
    private final Rule isControlProgramNotLocked = new Rule();
    private final Rule isControlProgramLocked = new Rule();
    /**
     * True when the program's equipment classification is not from the carrier channel, or when
     * the current user holds the product role tested at each assignment.
     */
    private final Rule isNonCarrierEquipmentClassification = new Rule();
    private final Rule canSuppressLogicPage = new Rule();
    private final Rule undosAreAvailable = new Rule();
    private final Rule redosAreAvailable = new Rule();
    private final Rule thereAreThingsSelected = new Rule();
    /**
     * True when at least one selected microblock is unrestricted, or when the selection holds
     * anything other than microblocks.
     */
    private final Rule hasUnrestrictedMicroblockSelected = new Rule();
    private final Rule isControlProgramOwner = new Rule();
    private final Rule atLeastOneMicroblockSelected = new Rule();
    private final Rule onlyOneMicroblockSelected = new Rule();
    private final Rule hasMultipleMicroblocksSelected = new Rule();
    private final Rule atLeastOneWireSelected = new Rule();
    private final Rule atLeastOneLabelSelected = new Rule();
    private final Rule isLabelOrWireFocused = new Rule();
    private final Rule isFigureFocused = new Rule();
    /**
     * Both front and back flags are true only when some selected figure can still move that way.
     * They are recomputed by checkSelection and by reorderOccurred.
     */
    private final Rule noBackFigureSelected = new Rule();
    private final Rule noFrontFigureSelected = new Rule();
    private final Rule shapeEditableObjectFocused = new Rule();
    private final Rule hasNoGroupedItemSelected = new Rule();
    /**
     * Always set to the complement of isInsideMultiBlock while a program is active. Both are false
     * when none is.
     */
    private final Rule isInsideMultiBlock = new Rule();
    private final Rule isNOTInsideMultiBlock = new Rule();
    private final Rule multiblockIsSelected = new Rule();
    private final Rule hasProtocolMappableMicroblocks = new Rule();
    private final Rule isGen5ControlProgram = new Rule();
    
    /**
     * Filled once by initializeRules and walked in order by evaluate. If an action were paired
     * twice, each evaluate would call setEnabled once per pairing and the last call would stand.
     */
    private final List<RuleableThing> enableableList = new ArrayList<>();
    private Application application;
    private ErrorContainer errorContainer;

    /**
     * Actions returned by the action lord are cast to this type, so every action class passed to
     * add must implement it or initialize fails with a ClassCastException.
     */
    public interface Enableable {
        void setEnabled(boolean enabled);
    }

    /**
     * One pairing of enableables with the rules that gate them. enableAppropriately pushes the
     * current rule values out to the enableables.
     */
    private interface RuleableThing {
        void enableAppropriately();
    }

    /**
     * A mutable box shared by reference: the same Rule instance sits in many pairings' arrays, so
     * setting value once changes every one of them. Nothing is re-enabled until evaluate runs.
     */
    private class Rule {
        public boolean value;
    }

    /**
     * Enables a single action when all of its rules hold (a logical AND).
     */
    private class SingleEnableableAndRules implements RuleableThing {
        private final EnableDisableLord.Enableable enableable;
        private final Rule[] rules;

        public SingleEnableableAndRules(final EnableDisableLord.Enableable enableable, final Rule[] rules) {
            this.enableable = enableable;
            this.rules = rules;
        }

        @Override
        public void enableAppropriately() {
            // Starting from true means an empty rules array enables the action. The loop stops at
            // the first false rule, because one is enough to disable it.
            boolean enabled = true;
            for (Rule rule : rules) {
                if (!rule.value) {
                    enabled = false;
                    break;
                }
            }
            enableable.setEnabled(enabled);
        }
    }

    /**
     * Computes one AND over the rules and applies it to the whole group, so a menu action and its
     * toolbar button can never disagree.
     */
    private class MultipleEnableableAndRules implements RuleableThing {
        private final EnableDisableLord.Enableable[] enableables;
        private final Rule[] rules;

        public MultipleEnableableAndRules(final EnableDisableLord.Enableable[] enableables, final Rule[] rules) {
            this.enableables = enableables;
            this.rules = rules;
        }

        @Override
        public void enableAppropriately() {
            boolean enabled = true;
            for (Rule rule : rules) {
                if (!rule.value) {
                    enabled = false;
                    break;
                }
            }
            // Every member receives the same result, even when the rules array is empty (enabled)
            // or the group is empty (no calls).
            for (EnableDisableLord.Enableable enableable : enableables) {
                enableable.setEnabled(enabled);
            }
        }
    }

    /**
     * The application must be stored before initializeRules, because getEnableableAction and
     * initializeUndoRedo read it. The closing evaluate pushes the initial all-false rule state to
     * every action.
     */
    public void initialize(final Application application) {
        this.application = application;
        errorContainer = application.getErrorContainer();
        final LockedControlProgramService service = application.getFoundation().getServiceDirector().getService(LockedControlProgramService.class);
        service.addLockedStateObserver(this, true);
        ReorderFigureService.addReorderObserver(this, true);
        application.getBackgroundValidationEditor().addValidationObserver(this, true);
        UndoService.addUndoRedoObserver(this, true);
        initializeRules();
        evaluate();
    }

    /**
     * Each add pairs one action with the rules it needs. For example, Cut needs a non-empty
     * selection, an unlocked program and an unrestricted microblock or non-microblock item
     * selected. Selecting only restricted microblocks therefore disables Cut and Copy, while
     * Delete stays enabled.
     */
    private void initializeRules() {
        initializeThingsThatRequireOnlyAControlProgramToBeOpen();
        add(SaveControlProgramAction.class, controlProgramOpen, controlProgramModified);
        add(ImportSymbolAction.class, controlProgramOpen, isControlProgramNotLocked);
        add(ExportSymbolAction.class, controlProgramOpen, isControlProgramOwner);
        add(CutAction.class, thereAreThingsSelected, isControlProgramNotLocked, hasUnrestrictedMicroblockSelected);
        add(CopyAction.class, thereAreThingsSelected, hasUnrestrictedMicroblockSelected);
        add(PasteAction.class, controlProgramOpen, isControlProgramNotLocked);
        add(DeleteAction.class, thereAreThingsSelected, isControlProgramNotLocked);
        // The menu Simulate also requires that validation found no fatal error. The toolbar
        // variant on the next line omits that rule, so it stays enabled for a program with fatal
        // errors.
        add(SimulateAction.class, controlProgramOpen, controlProgramNotEmpty, controlProgramFatalErrorFree);
        add(SimulateAction.SimulateOnToolbarAction.class, controlProgramOpen, controlProgramNotEmpty);
        add(PrintAction.class, controlProgramOpen, controlProgramNotEmpty);
        add(GraphicPropertiesForControlProgramAction.class, controlProgramOpen);
        add(AddNewMultiblockAction.class, controlProgramOpen, isControlProgramNotLocked);
        add(EditCommonMicroblockPropertiesAction.class, controlProgramOpen, controlProgramNotEmpty, isControlProgramNotLocked);
        add(MapThirdPartyProtocolsAction.class, controlProgramOpen, controlProgramNotEmpty, isControlProgramNotLocked, hasProtocolMappableMicroblocks);

        initializeUndoRedo();

        // Forward moves need noFrontFigureSelected, so once every selected figure already sits at
        // the front they are disabled. The backward moves use noBackFigureSelected in the same
        // way.
        add(MoveForwardAction.class, isFigureFocused, noFrontFigureSelected, isControlProgramNotLocked);
        add(MoveToFrontAction.class, isFigureFocused, noFrontFigureSelected, isControlProgramNotLocked);
        add(MoveBackwardAction.class, isFigureFocused, noBackFigureSelected, isControlProgramNotLocked);
        add(MoveToBackAction.class, isFigureFocused, noBackFigureSelected, isControlProgramNotLocked);
        add(StepInsideMultiblockAction.class, multiblockIsSelected, controlProgramOpen);
        add(StepOutsideOfMultiblockAction.class, isInsideMultiBlock, controlProgramOpen);
        // Unlocking a multiblock needs the same multiblock check that gates stepping inside, plus
        // the equipment classification rule.
        add(UnlockMultiblockAction.class, multiblockIsSelected, controlProgramOpen, isNonCarrierEquipmentClassification);
        add(AddSelectionToFavoritesAction.class, thereAreThingsSelected, hasUnrestrictedMicroblockSelected);
        add(GraphicPropertiesForMicroblockAction.class, atLeastOneMicroblockSelected, isNOTInsideMultiBlock);
        add(FindLabelUsagesAction.class, atLeastOneLabelSelected, isLabelOrWireFocused);
        add(GoToSourceAction.class, isLabelOrWireFocused);
        add(HighlightConnectionAction.class, isLabelOrWireFocused);
        add(ShowInEditOrderAction.class, onlyOneMicroblockSelected, isNOTInsideMultiBlock);
        add(ToggleLogicPageSupressionAction.class, controlProgramOpen, canSuppressLogicPage, isNonCarrierEquipmentClassification);
        add(ToggleUseUnitaryNamingAction.class, controlProgramOpen, isNonCarrierEquipmentClassification);
        add(ToggleGridAction.class, controlProgramOpen);
        add(ToggleMagnetismAction.class, controlProgramOpen, isControlProgramNotLocked);
        add(UnlockControlProgramAction.class, controlProgramOpen, isControlProgramLocked);
        add(DisplayErrorsAction.class, controlProgramOpen);
        add(EditShapeAction.class, shapeEditableObjectFocused, isControlProgramNotLocked, hasNoGroupedItemSelected);
        add(ToggleMetricAction.class, controlProgramOpen, isControlProgramNotLocked);
        add(BundleResourcesAction.class, controlProgramOpen, isControlProgramNotLocked);
        add(InsertImageAction.class, controlProgramOpen, isControlProgramNotLocked);
        add(EditPermissionsAction.class, controlProgramOpen, isControlProgramNotLocked);
        add(SetExecutionRateAction.class, controlProgramOpen, isGen5ControlProgram);

    }

    /**
     * These six actions share one group gated only by controlProgramOpen, so they all switch
     * together when a program is activated or cleared.
     */
    private void initializeThingsThatRequireOnlyAControlProgramToBeOpen() {
        final Enableable saveAsPackageAction = getEnableableAction(CloseControlProgramAction.class);
        final Enableable closeAlternateAction = getEnableableAction(CloseControlProgramAlternateAction.class);
        final Enableable controlProgramInfoAction = getEnableableAction(ControlProgramInfoAction.class);
        final Enableable findReplaceAction = getEnableableAction(FindReplaceAction.class);
        final Enableable selectAllAction = getEnableableAction(SelectAllAction.class);
        final Enableable editPropertyAction = getEnableableAction(EditPropertyPageAction.class);
        final Enableable[] controlProgramOpenOnlyEnables = {saveAsPackageAction, closeAlternateAction,
                controlProgramInfoAction, findReplaceAction, selectAllAction, editPropertyAction};
        enableableList.add(new MultipleEnableableAndRules(controlProgramOpenOnlyEnables, new Rule[]{controlProgramOpen}));
    }

    /**
     * The undo action and the application's undo button form one group, and so do the redo pair.
     * Each group needs history in that direction and an unlocked program, so locking a program
     * disables both even when history exists.
     */
    private void initializeUndoRedo() {
        // Undo items
        final Rule[] undoRules = {undosAreAvailable, isControlProgramNotLocked};
        final Enableable undoAction = getEnableableAction(UndoAction.class);
        enableableList.add(new MultipleEnableableAndRules(new Enableable[]{undoAction, application.getUndoButton()}, undoRules));

        final Rule[] redoRules = {redosAreAvailable, isControlProgramNotLocked};
        final Enableable redoAction = getEnableableAction(RedoAction.class);
        enableableList.add(new MultipleEnableableAndRules(new Enableable[]{redoAction, application.getRedoButton()}, redoRules));
    }

    /**
     * Uses a raw Class and delegates to the Enableable overload, with the varargs collected into
     * the pairing's rules array.
     */
    private void add(final Class actionClass, final Rule... rules) {
        final Enableable enableable = getEnableableAction(actionClass);
        add(enableable, rules);
    }

    private void add(final Enableable enableable, final Rule... rules) {
        enableableList.add(new SingleEnableableAndRules(enableable, rules));
    }

    /**
     * Looks the action up in the application's action lord by class and casts it. No null check is
     * made here before the pairing stores it.
     */
    private Enableable getEnableableAction(final Class actionClass) {
        return (Enableable) application.getActionLord().getAction(actionClass);
    }

    /**
     * A null view, or a view without a program, resets every rule to the no-program state.
     * isControlProgramLocked and canSuppressLogicPage are set true there, but the actions that
     * read them also need controlProgramOpen, which is false, so they remain disabled.
     */
    @Override
    public void controlProgramActivated(final ControlProgramViewInfo newControlProgram) {
        if (newControlProgram == null || newControlProgram.getControlProgram() == null) {
            this.controlProgramModified.value = false;
            this.controlProgramNotEmpty.value = false;
            this.controlProgramFatalErrorFree.value = false;
            isGen5ControlProgram.value = false;
            this.controlProgramOpen.value = false;
            this.isControlProgramNotLocked.value = false;
            this.isControlProgramLocked.value = true;
            this.isControlProgramOwner.value = false;
            this.isNonCarrierEquipmentClassification.value = false;
            this.undosAreAvailable.value = false;
            this.redosAreAvailable.value = false;
            this.thereAreThingsSelected.value = false;
            this.hasUnrestrictedMicroblockSelected.value = false;
            this.onlyOneMicroblockSelected.value = false;
            this.atLeastOneMicroblockSelected.value = false;
            this.hasMultipleMicroblocksSelected.value = false;
            this.atLeastOneWireSelected.value = false;
            this.shapeEditableObjectFocused.value = false;
            this.atLeastOneLabelSelected.value = false;
            this.isFigureFocused.value = false;
            this.isLabelOrWireFocused.value = false;
            this.isFigureFocused.value = false;
            this.noBackFigureSelected.value = false;
            this.noFrontFigureSelected.value = false;
            this.hasNoGroupedItemSelected.value = false;
            this.controlProgramFatalErrorFree.value = false;
            this.canSuppressLogicPage.value = true;
            this.isInsideMultiBlock.value = false;
            this.multiblockIsSelected.value = false;
            this.isNOTInsideMultiBlock.value = false;
            this.hasProtocolMappableMicroblocks.value = false;
        } else {
            // Emptiness is read from the program's root logic block, while the selection comes
            // from getCurrentLogicBlock, which is the block being viewed and can be a multiblock's
            // inside.
            currentControlProgram = newControlProgram.getControlProgram();
            this.controlProgramOpen.value = true;
            this.controlProgramModified.value = currentControlProgram.isModified();
            this.controlProgramNotEmpty.value = currentControlProgram.getLogicBlock().getLogicList().size() > 0;
            this.isControlProgramLocked.value = currentControlProgram.isLockedFromUser();
            this.isControlProgramNotLocked.value = !currentControlProgram.isLockedFromUser();
            this.isControlProgramOwner.value = isControlProgramOwner();
            final LogicBlock logicBlock = newControlProgram.getCurrentLogicBlock();
            this.undosAreAvailable.value = currentControlProgram.getUndoLord().hasUndos();
            this.redosAreAvailable.value = currentControlProgram.getUndoLord().hasRedos();
            checkSelection(logicBlock.getLogicList(), logicBlock.getSelectionLord());
            // Stored errors count only when the error container holds them for this same program.
            // Otherwise the program is treated as free of fatal errors until validation reports.
            if (errorContainer.getCurrentControlProgram() == currentControlProgram) {
                checkErrors(errorContainer.getErrors());
            } else {
                checkErrors(null);
            }
            this.isNonCarrierEquipmentClassification.value = !currentControlProgram.getEquipmentClassification().isFromCarrierChannel() || CJProduct.isInternalApplicationEngineer();
            // Being able to step out means the view is inside a multiblock.
            this.isInsideMultiBlock.value = newControlProgram.canStepOut();
            this.isNOTInsideMultiBlock.value = !this.isInsideMultiBlock.value;
            this.canSuppressLogicPage.value = currentControlProgram.getMarker().canModify();
            hasProtocolMappableMicroblocks.value = true;
        }
        // Runs on both branches, so switching programs, or closing the last one, always refreshes
        // every action.
        evaluate();
    }

    /**
     * Reads currentControlProgram, so it can only be called after a program has been activated.
     * shouldAllowStepIntoMultiblock also calls it.
     */
    private boolean isControlProgramOwner() {
        Marker marker = currentControlProgram.getMarker();
        return Manager.isOwner(marker);
    }


    /**
     * Ignored, because only the active program's state drives the rules.
     */
    @Override
    public void availableControlProgramsChanged() {

    }

    /**
     * A null or empty list counts as error-free. Otherwise only a highest level of FATAL clears
     * the flag, so a list holding only warnings still leaves Simulate enabled.
     */
    private void checkErrors(final ErrorList errorList) {
        if (errorList == null || errorList.isEmpty()) {
            controlProgramFatalErrorFree.value = true;
        } else {
            controlProgramFatalErrorFree.value = errorList.getHighestErrorLevel() != ErrorLevel.FATAL;
        }
    }

    @Override
    public void controlProgramOpened(ControlProgram controlProgram) {

    }

    @Override
    public void controlProgramClosed(ControlProgram controlProgram) {

    }

    @Override
    public void controlProgramSaved(ControlProgram controlProgram) {

    }

    /**
     * Events for programs other than the active one are dropped. An edit changes the modified flag
     * and the undo history together, so all three rules are refreshed before evaluating.
     */
    @Override
    public void controlProgramModifiedFlagChanged(ControlProgram controlProgram) {
        if (currentControlProgram != controlProgram) {
            return;
        }
        controlProgramModified.value = controlProgram.isModified();
        undosAreAvailable.value = controlProgram.getUndoLord().hasUndos();
        redosAreAvailable.value = controlProgram.getUndoLord().hasRedos();

        hasProtocolMappableMicroblocks.value = true;

        evaluate();
    }

    /**
     * The logic list arrives with the event, so emptiness here follows the block being shown
     * rather than the root block used in controlProgramActivated.
     */
    @Override
    public void selectionChanged(LogicList logicList, SelectionLord selectionLord, Object o, DirtyRegion dirtyRegion) {
        checkSelection(logicList, selectionLord);
        controlProgramNotEmpty.value = logicList.size() > 0;
        evaluate();
    }

    /**
     * Derives every selection-based rule from the counts of microblocks, wires and labels in the
     * selection, then from its total size and focused object.
     */
    private void checkSelection(final LogicList logicList, final SelectionLord selectionLord) {
        final int numberOfMicroblocks = selectionLord.getMicroblocks().size();
        atLeastOneMicroblockSelected.value = numberOfMicroblocks > 0;
        hasMultipleMicroblocksSelected.value = numberOfMicroblocks > 1;
        onlyOneMicroblockSelected.value = numberOfMicroblocks == 1;
        final int numberOfWires = selectionLord.getWires().size();
        final int numberOfLabels = selectionLord.getLabels().size();
        atLeastOneWireSelected.value = numberOfWires > 0;
        atLeastOneLabelSelected.value = numberOfLabels > 0;
        isLabelOrWireFocused.value = atLeastOneWireSelected.value || atLeastOneLabelSelected.value;
        // Delegates the multiblock checks on the focused object to shouldAllowStepIntoMultiblock.
        multiblockIsSelected.value = shouldAllowStepIntoMultiblock(selectionLord);

        // This decides the final value: the flag is true only when the whole selection is one item
        // and that item is a wire or a label. For example, a lone wire gives true, but a wire plus
        // a microblock gives a size of 2 and false.
        if (selectionLord.size() == 1) {
            isLabelOrWireFocused.value = atLeastOneWireSelected.value || atLeastOneLabelSelected.value;
        } else {
            isLabelOrWireFocused.value = false;
        }

        // IS FIGURE
        final int totalSelectionSize = selectionLord.size();
        // An empty selection leaves hasNoGroupedItemSelected at its previous value. EditShape is
        // still disabled, because shapeEditableObjectFocused is false.
        if (totalSelectionSize == 0) {
            shapeEditableObjectFocused.value = false;
            isFigureFocused.value = false;
        } else {
            final Selectable focusedObject = selectionLord.getFocusedObject();
            boolean isWireFocused = focusedObject instanceof Wire;
            boolean isFigureFocused = focusedObject instanceof Figure;
            boolean isImageSelected = focusedObject instanceof ImageFigure;
            // A single Wire, or a single Figure that is not an ImageFigure, is shape-editable. An
            // image, or any selection of two or more items, is not.
            shapeEditableObjectFocused.value = (totalSelectionSize == 1 && (isWireFocused || (isFigureFocused && !isImageSelected)));
            this.isFigureFocused.value = isFigureFocused;
            // The grouped check asks whether the logic list's groupings contain the selection lord
            // itself.
            boolean hasGroupSelected = logicList.getGroupings().contains(selectionLord);
            hasNoGroupedItemSelected.value = !hasGroupSelected;
        }
        thereAreThingsSelected.value = totalSelectionSize > 0;
        hasUnrestrictedMicroblocksSelected(selectionLord, numberOfMicroblocks, totalSelectionSize);
        final ReorderableList reorderableList = (ReorderableList) logicList.getFigures();
        final List figures = selectionLord.getFigures();
        // Figures are drawn in list order, so the list's back is the drawing's front: when every
        // selected figure is already there the forward moves are disabled, and when every one is
        // at the list's front the backward moves are.
        noFrontFigureSelected.value = !reorderableList.allElementsInBack(figures);
        noBackFigureSelected.value = !reorderableList.allElementsInFront(figures);
    }

    /**
     * Example: two restricted microblocks plus one wire give a loop result of false, but a total
     * of 3 is greater than 2 microblocks, so the flag becomes true. Two restricted microblocks
     * alone leave it false.
     */
    private void hasUnrestrictedMicroblocksSelected(final SelectionLord selectionLord, final int numberOfMicroblocks, final int totalSelectionSize) {
        hasUnrestrictedMicroblockSelected.value = false;
        for (final Microblock microblock : selectionLord.getMicroblocks()) {
            if (!currentControlProgram.isMicroblockRestricted(microblock)) {
                hasUnrestrictedMicroblockSelected.value = true;
                break;
            }
        }
        // Any selected item that is not a microblock counts as unrestricted, so the OR is taken
        // whatever the loop found.
        hasUnrestrictedMicroblockSelected.value |= totalSelectionSize > numberOfMicroblocks;
    }

    /**
     * Only a focused Multiblock qualifies. A restricted one needs the internal application
     * engineer role, and a secure one needs program ownership. Otherwise its definition's minimum
     * version must not exceed the current version, so a minimum of 3.0 against a current 2.5
     * returns false.
     */
    private boolean shouldAllowStepIntoMultiblock(final SelectionLord selectionLord) {
        final Selectable focusedObject = selectionLord.getFocusedObject();
        if (focusedObject instanceof Multiblock) {
            final Multiblock multiblock = (Multiblock) focusedObject;
            if (multiblock.isRestricted() && CJProduct.isInternalApplicationEngineer() == false) {
                return false;
            } else if (multiblock.isSecure() && isControlProgramOwner() == false) {
                return false;
            } else {
                final float minVersion = ((MultiblockDefinition)multiblock.getMicroblockDefinition()).getMinimumVersion();
                return minVersion <= LogicBuilderVersion.CURRENT_LOGIC_BUILDER_VERSION;
            }
        } else {
            return false;
        }
    }

    /**
     * Updates are taken only from the active program's own undo lord, so history changes in other
     * open programs leave the buttons alone.
     */
    @Override
    public void undoOrRedoStateChanged(UndoLord undoLord) {
        if (currentControlProgram == null || currentControlProgram.getUndoLord() != undoLord) {
            return;
        }
        undosAreAvailable.value = undoLord.hasUndos();
        redosAreAvailable.value = undoLord.hasRedos();
        evaluate();
    }

    /**
     * With no active program, both move directions are disabled. Otherwise the flags are
     * recomputed from the root logic block's figure list and selection, using the ordering rule
     * noted in checkSelection.
     */
    @Override
    public void reorderOccurred() {
        if (currentControlProgram == null) {
            noFrontFigureSelected.value = false;
            noBackFigureSelected.value = false;
        } else {
            final LogicList logicList = currentControlProgram.getLogicBlock().getLogicList();
            final SelectionLord selectionLord = currentControlProgram.getLogicBlock().getSelectionLord();
            final ReorderableList reorderableList = (ReorderableList) logicList.getFigures();
            final List figures = selectionLord.getFigures();
            noFrontFigureSelected.value = !reorderableList.allElementsInBack(figures);
            noBackFigureSelected.value = !reorderableList.allElementsInFront(figures);
        }
        evaluate();
    }

    /**
     * Public so that callers can force a refresh. Each call re-applies every pairing, whether or
     * not its rules changed.
     */
    public void evaluate() {
        for (RuleableThing ruleableThing : enableableList) {
            ruleableThing.enableAppropriately();
        }
    }

    /**
     * Only the fatal-error rule depends on validation, so that rule alone is refreshed from the
     * reported errors before evaluating.
     */
    @Override
    public void validationResultsChanged(ErrorList errors, ControlProgram controlProgram) {
        checkErrors(errors);
        evaluate();
    }

    /**
     * A cancelled validation is treated as finding no errors, which re-enables Simulate when its
     * other rules hold.
     */
    @Override
    public void validationCanceled() {
        checkErrors(null);
        evaluate();
    }

    /**
     * The pair of lock rules is updated together so they stay complements. When both the event's
     * program and the current one are null, the program counts as unlocked.
     */
    @Override
    public void lockedStateChanged(ControlProgram controlProgram) {
        if (controlProgram == currentControlProgram) {
            isControlProgramNotLocked.value = (currentControlProgram == null) || (!controlProgram.isLockedFromUser());
            isControlProgramLocked.value = !isControlProgramNotLocked.value;
            evaluate();
        }
    }

    /**
     * Reads the new classification from the event instead of from the program, and ignores changes
     * to programs other than the active one.
     */
    @Override
    public void equipmentClassificationChanged(final ControlProgram controlProgram, final EquipmentClassification equipmentClassification) {
        if (controlProgram == currentControlProgram) {
            //noinspection ConstantConditions
            this.isNonCarrierEquipmentClassification.value = (!equipmentClassification.isFromCarrierChannel() || CJProduct.isDeveloper());
            evaluate();
        }
    }

}
