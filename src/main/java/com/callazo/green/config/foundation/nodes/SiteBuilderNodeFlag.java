/*
 * Names the per-node capabilities that SiteBuilderNode.hasFlagSet is asked about. Each node class
 * decides which of them it grants.
 */
package com.callazo.green.config.foundation.nodes;

/**
 * @see SiteBuilderNode#hasFlagSet(SiteBuilderNodeFlag)
 */
public enum SiteBuilderNodeFlag {
    /**
     * None is in no flag set used by the node classes here, so each of their hasFlagSet methods
     * answers false for it.
     */
    None,
    CanDelete,
    CanEdit,
    CanCutOrCopy,
    CanReplicate,
    CanRebuildGraphics,
    CanRebuildJSPs,
    MayExistInOppositeTree,
    CanDetach,
    CanImportLibrary,
    CanExportLibrary,
    CanReloadDefinition,
    CanSetToDefault,
    CanSetDriverDefaults,
    IsImmovable,
    CanImportPointCount,
    CanExportPointCount,
    CanPerformPointCount,
    CanPerformGlobalPointCount,
    CanPerformLocalPointCount,
    CanGetModuleStatus,
    CanGoToDownloadLink,
    CanGoToControlLink,
    DebugCanGetPath,
    DebugCanGoToDefinition,
    DebugCanGoToTarget,
    DebugCanGoToHierarchicalServerValue,
    DebugCanAddNode,
}
