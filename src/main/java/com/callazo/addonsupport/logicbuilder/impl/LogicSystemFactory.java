/*
 * Builds the add-on facing LogicSystemImpl by wrapping objects that the running application
 * already owns: the control program lord, the selection service, the view info lord, the menu bar,
 * the tool palette and the master editor. The create method makes one ControlProgramActionExecutor
 * and one ReferenceObjectFactory, and that same reference factory goes to the selection handler,
 * both listener proxies, the API object factory and the control program manager. Order matters in
 * create, because the executor is built before the API object factory exists and receives it
 * afterwards through initialize. The private helpers each build one component, and the two
 * injected factories are the only state this class keeps.
 */
package com.callazo.addonsupport.logicbuilder.impl;

import com.callazo.addonsupport.logicbuilder.LogicSystem;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramListenerProxy;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramManagerFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ControlProgramManagerImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ReferenceObjectFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.ControlProgramActionExecutor;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.FileServices;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.FileServicesFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.logic.ActiveLogicListenerManagerProxy;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.symbol.PasteListenerManagerImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.symbol.SymbolInsertionListenerAdapterFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.symbol.SymbolInsertionListenerManagerImpl;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo.DisablingUndoListRegistryFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo.UndoListOperationFactory;
import com.callazo.addonsupport.logicbuilder.impl.language.LanguageManagerImpl;
import com.callazo.addonsupport.logicbuilder.impl.selection.FastThreadSafeList;
import com.callazo.addonsupport.logicbuilder.impl.selection.SelectionChangeHandler;
import com.callazo.addonsupport.logicbuilder.impl.selection.SelectionImplFactory;
import com.callazo.addonsupport.logicbuilder.impl.selection.SelectionInfoImplFactory;
import com.callazo.addonsupport.logicbuilder.impl.ui.BasicDialogFactory;
import com.callazo.addonsupport.logicbuilder.impl.ui.LogicUIManagerImpl;
import com.callazo.addonsupport.logicbuilder.impl.ui.movement.MoveInteractionFactory;
import com.callazo.addonsupport.logicbuilder.impl.ui.placement.ActionHolderImplFactory;
import com.callazo.addonsupport.logicbuilder.impl.ui.placement.ControlFactory;
import com.callazo.addonsupport.logicbuilder.impl.ui.placement.MenuActionLocationFactory;
import com.callazo.addonsupport.logicbuilder.impl.ui.placement.MenuBarLocationFactory;
import com.callazo.addonsupport.logicbuilder.impl.ui.placement.MenuLocator;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.graphical.Application;
import com.callazo.logicbuilder.userinterface.graphical.MasterEditorInterpreter;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.jetbrains.annotations.NotNull;

/**
 * This class assembles a new LogicSystemImpl
 */
public class LogicSystemFactory {
    /**
     * Builds the control program manager at the end of create. It can be replaced through the
     * two-argument constructor.
     */
    @NotNull
    private ControlProgramManagerFactory controlProgramManagerFactory;
    /**
     * Groups the five listener managers built in create into the container that LogicSystemImpl
     * queries by class.
     */
    @NotNull
    private ListenerManagerContainerFactory listenerManagerContainerFactory;

    /**
     * Default constructor using new factory instances
     */
    public LogicSystemFactory() {
        // Each default-constructed LogicSystemFactory gets its own new pair of factories.
        this(new ControlProgramManagerFactory(), new ListenerManagerContainerFactory());
    }

    /**
     * Constructor taking the factories to use
     *
     */
    public LogicSystemFactory(@NotNull ControlProgramManagerFactory controlProgramManagerFactory, @NotNull ListenerManagerContainerFactory listenerManagerContainerFactory) {
        this.controlProgramManagerFactory = controlProgramManagerFactory;
        this.listenerManagerContainerFactory = listenerManagerContainerFactory;
    }

