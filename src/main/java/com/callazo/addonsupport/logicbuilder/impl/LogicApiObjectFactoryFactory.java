/*
 * Assembles the object graph behind a LogicApiObjectFactory. Every public create method funnels
 * into createInternal. It reads services from the Foundation's ServiceDirector, builds the
 * helpers, validator and editor factories, constructs the factory, and then hands that finished
 * factory to several helpers through initialize calls. Those helpers must exist before the factory
 * but also need a reference to it. The two-argument create also builds the
 * ControlProgramActionExecutor and ReferenceObjectFactory, and initializes the executor as the
 * very last step. UsefulObjects exposes some of those intermediates to callers that need more than
 * the factory.
 */
package com.callazo.addonsupport.logicbuilder.impl;

import com.callazo.addonsupport.logicbuilder.impl.controlprogram.Context;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.EditOrderValidatorFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.EquipmentClassificationMapper;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.FigureWrapperFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.LogicImplFactoryHelper;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.MetaMicroblockExtractor;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.MicroblockImplFactoryHelper;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ReferenceObjectFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.ControlProgramActionExecutor;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.action.ControlProgramFileServices;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.classification.EquipmentClassificationEditorFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.definition.EditOrderPropertyFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.editorder.EditOrderEditorFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.errors.ControlProgramValidator;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.errors.ControlProgramValidatorAssistantFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.errors.ErrorSourceCollectorFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo.DisablingUndoListRegistryFactory;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.undo.UndoListOperationFactory;
import com.callazo.addonsupport.logicbuilder.impl.selection.SelectionImplFactory;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.resources.nativefiles.NativeFileAssistant;
import com.callazo.logicbuilder.foundation.resources.nativefiles.NativeFileEditorFactory;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.MultiblockShapeService;
import com.callazo.logicbuilder.foundation.services.NewService;
import com.callazo.logicbuilder.foundation.validation.ValidationService;
import com.callazo.logicbuilder.userinterface.graphical.Application;

import org.jetbrains.annotations.NotNull;

/**
 * Factory for the creation of the top level component factory object. The {@link Application}
 * is passed as a parameter during creation.
 */
public class LogicApiObjectFactoryFactory {

    /**
     * Create a Logic API Factory object for use in creating control programs and nested objects.
     *
     * @param application
     *          {@link Application} object.
     * @param fileServices
     *          {@link ControlProgramFileServices} reference.
     * @return
     *          The created object.
     */
    @NotNull
    public LogicApiObjectFactory create(@NotNull Application application,
                                        @NotNull ControlProgramFileServices fileServices) {
        // This creates a cycle: the executor needs the finished factory, yet the
        // ReferenceObjectFactory built from the executor is a constructor argument of that
        // factory. So the executor is constructed first and given the factory later through
        // initialize.
        ControlProgramActionExecutor controlProgramActionExecutor =
                new ControlProgramActionExecutor(
                        new DisablingUndoListRegistryFactory(),
                        new UndoListOperationFactory());
        // The executor is captured here before it has a factory; that gap is closed only at the
        // initialize call below.
        ReferenceObjectFactory referenceObjectFactory =
                new ReferenceObjectFactory(controlProgramActionExecutor);
        // A fresh SelectionImplFactory is created on each call, and createInternal initializes it
        // with the new factory.
        LogicApiObjectFactory logicApiObjectFactory =
                create(
                application,
                new SelectionImplFactory(),
                fileServices,
                referenceObjectFactory);
        // Must come after the factory is constructed. This is the only place in this class that
        // initializes a ControlProgramActionExecutor, so the four-argument overload leaves that to
        // whoever built its ReferenceObjectFactory.
        controlProgramActionExecutor.initialize(logicApiObjectFactory);
        return logicApiObjectFactory;
    }

    /**
     * Takes the Foundation, language lord and control program UI from the application; the UI is
     * passed where an EditorInteraction is expected. Only the factory is returned, and the rest of
     * UsefulObjects is dropped.
     */
    @NotNull
    public LogicApiObjectFactory create(@NotNull Application application,
                                        @NotNull SelectionImplFactory selectionImplFactory,
                                        @NotNull ControlProgramFileServices fileServices,
                                        @NotNull ReferenceObjectFactory referenceObjectFactory) {
        return createInternal(
                application.getFoundation(),
                application.getInternationalizationLord(),
                application.getControlProgramUI(),
                selectionImplFactory,
                fileServices,
                referenceObjectFactory).logicApiObjectFactory;
    }

