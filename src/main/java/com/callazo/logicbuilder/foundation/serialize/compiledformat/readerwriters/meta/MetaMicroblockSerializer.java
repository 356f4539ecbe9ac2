/*
 * Tracks which meta microblock blocks have already been created during one serialization pass.
 * Each microblock is mapped to its meta block's defaults element and mangled reference name, and
 * there is a separate control-program-level meta block. The map is static, so it is shared by
 * every serializer instance; init clears it and must run before a new pass, or entries from the
 * previous one are reused.
 */
package com.callazo.logicbuilder.foundation.serialize.compiledformat.readerwriters.meta;

import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.ReferenceNameMangler;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class MetaMicroblockSerializer
{

    /**
     * Keyed by Microblock equality. Each value's element is the defaults directory, not the BLK
     * root.
     */
    protected static Map<Microblock, MetaElement> metaMicroblocks = new HashMap<Microblock, MetaElement>();
    public static final String  META_SUFFIX ="_meta";

    protected String controlProgramMetaMbRef;

    public MetaDefinition createControlProgramLevelMetaMicroblock(ReferenceNameMangler referenceNameMangler)
    {
        // Until this runs, getControlProgramMetaReferenceName returns null. The returned
        // definition is not attached to any parent; the caller must place its root.
        controlProgramMetaMbRef = referenceNameMangler.getReferenceNameForMicroblock("cpmeta");
        return MetaMicroblockReaderWriterHelper.createDefinitionAndHandBackDefaultsElement(controlProgramMetaMbRef);
    }

    protected Element createOrGetMetaMicroblockElement(Microblock microblock, ReferenceNameMangler referenceNameMangler,
                                                 Element parentElement)
    {
        MetaElement metaElement = metaMicroblocks.get(microblock);
        // The first request for a microblock creates its block under parentElement. Later requests
        // return the same defaults element and ignore the parentElement they pass.
        if (metaElement ==null)
        {
            metaElement = new MetaElement();

            // The meta block's name is the microblock's reference name plus "_meta", passed
            // through the mangler.
            String metaReference = referenceNameMangler.getReferenceNameForMicroblock(microblock.getReferenceName()+META_SUFFIX);
            metaElement.element = MetaMicroblockReaderWriterHelper.createDefinitionAndHandBackDefaultsElement(parentElement,metaReference);
            metaElement.referenceName  = metaReference;
            metaMicroblocks.put(microblock,metaElement);

        }
        return metaElement.element;
    }


    /**
     * Returns null for a microblock whose meta block has not been created since the last init.
     */
    public String getMetaMicroblockReferenceName(Microblock microblock)
    {
        String value = null;

        MetaElement metaElement = metaMicroblocks.get(microblock);
        if (metaElement!=null)
           return metaElement.getReferenceName();
        return value;
    }


    public String getControlProgramMetaReferenceName() {
        return controlProgramMetaMbRef;
    }

    public void init() {
           metaMicroblocks.clear();
    }


    /**
     * Pairs an unattached BLK root with its own defaults directory, so callers can attach the root
     * and fill the defaults separately.
     */
    public static class MetaDefinition
    {
        Element definitionRoot;
        Element defaults;

        public MetaDefinition(Element definitionRoot, Element defaults) {
            this.definitionRoot = definitionRoot;
            this.defaults = defaults;
        }

        public Element getDefinitionRoot() {
            return definitionRoot;
        }

        public Element getDefaults() {
            return defaults;
        }
    }



 /**
  * Declared as an inner (non-static) class, so each instance is tied to the serializer that
  * created it.
  */
 public class MetaElement
 {
     protected Element element;
     protected String referenceName;

     public String getReferenceName() {
           return referenceName;
     }
  }

}
