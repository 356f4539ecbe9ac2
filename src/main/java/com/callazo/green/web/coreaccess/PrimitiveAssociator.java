package com.callazo.green.web.coreaccess;

import com.callazo.green.addonsupport.access.ReadActionResult;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.impl.CommitException;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.DeferredAspectManagerImpl;
import com.callazo.green.addonsupport.access.impl.SystemConnectionImpl;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ExpressionParser;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.Closeable;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.ui.UserSessionScoped;
import com.callazo.green.directaccess.LocationExpressionParser;
import com.callazo.green.semantics.SemanticsLocationExpressionParser;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.cjx.CjxAssociation;
import com.callazo.green.web.coreaccess.commitprocessors.PostcommitProcessor;
import com.callazo.green.web.coreaccess.commitprocessors.PrecommitProcessor;
import com.callazo.green.web.coreaccess.valuebinders.CcnTableValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.FieldBinder;
import com.callazo.green.web.coreaccess.valuebinders.HoaValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.MetricValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeSetDefinitionValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.NoPrivValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.NullablePrimitiveValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.PrimitiveValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ReadOnlyStringValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ReflectionValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SetDefValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.SetDefinitionValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.colormap.DataTableCellValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.virtual.VirtualLocationValueBinderFactory;
import com.callazo.green.web.timemachine.Timeline;
import com.callazo.green.web.timemachine.TimelineListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * This class is what makes the JSP/Core binding.
 * It associates a named path to a Core object. When the value of the field
 * is sent to the page, it is read from the Core node via Core API. When a user changes the value, the
 * value is written to an associated transaction.
 * The forceUniqueId flag of register indicates whether a new association must be created even if the given
 * expression is already bound with the same kind of value binder; otherwise the existing association is reused.
 */
public class PrimitiveAssociator implements ContentSubmitManager {
    public static final String CELL_PREFIX = "CELL::";
    public static final String METRIC_PREFIX = "METRIC::";
    private static final CJTrace trace = new CJTrace(PrimitiveAssociator.class);

    private VirtualLocationValueBinderFactory virtualLocationValueBinderFactory = new VirtualLocationValueBinderFactory();

    private CoreDataSession cs;
    /**
     * caches {@link DeferredAspectManagerImpl DeferredAspectManagerImpl} and {@link SystemConnectionImpl SystemConnectionImpl}
     */
    protected CachedAspectManager cachedAspectManager;

    public ArrayList<String> getSkipEvalExprList() {
        return skipEvalExprList;
    }

    public void addToSkipEvalExprList(String node) {
        List skipEvalExprNodes = getSkipEvalExprList();
        // Duplicates are ignored, so each prefix appears once.
        if (!skipEvalExprNodes.contains(node))
            skipEvalExprNodes.add(node);
    }

    public void setSkipEvalExprList(ArrayList<String> skipEvalExprList) {
        this.skipEvalExprList = skipEvalExprList;
    }


    static public class DuplicateId extends CJException {
        public DuplicateId(String reason) {
            super(reason);
        }
    }

    static public class NotAccessible extends CJException {
        public NotAccessible(String reason) {
            super(reason);
        }
    }

    static public class IdNotFound extends CJException {
        public IdNotFound(String reason) {
            super(reason);
        }
    }

    // Allows us to skip processing some expressions if we don't want them
    static public class SkipExpression extends CJException {
        public SkipExpression(String reason) {
            super(reason);
        }
    }

    /**
     * This is a set of variables that are related together and can be cached between calls.  This way, it
     * can be replaced with an empty one if needed.
     */
    protected class CachedAspectManager {
        protected DeferredAspectManagerImpl aspectManager;

        private SystemConnectionImpl systemConnection;

        private Context context;

        /**
         * Gets the {@link DeferredAspectManagerImpl} to use for aspects in the current call
         *
         * @return The {@link DeferredAspectManagerImpl} to use
         */
        DeferredAspectManagerImpl getAspectManager() {
            // Created lazily so a request that never touches aspects never creates a deferred
            // manager and commit skips it.
            if (null == aspectManager) {
                aspectManager = new DeferredAspectManagerImpl(getContext());
            }
            return aspectManager;
        }

        public Context getContext() {
            // The context is created once and shared by the aspect manager and the system
            // connection, so both work against the same default thread context of cs.
            if (context == null) {
                context = new Context(cs);
                context.createDefaultThreadContext();
            }

            return context;
        }

        public SystemConnectionImpl getSystemConnection() {
            if (systemConnection == null) {
                systemConnection = new SystemConnectionImpl(getContext());
            }

            return systemConnection;
        }

        /**
         * Commits the pending changes of the {@link DeferredAspectManagerImpl}, if one was created.
         *
         * @throws CommitException if commit gives an error
         */
        public void commit() throws CommitException {
            // Does nothing if no deferred aspect manager was ever requested.
            if (null != aspectManager)
                aspectManager.commit();
        }

        /**
         * This will tell the {@link DeferredAspectManagerImpl} (if there is one) to get the aspects
         * that have been added.
         */
        public void getAspectsForDeferred() {
            if (null != aspectManager)
                aspectManager.doRefreshAspects();
        }

        public void close() {
            // Only the context is closed; the aspect manager and connection keep references to it.
            if (context != null) {
                context.close();
            }
        }
    }

    protected PathPreProcessor pathPreProcessor = new PathPreProcessor() {
        @NotNull
        @Override
        public SimplifiedPath simplifyPath(String expression) {
            // The default keeps the associator's base node and leaves the expression unchanged.
            return new SimplifiedPath(where, expression);
        }
    };

    /**
     * This is the base node that expressions are evaluated against.
     */
    private CoreNode where;