    /**
     * Public create method that returns a collection of "useful" objects that not only includes the
     * {@link LogicApiObjectFactory}, but also includes other objects created along with it.
     *
     * @param foundation
     *          {@link Foundation} object that will be referenced during factory creation.
     * @param internationalizationLord
     *          {@link InternationalizationLord} object.
     * @param editorInteraction
     *          {@link EditorInteraction} object.
     * @param selectionImplFactory
     *          {@link SelectionImplFactory} object.
     * @param fileServices
     *          {@link ControlProgramFileServices} object.
     * @param referenceObjectFactory
     *          {@link ReferenceObjectFactory} object.
     *
     * @return
     *          Object that holds the "useful" objects that we've generated.
     */
    @NotNull
    public UsefulObjects create(@NotNull Foundation foundation,
                                       @NotNull InternationalizationLord internationalizationLord,
                                       @NotNull EditorInteraction editorInteraction,
                                                @NotNull SelectionImplFactory selectionImplFactory,
                                                @NotNull ControlProgramFileServices fileServices,
                                                @NotNull ReferenceObjectFactory referenceObjectFactory) {
        // Same work as createInternal, but the caller gets UsefulObjects and so can reach the
        // validator assistant factory and the microblock helper as well.
        return createInternal(foundation, internationalizationLord, editorInteraction, selectionImplFactory, fileServices, referenceObjectFactory);
    }


    /**
     * Create a Logic API Factory object for use in creating control programs and nested objects.
     *
     * @param foundation
     *          {@link Foundation} object that will be referenced during factory creation.
     * @param internationalizationLord
     *          {@link InternationalizationLord} object.
     * @param editorInteraction
     *          {@link EditorInteraction} object.
     * @return
     *          The created object.
     */
    @NotNull
    private UsefulObjects createInternal(@NotNull Foundation foundation,
                                    @NotNull InternationalizationLord internationalizationLord,
                                    @NotNull EditorInteraction editorInteraction,
                                    @NotNull SelectionImplFactory selectionImplFactory,
                                    @NotNull ControlProgramFileServices fileServices,
                                    @NotNull ReferenceObjectFactory referenceObjectFactory) {

        // The service director is the source of the validation, licensing and shape services
        // fetched below.
        ServiceDirector serviceDirector = foundation.getServiceDirector();
        MicroblockImplFactoryHelper microblockImplFactoryHelper = new MicroblockImplFactoryHelper();
        // MicroblockImplFactoryHelper is created first because LogicImplFactoryHelper takes it in
        // its constructor. Both still lack the LogicApiObjectFactory at this point.
        LogicImplFactoryHelper logicImplFactoryHelper = new LogicImplFactoryHelper(microblockImplFactoryHelper);
        EditOrderValidatorFactory editOrderValidatorFactory = new EditOrderValidatorFactory();
        // The collector factory and the validator assistant factory start out uninitialized and
        // are wired to the finished factory further down.
        ErrorSourceCollectorFactory errorSourceCollectorFactory = new ErrorSourceCollectorFactory();
        ControlProgramValidatorAssistantFactory controlProgramValidatorAssistantFactory = new ControlProgramValidatorAssistantFactory();
        // The locale is read once, here, from the current application language and passed to the
        // validator. The validator gets the assistant factory before that factory is initialized.
        ControlProgramValidator controlProgramValidator = new ControlProgramValidator(
                serviceDirector.getService(ValidationService.class),
                internationalizationLord.getCurrentApplicationLanguageInfo().getLocale(),
                controlProgramValidatorAssistantFactory
        );


        // The licensed classifications are fetched now, when the factory is assembled, not when a
        // program is created.
        EquipmentClassificationMapper equipmentClassificationMapper =
                createEquipmentClassificationMapper(serviceDirector);
        // One Context per assembled factory, shared by every control program it later wraps.
        Context context =
                new Context(foundation,
                        editorInteraction,
                        internationalizationLord);
        NativeFileEditorFactory nativeFileEditorFactory = new NativeFileEditorFactory(new NativeFileAssistant());
        // The property factory depends on the foundation's choice lord. It reaches microblock
        // wrappers through MicroblockImplFactoryHelper.initialize below.
        EditOrderPropertyFactory editOrderPropertyFactory = new EditOrderPropertyFactory(foundation.getChoiceLord());
        MetaMicroblockExtractor metaMicroblockExtractor = new MetaMicroblockExtractor();
        EditOrderEditorFactory editOrderEditorFactory = new EditOrderEditorFactory();
        EquipmentClassificationEditorFactory equipmentClassificationEditorFactory =
                new EquipmentClassificationEditorFactory(equipmentClassificationMapper);
        // Fetched now so it can be given to the microblock helper once the factory exists.
        MultiblockShapeService multiblockShapeService = serviceDirector.<MultiblockShapeService>getService(MultiblockShapeService.class);
        // Each factory gets its own FigureWrapperFactory, created inline here.
        LogicApiObjectFactory logicApiObjectFactory = new LogicApiObjectFactory(
                context,
                microblockImplFactoryHelper,
                logicImplFactoryHelper,
                editOrderValidatorFactory,
                controlProgramValidator,
                selectionImplFactory,
                nativeFileEditorFactory,
                editOrderPropertyFactory,
                metaMicroblockExtractor,
                editOrderEditorFactory,
                equipmentClassificationEditorFactory,
                referenceObjectFactory,
                fileServices,
                new FigureWrapperFactory()
        );

        // Each helper below was built before the factory existed and receives it only now. The
        // collector factory is initialized before it is passed to the validator assistant factory.
        errorSourceCollectorFactory.initialize(logicApiObjectFactory);
        selectionImplFactory.initialize(logicApiObjectFactory);
        controlProgramValidatorAssistantFactory.initialize(errorSourceCollectorFactory, logicApiObjectFactory);
        // The microblock helper also gets its property factory, extractor and shape service here
        // rather than at construction.
        microblockImplFactoryHelper.initialize(logicApiObjectFactory, editOrderPropertyFactory, metaMicroblockExtractor, multiblockShapeService);
        // Bundles the factory with two of the helpers it was wired to, for the public
        // UsefulObjects overload.
        UsefulObjects usefulObjects =
                new UsefulObjects(
                        logicApiObjectFactory,
                        controlProgramValidatorAssistantFactory,
                        microblockImplFactoryHelper
                );
        return usefulObjects;
    }


