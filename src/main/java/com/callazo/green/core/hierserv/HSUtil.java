/*
 * Static helpers for a hierarchical-server setup that lives in a node tree. They read and write an
 * enabled flag and an encrypted password under a settings path, and they find and cache the real
 * root node of the geographic tree. They also restructure that tree by inserting or removing an
 * area level, and read server entries and their addresses. The real root is cached as a path and a
 * dbid in static fields shared by getRealRoot, getRealRootDbid, pushGeoRootDown and
 * pullAreaToRoot, and a database-close listener resets both. Two TreeWalker subclasses do the
 * searches: one gathers server nodes, the other gathers real-root candidates for findRealRoots,
 * getRealRoot and checkRoot.
 */
package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJParameterException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.RefName;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.common.service.CJServiceStartupException;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseListener;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIllegalOperationException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.axis.AxisProperties;
import org.apache.axis.components.net.SecureSocketFactory;
import org.apache.axis.components.net.SocketFactoryFactory;

public class HSUtil
{
    public static String WEB_HSNAV_ACTION = "hsnav";
    /**
     * Base path of the settings nodes; the enabled and password values are its children.
     */
    private static String settingsPath = "/trees/config/system/hierarchical_servers";
    /**
     * Cached real-root location; null and 0 mean not yet resolved. Both are cleared when the
     * database closes and rewritten directly by the tree-restructuring methods.
     */
    private static String realRootPath = null;
    private static long realRootDbid = 0L;
    /**
     * Geographic tree root, used both as the start of the real-root search and as the fallback
     * real root.
     */
    private static final String DEFAULT_ROOT = "/trees/geographic";

    /**
     * Sets up the socket factory Axis uses for SSL connections.  CustomSocketFactory
     * is registered as the default SecureSocketFactory class, both as a system property
     * and through AxisProperties.setClassDefault.
     * <p>
     * SocketFactoryFactory keeps a cache of factory instances, and a factory found in
     * that cache would be used instead of ours.  The lookup below is done to invalidate
     * that cache first.
     */
    static
    {
        // Do the cache nuking
        SocketFactoryFactory.getFactory("oops", new Hashtable());

        // Tell the Axis system to actually use our own socket factory
        System.setProperty("org.apache.axis.components.net.SecureSocketFactory", "com.callazo.green.core.hierserv.CustomSocketFactory");
        AxisProperties.setClassDefault(SecureSocketFactory.class, "com.callazo.green.core.hierserv.CustomSocketFactory");

        // Drops the cached real root when the database closes, so the next lookup resolves it
        // again instead of using a path or dbid from the closed data.
        CoreDatabaseServer.addListener(
                new CoreDatabaseListener()
                {
                    public void databaseClose()
                    {
                        realRootPath = null;
                        realRootDbid = 0L;
                    }
                }
        );
    }

    private HSUtil()
    {
    }

    public static void setEnabled(final CoreDataSession ses, final boolean enable)
    {
        // The node is cast straight to CoreBooleanNode, so the settings node must be a boolean
        // node.
        CoreBooleanNode node = (CoreBooleanNode) ses.getExpectedNode(settingsPath + "/enabled");
        node.setValue(enable);
    }

    public static boolean isEnabled(final CoreDataSession ses)
    {
        try
        {
            // A data-value failure is logged and reported as disabled rather than thrown, so
            // isParentHS also answers false in that case.
            CoreBooleanNode node = (CoreBooleanNode) ses.getExpectedNode(settingsPath + "/enabled");
            return node.getValue();
        }
        catch (CJDataValueException e)
        {
            CJProduct.logFault("HSUtil fail to get \"enabled\" setting", e);
            return false;
        }
    }

    public static void setPassword(final CoreDataSession ses, final String pw)
    {
        // getPassword runs the stored value through AESdecrypt with the system key, so a value
        // written here must already be in that encrypted form to read back.
        CoreNode node = ses.getExpectedNode(settingsPath + "/password");
        node.setValueString(pw);
    }

    public static String getPassword(final CoreDataSession ses)
            throws CJDataValueException
    {
        CoreNode node = ses.getExpectedNode(settingsPath + "/password");
        String encodedPassword = node.getValueString();
        return PolicyUtils.AESdecrypt(encodedPassword, PolicyUtils.KeyType.SYSTEM);
    }