    /**
     * This is a hashtable that has all the object associations.
     */
    protected AssociationHashtable associations;

    /**
     * This is all the bean value binders.
     * This is a collection of ReflectionValueBinder objects keyed by prefix
     */
    private Hashtable beanValueBinders;

    public void setPathPreProcessor(PathPreProcessor preProcessor) {
        pathPreProcessor = preProcessor;
    }

    // Expressions that start with one of these are skipped, e.g. if the object is hidden
    private ArrayList<String> skipEvalExprList = new ArrayList<String>();

    /**
     * This is the base part of a binding path automatic name created by this object.
     * The full bind name is the base name plus a number.
     */
    private String primBaseName;

    /**
     * This is the number part of the last automatic name created by this object.
     */
    private int primIdNum;
    /**
     * This is the value binder used when no other value binder is given or found.
     */
    private ValueBinder defaultValBinder;
    private ValueBinder nullableValBinder;
    // The char to get when the item we are trying to use is null
    // Value is a '\0'
    public char NULLCHAR;
    /**
     * This contains whether the associator is forced to be read only.
     */

    private boolean forceReadOnly = false;

    public boolean getForceReadOnly() {
        return forceReadOnly;
    }

    public void setForceReadOnly(boolean force) {
        forceReadOnly = force;
    }

    // Allow an extra Data session to be passed in.
    private DataSession extraDataSession = null;

    private boolean makeFresh = true;

    public boolean getmakeFresh() {
        return makeFresh;
    }

    public void setmakeFresh(boolean value) {
        makeFresh = value;
    }

    /**
     * This is true if the location is in one of the categories whose data can be reloaded on time changes.
     */
    protected boolean locationReloadable = false;
    public boolean isLocationReloadable() { return locationReloadable; }
    protected boolean locationDeleted = false;
    public boolean isLocationDeleted() { return locationDeleted; }
    /**
     * This is changed to 'true' when the timeline listener is told the active state of the timeline changed.
     */
    protected boolean locationReloaded = false;
    public boolean isLocationReloaded() { return locationReloaded; }

    /**
     * This returns true if the action set cache of the user session has changed.
     * If a change to the Action is detected, the page should be redirected
     * exiting the page instance.
     *
     * @return true if the ActionSet has changed
     */
    public boolean isActionSetChanged() {
        // Throws if the session's user session is not a PlatformUserSession.
        return ((PlatformUserSession)getNode().getSession().getUserSession()).getActionSetCache().isChanged();
    }

    public PrimitiveAssociator(CoreNode where) {
        if (trace.general) trace.info("PrimitiveAssociator constructed");
        cachedAspectManager = new CachedAspectManager();
        this.cs = where.getSession();
        this.where = where;
        primBaseName = "prim_";
        // Generated ids start after 100, so the first one is "prim_101".
        primIdNum = 100;
        defaultValBinder = new PrimitiveValueBinder();
        nullableValBinder = new NullablePrimitiveValueBinder();
        NULLCHAR = '\0';
        associations = new AssociationHashtable();
        beanValueBinders = new Hashtable();
        // Freshness limits default to 300 and 5 when the core properties are not set; they apply
        // to the whole session, not just this associator.
        cs.setFreshnessLimits(Core.getIntProperty("primitivebinder.freshness.expiration", 300), Core.getIntProperty("primitivebinder.freshness.threshold", 5));

        // If the session is in readonly mode make sure all items are in readonly as well
        forceReadOnly = cs.isReadonly();

        //Find if the location is something we want to listen for time changes.
        locationReloadable = where.isInCategory(8192) || where.isInCategory(1048576);
    }

    /**
     * Timeline listener that sets isLocationReloaded when the active state of the timeline changes.
     */
    TimelineListener timelineListener = new TimelineListener() {
        public void timeChanged(Timeline timeline) {
        }

        public void rangeChanged(Timeline timeline) {
        }

        public void activeStateChanged(Timeline timeline) {
            // Only the active-state change sets the flag; time and range changes are ignored, and
            // the flag is never reset here.
            locationReloaded = true;
        }
    };

    /**
     * Getter to the local instance the timeline listener.
     *
     * @return the timeline listener of this associator
     */
    public TimelineListener getTimelineListener() {
        return timelineListener;
    }

    /**
     * This is the set of allowed primitive types, empty by default.
     * Override this to allow other primitives to be bound.
     *
     * @return the allowed primitive types
     */
    public Set<String> getAllowedPrimitiveTypes() {
        return Collections.emptySet();
    }

    protected void addAssociation(Association assoc) {
        associations.put(assoc);
    }

    protected void removeAssociation(Association assoc) {
        associations.removeById(assoc.getId());
    }

