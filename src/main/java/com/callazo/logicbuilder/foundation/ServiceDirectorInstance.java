/*
 * Builds and holds one instance of each editor service, keyed by its concrete class, so any part
 * of the program can fetch a service by class once setup is done. The constructor does nothing, so
 * initialize must run first: it creates the map, constructs every service and wires together the
 * services that need each other. Wiring happens either through constructor arguments or through
 * follow-up initialize calls. Several services share objects passed into initialize, such as the
 * librarian, control program lord, format lord and application context. Some also receive the
 * director itself so they can find other services later, and getService is a plain map lookup on
 * the exact class given.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.RemoteAuthentication;
import com.callazo.green.common.foundation.glyph.GlyphLord;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.languages.LanguageFontRelations;
import com.callazo.green.common.foundation.languages.ResourceLookup;
import com.callazo.green.common.foundation.print.PrintingService;
import com.callazo.green.common.foundation.serialize.DefaultFormatVersion;
import com.callazo.logicbuilder.foundation.executionorder.DetermineExecutionOrderService;
import com.callazo.logicbuilder.foundation.group.GroupingService;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.serialize.ControlProgramInfoService;
import com.callazo.logicbuilder.foundation.serialize.FormatLord;
import com.callazo.logicbuilder.foundation.serialize.upgrade.UpgradeService;
import com.callazo.logicbuilder.foundation.services.AddManyService;
import com.callazo.logicbuilder.foundation.services.AddService;
import com.callazo.logicbuilder.foundation.services.BufferSerializationService;
import com.callazo.logicbuilder.foundation.services.ChangeMicroblockTypeService;
import com.callazo.logicbuilder.foundation.services.ChoiceService;
import com.callazo.logicbuilder.foundation.services.CloseControlProgramService;
import com.callazo.logicbuilder.foundation.services.ComparePropertiesService;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;
import com.callazo.logicbuilder.foundation.services.ConvertEikonFilesService;
import com.callazo.logicbuilder.foundation.services.CopyService;
import com.callazo.logicbuilder.foundation.services.CreateMultiblockService;
import com.callazo.logicbuilder.foundation.services.CutService;
import com.callazo.logicbuilder.foundation.services.DeleteService;
import com.callazo.logicbuilder.foundation.services.DisplayedFieldService;
import com.callazo.logicbuilder.foundation.services.DownloadSignatureService;
import com.callazo.logicbuilder.foundation.services.DragAndDropService;
import com.callazo.logicbuilder.foundation.services.FavoritesService;
import com.callazo.logicbuilder.foundation.services.FileSerializationService;
import com.callazo.logicbuilder.foundation.services.FindReplaceService;
import com.callazo.logicbuilder.foundation.services.GenerateImagesService;
import com.callazo.logicbuilder.foundation.services.GraphicPropertyService;
import com.callazo.logicbuilder.foundation.services.LabelService;
import com.callazo.logicbuilder.foundation.services.LinkService;
import com.callazo.logicbuilder.foundation.services.LockedControlProgramService;
import com.callazo.logicbuilder.foundation.services.MergeService;
import com.callazo.logicbuilder.foundation.services.MoveService;
import com.callazo.logicbuilder.foundation.services.MultiblockShapeService;
import com.callazo.logicbuilder.foundation.services.NewService;
import com.callazo.logicbuilder.foundation.services.OrderedMicroblockListService;
import com.callazo.logicbuilder.foundation.services.PasteService;
import com.callazo.logicbuilder.foundation.services.ReorderFigureService;
import com.callazo.logicbuilder.foundation.services.ReplaceImageService;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.services.SetExecutionRateService;
import com.callazo.logicbuilder.foundation.services.SetSalesChannelService;
import com.callazo.logicbuilder.foundation.services.SimulationService;
import com.callazo.logicbuilder.foundation.services.SizeService;
import com.callazo.logicbuilder.foundation.services.SourceFileSizeReducerService;
import com.callazo.logicbuilder.foundation.services.SuppressLogicPageCreationService;
import com.callazo.logicbuilder.foundation.services.TestGeneratorService;
import com.callazo.logicbuilder.foundation.services.UnitaryNamingService;
import com.callazo.logicbuilder.foundation.services.ValueSetService;
import com.callazo.logicbuilder.foundation.services.ZNOverrideService;
import com.callazo.logicbuilder.foundation.services.undo.UndoService;
import com.callazo.logicbuilder.foundation.services.utils.StandardMicroblockRestrictionStrategy;
import com.callazo.logicbuilder.foundation.validation.ValidationService;
import com.callazo.thirdparty.foundation.services.SetAddressService;

import java.util.HashMap;

/**
 * Director of all services
 *
 * @see Foundation
 * @see ServiceDirector
 */
