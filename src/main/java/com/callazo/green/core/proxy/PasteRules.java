/*
 * Collects the rules that steer a paste of proxies into the system. General rules pick proxies
 * from a proxy handle by their runtime class. Special rules are plain flags that other code tests
 * with hasRule. The two apply methods add preset groups of both kinds. A separate map records
 * which proxies are paste roots and the parent node each one should go under.
 * getParentForTopLevelProxy resolves that parent in the target session.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PasteRules
{
    private static final CJTrace trace = new CJTrace(PasteRules.class);

    /**
     * Special rules select nothing themselves. Their only effect on this class is membership in
     * specialRules, which hasRule reports.
     */
    public static final SpecialRule AUTOBUILDER = new SpecialRule("AUTOBUILDER");
    public static final SpecialRule USE_LATEST_DRIVER = new SpecialRule("USE_LATEST_DRIVER");
    public static final SpecialRule IGNORE_NETWORK_UNIQUENESS = new SpecialRule("IGNORE_NETWORK_UNIQUENESS");
    public static final SpecialRule DONT_BUMP_PARSTAMP = new SpecialRule("DONT_BUMP_PARSTAMP");
    public static final SpecialRule ALWAYS_DOWNLOAD_VIEWS = new SpecialRule("ALWAYS_DOWNLOAD_VIEWS");
    public static final SpecialRule AOPEN_SYSTEM_IMPORT = new SpecialRule("AOPEN_SYSTEM_IMPORT");
    public static final SpecialRule PRESERVE_OBJECT_NAME = new SpecialRule("PRESERVE_OBJECT_NAME");
    public static final SpecialRule CHECK_DEVICE_COUNT_LIMIT = new SpecialRule("CHECK_DEVICE_COUNT_LIMIT");


    public static final SpecialRule CONNECTION_ADDIFNEW = new SpecialRule("CONNECTION_ADDIFNEW");
    public static final SpecialRule SCHEDCAT_ADDIFNEW = new SpecialRule("SCHEDCAT_ADDIFNEW");
    public static final SpecialRule SOURCETREE_ADDIFNEW = new SpecialRule("SOURCETREE_ADDIFNEW");
    public static final SpecialRule EVENTTEMPLATE_ADDIFNEW = new SpecialRule("EVENTTEMPLATE_ADDIFNEW");

    /**
     * Each of these matches proxies whose runtime class is the given class or a subtype of it,
     * through ClassTypeGeneralRule.select.
     */
    public static final GeneralRule ROLES = new ClassTypeGeneralRule(ProxyRoles.class);
    public static final GeneralRule OPERATORS = new ClassTypeGeneralRule(ProxyOperator.class);
    public static final GeneralRule OPERATOR_GROUPS = new ClassTypeGeneralRule(ProxyOperatorGroup.class);
    public static final GeneralRule EVENT_TEMPLATES = new ClassTypeGeneralRule(ProxyEventTemplate.class);
    public static final GeneralRule EVENT_CATEGORIES = new ClassTypeGeneralRule(ProxyEventCategory.class);
    public static final GeneralRule UI_CATEGORIES = new ClassTypeGeneralRule(ProxyUICategory.class);
    public static final GeneralRule SCHEDULE_GROUPS = new ClassTypeGeneralRule(ProxyScheduleGroup.class);
    public static final GeneralRule SCHEDULE_GROUPS_DIR = new ClassTypeGeneralRule(ProxyScheduleGroupDir.class);
    public static final GeneralRule SCHEDULE_CATEGORIES = new ClassTypeGeneralRule(ProxyScheduleCategory.class);
    public static final GeneralRule SYSTEM_SETTINGS = new ClassTypeGeneralRule(ProxySystemSettings.class);
    /**
     * The one general rule built from a list of classes. A proxy counts if it is assignable to
     * either of the two classes.
     */
    public static final GeneralRule CONNECTIONS = new ClassTypesGeneralRule(new Class[]{ProxyConnection.class, ProxyModem.class});

    public static final GeneralRule REPORT_DEFINITIONS = new ClassTypeGeneralRule(ProxyReportDefinition.class);

    public static final GeneralRule SOURCE_TREES = new ClassTypeGeneralRule(ProxySourceTree.class);

    public static final GeneralRule HS_CONFIGURATION = new ClassTypeGeneralRule(ProxyHSEntry.class);

    /**
     * generalRules is a list, so rules run in the order they were added and a rule added twice
     * runs twice. specialRules is a set, so a repeated flag is kept once.
     */
    private List<GeneralRule> generalRules = new ArrayList<GeneralRule>();
    private Set<SpecialRule> specialRules = new HashSet<SpecialRule>();

    // Parent nodes of proxies which are paste roots.
    private Map<ProxyObject,CoreNode> topLevelProxies = new HashMap<ProxyObject,CoreNode>();


    /**
     * Adds two general rules (event categories and schedule categories) and six special flags. The
     * importer calls this in its constructor before it builds a paste context.
     */
    public void applyAOpenRules()
    {
        // This is used when this instance is being used to import an AOpen system.
        addRule(EVENT_CATEGORIES);
        addRule(CONNECTION_ADDIFNEW);
        addRule(SCHEDULE_CATEGORIES);
        addRule(SCHEDCAT_ADDIFNEW);
        addRule(SOURCETREE_ADDIFNEW);
        addRule(DONT_BUMP_PARSTAMP);
        addRule(AOPEN_SYSTEM_IMPORT);
        addRule(CHECK_DEVICE_COUNT_LIMIT);
    }

    /**
     * Adds fourteen general rules and two special flags. The order of the addRule calls for
     * general rules fixes the order in which selectIndependantProxies lists the matching proxies.
     */
    public void applyAutoBuilderRules()
    {
        addRule(AUTOBUILDER);
        addRule(SYSTEM_SETTINGS);
        addRule(HS_CONFIGURATION);
        addRule(EVENT_TEMPLATES);
        addRule(EVENT_CATEGORIES);
        addRule(UI_CATEGORIES);
        addRule(SCHEDULE_CATEGORIES);
        addRule(SCHEDULE_GROUPS_DIR);
        addRule(SCHEDULE_GROUPS);
        addRule(REPORT_DEFINITIONS);
        addRule(ROLES);
        addRule(OPERATORS);
        addRule(OPERATOR_GROUPS);
        addRule(SOURCE_TREES);
        addRule(CONNECTIONS);
        addRule(IGNORE_NETWORK_UNIQUENESS);
    }

    public void addRule(GeneralRule rule)
    {
        generalRules.add( rule );
    }

    public void addRule(SpecialRule rule)
    {
        specialRules.add( rule );
    }

    /**
     * Returns true only if the flag was added to this instance. Nothing removes flags once added.
     */
    public boolean hasRule( SpecialRule rule)
    {
        return specialRules.contains( rule );
    }
    
    /**
     * A later call for the same proxy replaces its parent. A null parent is stored as a real entry
     * and is later read as the session root.
     */
    public void addTopLevelProxy(ProxyObject proxy, CoreNode parent)
    {
        topLevelProxies.put(proxy, parent);
    }

    /**
     * Each rule appends to one shared list, so results are grouped by rule in rule order, and a
     * proxy matched by two rules appears twice. With no rules the list is empty. The handle must
     * be a ProxyHandleImpl, or the cast throws ClassCastException.
     */
    public List<ProxyObject> selectIndependantProxies( ProxyHandle handle )
    {
        // Each general rule adds the proxies it matches to the list.
        List<ProxyObject> results = new ArrayList<ProxyObject>();

        for (GeneralRule rule : generalRules)
            rule.select( (ProxyHandleImpl)handle, results );

        return results;
    }

    /**
     * A missing entry and a null parent both give null from get, so containsKey tells them apart.
     * A registered null parent returns the session root; an unregistered proxy returns null. A
     * stored parent is translated into this session's matching node, and a failed lookup returns
     * null after an optional trace.
     */
    CoreNode getParentForTopLevelProxy(ProxyObject proxy, CoreDataSession session)
    {
        CoreNode parent = topLevelProxies.get(proxy);
        if (parent == null)
        {
            return topLevelProxies.containsKey(proxy) ? session.getRoot() : null;
        }
        else
        {
            try
            {
                return session.getCorrespondingCoreNode(parent);
            }
            catch (CoreNotFoundException e)
            {
                if (trace.general)
                    trace.error("Error translating node to work session: ", e);
                return null;
            }
        }
    }
    public interface GeneralRule
    {
        void select( ProxyHandleImpl handle, List<ProxyObject> results );
    }

    public static class SpecialRule extends Constant
    {
        public SpecialRule( String stringForm )
        {
            super( stringForm );
        }
    }

    private static class ClassTypeGeneralRule implements GeneralRule
    {
        private Class proxyClass;

        public ClassTypeGeneralRule( Class proxyClass )
        {
            this.proxyClass = proxyClass;
        }

        /**
         * isAssignableFrom makes subclasses match as well, so a rule for a base class also picks
         * up proxies of derived classes.
         */
        public void select( ProxyHandleImpl handle, List<ProxyObject> results )
        {
            for (ProxyObject proxy : handle.proxies)
                if (proxyClass.isAssignableFrom(proxy.getClass()))
                    results.add( proxy );
        }
    }

    private static class ClassTypesGeneralRule implements GeneralRule
    {
        private List proxyClasses;

        public ClassTypesGeneralRule( Class[] proxyClasses )
        {
            this.proxyClasses = Arrays.asList(proxyClasses);
        }

        /**
         * Every listed class is tested for each proxy without stopping at the first match. A proxy
         * assignable to two of the classes is therefore appended once per matching class.
         */
        public void select( ProxyHandleImpl handle, List<ProxyObject> results )
        {
            for (ProxyObject proxy : handle.proxies)
            {
                Iterator it = proxyClasses.iterator();
                while (it.hasNext())
                {
                    Class proxyClass = (Class) it.next();
                    if (proxyClass.isAssignableFrom(proxy.getClass()))
                        results.add( proxy );
                }
            }
        }
    }
}