    /**
     * This binds a new expression based on where the associator is.
     * assign a name and bind it from the main bind point.<br/>
     *
     * @param id            the id to register, or null to generate one
     * @param expression    the expression to bind
     * @param valueBinder   the value binder to use, or null to pick one
     * @param forceUniqueId if true, never reuse an existing association for the expression
     * @return a valid Binding
     * @throws com.callazo.green.core.data.CoreExpressionException
     * @throws DuplicateId
     */
    public SingleValuedAssociation register(String id, String expression,
                                            ValueBinder valueBinder,
                                            boolean forceUniqueId)
            throws CoreExpressionException, DuplicateId, NotAccessible,SkipExpression {

        CoreNode.ExpInfo expInfo;

        // Prefix matching ignores case, so "cell::" and "CELL::" both select the cell binder,
        // replacing any binder the caller passed.
        if (expression.regionMatches(true, 0, CELL_PREFIX, 0, CELL_PREFIX.length()))
            valueBinder = new DataTableCellValueBinder(this).setAllowedTypes(getAllowedPrimitiveTypes()).parseCellRef(expression.substring(CELL_PREFIX.length()));

        // Checked after the cell prefix; the two prefixes differ, so at most one of them replaces
        // the binder.
        if (expression.regionMatches(true, 0, METRIC_PREFIX, 0, METRIC_PREFIX.length()))
            valueBinder = new MetricValueBinder().setAllowedTypes(getAllowedPrimitiveTypes()).parseMetricRef(expression.substring(METRIC_PREFIX.length()));

        //if value binder not set then see if we have bean value binder
        if (valueBinder == null) {
            valueBinder = getBeanBinderForExpression(expression);
            if (valueBinder == null) {
                valueBinder = defaultValBinder;
            }
        }

        LocationExpressionParser.LocExpInfo locExpInfo = new LocationExpressionParser.LocExpInfo();

        // for nocorenode binders supply empty expression info.
        if (valueBinder instanceof NoCoreNodeValueBinder) {
            expInfo = null;
        }
        else {
            // Do not allow an expression to be processed if it is within the skipExpressionList
            for (String expr : getSkipEvalExprList()) {
                // The candidate path is the base node's string form plus "/" plus the expression,
                // so skip entries must be written as prefixes of that form; a match on any prefix
                // rejects the whole subtree.
                String exp = (where.toString() + "/" + expression);
                if (exp.startsWith(expr)) {
                    throw new SkipExpression("Refers to child node of a hidden parent");
                }
            }
            locateFromExpression(expression, locExpInfo);

            // An alternate location means the expression did not resolve to a plain core node, so
            // expInfo stays null and the association is keyed by the raw expression string.
            if (locExpInfo.altLocation != null) {
                // constantValue has the value field
                if (locExpInfo.constantValue != null) {

                    valueBinder = new ReadOnlyStringValueBinder(locExpInfo.constantValue);
                } else {
                    valueBinder = getVirtualLocationValueBinder(locExpInfo);
                }
                expInfo = null;
            } else {
                expInfo = locExpInfo.expInfo;
                // A node without view privilege is always bound through a NoPrivValueBinder,
                // whatever binder was passed or found earlier.
                if (!expInfo.node.hasViewPriv()) {
                    valueBinder = new NoPrivValueBinder();
                } else if (expInfo.node.getBooleanAttribute(CoreNode.ALLOWNULL)) {
                    // The nullable binder replaces only the default binder; an explicitly passed
                    // or bean binder on an ALLOWNULL node is kept as given.
                    if (valueBinder == defaultValBinder)
                        valueBinder = nullableValBinder;
                }
            }
        }

        SingleValuedAssociation assoc;

        // An existing association is reused only when the same expression key is already bound
        // with a binder of exactly the same class; otherwise a new id is assigned, and a
        // caller-supplied id that is already registered raises DuplicateId.
        if (forceUniqueId || (assoc = getCachedAssociation(expInfo, expression, valueBinder)) == null) {
            id = assignIdForThisAssociation(id);

            if (expInfo != null)
                assoc = new PrimitiveAssociation(id, expInfo, valueBinder);
            else
                assoc = new SingleValuedAssociation(id, expression, valueBinder);

            // The binder sees the association before it is stored, so setup must not depend on
            // looking the id up in the table.
            if (valueBinder instanceof NoCoreNodeValueBinder) {
                ((NoCoreNodeValueBinder) valueBinder).setupAssociation(assoc);
            }

            // With makeFresh on, the value is read at registration, so a failing read surfaces
            // here rather than on first render.
            if(makeFresh)
                assoc.getLatestValue(); // read the current value now

            // If the primBinder is set to read only, set the binding read only as well
            if (forceReadOnly)
                assoc.setReadOnly();

            if (trace.verbose)
                trace.info("Expression \"" + expression + "\" evals to \"" + assoc.getLastValue() + "\"");

            addAssociation(assoc);

            if (trace.verbose)
                trace.info("Expression \"" + expression + "\" registered as \"" + id + "\"");
        } else
            if (trace.verbose)
                trace.info("Expression \"" + expression + "\" ALREADY registered as \"" + assoc.getId() + "\"");

        return assoc;

    }

    private SingleValuedAssociation getCachedAssociation(CoreNode.ExpInfo exp,
                                                         String expression,
                                                         ValueBinder valueBinder) {
        SingleValuedAssociation assoc = null;

        if (exp != null)
            assoc = (PrimitiveAssociation) associations.getByExpression(PrimitiveAssociation.makeExpressionKey(exp));
        else
            assoc = getAssociationByExpression(expression);

        // Class equality, not instanceof, is the match rule, so a subclass binder on the same
        // expression gets its own association.
        if (assoc != null && valueBinder.getClass() == assoc.getValueBinder().getClass())
            return assoc;
        else
            return null;
    }

    // This isn't executing an action, it creates the appropriate value binder for the
    // specified location
    private ValueBinder getVirtualLocationValueBinder(final LocationExpressionParser.LocExpInfo locExpInfo) throws
            CoreExpressionException {
        SystemConnectionImpl connection = cachedAspectManager.getSystemConnection();
        try {
            return (ValueBinder) connection.runReadAction(new ReadActionResult() {
                @Override
                public ValueBinder execute(@NotNull SystemAccess access) throws Exception {
                    return virtualLocationValueBinderFactory.createVirtualLocationValueBinder(cachedAspectManager.getAspectManager(), locExpInfo);
                }
            });
        } catch (Exception e) {
            // Exceptions from the read action carry the parse failure as their cause; that cause
            // is rethrown unwrapped so callers see the original CoreExpressionException.
            if (e.getCause() instanceof CoreExpressionException)
                throw (CoreExpressionException) e.getCause();

            // Any other failure, including one with no cause, is reported as a
            // CoreExpressionException whose cause may be null.
            throw new CoreExpressionException("unexpected ActionExecutionException", e.getCause());
        }
    }