    /**
     * Assembles a new LogicSystemImpl from the pre-existing Logic Builder system components being passed in as parameters
     *
     * @param application the singleton application instance
     * @param mainFrame the singleton main Frame instance
     * @param mainMenuBar the singleton menu bar instance of the main Frame
     * @param toolPalette the singleton tool palette instance of the main Frame
     * @param masterEditorInterpreter the singleton master editor panel instance of the main Frame
     * @return the assembled LogicSystem
     */
    public LogicSystem create(Application application, JFrame mainFrame, JMenuBar mainMenuBar, JToolBar toolPalette,  MasterEditorInterpreter masterEditorInterpreter) {
        ControlProgramViewInfoLord controlProgramViewInfoLord = application.getControlProgramUI().getControlProgramViewInfoLord();
        FileServices fileServices = new FileServicesFactory().create(application);

        // The executor gets separate undo factory instances from the ones built later for move
        // interactions in createLogicUIManager. It is not usable yet, because the API object
        // factory it needs is only made a few steps below.
        ControlProgramActionExecutor controlProgramActionExecutor = new ControlProgramActionExecutor(new DisablingUndoListRegistryFactory(), new UndoListOperationFactory());
        // The reference object factory holds the executor, so the executor must exist first even
        // though it is still uninitialized here.
        ReferenceObjectFactory referenceObjectFactory = new ReferenceObjectFactory(controlProgramActionExecutor);
        SelectionChangeHandler selectionChangeHandler = createSelectionChangeHandler(application, controlProgramViewInfoLord, referenceObjectFactory);
        // The API object factory is built from the reference object factory. That factory already
        // holds the executor, so the executor cannot be given this factory in its constructor.
        LogicApiObjectFactory apiObjectFactory = createLogicAPIObjectFactory(application, fileServices, referenceObjectFactory);
        // This second initialization step closes the cycle between the executor and the API object
        // factory. It runs before any listener or UI component that uses either of them is
        // created.
        controlProgramActionExecutor.initialize(apiObjectFactory);

        ControlProgramListenerProxy controlProgramListenerProxy = createListenerProxy(application, referenceObjectFactory);
        ActiveLogicListenerManagerProxy activeLogicListenerManagerProxy = new ActiveLogicListenerManagerProxy(controlProgramViewInfoLord, referenceObjectFactory);
        // One adapter factory is shared by the symbol insertion and paste listener managers below,
        // so both wrap listeners with the same API factory and executor.
        SymbolInsertionListenerAdapterFactory symbolInsertionListenerAdapterFactory = new SymbolInsertionListenerAdapterFactory(apiObjectFactory, controlProgramActionExecutor);
        // The argument order here must match the parameter order of
        // ListenerManagerContainerFactory.create.
        ListenerManagerContainer listenerManagerContainer = listenerManagerContainerFactory.create(selectionChangeHandler,
                                                                                                   controlProgramListenerProxy,
                                                                                                   activeLogicListenerManagerProxy,
                                                                                                   new SymbolInsertionListenerManagerImpl(symbolInsertionListenerAdapterFactory),
                                                                                                   new PasteListenerManagerImpl(symbolInsertionListenerAdapterFactory));
        LogicUIManagerImpl logicUIManager = createLogicUIManager(application, mainFrame, mainMenuBar, toolPalette, masterEditorInterpreter, apiObjectFactory);
        // The control program manager reads the same control program lord that createListenerProxy
        // wraps. Both reach it through application.getFoundation().
        ControlProgramManagerImpl controlProgramManager = controlProgramManagerFactory.createControlProgramManager(fileServices, referenceObjectFactory, controlProgramViewInfoLord, application.getFoundation().getControlProgramLord());
        LanguageManagerImpl languageManager = new LanguageManagerImpl();

        // The arguments are copied once here, and LogicSystemImpl stores this copy instead of the
        // application's own array.
        String[] commandLineArguments = getCopyOfCommandLineArguments(application);
        return new LogicSystemImpl(application, listenerManagerContainer, logicUIManager, controlProgramManager, languageManager, commandLineArguments);
    }

    /**
     * Creates the control program listener manager proxy
     */
    private ControlProgramListenerProxy createListenerProxy(Application application,  @NotNull ReferenceObjectFactory referenceObjectFactory) {
        Foundation lbFoundation = application.getFoundation();
        // The listener proxy gets its own new FastThreadSafeList, separate from the list that
        // holds selection listeners.
        return new ControlProgramListenerProxy(lbFoundation.getControlProgramLord(),new FastThreadSafeList<>(), referenceObjectFactory);
    }
    /**
     * Creates the logic API object factory
     */
    private LogicApiObjectFactory createLogicAPIObjectFactory(Application application, FileServices fileServices,  @NotNull ReferenceObjectFactory referenceObjectFactory) {
        SelectionImplFactory selectionImplFactory = new SelectionImplFactory();
        LogicApiObjectFactoryFactory apiObjectFactoryFactory = new LogicApiObjectFactoryFactory();
        // The selection implementation factory is passed in here, and the selection change handler
        // is given a separate SelectionInfoImplFactory.
        return apiObjectFactoryFactory.create(application, selectionImplFactory, fileServices, referenceObjectFactory);
    }

