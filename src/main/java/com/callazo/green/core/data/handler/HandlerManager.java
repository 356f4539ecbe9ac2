package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.UnknownKeyException;
import com.callazo.green.core.event.IgnoreEventsPostWriteHandler;
import com.callazo.green.core.services.ScCertificateExpirationAlarmService;
import com.callazo.green.core.services.TimeSyncService;

import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Keeps track of fields which require pre- or post-write actions.  This class is responsible
 * for mapping attribute values to classes which will execute the actions.
 * <br><br>
 * The handler key may be followed in the attribute value by an argument, separated by a space.
 * This allows for a single general purpose handler to be associated with multiple fields.
 * The handler can then use the argument to determine the action to perform.  Multiple
 * post-write handlers are separated by commas, for example:
 * <br><br>
 * <code>SayMessage hello,SayMessage goodbye</code>
 * <br><br>
 * This mapping would be enabled by calling:
 * <br><br>
 * <code>
 * addHandler("SayMessage", SayMessage.class);
 * </code>
 */
public class HandlerManager {
    private static final CJTrace trace = new CJTrace(HandlerManager.class);
    /**
     * Built lazily on first use by addHandler or getHandlerFromKey; a TreeMap, so key lookup is
     * exact and case-sensitive.
     */
    private static Map<String, HandlerContainer> handlerMap;