    /**
     * Parses the expression relative to its simplified base node and fills in locExpInfo.
     *
     * @param expression the expression to parse
     * @param locExpInfo receives the result of the parse
     * @throws CoreExpressionException if the expression cannot be parsed
     */
    private void locateFromExpression(String expression, final LocationExpressionParser.LocExpInfo locExpInfo) throws CoreExpressionException {
        SystemConnectionImpl connection = cachedAspectManager.getSystemConnection();
        try {

            // Simplification runs outside the read action, so a custom PathPreProcessor must not
            // need the read access passed to the parser.
            final PathPreProcessor.SimplifiedPath simplified = simplifyPath(expression);
            connection.runReadAction(new ReadActionResult() {
                @Override
                public String execute(@NotNull SystemAccess access) throws Exception {
                    // The parser fills locExpInfo in place; the return value is unused.
                    new SemanticsLocationExpressionParser(access, simplified.getBaseNode(), simplified.getExpression()).parse(locExpInfo);
                    return null;
                }
            });
        } catch (Exception e) {
            // Same unwrapping as for the virtual binder: the inner CoreExpressionException is
            // rethrown as is.
            if (e.getCause() instanceof CoreExpressionException)
                throw (CoreExpressionException) e.getCause();

            throw new CoreExpressionException("unexpected ActionExecutionException", e.getCause());
        }
    }

    /**
     * Provides overridable behavior to adjust the path.
     * The default implementation merely creates a SimplifiedPath with the default home node and the expression unchanged.
     * See also: {@link #setPathPreProcessor(PathPreProcessor)} 
     * @param expression  the full path expression
     * @return the simplified path (base node plus expression relative to base node)
     */
    @NotNull
    public PathPreProcessor.SimplifiedPath simplifyPath(String expression) {
        return pathPreProcessor.simplifyPath(expression);
    }

    /**
     * Return whether an expression is Core expression
     *
     * @param expression - the string representing the expression
     * @return true if it is an expression false otherwise (i.e it's just a string)
     */
    public boolean isExpression(String expression) {
        return ExpressionParser.doesPathContainExpressions(expression);
    }


    /**
     * @param prefix       - named used for primitive identifier
     * @param targetObject - object reference
     * @param mapping      - in format "mapping_string,method|mapping_string,method"
     *                     e.g. "render=getRenderList|setname=getNameList,setname|getapache=getApacheMessage"
     */
    public void registerBean(String prefix, Object targetObject, String mapping) {
        beanValueBinders.put(prefix, new ReflectionValueBinder(prefix, targetObject, mapping));
    }

    /**
     * Returns a valueBinder based on the bean name (the part before the first '/') in the expression
     * or null if it doesn't exist.
     *
     * @param expression
     * @return correct binder or null if no beanBinder
     */
    private ValueBinder getBeanBinderForExpression(String expression) {
        String prefix = expression;

        int slashIndex = expression.indexOf('/');
        // Prefix is the text before the first '/'; with no slash, or a leading slash, the whole
        // expression is the lookup key.
        if (slashIndex > 0)
            prefix = expression.substring(0, slashIndex);
        return (ValueBinder) beanValueBinders.get(prefix);
    }

    /**
     * This assigns a PrimitiveId for assocation.
     *
     * @param id -- name to assign to the assocation.
     * @return the id of the assocation.
     * @throws com.callazo.green.web.coreaccess.PrimitiveAssociator.DuplicateId
     */
    private String assignIdForThisAssociation(String id) throws DuplicateId {
        //put it in the assoc table
        if (id != null) {
            // Only explicit ids are checked; generated ids are assumed unused.
            if (getAssociationById(id) != null)
                throw new DuplicateId("Primitive ID \"" + id + "\" is already registered");
        } else
            id = getNextPrimitiveId();
        return id;
    }


    /**
     * This binds a new expression based on where the associator is.
     * assign a name and bind it from the main bind point.
     * This method uses defaults to generate an id name and set other defaults in this object.
     *
     * @param expression -- path to a core object
     * @return The name (e.g. prim_103), this can be used to associate user requests with the associator.
     * @throws com.callazo.green.web.coreaccess.PrimitiveAssociator.DuplicateId
     */
    public SingleValuedAssociation register(String expression) throws CoreExpressionException, DuplicateId, NotAccessible,SkipExpression {
        return register(null, expression, null, false);
    }

    /**
     * Register an expression with the given id and value binder, reusing an existing
     * association for the same expression if there is one.
     *
     * @param id         -- id to register, or null to generate one
     * @param expression -- path to a core object
     * @param valueBinder
     * @return The name (e.g. prim_103), this can be used to associate user requests with the associator.
     * @throws com.callazo.green.web.coreaccess.PrimitiveAssociator.DuplicateId
     */
    public SingleValuedAssociation register(String id, String expression, ValueBinder valueBinder) throws
            CoreExpressionException, DuplicateId, NotAccessible,SkipExpression {
        return register(id, expression, valueBinder, false);
    }