    /**
     * Resolves the real root in stages: the path is computed once by searching, then evaluated. If
     * evaluation fails, the cached dbid is tried, and after that the default root. Synchronized
     * because it reads and writes the shared static cache.
     */
    public synchronized static CoreNode getRealRoot(final CoreDataSession ses)
    {
        // try to find the real root by traversing all HS children
        if (realRootPath == null)
        {
            // The default is set before the search, so zero or several candidates, or a failed
            // search, still leave a usable path; for example two candidates keep
            // /trees/geographic. It also means the search runs only while the path is null.
            realRootPath = DEFAULT_ROOT;
            try
            {
                List realRoots = findRealRoots(ses);
                if (realRoots.size() == 1)
                {
                    CoreNode node = (CoreNode) realRoots.get(0);
                    realRootPath = node.getFullPath();
                }
            }
            catch (TreeWalkerException e)
            {
                CJProduct.logFault("Cannot determine real root", e);
            }
        }

        CoreNode node = null;
        try
        {
            // A cached path no longer matches once the node moves or is renamed; that case falls
            // through to the dbid lookup below.
            node = ses.getRoot().evalToNode(realRootPath);
        }
        catch (CoreExpressionException e)
        {
            if (realRootDbid != 0L)
            {
                try
                {
                    // The node was found by dbid, so the cached path is refreshed to where the
                    // node now lives.
                    node = ses.getNode(new Long(realRootDbid).longValue());
                    realRootPath = node.getFullPath();
                }
                catch (CoreNotFoundException e1)
                {
                    // The node no longer exists, so its dbid is forgotten and the default root is
                    // used below.
                    realRootDbid = 0L;
                }
            }
            if (node == null)
            {
                // trap this to change the realRootPath to default.
                realRootPath = DEFAULT_ROOT;
                node = ses.getExpectedNode(realRootPath);
            }
        }

        // The dbid of the first node returned is kept so that a later failure to evaluate the path
        // can still recover the node.
        if (realRootDbid == 0L)
        {
            realRootDbid = node.getDbid();
        }

        return node;
    }

    /**
     * Resolves through the root session only when no dbid is cached; otherwise it returns the
     * cached value without reading the database.
     */
    public synchronized static long getRealRootDbid()
    {
        if (realRootDbid == 0L)
        {
            CoreDataSession rootSess = CoreDataSession.getRootSession();
            CoreNode realRoot = getRealRoot(rootSess);
            realRootDbid = realRoot.getDbid();
        }

        return realRootDbid;
    }

    /**
     * Switches the geographic root's node type. Only 5 and 66 are accepted, but a value equal to
     * the current type returns early before that check, so it never throws.
     */
    public static void setGeoTreeNodeType(final CoreDataSession ses, final short newType)
    {
        CoreNode geoRoot = ses.getExpectedNode("/trees/geographic");
        if (newType == geoRoot.getNodeType())
            return;

        if (newType != 5 && newType != 66)
            throw new IllegalArgumentException("Can only set to TREE or HSTREE node type");

        geoRoot.setIntAttribute(CoreNode.NODE_TYPE, newType);
    }

    /**
     * Inserts a new transparent area directly under the geographic root and moves the root's
     * children into it. The cache is pointed at the new area, and the root's display names,
     * security and schedule attributes are moved down to it.
     */
    public static CoreNode pushGeoRootDown(final CoreDataSession ses)
            throws CoreIllegalOperationException
    {
        CoreNode geoRoot = ses.getExpectedNode(DEFAULT_ROOT);
        CoreNode areaClone = ses.getExpectedNode("/defs/core/new_area");
        List l = geoRoot.getChildren();

        // A clone of the new-area definition is placed under the root with a unique reference name
        // based on "area".
        CoreNode newArea = areaClone.clone(geoRoot, geoRoot.makeUniqueRefName("area"));
        // Caching the new area means getRealRoot returns it without searching again.
        realRootPath = newArea.getFullPath();
        realRootDbid = newArea.getDbid();

        moveChildren(l, newArea);
        copyAndClearAttributes(geoRoot, newArea);
        newArea.setBooleanAttribute(CoreNode.IS_TRANSPARENT, true);
        return newArea;
    }

