/*
 * Names one media type and gives it a label for user interfaces and a numeric identifier. The
 * fields stay public, so they can be changed after construction.
 */
package com.callazo.green.commissioningtree.record;

import io.swagger.v3.oas.annotations.media.Schema;

public class MediaTypeRecord {

    /**
     * This is the only constructor, so Java provides no no-argument one, and every instance must
     * be built with all three values.
     */
    public MediaTypeRecord(Integer identifier, String mediaType, String mediaLabel) {
        this.identifier = identifier;
        this.mediaType = mediaType;
        this.mediaLabel = mediaLabel;
    }

    @Schema(name="Identifier", description = "A unique number that has no significance")
    public Integer identifier;

    @Schema(name="Media Type", description = "The media type value")
    public String mediaType;

    @Schema(name="Media Type Label", description = "The media type label useful for user interfaces")
    public String mediaLabel;
}