    /**
     * This binds a new expression based on where the associator is, it binds to a set definition.
     * assign a name and bind it from the main bind point.
     * This method uses defaults to generate an id name and set other defaults in this object.
     *
     * @param expression path to a core object
     * @param valueBinder
     * @return the set definition association
     * @throws com.callazo.green.web.coreaccess.PrimitiveAssociator.NotAccessible
     */
    public SetDefinitionAssociation registerSetDefinition(String expression, SetDefinitionValueBinder valueBinder,
                                                          String setdefid) throws CoreExpressionException, NotAccessible {
        SetDefinitionAssociation assoc = null;

        /*
          Support registering set definitions with NoCoreNodeValueBinder as long as they
          implement NoCoreNodeSetDefinitionValueBinder
        */
        if (valueBinder instanceof NoCoreNodeSetDefinitionValueBinder) {
            // Core-less set definitions are keyed by the raw expression and reuse any existing
            // entry regardless of setdefid.
            assoc = (SetDefinitionAssociation) associations.getByExpression(expression);
            if (assoc == null) {
                assoc = new SingleValuedSetDefinitionAssociation(setdefid, expression, valueBinder);
                addAssociation((Association) assoc);
            }
        } else {

            CoreNode.ExpInfo expInfo;
            try {
                // Evaluated against the base node directly, without the path preprocessor.
                expInfo = where.evalToExpInfo(expression);
            } catch (CoreExpressionException ex) {
                ex.addInfo("Trying to register setdef expression  \"" + expression.toString() + "\" ");
                throw (ex);
            }
            assoc = registerSetDefinition(expInfo.node, valueBinder, setdefid);

        }
        return assoc;
    }

    /**
     * This binds a new expression based on where the associator is, it binds to a set definition.
     * assign a name and bind it from the main bind point.
     * This method uses defaults to generate an id name and set other defaults in this object.
     *
     * @param defNode      The node to create the set definition on
     * @param valueBinder The value binder to use with this set definition
     * @param setdefid
     * @return the set definition association
     */
    public SetDefinitionAssociation registerSetDefinition(CoreNode defNode,
                                                          SetDefinitionValueBinder valueBinder,
                                                          String setdefid) {
        // A null binder falls back to a new SetDefValueBinder.
        if (valueBinder == null)
            valueBinder = new SetDefValueBinder();

        // The key combines node and binder, so the same node can hold several set definitions with
        // different binders.
        String expression = CoreSetDefinitionAssociation.makeExpressionKey(defNode, valueBinder);
        SetDefinitionAssociation assoc = (SetDefinitionAssociation) associations.getByExpression(expression);

        // An existing entry is returned even when setdefid differs from its id.
        if (assoc != null)
            return assoc;

        String id;
        // A caller-supplied setdefid is used without a duplicate check, unlike register.
        if (setdefid == null)
            id = getNextPrimitiveId();
        else
            id = setdefid;

        CoreNode.ExpInfo tempExp = new BaseNode.BaseExpInfo();
        tempExp.node = defNode;
        tempExp.exp = expression;
        assoc = new CoreSetDefinitionAssociation(id, tempExp, valueBinder);
        addAssociation((Association) assoc);

        if (trace.verbose)
            trace.info("Expression \"" + tempExp.exp + "\" registered as \"" + id + "\"");

        return assoc;
    }


    public CjxAssociation registerCjx(PrimitiveAssociator primBinder,
                                      String id,
                                      ValueBinder valueBinder)
            throws DuplicateId {
        CjxAssociation assoc = null;

        // A given id must be unused or DuplicateId is thrown; null gets a generated id.
        id = assignIdForThisAssociation(id);

        assoc = new CjxAssociation(id, valueBinder);

        if (valueBinder instanceof NoCoreNodeValueBinder) {
            ((NoCoreNodeValueBinder) valueBinder).setupAssociation(assoc);
        }
        addAssociation(assoc);

        return assoc;
    }

    /**
     * Removes the association registered with the given id.
     *
     * @param id
     */
    public void unregisterId(String id) {
        // The association is fetched before removal; an unknown id passes null to
        // removeAssociation.
        removeAssociation(associations.getById(id));
    }

    /**
     * Remove registration for expression
     *
     * @param expression
     */
    public void unregisterExpression(String expression) {
        try {
            CoreNode.ExpInfo exp = where.evalToExpInfo(expression);
            // Any failure, including an expression that does not evaluate, is silently ignored.
            removeAssociation(associations.getByExpression(PrimitiveAssociation.makeExpressionKey(exp)));
        } catch (Exception e) {/*no-op */}
    }

    /**
     * Re-bind an expression to an existing primitive id.  The new
     * association maintains the valuebinder from the existing association.
     * This can be useful with expressions that are not specific to a
     * single node (such as a dataset).
     *
     * @param id
     * @param expression
     * @return the re-binded associaton
     */
    public Association reRegister(String id, String expression) throws CoreExpressionException, NotAccessible, IdNotFound,SkipExpression {
        Association regprim = null;
        // Holding the table lock keeps the id free between unregister and register, so the
        // re-register cannot collide with another registration.
        synchronized (associations) {
            Association assoc = getAssociationById(id);
            if (assoc == null)
                throw new IdNotFound("id \"" + id + "\" does not exist unable to reRegister");
            unregisterId(id);
            try {
                // Only PrimitiveAssociation goes back through register; every other type is
                // assumed to be a set definition and cast accordingly.
                if (assoc instanceof PrimitiveAssociation) {
                    regprim = register(id, expression, assoc.getValueBinder());
                } else {
                    regprim = (Association) registerSetDefinition(expression,
                            ((SetDefinitionAssociation) assoc).getSetDefinitionValueBinder(), id);
                }
            } catch (DuplicateId diex) {
                // should never happen...
                throw new IdNotFound("Id failed to be unregistered before reregistering it");
            }
            if (trace.verbose)
                trace.info("Expression \"" + expression + "\" reRegistered as \"" + id + "\"");
        }
        return regprim;
    }

    /**
     * Return the UI type of the CoreNode targeted by the given ExpInfo.
     *
     * @param expInfo - the ExpInfo to examine
     * @return the UI type of the Core Object.
     */
    public static int getExpNodeType(CoreNode.ExpInfo expInfo) {
        // A missing attribute or VALUE means the node's own type; any other attribute reports its
        // UI type.
        if (expInfo.attribute == null || expInfo.attribute == CoreNode.VALUE)
            return expInfo.node.getNodeType();
        else
            return expInfo.attribute.getUiType();
    }

