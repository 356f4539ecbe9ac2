/*
 * Reports a definition's format version and the minimum logic-builder version it needs, either
 * overall or for a given microblock.
 */
package com.callazo.logicbuilder.foundation.microblock;

public interface DefinitionVersionInfo
{
    int getDefinitionFormatVersion();

    float getLowestMinimumLogicBuilderVersion();

    float evaluateMinimumLogicBuilderVersion(Microblock microblock);
}