    /**
     * Moves the display names and the security and schedule attributes from one
     * node to another, clearing them on the source node.
     */
    private static void copyAndClearAttributes(final CoreNode srcNode, final CoreNode destNode)
            throws CoreIllegalOperationException
    {
        // Display names are handled for every extension without a check, while security and
        // schedule move only when the source has them.
        copyAndClearDisplayNames(srcNode, destNode);
        try
        {
            if (srcNode.hasAttribute(CoreNode.HAS_SECURITY))
            {
                destNode.setAttribute(CoreNode.HAS_SECURITY, srcNode.getAttribute(CoreNode.HAS_SECURITY));
                srcNode.clearAttribute(CoreNode.HAS_SECURITY);
            }
            if (srcNode.hasAttribute(CoreNode.HAS_SCHEDULE))
            {
                destNode.setAttribute(CoreNode.HAS_SCHEDULE, srcNode.getAttribute(CoreNode.HAS_SCHEDULE));
                srcNode.clearAttribute(CoreNode.HAS_SCHEDULE);
            }
        }
        catch (CJDataValueException e)
        {
            // Data-value errors are rethrown as the operation exception this method declares.
            throw new CoreIllegalOperationException(e.getMessage(), e);
        }
    }

    /**
     * Puts a new area between a node and its parent: the area is cloned under the parent, then the
     * node is reparented into it with its own children. Only a node of type 9, or one in category
     * 2105344, is accepted. The real-root cache is not touched.
     */
    public static CoreNode insertAreaAbove(final CoreNode nodeToReparent)
            throws CJParameterException, CoreIllegalOperationException
    {
        if (nodeToReparent.getNodeType() != 9 && !nodeToReparent.isInCategory(2105344))
            throw new CJParameterException(nodeToReparent + " must be an AREA or EQU ");

        CoreNode parent = nodeToReparent.getParent();
        CoreNode areaClone = parent.getSession().getExpectedNode("/defs/core/new_area");
        CoreNode newArea = areaClone.clone(parent, parent.makeUniqueRefName("area"));

        nodeToReparent.setParent(newArea);

        return newArea;
    }

    /**
     * Moves the given children under the new parent.  If the new parent already has
     * a child with the same reference name, the moved node's children are merged into
     * that existing child instead.
     */
    private static void moveChildren(final List children, final CoreNode newParent)
            throws CoreIllegalOperationException
    {
        // For example, moving [a, b] to a parent that already has a child named b moves a directly
        // and merges b's children into the existing b. Recursion merges deeper clashes the same
        // way, and b itself stays under its old parent.
        Iterator itr = children.iterator();
        while (itr.hasNext())
        {
            CoreNode node = (CoreNode) itr.next();
            String nodeRef = node.getReferenceName();
            if (newParent.hasChild(nodeRef))
            {
                moveChildren(node.getChildren(), newParent.getExpectedChild(nodeRef));
            }
            else
            {
                node.setParent(newParent);
            }
        }
    }

    /**
     * Dissolves an area into the geographic root. The area must be of type 9 and a direct child of
     * the root. The root's actions definition is copied to the area's actions child, the root's
     * HSVALUE is cleared, names and attributes move up, and children move up with merging on name
     * clashes. The area is then deleted and the cache points at the root.
     */
    public static void pullAreaToRoot(final CoreNode geoAreaChild)
            throws CJException, CoreDatabaseException, CoreIllegalOperationException
    {
        CoreNode geoRoot = geoAreaChild.getSession().getExpectedNode("/trees/geographic");
        if (geoAreaChild.getNodeType() == 9 && geoAreaChild.getParent() == geoRoot)
        {
            // get action def
            CoreNode areaActionsNode = geoRoot.getExpectedChild(RefName.ACTIONS);
            String actionsDef = areaActionsNode.getAttribute(CoreNode.DEFINITION);

            // delete ~ nodes, and throw exception if a non-ignore node is in root
            Iterator itr = geoRoot.getChildren().iterator();
            // Root children whose names start with "~" are deleted as they are met, so any deleted
            // before a child outside category 2 stay deleted when the exception is thrown.
            while (itr.hasNext())
            {
                CoreNode node = (CoreNode) itr.next();
                if (node.getReferenceName().startsWith("~"))
                {
                    node.delete();
                    continue;
                }
                if (!node.isInCategory(2))
                {
                    throw new CJException("Unexpected node " + node);
                }
            }

            // try to copy actions def to new place
            try
            {
                // A missing actions child or a bad value on the area does not stop the move.
                areaActionsNode = geoAreaChild.getExpectedChild(RefName.ACTIONS);
                areaActionsNode.setAttribute(CoreNode.DEFINITION, actionsDef);
            }
            catch (CJDataValueException e)
            {
                // ignored
            }

            // clear hs value
            geoRoot.clearAttribute(CoreNode.HSVALUE);

            // copy names
            copyAndClearAttributes(geoAreaChild, geoRoot);

            // move area children to root
            moveChildren(geoAreaChild.getChildren(), geoRoot);

            // delete area
            geoAreaChild.delete();

            realRootPath = geoRoot.getFullPath();
            realRootDbid = geoRoot.getDbid();
        }
        else
        {
            throw new CJParameterException(geoAreaChild + " must be AREA child or GEO root");
        }
    }