    /**
     * This saves a reference to the value binder in this associator.
     * This value binder will be used if no other value binder is given or found
     * when registering.
     *
     * @param newValBinder
     */
    public void setDefaultValueBinder(ValueBinder newValBinder) {
        defaultValBinder = newValBinder;
    }

    /**
     * Returns the default value binder, a PrimitiveValueBinder unless
     * setDefaultValueBinder was called
     *
     * @return -- the current default value binder
     */
    public ValueBinder getDefaultValueBinder() {
        return defaultValBinder;
    }

    /**
     * This evaluates a service location expression and returns the CoreNode representing the
     * expression. This is useful if one wants to use the CoreNode in addition to the
     * value.
     *
     * @param expression      - a service location expression
     * @return A CoreNode of an error is thrown.
     * @throws com.callazo.green.core.data.CoreExpressionException If an error occured when evaluating the expression.
     */
    public CoreNode getNode(String expression) throws CoreExpressionException {
        CoreNode.ExpInfo expInfo;
        try {
            expInfo = where.evalToExpInfo(expression);
        } catch (CoreExpressionException ex) {
            ex.addInfo("Trying to locate expression  \"" + expression + "\" ");
            throw (ex);
        }
        return expInfo.node;
    }

    /**
     * Return the CoreNode corresponding to the given id.If the id has not been registered, IdNotFound will be thrown.
     *
     * @param id -- a registered binding id, from register, bind etc.
     * @return the Core Object bound to the given name.
     * @throws com.callazo.green.web.coreaccess.PrimitiveAssociator.IdNotFound The given id is not bound.
     */
    public CoreNode getNodeById(String id) throws IdNotFound {
        Association assoc = getAssociationById(id);
        if (assoc == null)
            throw new IdNotFound("Prim Id " + id + " not registered");
        else
            return ((CoreAssociation) assoc).getNode();
    }

    public boolean hasAssociation(String id){
        return getAssociationById(id) != null;
    }

    /**
     * return the Association object for the named related to the given id. This returns null if not associated..
     *
     * @param id -- a registered binding id, from register, bind etc.
     * @return the Association object of the named binding, null if not bound.
     */
    public Association getAssociationById(String id) {
        return associations.getById(id);
    }

    /**
     * This returns the association that is registered to the given expression,
     * or null if the expression is not registered.
     *
     * @param expression
     * @return the Association object of the given expression
     */
    public SingleValuedAssociation getAssociationByExpression(String expression) {
        try {
            final PathPreProcessor.SimplifiedPath simplified = simplifyPath(expression);
            // First try the evaluated key; if evaluation fails, fall back to the raw expression
            // key used for core-less and alternate-location bindings.
            CoreNode.ExpInfo exp = simplified.getBaseNode().evalToExpInfo(simplified.getExpression());
            return (PrimitiveAssociation) associations.getByExpression(PrimitiveAssociation.makeExpressionKey(exp));
        } catch (CoreExpressionException e) {/*no-op */}
        SingleValuedAssociation assoc = (SingleValuedAssociation) associations.getByExpression(expression);
        return assoc;

    }

    /**
     * Return true only if the expressions value is equal to the expected value.
     *
     * @param expression
     * @param value
     * @return true only if the expression equals the given expValue
     */
    public boolean expressionEquals(String expression, String value) {
        PrimitiveAssociation assoc;
        String assocValue;

        try {
            assoc = (PrimitiveAssociation) getAssociationByExpression(expression);

            // An unregistered expression is read through a temporary association that is never
            // added to the table.
            if (assoc == null)
                assoc = new PrimitiveAssociation(null, where.evalToExpInfo(expression), defaultValBinder);

            assocValue = assoc.getLatestValue();

            // A null value never equals, even when value is null; any error also yields false.
            if (assocValue != null && assocValue.equals(value))
                return true;

        } catch (Exception e) {
            trace.error("Error in expressionEquals", e);
        }

        return false;
    }

    public String getExpressionValue(String expression, String defaultVal) {

        PrimitiveAssociation assoc;
        String assocValue;
        String retValue;

        try {
            assoc = (PrimitiveAssociation) getAssociationByExpression(expression);

            if (assoc == null)
                assoc = new PrimitiveAssociation(null, where.evalToExpInfo(expression), defaultValBinder);

            assocValue = assoc.getLatestValue();

            // A null read and any error both return defaultVal.
            if (assocValue == null)
                retValue = defaultVal;
            else
                retValue = assocValue;

        } catch (Exception e) {
            if (trace.general)
                trace.error("Error in expressionValue", e);
            retValue = defaultVal;
        }

        return retValue;

    }

    public Enumeration getAssociations() {
        return associations.elements();
    }

    /**
     * Validate the given expression and return true if the expression has been registered to a binding.
     *
     * @param exp
     * @return if the expression has been registered.
     */
    public boolean isRegisteredExpression(String exp) {
        SingleValuedAssociation assoc = getAssociationByExpression(exp);
        return assoc != null;
    }

    /**
     * Validate the given id and return true if the id has been registered to a binding.
     *
     * @param id
     * @return true only if the id is a valid binding
     */
    public boolean isRegisteredId(String id) {
        Association assoc = getAssociationById(id);
        return assoc != null;
    }

    /**
     * Given an expr this retrieves the primitive id associated with the given expression.
     * If the expr is not bound to an id, "" is returned.
     *
     * @param expr
     * @return the primitive id associated with the expr, or "" if no association exists.
     */
    public String getRegisteredId(String expr) {
        SingleValuedAssociation assoc = getAssociationByExpression(expr);
        String id;

        if (assoc == null)
            id = "";
        else
            id = assoc.getId();

        return id;
    }