public class ServiceDirectorInstance implements ServiceDirector {
    /**
     * Keyed by each service's runtime class, taken from getClass in add, so at most one instance
     * per concrete class is held and a second add of the same class replaces the first. Lookups
     * must use that exact class; passing an interface or superclass finds nothing unless it is
     * itself the runtime class of a stored service.
     */
    private HashMap<Class, Object> services;
    /**
     * Leaves services null, so getService called before initialize dereferences a null map and
     * throws NullPointerException.
     */
    public ServiceDirectorInstance()
    {
    }
    /**
     * Initialize the service director instance. Services are created and linked to each other (if necessary) to get a stable set of services.
     *  @param librarian Librarian     an interface for fetching libraries from the library cache.
     * @param controlProgramLord      a control program library.
     * @param formatLord   an instance of a serialization lord object.
     * @param remoteAuthentication      object which can be used to acquire permissions
     * @param glyphLord an instance of a glyph lord object
     * @param resourceLookup      resource look up object
     * @param languageFontRelations      language font information
     * @param isDeveloperMode      true if running in Developer Mode
     * @param applicationContext   The application context
     * @param defaultFormatVersion the default format version for new control programs
     */
    public void initialize(Librarian librarian, ControlProgramLord controlProgramLord, RemoteAuthentication remoteAuthentication, FormatLord formatLord, GlyphLord glyphLord, ResourceLookup resourceLookup, LanguageFontRelations languageFontRelations, boolean isDeveloperMode, Foundation.ApplicationContext applicationContext, DefaultFormatVersion defaultFormatVersion) {
        // A new map on every call, so calling initialize again drops every previously built
        // service and builds a fresh set.
        services = new HashMap<Class, Object>();

        /* Some services are co-dependent. Calling initialize() on these services finishes the linking. */

        final OrderedMicroblockListService editOrderService =
                new OrderedMicroblockListService();
        // The same instance is handed to both AddService and DeleteService below; registering it
        // also makes that shared object reachable through getService.
        add(editOrderService);

        // Shared by AddService and by the MoveService constructed below, which takes it in its
        // constructor.
        final SizeService sizeService = new SizeService();
        add(sizeService);

        // The add and delete services each need the other, so neither can receive the other in its
        // constructor; both are built empty and only become usable after the two initialize calls
        // below.
        final AddService addService = new AddService();
        final DeleteService deleteService = new DeleteService();

        add(addService);
        add(deleteService);

        // Cross-linking must come after both objects exist: each side gets the other plus the
        // shared order service, and only the add side also gets sizeService.
        addService.initialize(deleteService, editOrderService, sizeService);
        deleteService.initialize(addService, editOrderService);

        add(new GenerateImagesService());
        // These four are created now but registered further down, because MergeService and
        // SimulationService take them as constructor arguments first; the position of an add call
        // only matters for what a lookup made in the meantime can see.
        final SelectionService selectionService = new SelectionService();
        final MoveService moveService = new MoveService(sizeService);
        final UndoService undoService = new UndoService();
        final ValueSetService valuseSetService = new ValueSetService();
        add(new GraphicPropertyService());
        // Built before the file serialization service because that service is initialized with it
        // below.
        final LockedControlProgramService lockedControlProgramService = new LockedControlProgramService(applicationContext);
        add(lockedControlProgramService);


        // The format lord receives the director while the map is only partly filled, so any
        // getService lookup it makes during this call sees only the services added above this
        // point.
        formatLord.initialize(this,
                PatternLord.getInstance(), librarian,
                resourceLookup, languageFontRelations,
                glyphLord, controlProgramLord, applicationContext);

        // One instance is shared by NewService here and CompileTypeService further down.
        final SetSalesChannelService setSalesChannelService = new SetSalesChannelService();
        add(setSalesChannelService);
        final NewService newService = new NewService(controlProgramLord, applicationContext, defaultFormatVersion, setSalesChannelService);
        final FileSerializationService fileSerializationService = new FileSerializationService();
        // Linked after construction to the format lord, which must already be initialized above;
        // this one instance is then passed to the close, simulation, Eikon conversion and
        // replace-image services.
        fileSerializationService.initialize(formatLord, lockedControlProgramService);
        final BufferSerializationService bufferSerializationService = new BufferSerializationService(formatLord);
        // Closing receives the same file serialization service used for saving and loading
        // elsewhere.
        final CloseControlProgramService closeControlProgramService = new CloseControlProgramService(fileSerializationService, controlProgramLord);


        // Gets the add, move and value-set services directly and the director for any further
        // lookups; PasteService is built on it below.
        final MergeService mergeService = new MergeService(addService, moveService, valuseSetService, this);
        final DetermineExecutionOrderService executionOrderService = new DetermineExecutionOrderService();
        add(executionOrderService);
        add(new ReorderFigureService());

        // Built on the shared file serialization, undo and selection instances, so it works on the
        // same state that getService hands out for those classes.
        final SimulationService simulationService = new SimulationService(fileSerializationService, undoService, selectionService);
        final PrintingService printingService = new PrintingService();

        // From here, services already built are registered; because add only stores by class, the
        // order of these calls does not change later lookups.
        add(printingService);
        add(selectionService);
        add(moveService);
        add(undoService);
        add(simulationService);
        add(newService);
        add(closeControlProgramService);
        add(new LabelService());
        add(new MultiblockShapeService(glyphLord));
        add(new CreateMultiblockService());
        // Like several services below, it receives the director itself instead of specific peers,
        // so it can fetch others through getService after initialization.
        add(new FindReplaceService(this));
        add(fileSerializationService);
        add(bufferSerializationService);
        add(mergeService);
        add(valuseSetService);


        // One strategy instance is passed to copy, cut and paste alike.
        final StandardMicroblockRestrictionStrategy restrictionStrategy = new StandardMicroblockRestrictionStrategy();
        final CopyService copyService = new CopyService(bufferSerializationService, restrictionStrategy);
        add(copyService);
        // Cut is built on the copy service above and the shared delete service rather than on
        // separate instances.
        add(new CutService(copyService, deleteService, restrictionStrategy));
        add(new PasteService(mergeService, bufferSerializationService, restrictionStrategy));
        add(new AddManyService(this, librarian, applicationContext));
        add(new LinkService());
        add(new ControlProgramInfoService());
        add(new DisplayedFieldService());

        add(new ComparePropertiesService());

        // The only service given isDeveloperMode.
        add(new ValidationService(librarian, this, resourceLookup, languageFontRelations, isDeveloperMode, applicationContext));
        add(new ConvertEikonFilesService(fileSerializationService, moveService));
        add(new ReplaceImageService(fileSerializationService, applicationContext));

        add(new UpgradeService(formatLord, librarian, applicationContext));
        // The only service given remoteAuthentication.
        add(new ZNOverrideService(this, remoteAuthentication));
        add(new TestGeneratorService(this));
        add(new SetExecutionRateService());
        // Kept in a local so the same instance can be passed to CompileTypeService, which also
        // reuses the shared sales-channel service.
        final SuppressLogicPageCreationService suppressLogicPageCreationService = new SuppressLogicPageCreationService();
        add(suppressLogicPageCreationService);
        add(new CompileTypeService(suppressLogicPageCreationService, setSalesChannelService));
        final UnitaryNamingService unitaryNamingService = new UnitaryNamingService();
        add(unitaryNamingService);
        add(new SourceFileSizeReducerService(formatLord));
        add(new ChoiceService(librarian));
        add(new DragAndDropService(controlProgramLord, librarian, this));

        add(new FavoritesService(formatLord, this, controlProgramLord, librarian, applicationContext));
        add(new DownloadSignatureService());
        // Kept in a local because SetAddressService is constructed on this same instance.
        final ChangeMicroblockTypeService changeMicroblockTypeService = new ChangeMicroblockTypeService(this, applicationContext);
        add(changeMicroblockTypeService);
        add(new SetAddressService(changeMicroblockTypeService));
        add(new GroupingService());
    }

    /**
     * Add a service to the internal list of services.
     * @param service the service to add.
     */
    private void add(Object service)
    {
        // A null argument throws NullPointerException at getClass before anything is stored.
        services.put(service.getClass(), service);
    }

    /**
     * Get an active service
     * @param type type of service to get
     * @param <T> type of the class
     * @return an instance of the service requested, or null if not found.
     */
    @Override
    public <T> T getService(Class<T> type) {
        //noinspection unchecked
        return (T) services.get(type);
    }
}
