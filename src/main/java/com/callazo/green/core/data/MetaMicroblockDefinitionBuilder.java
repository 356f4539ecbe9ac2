/*
 * Builds a new microblock definition from a GCPS node by cloning a base definition under cbsBase
 * and filling its context_list. Each GCPS default whose expression starts with context_list names
 * a context. The first default that names a context clones that context's definition, runs its
 * handler with all defaults, and may add its short name to the protocol list. Afterward the
 * context count, the self definition and the first and last flags are written. Static fields carry
 * state between calls: contextCount is reset for each build, and mappedProtocols is cleared only
 * by initialize, so earlier protocols otherwise stay in it.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.contexts.ContextHandler;
import com.callazo.green.core.data.contexts.ContextHandlerManager;
import com.callazo.green.core.data.contexts.ContextUtility;
import com.callazo.green.toolscommon.meta.MetaContextID;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/*
Special processing class for building meta microblock definitions from a GCPS.
*/
public class MetaMicroblockDefinitionBuilder
{
    private static int metaCount = 1;
    private static int contextCount = 0;
    /**
     * Holds the comma-joined context short names recorded so far, which are written to the
     * definition's context_list value.
     */
    static String mappedProtocols = "";

    public static void initialize()
    {
        mappedProtocols = "";
    }

    public static CoreNode buildCbsDefinition(CoreNode gcpsNode, CoreNode cbsBase, String definitionPath) throws CoreExpressionException
    {
        try
        {
            String definitionBase = ContextUtility.stripTrailingDigitsAndUnderscore(definitionPath);
            // The post-increment names the first build m$mbmeta1 and leaves metaCount at 2; this
            // code never resets the counter.
            String newReferenceName = "m$mbmeta" + metaCount++;
            CoreNode metaDef = CoreNodeUtility.cloneCoreNode(cbsBase.getChild(definitionBase), cbsBase, newReferenceName);

            contextCount = 0;
            // A non-numeric meta_type makes parseLong throw, and the NumberFormatException handler
            // below wraps it.
            MetaContextID metaType = MetaContextID.get(Long.parseLong(gcpsNode.getChild("defaults").getChild("meta_type").getValueString()));
            // Only protocol-mapping and MB-enhancement meta types are built; any other type stops
            // the build before contexts are added.
            if (metaType != MetaContextID.META_PROTOCOL_MAPPING && metaType != MetaContextID.META_MB_ENHANCEMENT)
            {
                throw new CoreNotFoundException("Could Not find a definition for meta microblock type " + metaType + ".");
            }
            buildMetaDefinition(gcpsNode, metaDef, cbsBase);


            metaDef.setAttribute(CoreNode.DEFINITION, newReferenceName); // define using itself.

            // and update the context count
            CoreNode contextCountNode = metaDef.getChild("data").getChild("mb").getChild("context_count");
            contextCountNode.setAttribute(CoreNode.VALUE, "" + contextCount);

            // and set first and last context flags
            CoreNode newContextNode = metaDef.getChild("data").getChild("mb").getChild("context_list");
            List<CoreNode> contextChildren = newContextNode.getSortedChildren();
            // An empty list gets no flags; with one context, the same node gets both first_context
            // and last_context.
            if (contextChildren.size() > 0)
            {
                setContextFlag(contextChildren.get(0), "first_context", "1");
                setContextFlag(contextChildren.get(contextChildren.size() - 1), "last_context", "1");
            }

            return metaDef;
        }
        catch (NumberFormatException nfe)
        {
            throw new CoreExpressionException("Could not process meta definition: " + definitionPath, nfe);
        }
        catch (CJException cje)
        {
            throw new CoreExpressionException("Could not process meta definition: " + definitionPath, cje);
        }
    }

    private static void buildMetaDefinition(CoreNode gcpsNode, CoreNode metaDef, CoreNode cbsBase) throws CJException
    {
        CoreNode defaultsNode = gcpsNode.getChild("defaults");
        List<CoreNode> defaults = defaultsNode.getSortedChildren();
        CoreNode metaDefMicroblockContexts = metaDef.getChild("data").getChild("mb").getChild("context_list");

        for (CoreNode aDefault : defaults)
        {
            processMetaDefaultValue(cbsBase, metaDefMicroblockContexts, aDefault, defaults);
        }
        metaDefMicroblockContexts.setAttribute(CoreNode.VALUE, mappedProtocols);
    }

    private static void processMetaDefaultValue(CoreNode cbsBase, CoreNode metaDefMicroblockContexts, CoreNode aDefault, List<CoreNode> defaults) throws CJException
    {
        String expression = aDefault.getAttribute(CoreNode.EXPRESSION);
        if (expression.startsWith("context_list"))
        {
            // Example: context_list/abc_2/value yields the context node name abc_2.
            StringTokenizer tokenizer = new StringTokenizer(expression, "/");
            tokenizer.nextToken();                                                   // context_list
            String contextFullName = tokenizer.nextToken();                          // context_nnnn

            // Several defaults can point into one context; only the first builds it, and later
            // ones find it already present.
            if (!metaDefMicroblockContexts.hasChild(contextFullName))
            {
                buildContext(cbsBase, metaDefMicroblockContexts, contextFullName, defaults);
            }
        }
    }

    private static void buildContext(CoreNode cbsBase, CoreNode metaMicroblockContextsDef, String contextFullName, List<CoreNode> defaults) throws CJException
    {
        String contextShortName = ContextUtility.stripTrailingDigitsAndUnderscore(contextFullName);
        MetaContextID contextID = MetaContextID.getByShortName(contextShortName);

        // The context ID's name is evaluated as an expression from cbsBase to reach the root that
        // holds that context's template.
        CoreNode contextDefRoot = cbsBase.evalToNode(contextID.getName());
        CoreNode contextDef = contextDefRoot.getChild("data").getChild("mb").getChild(contextShortName);
        // With no template, nothing is cloned and contextCount is not incremented.
        if (contextDef != null)
        {
            contextCount++;
            CoreNode clonedContext = contextDef.clone(metaMicroblockContextsDef, contextFullName);

            ContextHandler contextHandler = ContextHandlerManager.getContextHandler(contextID);
            // The handler receives the full defaults list, not only the defaults for this context.
            contextHandler.process(clonedContext, contextFullName, defaults);

            String protocolName = contextID.getShortName();
            // The short name is appended unless its lower-cased form is one of the five ignored
            // names or is already a substring of mappedProtocols, which keeps repeats out.
            // Example: when mappedProtocols is bacnet, another context named bacnet adds nothing.
            if (!ignoredContextType(protocolName.toLowerCase()))
            {
                if (mappedProtocols.length() > 0)
                    mappedProtocols += ",";
                mappedProtocols += contextID.getShortName();
            }
        }
    }

    private static void setContextFlag(CoreNode contextNode, String name, String value) throws CJDataValueException, CoreExpressionException
    {
        // The flag lives under the context's context_header child.
        CoreNode flagNode = contextNode.evalToNode("context_header/" + name);
        flagNode.setAttribute(CoreNode.VALUE, value);
    }

    private static boolean ignoredContextType(String shortName)
    {
        List<String> ignored = new ArrayList<String>();
        ignored.add("pm_index");
        ignored.add("reinit");
        ignored.add("jumper");
        ignored.add("lon_program_id");
        ignored.add("lon_self_doc_str");

        return ignored.contains(shortName) || mappedProtocols.contains(shortName);
    }
}