    public String getRegisteredSetDefId(String expression) {
        try {
            final PathPreProcessor.SimplifiedPath simplified = simplifyPath(expression);
            CoreSetDefinitionAssociation singleAssoc = null;
            String myExpr = null;
            // Both sides are compared as resolved node paths, so different expressions naming the
            // same node match.
            expression = simplified.getBaseNode().evalToNode(simplified.getExpression()).getPath();
            // Loop through all associations
            for (Enumeration assocEnumeration = associations.elements(); assocEnumeration.hasMoreElements(); ) {
                Object association = assocEnumeration.nextElement();
                // check if it is a set definition
                if (association instanceof SetDefinitionAssociation) {
                    // check if it is a core set definition
                    // if so cast to a core set definition
                    if (association instanceof CoreSetDefinitionAssociation)
                        singleAssoc = (CoreSetDefinitionAssociation) association;
                    else
                        continue;
                    // check if it is the right association
                    // once it is found get the id and return it
                    if (singleAssoc != null) {
                        myExpr = singleAssoc.getNode().getPath();
                        if (expression.equals(myExpr)) {
                            return singleAssoc.getId();
                        }
                    }
                }
            }
        } catch (CoreExpressionException e) {
            //no-op
        }
        // Empty string, not null, when no core set definition matches or the expression fails.
        return "";
    }

    /**
     * Return a unique instance of a primitive name that has not yet been assigned.
     *
     * @return a String in the form primBaseName + primIdNum, for example "prim_101"
     */
    public String getNextPrimitiveId() {
        // Pre-increment: each call consumes a number, even if the id is never used; ids are unique
        // only within this associator.
        return primBaseName + (++primIdNum);
    }

    /**
     * For this default implementation we will use the isLoggingEnabled
     * to determine whether the variable requires a change reason.
     *
     * @see ContentSubmitManager
     */
    public boolean requiresChangeReason(String primId) {
        Association assoc = getAssociationById(primId);
        if (assoc instanceof PrimitiveAssociation) {
            CoreNode node = ((PrimitiveAssociation) assoc).getNode();
            // A change reason is required only if the node asks for one and audit logging is
            // enabled.
            return node.getRequiresChangeReason() && isLoggingEnabled();
        } else if (assoc instanceof SingleValuedAssociation) {
            // Table binders depend on logging being enabled; HOA binders decide on their own
            // regardless of logging.
            if (assoc.getValueBinder() instanceof CcnTableValueBinder && isLoggingEnabled())
                return ((CcnTableValueBinder) assoc.getValueBinder()).requiresChangeReason();
            else if (assoc.getValueBinder() instanceof HoaValueBinder)
                return ((HoaValueBinder) assoc.getValueBinder()).requiresChangeReason();
        }
        return false;
    }

    /**
     * This sets the value into the page.
     *
     * @param primId     a key value that refers to the given value
     * @param value  a value to set into the expression
     */
    public void setValue(String primId, String value) {
        // A single NUL character from the page stands for null, so "\0" clears the value rather
        // than storing the character.
        if (value != null && (value.length() == 1) && (NULLCHAR == value.charAt(0))) {
            if (trace.verbose)
                trace.info("The value recieved for " + primId + " is the null character, changing to \"null\".");
            value = null;
        }



        Association assoc = getAssociationById(primId);

        try {
            // An unknown id is ignored, and traced only in verbose mode.
            if (assoc == null) {
                if (trace.verbose)
                    trace.error("Cannot find association for primID \"" + primId + "\"");
            } else
                assoc.setValue(value);

        } catch (CJDataValueException dvex) {
            // Only core-less single-valued bindings notify the user; other value errors are only
            // traced.
            if (assoc instanceof SingleValuedAssociation && assoc.getValueBinder() instanceof NoCoreNodeValueBinder)
                cs.getUserSession().notifyUserOfError(3000, "Cannot set value for " + primId + "\"");
            trace.error("Cannot set value for " + primId + "\"", dvex);
        }
    }

    /**
     * @param primId primid of the incoming field change
     * @return "false" if the change should not be accepted, "true" if the change can be accepted
     */
    public boolean isFieldValueReadyForChange(String primId) {
        Association assoc = getAssociationById(primId);

        if (assoc == null) {
            if (trace.verbose)
                trace.error("Cannot find association for primID \"" + primId + "\" for pre-processing field check");
        } else {
            if (assoc.getValueBinder() instanceof FieldBinder) {
                if (assoc instanceof CoreAssociation)
                    return ((FieldBinder) assoc.getValueBinder()).isFieldValueReadyForChange((CoreAssociation) assoc);
            }
        }
        // Anything without a FieldBinder on a core association, including an unknown id, is
        // accepted.
        return true;
    }

    /**
     * This validates the value for the binding and returns the results to the caller.
     *
     * @param primId     a key value that refers to the given value
     * @param value  a value to set into the expression
     * @return the validation details, or null if no association exists for primId.
     */
    public ValidationDetails validate(String primId, String value) {
        // Same NUL-to-null rule as setValue, so validation sees what would be stored.
        if (value != null && (value.length() == 1) && (NULLCHAR == value.charAt(0)))
            value = null;

        Association assoc = getAssociationById(primId);

        ValidationDetails retVal;

        if (assoc == null) {
            if (trace.verbose)
                trace.error("Cannot find association for primID \"" + primId + "\" for validation");
            retVal = null;
        } else
            retVal = assoc.validate(value);
        return retVal;
    }

    // List of PrecommitProcessor
    List precommitProcessors = new ArrayList();

