/*
 * Builds, on first use, a lookup from the unique part of a node dbid to an OverrideString holding
 * the default attribute values that one named value set gives that node within one equipment
 * definition. The first call to getValueSetOverride, dump or cleanupOverrides runs initMap, which
 * opens a data session and walks the definition's blocks of type 27. For each block it evaluates
 * the value set's default expressions against the matching equipment block and groups the results
 * by target node and attribute. Flag attributes are then folded into one bit set before the
 * entries are stored. The built map is kept for the life of the object.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;

import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;
import gnu.trove.TLongObjectProcedure;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValueSetMap {
    private String definitionRefName;
    private String vsRefName;
    private String name;
    private String description;
    private String language;
    private boolean isDefault;
    /**
     * Stays null until initMap runs; its keys are unique parts of computed dbids and its values
     * are OverrideString instances.
     */
    private TLongObjectHashMap map;

    ValueSetMap(String definitionRefName, String vsRefName, String name, String description, String language,
                boolean isDefault) {
        this.definitionRefName = definitionRefName;
        this.vsRefName = vsRefName;
        this.name = name;
        this.description = description;
        this.language = language;
        this.isDefault = isDefault;
    }

    public String getDefinitionRefName() {
        return definitionRefName;
    }

    public String getVsRefName() {
        return vsRefName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Returns null until a lookup, dump or cleanup has built the map.
     */
    public TLongObjectHashMap getMap() {
        return map;
    }

    /**
     * Returns null when no default in this value set targets the given dbid.
     */
    public OverrideString getValueSetOverride(long dbid) {
        initMap();
        return (OverrideString) map.get(dbid);
    }

    /**
     * Synchronized, so concurrent first callers build the map only once. A database failure is
     * logged and rethrown as CoreIntegrityException, which needs no throws clause here, so callers
     * see it unchecked.
     */
    private synchronized void initMap() {
        try {
            if (map == null)
                map = buildMap();
        } catch (CoreDatabaseException e) {
            CJProduct.logFault("Unexpected exception: ", e);
            throw new CoreIntegrityException("Unexpected exception: " + e.getMessage(), e);
        }
    }

    private TLongObjectHashMap buildMap() throws CoreDatabaseException {
        TLongObjectHashMap vsMap = new TLongObjectHashMap();
        CoreDataSession session = null;
        try {
            // The session is closed in the finally block even when a lookup below throws.
            session = CoreDataSession.open();
            final CoreNode def = session.getExpectedNode("/defs/equipment").getChild(definitionRefName);
            CoreNode gcpDefinition = def.getCoreNodeAttribute(CoreNode.DEFINITION);

            List<CoreNode> blocks = gcpDefinition.getChild("blocks").getChildrenByType((short) 27);
            for (CoreNode blockNode : blocks) {
                final TLongObjectHashMap blockMap = buildBlockMap(def, blockNode);
                vsMap.ensureCapacity(blockMap.size());
                // Entries from later blocks replace earlier ones that share the same unique key.
                convertToMap(vsMap, blockMap);
            }
        } finally {
            if (session != null)
                session.close();
        }
        return vsMap;
    }

    /**
     * Returns an empty map when the block has no child named vsRefName, but a child of the wrong
     * node type (not 621) throws. An expression that fails to evaluate is reported to the user
     * with code 3004 and skipped, so the block's other defaults are still kept.
     */
    private TLongObjectHashMap buildBlockMap(CoreNode eqDef, CoreNode gcpBlockNode) throws CoreNotFoundException {
        TLongObjectHashMap blockMap = new TLongObjectHashMap();
        final CoreNode valueSet;
        try {
            valueSet = gcpBlockNode.getChild(vsRefName);
            if (valueSet.getNodeType() != 621)
                throw new CoreIntegrityException("The Value Set node is not a Value Set node type");
        } catch (CoreNotFoundException e) {
            return blockMap;
        }

        final List<CoreNode> expressions = valueSet.getChild("defaults").getChildren();
        // The equipment block is matched to the definition block by its reference name, and every
        // expression is evaluated against it.
        final CoreNode eqBlockNode = eqDef.getChild(gcpBlockNode.getReferenceName());
        for (CoreNode exprNode : expressions) {
            try {
                addToBlockMap(exprNode, eqBlockNode, blockMap);
            } catch (CoreExpressionException e) {
                eqBlockNode.getSession().getUserSession().notifyUserOfError(3004,
                        "Error evaluating expression: " + exprNode + " for " + eqBlockNode);
            }
        }
        return blockMap;
    }

    /**
     * Groups values per target node dbid in a map keyed by attribute. An expression with no
     * attribute targets VALUE, and an extensible attribute is replaced by its variant for this
     * map's language. If two expressions hit the same node and attribute, the later one wins.
     */
    private void addToBlockMap(CoreNode exprNode, CoreNode blockNode, TLongObjectHashMap blockMap)
            throws CoreExpressionException {
        final String expr = exprNode.getAttribute(CoreNode.EXPRESSION);
        final String value = exprNode.getValueString();
        CoreNode.ExpInfo expInfo = blockNode.evalToExpInfo(expr);
        Map<NodeAttribute, String> valueMap = (Map<NodeAttribute, String>) blockMap.get(expInfo.node.getDbid());
        if (valueMap == null) {
            valueMap = new HashMap<NodeAttribute, String>();
            blockMap.put(expInfo.node.getDbid(), valueMap);
        }
        NodeAttribute attribute = expInfo.attribute;
        if (attribute == null)
            attribute = CoreNode.VALUE;
        if (attribute.isExtensible())
            attribute = NodeAttribute.lookup(attribute, language);
        valueMap.put(attribute, value);
    }

    private void convertToMap(final TLongObjectHashMap vsMap, TLongObjectHashMap blockMap) {
        blockMap.forEachEntry(new TLongObjectProcedure() {
            public boolean execute(long key, Object valObj) {
                final OverrideString overrides = convertToOverrideString((Map<NodeAttribute, String>) valObj);
                // Nodes whose attributes produce nothing are left out; returning true keeps the
                // iteration going.
                if (overrides != null) {
                    // The key is a computed dbid; only its unique part is kept as the map key.
                    final long unique = CoreDbid.getUniquePartOfComputedDbid(key);
                    vsMap.put(unique, overrides);
                }
                return true;
            }
        });
    }

    /**
     * A flag set to "true" in any letter case sets its bit; any other value clears it. Because
     * flags starts at 0, clearing only undoes a bit set earlier in this loop. For example, flags
     * with bits 1 and 4 both "true" give 5, which is stored as "5" under IS_UPLOADED. Returns null
     * when no override results.
     */
    private static OverrideString convertToOverrideString(Map<NodeAttribute, String> valueMap) {
        int flags = 0;
        OverrideString result = new OverrideString();
        for (Map.Entry<NodeAttribute, String> entry : valueMap.entrySet()) {
            final NodeAttribute attr = entry.getKey();
            final String value = entry.getValue();
            if (attr.isFlag()) {
                if (value.equalsIgnoreCase("true"))
                    flags |= attr.getDbFlagBit();
                else
                    flags &= ~attr.getDbFlagBit();
            } else {
                result.addOverride(attr, value);
            }
        }

        // A bit set of 0 adds nothing, so a map holding only false flags yields null.
        if (flags != 0)
            result.addOverride(CoreNode.IS_UPLOADED, String.valueOf(flags));

        return result.isEmpty() ? null : result;
    }

    public void dump(PrintWriter writer) {
        // The header is printed before the build, so it appears even when initMap throws.
        writer.println("Value Set Map " + vsRefName + ":");
        initMap();
        final TLongObjectIterator it = map.iterator();
        while (it.hasNext()) {
            it.advance();
            writer.println(CJIO.formatToLength(CoreDbid.toString(it.key()), 10, true) + "  " + it.value());
        }
        writer.println();
    }

    /**
     * Removes from the map passed in any override values that duplicate the values of this value set.
     * Overrides left empty are removed from the map.
     *
     * @param overridesMap the overrides map
     */
    public void cleanupOverrides(TLongObjectHashMap overridesMap) {
        initMap();
        final TLongObjectIterator it = map.iterator();
        while (it.hasNext()) {
            it.advance();
            // The caller's map must be keyed by the same unique dbid parts as this map. Removing
            // from it is allowed here because the iterator walks this map, not the caller's.
            final OverrideString override = (OverrideString) overridesMap.get(it.key());
            if (override != null) {
                override.removeDuplicates((OverrideString) it.value());
                if (override.isEmpty())
                    overridesMap.remove(it.key());
            }
        }
    }
}