    private static void initKeyMap() {
        handlerMap = new TreeMap<>();

        // Keys here are the first word of a handler attribute value; several keys may share one
        // class, which then tells them apart by the key it is passed.
        handlerMap.put("syncdisplayname", new HandlerContainer(FieldSourceDisplayName.class));
        handlerMap.put("synccalculationresolution", new HandlerContainer(DisplayResolutionPostWriteHandler.class));
        handlerMap.put("syncunits", new HandlerContainer(UnitsPostWriteHandler.class));
        handlerMap.put("state", new HandlerContainer(StateValuePostWriteHandler.class));
        // password, dbpassword and hspassword are synonyms
        handlerMap.put("password", new HandlerContainer(PasswordValuePostWriteHandler.class));
        handlerMap.put("dbpassword", new HandlerContainer(PasswordValuePostWriteHandler.class));
        handlerMap.put("hspassword", new HandlerContainer(PasswordValuePostWriteHandler.class));
        handlerMap.put("device_password", new HandlerContainer(DevicePasswordValuePostWriteHandler.class)); // device password
        handlerMap.put("historian_enable", new HandlerContainer(HistorianEnablePostWriteHandler.class)); // TrendLog event handler
        handlerMap.put("cleanup", new HandlerContainer(DeleteDataPostWriteHandler.class));
        handlerMap.put("exec6_objid", new HandlerContainer(ChangeDeviceIdPostWriteHandler.class));
        handlerMap.put("auditlog", new HandlerContainer(AuditLog.AuditLogPostWriterHandler.class));  // handle audit log writes
        handlerMap.put("handle_lock", new HandlerContainer(ChangeWireLockAttributePostWriteHandler.class));  // check for lock state change
        handlerMap.put("trend_enable", new HandlerContainer(TrendLogEnablePostWriteHandler.class));  // turn trend log entries on and off
        handlerMap.put("trend_g5", new HandlerContainer(TrendLogGen5EnablePostWriteHandler.class));
        handlerMap.put("netout_cov", new HandlerContainer(NetOutCOVEnablePostWriteHandler.class)); // COV events on and off
        handlerMap.put("timesync_time_change", new HandlerContainer(TimeSyncService.TimeSyncTimeChangeHandler.class));
        handlerMap.put("sccerts_exp", new HandlerContainer(ScCertificateExpirationAlarmService.ScCertExpirationTimeChangeHandler.class));
        handlerMap.put("remote_file_management_enable", new HandlerContainer(RemoteFileManagementEnablePostWriteHandler.class));
        handlerMap.put("passwordPolicy", new HandlerContainer(PasswordPolicyPostWriteHandler.class));
        handlerMap.put("eventparameterchange", new HandlerContainer(EventParameterChangePostWriteHandler.class));
        handlerMap.put("nav_timeout", new HandlerContainer(NavigationTimeoutPostWriteHandler.class));
        // Both timeout keys share one handler class but get separate containers, so each key gets
        // its own instance.
        handlerMap.put("oper_timeout", new HandlerContainer(NavigationTimeoutPostWriteHandler.class));
        handlerMap.put("ignore_events", new HandlerContainer(IgnoreEventsPostWriteHandler.class));
        handlerMap.put("checkout", new HandlerContainer(CheckoutPostWriteHandler.class));
        handlerMap.put("alarmpopup", new HandlerContainer(AlarmPopupPostWriteHandler.class));
        handlerMap.put("setpoint_adjust", new HandlerContainer(SetpointAdjustPostWriteHandler.class));
        handlerMap.put("ccn_point_value", new HandlerContainer(CcnPointValuePostWriteHandler.class));
        handlerMap.put("device_alias_change", new HandlerContainer(DeviceAliasPostWriteHandler.class));
        handlerMap.put("state-enable", new HandlerContainer(StateEnablePostWriteHandler.class));
        handlerMap.put("min_max", new HandlerContainer(MinMaxPostWriteHandler.class));

        // CS
        handlerMap.put("display_resolution", new HandlerContainer(CSDisplayResolutionPostWriteHandler.class));

        // Modeled network device support
        handlerMap.put("modeled_locked_info", new HandlerContainer(ModeledSupportPostWriteHandler.class));  // controls visibility of locked properties
        // Same class as modeled_locked_info; the handler branches on which key fired.
        handlerMap.put("schedule_addon_support", new HandlerContainer(ModeledSupportPostWriteHandler.class));  // controls visibility of schedule properties

        handlerMap.put("auto_network", new HandlerContainer(AutoNetworkPostWriteHandler.class));

        // pre-delete and tree-change handlers
        handlerMap.put("sourceassign", new HandlerContainer(SourceAssignPreDeleteHandler.class));
        handlerMap.put("sitereferences", new HandlerContainer(SiteReferencesPreDeleteHandler.class));
        handlerMap.put("router", new HandlerContainer(DeviceRouterPreDeleteHandler.class));
        handlerMap.put("role", new HandlerContainer(RolePreDeleteHandler.class));
        handlerMap.put("oper", new HandlerContainer(OperatorPreDeleteHandler.class));
        handlerMap.put("opergroup", new HandlerContainer(OperGroupPreDeleteHandler.class));
        handlerMap.put("clear_cache", new HandlerContainer(OperatorCacheTreeChangeHandler.class));
        handlerMap.put("integrator", new HandlerContainer(DeviceRouterPreDeleteHandler.class)); // integrator node deletion
        handlerMap.put("network", new HandlerContainer(NetworkPreDeleteHandler.class));

    }


    /**
     * Add the specified handler class to the map of handlers.
     *
     * @param handlerName the key
     * @param handlerClass the class to handle the key
     */
    public static void addHandler(String handlerName, Class handlerClass) {
        // Initialising first keeps a handler added early from being lost when the built-in map is
        // created.
        if (handlerMap == null)
            initKeyMap();

        // An existing key is replaced, and its container is new, so any earlier cached instance is
        // dropped.
        handlerMap.put(handlerName, new HandlerContainer(handlerClass));
    }

    /**
     * This method is to be used strictly for adding handlers from test code.
     * If a handler is already registered for the key, it is left in place.
     *
     * @param testHandlerName the key
     * @param testHandlerClass the class to handle the key
     */
    protected static void addZTestHandler(String testHandlerName, Class testHandlerClass) {
        // Only register the handler when the key is not already known
        try {
            // Assumes handlerMap is already built; getHandlerFromKey builds it if needed, and also
            // instantiates a found handler.
            getHandlerFromKey(testHandlerName);
        } catch (UnknownKeyException e) {
            // Only reached for unknown keys, so a registered handler is never overwritten by test
            // code.
            handlerMap.put(testHandlerName, new HandlerContainer(testHandlerClass));
        }
    }