    /**
     * Copies each display-name extension through the raw node data and then nulls it on the
     * source. An absent source value is read as null and written to the destination, clearing
     * whatever the destination had.
     */
    private static void copyAndClearDisplayNames(final CoreNode from, final CoreNode to)
    {
        // go through all the various display name attributes and copy them over
        List dispAttrs = NodeAttribute.findAllExtensions(CoreNode.DISPLAY_NAME);
        Iterator itr = dispAttrs.iterator();
        while (itr.hasNext())
        {
            NodeAttribute attr = (NodeAttribute) itr.next();
            to.getDbNodeData().setString(attr, from.getDbNodeData().getString(attr, null));
            from.getDbNodeData().setString(attr, null);
        }
    }

    /**
     * Builds one ServerInfo per child of type 61 under the server list, from its display name, its
     * reference name and the value of its address child. The TreeSet's order and duplicate
     * handling come from ServerInfo.compareTo.
     */
    public static SortedSet<ServerInfo> getServerValues(final CoreDataSession rootSes)
    {
        CoreNode serverList = rootSes.getExpectedNode("/trees/config/serverlist");

        List hslinks = serverList.getChildrenByType((short) 61);
        SortedSet<ServerInfo> rval = new TreeSet<ServerInfo>();
        Iterator it = hslinks.iterator();
        while (it.hasNext())
        {
            CoreNode hslink = (CoreNode) it.next();
            ServerInfo sdss = new ServerInfo();

            sdss.setDisplayName(hslink.getDisplayName());
            sdss.setReferenceName(hslink.getReferenceName());

            CoreNode address = hslink.getExpectedChild("address");
            sdss.setIPAddress(address.getValueString());

            rval.add(sdss);
        }
        return rval;
    }

    /**
     * HSVALUE holds an expression evaluated relative to the node, and the node it reaches supplies
     * the IP through its address child. A node without HSVALUE gets a CJException naming its full
     * path.
     */
    public static String getServerIP(final CoreNode hsNode) throws CJException
    {
        if (hsNode.hasAttribute(CoreNode.HSVALUE))
        {
            String serverEntry = hsNode.getAttribute(CoreNode.HSVALUE);
            CoreNode serverEntryNode = hsNode.evalToNode(serverEntry);
            String ipAdr = serverEntryNode.getExpectedChild("address").getValueString();
            return ipAdr;
        }
        else
        {
            throw new CJException("Attribute HSVALUE not found for node: " + hsNode.getFullPath());
        }
    }

    /**
     * The parent server's link is the parent of this system's location node, looked up only when
     * isChildHS holds.
     */
    public static String getParentServerIP(final CoreDataSession session) throws CJException
    {
        if (isChildHS(session))
        {
            CoreNode hsNode = session.getSystemLocation().getParent();
            return getServerIP(hsNode);
        }
        else
        {
            throw new CJException("Current system is not a child hierarchical server");
        }
    }

    /**
     * Same lookup as getParentServerIP, but returns the evaluated server entry node instead of its
     * address.
     */
    public static CoreNode getParentServerEntry(final CoreDataSession session) throws CJException
    {
        if (isChildHS(session))
        {
            CoreNode hsNode = session.getSystemLocation().getParent();
            if (hsNode.hasAttribute(CoreNode.HSVALUE))
            {
                String serverEntry = hsNode.getAttribute(CoreNode.HSVALUE);
                return hsNode.evalToNode(serverEntry);
            }
            else
            throw new CJException("Attribute HSVALUE not found for node: " + hsNode.getFullPath());
        }
        else
        throw new CJException("Current system is not a child hierarchical server");
    }

    /**
     * Child status depends only on the system location being of type 9; unlike isParentHS, the
     * enabled flag is not consulted.
     */
    public static boolean isChildHS(final CoreDataSession session)
    {
        return session.getSystemLocation().getNodeType() == 9;
    }

    public static boolean isParentHS(final CoreDataSession session)
    {
        // Requires both the enabled setting and a system location of type 5; the location is not
        // read when isEnabled returns false.
        return isEnabled(session) && session.getSystemLocation().getNodeType() == 5;
    }

    /**
     * Walks from hsRoot collecting nodes of type 68; walker failures come back unchecked as
     * CJRuntimeException.
     */
    public static List getHSServNodes(final CoreNode hsRoot)
    {
        List hsNodes = new ArrayList();
        HSServFinder finder = new HSServFinder(hsNodes);
        try
        {
            finder.start(hsRoot);
        }
        catch (TreeWalkerException e)
        {
            throw new CJRuntimeException(e.getMessage(), e);
        }
        return hsNodes;
    }

