/*
 * Holds the reference name and display name pair that each schema element in the report designer
 * carries. The three nested subclasses tag that pair as a datasource, filter or field element and
 * add no state of their own, only constructors that pass both names up.
 */
package com.callazo.green.web.reports.enhancedreporting.designer;

/**
 * A super class of all of the elements of a schema that is used in the report designer.
 *
 */
public abstract class SchemaElementBean {
    /**
     * Becomes the referenceName cell of each row that SchemaItemDatasource builds; neither the
     * constructor nor the setter checks it, so null is accepted.
     */
    private String referenceName;
    /**
     * Becomes the displayName cell beside the reference name in each designer row.
     */
    private String displayName;

    public SchemaElementBean(String referenceName, String displayName) {
        this.referenceName = referenceName;
        this.displayName = displayName;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public static class DatasourceSchemeBean extends SchemaElementBean {

        public DatasourceSchemeBean(String referenceName, String displayName) {
            super(referenceName, displayName);
        }
    }

    public static class FilterSchemeBean extends SchemaElementBean{
        public FilterSchemeBean(String filterRefName, String filterDispName) {
            super(filterRefName, filterDispName);
        }
    }

    public static class FieldSchemeBean extends SchemaElementBean{
        public FieldSchemeBean(String fieldRefName, String fieldDispName) {
            super(fieldRefName, fieldDispName);
        }
    }
}