    public void addPrecommitProcessor(PrecommitProcessor processor) {
        precommitProcessors.add(processor);
    }

    private void runPrecommitProcessors(CoreDataSession cs) {

        Iterator iterator = precommitProcessors.iterator();
        while (iterator.hasNext()) {
            PrecommitProcessor processor = (PrecommitProcessor) iterator.next();
            processor.process(cs);
        }

    }

    // List of PostcommitProcessor
    List postcommitProcessors = new ArrayList();

    public void addPostcommitProcessor(PostcommitProcessor processor) {
        postcommitProcessors.add(processor);
    }

    private void runPostcommitProcessors(CoreDataSession cs) {

        Iterator iterator = postcommitProcessors.iterator();
        while (iterator.hasNext()) {
            PostcommitProcessor processor = (PostcommitProcessor) iterator.next();
            processor.process(cs);
        }

    }


    /**
     * Commit the current transaction.
     *
     */
    public void commit() {
        try {

            // Order matters: precommit processors run first, then the extra session, then the core
            // session, then deferred aspects, then postcommit processors.
            runPrecommitProcessors(cs);

            if (getExtraDataSession() != null)
                getExtraDataSession().commit(this);

            cs.commit();
            cachedAspectManager.commit();
            runPostcommitProcessors(cs);
        } catch (Exception e) {
            trace.error("An unknown error occured while trying to commit changes: ", e);
            CJProduct.logFault("PrimitiveAssociateor.commit failed", e);
        }
    }

    public void close() {

        if (trace.detail)
            trace.info("PrimitiveAssociator CLOSE");

        // cs is set to null afterwards, so isHealthy returns false and later calls that use cs
        // fail.
        if (cs != null) {
            cs.close();
        }
        cs = null;

        cachedAspectManager.close();
        associations.clear();

        Set beans = beanValueBinders.entrySet();
        Iterator beanIterator = beans.iterator();
        while (beanIterator.hasNext()) {
            Object bean = ((Map.Entry) beanIterator.next()).getValue();
            // Beans scoped to the user session outlive this associator and are not closed here.
            if (bean instanceof Closeable && !(bean instanceof UserSessionScoped))
                ((Closeable) bean).close();
        }
        beanValueBinders.clear();

    }

    /**
     * Return the CoreNode that is the current 'where' base node of the associator.
     * This is the NODE that is used as a base location path for all expressions
     * registered, checked, or unbound.
     *
     * @return the CoreNode object that is the 'home' CoreNode of this associator
     */
    public CoreNode getNode() {
        return where;
    }

    /**
     * This method returns the CoreDataSession that is wrapped by this associator.
     *
     * @return the CoreDataSession wrapped by this associator
     */
    public CoreDataSession getCoreDataSession() {
        return cs;
    }

    /**
     * This returns true if the CoreDataSession the associator is bound to
     * is equal to the given test Session, and the session is in a healthy state.
     *
     * @param expectedSession
     * @return true if the CoreDataSession the associator is bound to
     * is equal to the given test Session, and the session is in a healthy state.
     * @see com.callazo.green.core.data.DataSession#isHealthy()
     */
    public boolean isHealthy(CoreDataSession expectedSession) {

        // A closed associator is never healthy.
        if (cs == null)
            return false;

        // check if the session is not healthy
        //  or not the same session passed in)
        if (cs != expectedSession && expectedSession != null) {
            if (trace.general)
                trace.error("PrimitiveAssociator check health of wrong session: binder session=" + cs + " test=" + expectedSession);
            return false;
        }

        return cs.isHealthy();
    }

    public boolean isHealthy() {
        if (cs == null)
            return false;

        return cs.isHealthy();
    }

    /**
     * This creates a new AuditLog with the given comment and reason.
     *
     * @param user the session to use as msg origin
     * @param auditString a comment used as the audit comment.
     * @param auditReason the reason for the change
     */
    public void createAuditLog(UserSession user, String auditString, String auditReason) {
        AuditLog auditlog = AuditLog.beginTransaction(user.getOperator(), where, auditString, auditReason);
        cs.setAuditLog(auditlog);
    }


    public void createAuditLogEntry(UserSession user, String auditString, List<String> details, String reason) {
        // A null reason selects the overload without a reason.
        if (reason != null)
            com.callazo.green.core.data.AuditLog.logCommentWithDetails(user.getOperator(), where, auditString, details, reason);
        else
            com.callazo.green.core.data.AuditLog.logCommentWithDetails(user.getOperator(), where, auditString, details);
    }


    public void createAuditLog(UserSession user, String auditString) {
        // The reason is the empty string, not null.
        createAuditLog(user, auditString,"");
    }

    public void setAuditEnabled(boolean fEnabled) {
        cs.setAuditEnabled(fEnabled);
    }

    public String toString() {
        return associations.toString();
    }

    /**
     * Determine whether audit logging is enabled in the data configuration tree.
     *
     * @return true if audit logging is enabled, false otherwise.
     */
    public boolean isLoggingEnabled() {
        boolean loggingEnabled = false;
        try {
            // Logging counts as enabled if either the file or the database setting is exactly
            // "true"; an evaluation failure means disabled.
            loggingEnabled = ("true".equals(where.evalToNode("/trees/config/system/auditlogging/auditlogfile/logenable").getValueString())
                    || "true".equals(where.evalToNode("/trees/config/system/auditlogging/auditlogdb/logenable").getValueString()));
        } catch (CoreExpressionException e) { /*no-op*/ }

        return loggingEnabled;
    }

    /**
     * This sets an extra data session that is committed before the core data session on commit.
     *
     */
    public void setExtraDataSession(DataSession dataSession) {
        extraDataSession = dataSession;
    }

    protected DataSession getExtraDataSession() {        return extraDataSession;    }
}
