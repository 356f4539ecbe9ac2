package com.callazo.green.report.engine;

import com.callazo.green.common.CJException;
import com.callazo.green.common.IndeterminateLongOperationInteractionInterface;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.ui.InternalUserSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Runs a report query for an operator over a list of locations and writes the results as SAX
 * events. The query document is
 * <pre>
 * &lt;query version="1"&gt;
 *   &lt;tree&gt;/trees/geographic&lt;/tree&gt; ...          trees whose locations go into the meta-info
 *   &lt;get-alarms&gt;                                 the request (get-&lt;type&gt;)
 *     &lt;maxcount&gt;100&lt;/maxcount&gt; &lt;where&gt;...&lt;/where&gt; &lt;select&gt;&lt;field&gt;date&lt;/field&gt;...&lt;/select&gt;
 *   &lt;/get-alarms&gt;
 * &lt;/query&gt;
 * </pre>
 * and the result {@code <result-list>} holds one element per item (named as the request writes
 * it, with a "loc-ref" attribute referring to the meta-info) containing one element per field.
 */
public class ReportManager
{
    private static final String REQUEST_PACKAGE = "com.callazo.green.report.engine.request.";

    /** Tree names of a query, in the order of their tree type bits (AbstractLocationResolver). */
    private static final List QUERY_TREES = List.of("GEOGRAPHIC", "NETWORK", "GROUPS", "CONFIG", "COOL", "HEAT");

    /** Request types whose class name is not the camel case of the type. */
    private static final Map aliases = new HashMap();

    static
    {
        aliases.put("effective-schedule", "EffectiveSchedules");
        aliases.put("alarm", "Alarms");
        aliases.put("audit-records", "AuditRecord");
        aliases.put("trend-log", "TrendLog");
    }

    private MetaInfoBuilder metaInfoBuilder;

    /**
     * Makes the request of a {@code get-<type>} element and reads its clauses.
     */
    public static Request createRequest(Element requestElem) throws MalformedQueryException
    {
        String elemName = requestElem.getName();
        if (!elemName.startsWith("get-"))
            throw new MalformedQueryException("Request element must be named get-<type>: " + elemName);
        String type = elemName.substring(4);
        String base = (String)aliases.get(type);
        if (base == null)
            base = ReflectionDelegate.toMethodBase(type);
        Class c;
        try
        {
            c = Class.forName(REQUEST_PACKAGE + base + "Request");
        }
        catch (ClassNotFoundException e)
        {
            throw new MalformedQueryException("Unknown request type '" + type + "'", e);
        }
        if (!Request.class.isAssignableFrom(c) || SubRequest.class.isAssignableFrom(c))
            throw new MalformedQueryException("Unknown request type '" + type + "'");
        Request request;
        try
        {
            request = (Request)c.getDeclaredConstructor().newInstance();
        }
        catch (Exception e)
        {
            throw new InternalEngineException("Error creating request " + c.getName(), e);
        }
        request.init(requestElem);
        return request;
    }

    /**
     * Runs the query.
     *
     * @param locations paths of the locations to run the request at
     * @param monitor   progress/cancel monitor, may be null
     */
    public void process(Document query, Operator operator, List locations, ContentHandler handler,
                        IndeterminateLongOperationInteractionInterface monitor)
        throws CJException, SAXException
    {
        if (query == null || query.getRootElement() == null)
            throw new MalformedQueryException("Missing query");
        Element root = query.getRootElement();

        Element requestElem = null;
        for (Iterator it = root.getChildren().iterator(); it.hasNext();)
        {
            Element e = (Element)it.next();
            if (e.getName().startsWith("get-"))
            {
                requestElem = e;
                break;
            }
        }
        if (requestElem == null)
            throw new MalformedQueryException("Missing request element (get-<type>)");
        Request request = createRequest(requestElem);

        CoreDataSession session = CoreDataSession.open(new InternalUserSession(operator));
        try
        {
            List locationNodes = new ArrayList();
            for (Iterator it = locations.iterator(); it.hasNext();)
                locationNodes.add(session.getExpectedNode((String)it.next()));

            List trees = new ArrayList();
            for (Iterator it = root.getChildren("tree").iterator(); it.hasNext();)
            {
                // tree names as the report query builder writes them (GEOGRAPHIC, NETWORK, GROUPS, CONFIG,
                // COOL, HEAT: tree types 1, 2, 4, ... 32), names as in TreeType, or a tree root path
                String tree = ((Element)it.next()).getTextTrim();
                int queryTree = QUERY_TREES.indexOf(tree.toUpperCase());
                CoreNode treeRoot;
                if (tree.startsWith("/"))
                    treeRoot = session.getExpectedNode(tree);
                else
                {
                    try
                    {
                        treeRoot = TreeType.getTree(session, queryTree < 0 ? TreeType.toTreeType(tree) : 1 << queryTree);
                    }
                    catch (TreeType.TreeTypeUnknownException e)
                    {
                        throw new MalformedQueryException("Unknown tree '" + tree + "'", e);
                    }
                }
                if (treeRoot != null && !trees.contains(treeRoot))
                    trees.add(treeRoot);
            }
            if (trees.isEmpty())
            {
                // without named trees, the trees the locations are in
                for (Iterator it = locationNodes.iterator(); it.hasNext();)
                {
                    CoreNode treeRoot = TreeType.getTree((CoreNode)it.next());
                    if (!trees.contains(treeRoot))
                        trees.add(treeRoot);
                }
            }
            metaInfoBuilder = new MetaInfoBuilder(trees);
            Context context = new Context(session, handler, metaInfoBuilder, monitor);

            handler.startDocument();
            handler.startElement("", "result-list", "result-list", new AttributesImpl());
            try
            {
                for (Iterator it = locationNodes.iterator(); it.hasNext();)
                {
                    CoreNode location = (CoreNode)it.next();
                    request.doOutput(context, location, location);
                }
            }
            catch (MaxCountExceededException e)
            {
                metaInfoBuilder.markMaxCountReached(request.getMaxCount());
            }
            catch (Context.CancelledException e)
            {
                // cancelled by the monitor: the document is closed with what was written
            }
            catch (CJException e)
            {
                throw e;
            }
            catch (SAXException e)
            {
                throw e;
            }
            catch (RuntimeException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new CJException(e.getMessage(), e);
            }
            handler.endElement("", "result-list", "result-list");
            handler.endDocument();
        }
        finally
        {
            session.close();
        }
    }

    /**
     * @return the meta-info of the last query (locations, errors, max count reached)
     */
    public Document getMetaInfo()
    {
        return metaInfoBuilder == null ? null : metaInfoBuilder.getMetaInfo();
    }
}
