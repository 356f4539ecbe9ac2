/*
 * Produces X data by evaluating the text value at a stored path on the microblock for the given
 * value set; the metric flag is ignored.
 */
package com.callazo.logicbuilder.foundation.microblock.compiler;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

public class PropertyXData implements XData {
    private Path path;

    public PropertyXData(final Path newPath) {
        path = newPath;
    }

    public String getXData(final Microblock microblock, final ValueSetIdentifier valueSetIdentifier, final boolean isMetric) {
        return microblock.evaluateTextValue(path, valueSetIdentifier);
    }

    public Path getPath() {
        return path;
    }
}
