/*
 * Manages report definitions, which live as children of /defs/reports, and report instances, which
 * point to their definition through the DEFINITION attribute and are found through links of type
 * 35 in the session's link table. A definition is loaded by unpacking a report zip into a folder
 * named after it under the system reports directory, then reading that folder's report.xml into
 * the tree. An instance is built or rebuilt by merging a definition's node tree into it.
 * reloadDefinition and deleteDefinition spread their work over several short sessions: instances
 * are looked up in a separate session first, and each instance is then updated or deleted and
 * committed in its own session. Category and trend-graph queries serve both kinds of node, first
 * checking whether the node is in category 4194304.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ZipUtils;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.xml.CoreXml;
import com.callazo.green.core.xml.CoreXmlParsingException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipFile;

public class CoreReportNode extends WeakNode {
    private final static CJTrace trace = new CJTrace(CoreReportNode.class);

    public static final String REPORT_DEF_PATH_BASE = "/defs/reports";
    public static final String TRENDGRAPH_DEF_PATH = REPORT_DEF_PATH_BASE + "/~trendgraph";
    /**
     * Built once when the class loads, from the product base directory plus "reportstemp".
     */
    public static final File REPORTS_DIR = new File (CJProductDirectories.getBaseDir().getPath()
                                                     + File.separator + "reportstemp");

    public CoreReportNode(CoreDataSession session, DbNodeData instancedata)
    {
        super(session, instancedata);
    }

    // Find the definition for a report from the database
    public static CoreReportNode getDefinition(CoreDataSession session, String defName) throws CoreNotFoundException
    {
        // The cast assumes every child of the definitions root is a CoreReportNode.
        return (CoreReportNode)session.getExpectedNode(REPORT_DEF_PATH_BASE).getChild(defName);
    }

    // Get a list of all report definitions
    public static List getAllDefinitions(CoreDataSession session)
    {
        return session.getExpectedNode(REPORT_DEF_PATH_BASE).getChildren();
    }

    // Get a list of all report instances from the database
    public static List getAllInstances(CoreDataSession session)
    {
        // Link queries here are allowed only on read-only sessions, so callers must open one
        // first.
        if(!session.isReadonly())
            throw new IllegalArgumentException("session must be marked read-only.");
        // Every link of type 35 is read as leading from an instance path, so this collects all
        // instances at once.
        Collection links = session.linkTable.findLinksOfType((short) 35);
        return resolveLinksToInstances(session, links);
    }

    // Get a list of all report instances derived from the specified definition
    public static List getInstances(CoreNode defNode)
    {
        if(!defNode.getSession().isReadonly())
            throw new IllegalArgumentException("session must be marked read-only.");
        // Only links of type 35 whose target is this definition's path are kept.
        Collection links = defNode.getSession().linkTable.findLinksTo(
            defNode.getPath(), (short) 35);
        return resolveLinksToInstances(defNode.getSession(), links);
    }

    private static List resolveLinksToInstances(CoreDataSession session, Collection links)
    {
        List insts = new ArrayList(links.size());
        for(Iterator it = links.iterator(); it.hasNext();)
        {
            LinkTable.LinkData linkData = (LinkTable.LinkData)it.next();
            // The link's from end holds the instance path; paths that no longer resolve are logged
            // and skipped, so the result can be shorter than the link collection.
            String instPath = linkData.getFrom();
            try
            {
                insts.add(session.getRoot().evalToNode(instPath));
            }
            catch (CoreExpressionException e)
            {
                if(trace.general) trace.error("Error: ", e);
                session.logError(1002, "Link to report instance is invalid: " + instPath);
            }
        }
        return insts;
    }



    // Creates a report instance node from a specified definition
    private void instantiateFromDefinition(CoreNode newDefinitionNode, CoreNode oldDefinitionNode)
    {
      if(trace.general)
        trace.info("instantiating report node=" + this + ", newDef=" + newDefinitionNode + ", oldDef=" + oldDefinitionNode);
      NodeAttribute[] testAttrs = new NodeAttribute[]{VALUE};

      // Only worry about values for all non-root nodes. Don't mangle the root node object.
      NodeAttribute[] skipRootAttrs = new NodeAttribute[]{
          NODE_TYPE, DISPLAY_NAME, VALUE, SORT, REFERENCE_NAME, DEFINITION,
          IS_NOT_AUDITED, MOUNT
      };
      // Extension attributes tied to the listed ones are added so that they are treated the same
      // way during the merge.
      testAttrs = NodeAttribute.expandListByExtensions(testAttrs);
      skipRootAttrs = NodeAttribute.expandListByExtensions(skipRootAttrs);
      // Merges the new definition's tree into this node, passing the old definition (null on first
      // use) alongside it; DEFINITION is repointed only after the merge has run.
      mergeNodeTree(this, oldDefinitionNode, newDefinitionNode, true,
                    skipRootAttrs, null, null, testAttrs);
      setCoreNodeAttribute(DEFINITION, newDefinitionNode);
    }

    public void setDefinition(String defName) throws CoreNotFoundException
    {
        // Get old definition
        CoreNode oldDef = null;
        // A node without DEFINITION passes null as the old definition, as happens on first
        // instantiation.
        if(hasAttribute(DEFINITION))
            oldDef = getCoreNodeAttribute(DEFINITION);

        // Get new definition
         CoreNode defNode = session.getExpectedNode(REPORT_DEF_PATH_BASE).getChild(defName);

        // Create node from definition
        instantiateFromDefinition(defNode, oldDef);
    }

    // reloads the report definition without changing the name
    public void reloadDefinition(File report)
            throws CoreNotFoundException, CoreDatabaseException, IOException,
            CoreXmlParsingException
    {
        // Commit existing session
        session.commit();

        // Committing first makes pending changes visible to the new sessions opened below.
        CoreDataSession tmpSession = CoreDataSession.open(session.getUserSession(), 5);
        try
        {
          // The node may itself be the definition
            CoreNode tmpThis = tmpSession.getCorrespondingCoreNode(this);
            // A definition is recognised by category 4194304; for an instance, the definition
            // comes from its DEFINITION attribute.
            CoreNode oldDef = tmpThis.isInCategory(4194304) ? tmpThis : tmpThis.getCoreNodeAttribute(DEFINITION);
            if(trace.general) trace.info("remaking report definition: " + oldDef);

            // First, get the instances derived from the definition.
            CoreDataSession querySession = null;
            List allInstances;
            try
            {
                // getInstances rejects sessions that are not read-only, so the instance list is
                // gathered in a separate session that is closed right after.
                querySession = CoreDataSession.open(tmpSession.getUserSession(), 4);
                CoreNode queryOldDef = querySession.getCorrespondingCoreNode(oldDef);
                allInstances = getInstances(queryOldDef);
            }
            finally
            {
                if(querySession != null)
                    querySession.close();
            }

            // keep ref name of oldDef for the new definition
            String definitionName = oldDef.getReferenceName();
            String tempDefinitionName = definitionName + "_new";
            // The old definition is moved to "<name>_new" so that createDefinition can build the
            // new one under the original reference name and find it by that name.
            oldDef.setReferenceName(tempDefinitionName);

            // create the new definition
            if(report != null)
                extractReport(report, definitionName);
            CoreNode newDef = createDefinition(definitionName, tmpSession);
            // The new definition is committed before any instance is pointed at it.
            tmpSession.commit();

            // update all the instances with the new definition, then delete the old one
            for (Iterator it = allInstances.iterator(); it.hasNext();)
            {
                CoreReportNode inst = (CoreReportNode)it.next();
                CoreDataSession updateSession = null;
                try
                {
                    // Each instance is rebuilt in its own session derived from tmpSession and
                    // committed on its own.
                    updateSession = CoreDataSession.open(tmpSession);
                    CoreReportNode updateInst = (CoreReportNode)updateSession.getCorrespondingCoreNode(inst);
                    updateInst.instantiateFromDefinition(newDef, oldDef);
                    updateSession.commit();
                }
                finally
                {
                    if(updateSession != null)
                        updateSession.close();
                }
            }
            // The old definition is deleted only after every instance has been moved to the new
            // one.
            oldDef.delete();
            tmpSession.commit();
        }
        finally
        {
            tmpSession.close();
        }
    }

    // loads report definition from a report zip file, preserving the ref name
    public static CoreNode loadDefinition(File report, CoreDataSession session)
            throws CoreNodeAlreadyExistsException, CoreXmlParsingException, IOException
    {
        CoreDataSession mySession = null;
        // The name is the file name up to its first dot, so "sales.v2.zip" gives "sales".
        String defName = report.getName().substring(0,report.getName().indexOf('.'));

        try
        {
            mySession = CoreDataSession.open(session.getUserSession(), 1);

            // make sure the name is not already taken
            boolean unique = CoreNodeUtility.isUniqueRefName(defName, mySession, getAllDefinitions(mySession),null);
            if (!unique) throw new CoreNodeAlreadyExistsException("Cannot create report definition \"" + defName + "\" it already exists");
            extractReport(report, defName);
            CoreNode newDef = createDefinition(defName, mySession);
            mySession.commit();

            // return this definition's corresponding node in the passed-session
            return session.getCorrespondingCoreNode(newDef);
        }
        catch(CoreDatabaseException e)
        {
            if(trace.general) trace.error("Database Integrity Error: ", e);
            // Database errors are rethrown as integrity exceptions.
            throw new CoreIntegrityException(e.getMessage());
        }
        finally {
          if(mySession != null)
            mySession.close();
        }
    }

    private static void extractReport(File report, String defName) throws IOException {
        File reportInstallDir = new File(getInstallDir(), defName);
        ZipFile zipFile = new ZipFile(report);
        // Files go into <install dir>/<defName>; closing the zip afterwards is best-effort, and
        // its errors are dropped.
        ZipUtils.extractAllFilesFromZip(zipFile, reportInstallDir);
        try
        {
            zipFile.close();
        }
        catch (Exception e)
        {
            // ignore this.
        }
    }

    public static CoreReportNode createDefinition(String defName, CoreDataSession mySession)
        throws CoreXmlParsingException, IOException
    {
        File reportInstallDir = new File(getInstallDir(), defName);
        File reportXml = new File(reportInstallDir, "report.xml");
        CoreNode location = mySession.getExpectedNode(REPORT_DEF_PATH_BASE);
        HashMap options = new HashMap();
        options.put("ROOT_NAME", defName);
        // ROOT_NAME gives the XML's root node the name defName, which is how it is found again
        // just below.
        CoreXml.readXMLAlternateRoot(reportXml, mySession, location, options);
        try
        {
            return (CoreReportNode)location.getChild(defName); // find the return value
        }
        catch(CoreNotFoundException e)
        {
            if(trace.general) trace.error("Database Integrity Error: ", e);
            throw new CoreIntegrityException(e.getMessage());
        }
    }

    public static File getInstallDir()
    {
        // Each definition unpacks into a subfolder of this directory named after the definition.
        return new File(Core.getSystemDirectory() + File.separator + "reports" + File.separator);
    }

    public void deleteDefinition(UserSession userSession) throws CoreDatabaseException
    {
        // Get all node instances now
        CoreDataSession findSession = null;
        List allInstances;
        try
        {
            findSession = CoreDataSession.open(userSession);
            // All instances are collected, and the lookup session closed, before any deletion
            // starts.
            allInstances = getInstances(findSession.getCorrespondingCoreNode(this));
        }
        finally
        {
            if(findSession != null)
                findSession.close();
        }

        // Delete all report instances
        for (Iterator it = allInstances.iterator(); it.hasNext();)
        {
            CoreNode node = (CoreNode)it.next();
            CoreDataSession delSession = null;
            try
            {
                // Each instance is deleted and committed in its own session; the definition itself
                // is deleted last.
                delSession = CoreDataSession.open(userSession, 1);
                CoreNode delSessionNode = delSession.getCorrespondingCoreNode(node);
                delSessionNode.delete();
                delSession.commit();
            }
            finally
            {
                if(delSession != null)
                    delSession.close();
            }
        }
        CoreDataSession tmpSession = null;
        try
        {
            tmpSession = CoreDataSession.open(userSession, 1);
            CoreNode tmpSessionNode = tmpSession.getCorrespondingCoreNode(this);
            tmpSessionNode.delete();
            tmpSession.commit();
        }
        finally
        {
            if(tmpSession != null)
                tmpSession.close();
        }
    }

    public void setTitle(String title)
    {
       try
       {
           // Does nothing when the report has no layout/report_header/report_title node.
           CoreNode titleNode = evalToNode("layout/report_header/report_title");
           titleNode.setDisplayName(title);
       }
       catch (CoreExpressionException ignored)
       {
       }

    }

  public boolean isTrendGraph()
  {
    // A definition compares its own path, while an instance compares its DEFINITION attribute text
    // with TRENDGRAPH_DEF_PATH.
    if(isInCategory(4194304))
      return getPath().equals(TRENDGRAPH_DEF_PATH);
    else
      return getAttribute(DEFINITION).equals(TRENDGRAPH_DEF_PATH);
  }

  public boolean isTrendLog()
  {
    // A trend log is a trend graph whose reference name begins with "~".
    return isTrendGraph() && getReferenceName().startsWith("~");
  }

  public String getCategoryRefName()
  {
    // A definition takes its category from the value of its default_category child.
    if(isInCategory(4194304))
      return getExpectedChild("default_category").getValueString();
    else
    {
      String category = getAttribute(ACTION_CATEGORY);
      // An instance without its own ACTION_CATEGORY inherits the definition's category; a
      // definition that cannot be found ends in an unchecked CJRuntimeException.
      if(category == null)
      {
          try
          {
              final CoreReportNode reportDef = (CoreReportNode) getCoreNodeAttribute(DEFINITION);
              category = reportDef.getCategoryRefName();
          }
          catch (CoreNotFoundException e)
          {
              throw new CJRuntimeException("Error finding definition (" + getAttribute(DEFINITION) + ") of report " + this);
          }
      }

      return category;
    }
  }

  public CoreNode getCategoryNode() throws CoreNotFoundException
  {
    // Trend graphs and other reports look up their category under separate category roots.
    CoreNode catParent = session.getExpectedNode(isTrendGraph() ? "#trendCategories" : "#reportCategories");
    return catParent.getChild(getCategoryRefName());
  }

}
