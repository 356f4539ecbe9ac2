package com.callazo.green.core.data.fixup;

import com.callazo.green.common.ZippedFile;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.MicroblockOrderHelper;

/**
 * A correction applied to an equipment definition after it is built from its source file (see
 * EquipmentDefinitionFixupFactory). Each fixup says for which server revisions of the source it
 * applies.
 */
public interface EquipmentDefinitionFixup
{
    /**
     * @param serverRevision the server revision the definition's source was made for
     * @return true when this fixup applies to such a definition
     */
    public boolean isValid(int serverRevision);

    /**
     * Fixes the definition in place.
     *
     * @param eqDef   the equipment definition node
     * @param context what the builder knows about the definition; may be null when a fixup is run
     *                on its own (for example by an upgrade)
     */
    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception;

    /**
     * What the definition builder hands to each fixup.
     */
    public static class Context
    {
        /** Reference name of the definition. */
        public final String equipmentName;
        /** The builder that is building the definition. */
        public final EquipmentDefinitionBuilder defBuilder;
        /** The order of the definition's microblocks. */
        public final MicroblockOrderHelper mbOrderHelper;
        /** The definition's source file (zipped), for fixups that read or add entries. */
        public final ZippedFile eqFile;

        /**
         * Fields are final and set once, and nothing here checks them. Any of them may be null
         * when the caller passes null. Fixups that read eqFile run only when the context itself is
         * not null, as GcpDescribedReportMaker checks.
         */
        public Context(String equipmentName, EquipmentDefinitionBuilder defBuilder, MicroblockOrderHelper mbOrderHelper, ZippedFile eqFile)
        {
            this.equipmentName = equipmentName;
            this.defBuilder = defBuilder;
            this.mbOrderHelper = mbOrderHelper;
            this.eqFile = eqFile;
        }
    }
}
