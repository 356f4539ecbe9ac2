package com.callazo.green.core.data.gen5.request;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;

/**
 * The checksum depends on the order of properties, and paths are fed back to back with no
 * separator between them.
 */
public class ChecksumGenerator {
    public static final ChecksumGenerator INSTANCE = new ChecksumGenerator();

    private ChecksumGenerator() {
    }
    /**
     * Generates a checksum for the given ancestor node with its properties
     */
    public long generateChecksum(CoreNode ancestor, List<CoreNode> properties) {
        CRC32 checksum = new CRC32();
        for(CoreNode node : properties) {
            String path = getUniqueIdentifier(ancestor, node);
            checksum.update(path.getBytes(StandardCharsets.UTF_8));
        }
        return checksum.getValue();
    }

    /**
     * Gets the path from the descendant node back to the ancestor node, including the definition
     * of the node directly below the ancestor
     */
    private String getUniqueIdentifier(CoreNode ancestor, CoreNode descendant) {
        StringBuilder builder = new StringBuilder();
        CoreNode temp;
        // stops at the ancestor or at a node in category 4096
        for (CoreNode node = descendant; node != ancestor && !node.isInCategory(4096); node = temp) {
            builder.append(node.getReferenceName()).append("/");
            // Example: descendant c under b under ancestor a gives "c/b/[d]", where d is b's
            // definition. The brackets are left out when b has no definition.
            if ((temp = node.getParent()) == ancestor) {
                String definition = node.getAttribute(CoreNodeConstants.DEFINITION);
                if (definition != null) {
                    builder.append('[').append(definition).append(']');
                }
            }
        }
        return builder.toString();
    }
}
