/*
 * Keeps the file paths of a specification preview and a table-of-contents preview, each with a
 * flag that says whether the stored file may be reused instead of being rebuilt. Both paths start
 * null and both flags start false, so a new manager allows no reuse. clearCache turns off reuse
 * for both previews but keeps the paths, so they stay readable until they are overwritten.
 */
package com.callazo.salamander.foundation.project;

public class PreviewManager {
    private String specificationPreviewFilePath = null;
    private String tableOfContentsPreviewFilePath = null;
    private boolean useCachedSpecification = false;
    private boolean useCachedTableOfContents = false;

    public PreviewManager() {
    }

    public String getSpecificationPreviewFilePath() {
        return specificationPreviewFilePath;
    }

    public void setSpecificationPreviewFilePath(String specificationPreviewFilePath) {
        this.specificationPreviewFilePath = specificationPreviewFilePath;
    }

    public String getTableOfContentsPreviewFilePath() {
        return tableOfContentsPreviewFilePath;
    }

    public void setTableOfContentsPreviewFilePath(String tableOfContentsPreviewFilePath) {
        this.tableOfContentsPreviewFilePath = tableOfContentsPreviewFilePath;
    }

    public boolean isUseCachedSpecification() {
        return useCachedSpecification;
    }

    public void setUseCachedSpecification(boolean useCachedSpecification) {
        this.useCachedSpecification = useCachedSpecification;
    }

    public boolean isUseCachedTableOfContents() {
        return useCachedTableOfContents;
    }

    public void setUseCachedTableOfContents(boolean useCachedTableOfContents) {
        this.useCachedTableOfContents = useCachedTableOfContents;
    }

    /**
     * Only the reuse flags are reset; both paths are kept.
     */
    public void clearCache(){
        useCachedSpecification = false;
        useCachedTableOfContents = false;
    }
}
