/*
 * A fix on a source document's XML root, recorded under its id().
 */
package com.callazo.logicbuilder.foundation.fixers.sourcefixer;

import org.jdom.Element;

public interface SourceFixer {
    String id();

    void fix(Element root);
}