    /**
     * Builds the mapper from the equipment classifications that NewService reports as licensed at
     * the moment it is called.
     */
    @NotNull
    private EquipmentClassificationMapper createEquipmentClassificationMapper(ServiceDirector serviceDirector) {
        NewService newService = serviceDirector.getService(NewService.class);
        return new EquipmentClassificationMapper(newService.getLicensedEquipmentClassifications());
    }

    /**
     * A collection of "useful" objects that we generate during factory construction.
     */
    public class UsefulObjects {
        /**
         * {@link LogicApiObjectFactory} that was created.
         */
        @NotNull
        public LogicApiObjectFactory logicApiObjectFactory;


        /**
         * Reference to a {@link ControlProgramValidatorAssistantFactory}.
         */
        @NotNull
        public ControlProgramValidatorAssistantFactory controlProgramValidatorAssistantFactory;

        /**
         * {@link MicroblockImplFactoryHelper} reference.
         */
        @NotNull
        public MicroblockImplFactoryHelper microblockImplFactoryHelper;

        /**
         * UsefulObjects is a non-static inner class, so each instance holds a reference to the
         * enclosing LogicApiObjectFactoryFactory. In this class it is only created by
         * createInternal.
         */
        public UsefulObjects(
                @NotNull LogicApiObjectFactory logicApiObjectFactory,
                @NotNull ControlProgramValidatorAssistantFactory controlProgramValidatorAssistantFactory,
                @NotNull MicroblockImplFactoryHelper microblockImplFactoryHelper) {
            // The fields are public and not final, so callers read, and could reassign, the
            // bundled objects directly.
            this.logicApiObjectFactory = logicApiObjectFactory;
            this.controlProgramValidatorAssistantFactory = controlProgramValidatorAssistantFactory;
            this.microblockImplFactoryHelper = microblockImplFactoryHelper;
        }
    }
}