    /**
     * Creates the selection change handler. The handler handles wrapping the selection service and propagates changes
     * to listeners.
     */
    @NotNull
    private SelectionChangeHandler createSelectionChangeHandler(Application application, ControlProgramViewInfoLord controlProgramViewInfoLord,  @NotNull ReferenceObjectFactory referenceObjectFactory) {
        Foundation lbFoundation = application.getFoundation();
        ServiceDirector serviceDirector = lbFoundation.getServiceDirector();
        // The selection service is looked up by class from the foundation's service director, so
        // the handler wraps the application's registered instance.
        SelectionService lbSelectionService = serviceDirector.getService(SelectionService.class);
        return this.createSelectionChangeHandler(controlProgramViewInfoLord, lbSelectionService, referenceObjectFactory);
    }

    /**
     * Creates the selection change handler for an already obtained selection service
     */
    @NotNull
    private SelectionChangeHandler createSelectionChangeHandler(ControlProgramViewInfoLord controlProgramViewInfoLord, SelectionService lbSelectionService, @NotNull ReferenceObjectFactory referenceObjectFactory) {
        SelectionInfoImplFactory selectionInfoImplFactory = new SelectionInfoImplFactory();
        // Each call makes a new, empty listener list. The handler starts with no selection
        // listeners until add-ons register them.
        FastThreadSafeList selectionListeners = new FastThreadSafeList<>();
        SelectionChangeHandler selectionChangeHandler = new SelectionChangeHandler(lbSelectionService, selectionInfoImplFactory, controlProgramViewInfoLord, selectionListeners, referenceObjectFactory);
        return selectionChangeHandler;
    }

    /**
     * Creates the LogicUIManager
     */
    @NotNull
    private LogicUIManagerImpl createLogicUIManager(Application application, JFrame mainFrame, JMenuBar mainMenuBar, JToolBar toolPalette,
                                                    MasterEditorInterpreter masterEditorInterpreter, LogicApiObjectFactory apiObjectFactory) {
        InternationalizationLord internationalizationLord = application.getInternationalizationLord();

        BasicDialogFactory basicDialogFactory = new BasicDialogFactory();
        // One MenuLocator is shared by the menu action location factory, the action holder factory
        // and the menu bar location factory, so all three locate menus the same way.
        MenuLocator menuLocator = new MenuLocator();
        // The font comes from the current application language when the UI manager is built. If
        // the language changes later, this value is not re-read here.
        MenuActionLocationFactory menuActionLocationFactory = new MenuActionLocationFactory(menuLocator,internationalizationLord.getCurrentApplicationLanguageInfo().getFont());
        ControlFactory controlFactory = new ControlFactory();
        // Actions from add-ons can be placed in the main menu bar or the tool palette, and these
        // are the same instances that were passed to create.
        ActionHolderImplFactory actionHolderImplFactory = new ActionHolderImplFactory(mainMenuBar, toolPalette, menuLocator, menuActionLocationFactory, controlFactory);
        // Moves in the master editor get their own new undo registry and operation factories,
        // apart from the executor's pair built in create.
        MoveInteractionFactory moveInteractionFactory = new MoveInteractionFactory(masterEditorInterpreter, apiObjectFactory, new DisablingUndoListRegistryFactory(), new UndoListOperationFactory());
        // The current language font is read a second time here with the same call as for menu
        // actions, so both factories use the same font.
        MenuBarLocationFactory menuBarLocationFactory = new MenuBarLocationFactory(mainMenuBar, menuLocator, internationalizationLord.getCurrentApplicationLanguageInfo().getFont());

        // The UI manager starts with a new empty list.
        return new LogicUIManagerImpl(mainFrame, new ArrayList<>(), basicDialogFactory, actionHolderImplFactory,moveInteractionFactory, menuBarLocationFactory, application.getToolPaletteUILord());
    }

    /**
     * Returns a defensively created copy of the command-line arguments passed to the Logic Builder application
     *
     */
    private String[] getCopyOfCommandLineArguments(Application application) {
        String[] lbOriginalArguments = application.getCommandLineArguments();
        // Copying the full length gives a new array with the same strings. If the application
        // returns null, reading length throws a NullPointerException, so create fails and no
        // LogicSystem is returned.
        return Arrays.copyOf(lbOriginalArguments, lbOriginalArguments.length);
    }
}