    private static String extractKeyFromAttributeValue(String attrValue) {
        // Only the first space splits key from argument, so "SayMessage hello world" gives key
        // "SayMessage" and argument "hello world".
        int index = attrValue.indexOf(' ');
        if (index == -1)
            return attrValue;

        return attrValue.substring(0, index);
    }

    private static String extractArgFromAttributeValue(String attrValue) {
        int index = attrValue.indexOf(' ');
        // With no space there is no argument, and handlers receive null.
        if (index == -1)
            return null;

        return attrValue.substring(index + 1);
    }

    /**
     * Call any associated post-write handlers for the given field.
     * <p/>
     * If any post-write handlers have been defined for the specified field,
     * these handlers will be executed by calling this function.
     *
     * @param node          node that has changed value
     * @param nodeAttribute the attribute that is being modified
     * @param oldValue      attribute's old value
     */
    public static void firePostWriteHandler(CoreNode node, NodeAttribute nodeAttribute, String oldValue) {
        // The handler attribute may list several comma-separated handlers
        NodeAttribute handlerAttribute = NodeAttribute.findHandlerForAttribute(nodeAttribute, 0);
        // No handler is defined for this attribute, so the write needs no follow-up.
        if (handlerAttribute == null)
            return;

        String attrValue = node.getAttribute(handlerAttribute);
        if (attrValue != null) {
            // Each comma-separated entry runs in turn; "SayMessage hello,SayMessage goodbye" calls
            // the same handler twice with arguments "hello" and "goodbye".
            StringTokenizer handlerList = new StringTokenizer(attrValue, ",");
            while (handlerList.hasMoreTokens()) {
                // Trimming allows spaces after commas; only leading and trailing spaces are
                // removed, not those between key and argument.
                attrValue = handlerList.nextToken().trim();
                // Each entry has its own try, so one failing or unknown handler does not stop the
                // others in the list.
                try {
                    String key = extractKeyFromAttributeValue(attrValue);
                    String arg = extractArgFromAttributeValue(attrValue);
                    PostWriteHandler handler;
                    try {
                        handler = (PostWriteHandler) getHandlerFromKey(key);
                    } catch (ClassCastException e) {
                        String msg = "Key (" + key + ") doesn't map to a PostWriteHandler: ";
                        if (trace.general)
                            trace.error(msg, e);
                        // A key bound to the wrong handler type is reported the same way as an
                        // unknown key.
                        throw new UnknownKeyException(msg + e);
                    }
                    handler.postWrite(key, node, nodeAttribute, oldValue, arg);
                } catch (UnknownKeyException e) {
                    String msg = "Cannot find handler for key \"" + attrValue + "\".  Reason: ";
                    if (trace.general)
                        trace.error(msg, e);
                    node.getSession().logError(0, msg + e.getMessage());
                } catch (Exception e) {
                    String msg = "Error executing handler for key \"" + attrValue + "\".  Reason: ";
                    CJProduct.logFault(msg, e);
                    node.getSession().logError(0, msg + e.getMessage());
                }
            }
        }
    }