    /**
     * Value holder for one server link; all three fields start as empty strings and are public as
     * well as reachable through accessors.
     */
    public static class ServerInfo implements Comparable
    {
        public String displayName = "";
        public String referenceName = "";
        public String ipAddress = "";

        /**
         * Returns 0 when the display names are equal and 1 otherwise, whichever object is asked.
         */
        public int compareTo(Object o)
        {
            ServerInfo newServer = (ServerInfo) o;
            if (newServer.getDisplayName().equals(getDisplayName()))
                return 0;
            else
                return 1;
        }

        public void setDisplayName(String name)
        {
            displayName = name;
        }

        public void setReferenceName(String name)
        {
            referenceName = name;
        }

        public void setIPAddress(String ip)
        {
            ipAddress = ip;
        }

        public String getReferenceName()
        {
            return referenceName;
        }

        public String getDisplayName()
        {
            return displayName;
        }

        public String getIPAddress()
        {
            return ipAddress;
        }
    }

    /**
     * Adds each type-68 node it reaches to the caller's list without visiting that node's
     * children. Any other node is descended through its children of types 9 and 68 only.
     */
    private static class HSServFinder extends TreeWalker
    {
        private List results;
        private short[] walkTypes = new short[]{9, 68};

        private HSServFinder(final List results)
        {
            this.results = results;
        }

        protected void process(final CoreNode node) throws Exception
        {
            if (node.getNodeType() == 68)
            {
                results.add(node);
            }
            else
            {
                walkChildrenList(node.getChildrenByType(walkTypes));
            }
        }
    }

    /**
     * Finds real-root candidates. A type-5 node counts; a type-9 node counts when its parent is of
     * type 66 or 67 and is not descended. Types 66 and 67 are descended through their children of
     * types 9 and 67. For example, a type-66 start with one type-9 child yields exactly that
     * child.
     */
    private static class RealRootWalker extends TreeWalker
    {
        private static short[] walkTypes = {9, 67};
        private List realRoots = new ArrayList();

        protected void process(final CoreNode node) throws Exception
        {
            short nodeType = node.getNodeType();
            if(nodeType == 5)
            {
                realRoots.add(node);
            }
            else if (nodeType == 9)
            {
                short parentType = node.getParent().getNodeType();
                if (parentType == 66 || parentType == 67)
                {
                    realRoots.add(node);
                }
            }
            else
            {
                if (nodeType == 66 || nodeType == 67)
                {
                    walkChildrenList(node.getChildrenByType(walkTypes));
                }
                // other node types end the traversal
            }
        }
    }

    /**
     * Always starts at the default geographic root; the list may be empty or hold several nodes,
     * which getRealRoot treats as "use the default" and checkRoot treats as a startup error.
     */
    public static List findRealRoots(final CoreDataSession ses)
            throws TreeWalkerException
    {
        RealRootWalker walker = new RealRootWalker();
        walker.start(ses.getExpectedNode(DEFAULT_ROOT));
        return walker.realRoots;
    }

    /**
     * Startup check that opens its own session and requires exactly one real root; when there are
     * several, they are printed to standard error before failing.
     */
    public static void checkRoot()
            throws CJServiceStartupException
    {
        CoreDataSession ses = null;
        try
        {
            ses = CoreDataSession.open();
            List realRoots = findRealRoots(ses);
            if (realRoots.size() > 1)
            {
                System.err.println("Found more than one real root");
                for (Iterator iterator = realRoots.iterator(); iterator.hasNext();)
                {
                    CoreNode node = (CoreNode) iterator.next();
                    System.err.println(node.getDisplayPath() + " (" + node.getFullPath() + ")");
                }
                throw new CJServiceStartupException("Invalid configuration.  Can only have one root area.");
            }
            else if (realRoots.size() == 0)
            {
                throw new CJServiceStartupException("Invalid configuration.  There is no root area for this system!");
            }
        }
        catch (CJServiceStartupException e)
        {
            // Rethrown as is, so the general catch below does not wrap it a second time.
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure, including a failed session open, is wrapped as a startup
            // exception.
            throw new CJServiceStartupException("Cannot search for real roots", e);
        }
        finally
        {
            // ses stays null if open() failed, so there is nothing to close.
            if (ses != null)
            {
                ses.close();
            }
        }
    }

}