    /**
     * Call any associated pre-delete handler for the given node.
     * The pre-delete attribute is obtained from the specified node.
     * If the pre-delete attribute is null, then nothing occurs.
     * Errors raised by the handler are logged to the session.
     *
     * @param node the node about to be deleted
     */
    public static void firePreDeleteHandler(CoreNode node) {
        // Unlike post-write, the pre-delete attribute names a single handler; commas are not split
        // here.
        String attrValue = node.getAttribute(CoreNode.PRE_DELETE);
        if (attrValue != null) {
            try {
                String key = extractKeyFromAttributeValue(attrValue);
                String arg = extractArgFromAttributeValue(attrValue);

                PreDeleteHandler handler;
                try {
                    handler = (PreDeleteHandler) getHandlerFromKey(key);
                } catch (ClassCastException e) {
                    String msg = "Key (" + key + ") doesn't map to a PreDeleteHandler: ";
                    if (trace.general)
                        trace.error(msg, e);
                    throw new UnknownKeyException(msg + e);
                }
                handler.preDelete(key, node, arg);
            } catch (UnknownKeyException e) {
                String msg = "Cannot find handler for key \"" + attrValue + "\".  Reason: ";
                if (trace.general)
                    trace.error(msg, e);
                node.getSession().logError(0, msg + e.getMessage());
            } catch (Exception e) {
                String msg = "Error executing handler for key \"" + attrValue + "\".  Reason: ";
                CJProduct.logFault(msg, e);
                node.getSession().logError(0, msg + e.getMessage());
            }
        }
    }

    /**
     * Call any associated tree-change handler for the given node.
     * If the tree-change attribute is null, then nothing occurs.
     * Errors raised by the handler are logged to the session.
     *
     * @param node the node added to, or about to be deleted from, the tree
     */
    public static void fireTreeChangeHandler(CoreNode node) {
        // A single handler, as for pre-delete; errors are logged, not thrown, so the tree change
        // still goes ahead.
        String attrValue = node.getAttribute(CoreNode.TREE_CHANGE_HANDLER);
        if (attrValue != null) {
            try {
                String key = extractKeyFromAttributeValue(attrValue);
                String arg = extractArgFromAttributeValue(attrValue);

                TreeChangeHandler handler;
                try {
                    handler = (TreeChangeHandler) getHandlerFromKey(key);
                } catch (ClassCastException e) {
                    String msg = "Key (" + key + ") doesn't map to a TreeChangeHandler: ";
                    if (trace.on)
                        trace.error(msg, e);
                    throw new UnknownKeyException(msg + e);
                }
                handler.handleChange(key, node, arg);
            } catch (UnknownKeyException e) {
                String msg = "Cannot find handler for key \"" + attrValue + "\".  Reason: ";
                if (trace.on)
                    trace.error(msg, e);
                node.getSession().logError(0, msg + e.getMessage());
            } catch (Exception e) {
                String msg = "Error executing handler for key \"" + attrValue + "\".  Reason: ";
                CJProduct.logFault(msg, e);
                node.getSession().logError(0, msg + e.getMessage());
            }
        }
    }

    private static Object getHandlerFromKey(String key) throws UnknownKeyException {
        if (handlerMap == null) // jic
            initKeyMap();

        HandlerContainer handlerContainer = handlerMap.get(key);
        if (handlerContainer == null)
            throw new UnknownKeyException("Cannot find handler for key: " + key);

        // Handlers are created on first use and then reused, so one instance serves every node and
        // key mapped to it; handlers must hold no per-call state.
        if (handlerContainer.handlerInstance() == null)
            instantiateHandlerClass(handlerContainer);

        return handlerContainer.handlerInstance();
    }

    private static void instantiateHandlerClass(HandlerContainer handlerContainer) {
        try {
            Class handlerClass = handlerContainer.handlerClass();
            // Needs a public no-argument constructor; failure becomes an unchecked exception,
            // which the fire methods catch and log.
            handlerContainer.setHandlerClass(handlerClass.newInstance());
        } catch (Exception e) {
            CJProduct.logFault("Cannot instantiate handler", e);
            throw new CJRuntimeException(e.getMessage());
        }
    }

    private static class HandlerContainer {
        private final Class handlerClass;
        private Object handlerInstance;

        public HandlerContainer(Class handlerClass) {
            this.handlerClass = handlerClass;
        }

        /**
         * Despite its name this stores the created instance, not a class.
         */
        public void setHandlerClass(Object handlerInstance) {
            this.handlerInstance = handlerInstance;
        }

        public Class handlerClass() {
            return handlerClass;
        }

        public Object handlerInstance() {
            return handlerInstance;
        }
    }
}
