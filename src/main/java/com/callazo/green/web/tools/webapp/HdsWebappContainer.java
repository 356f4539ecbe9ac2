/*
 * Keeps one hierarchical dataset with id "webapps" that holds one row per web application, with
 * the eighteen columns named in ColId, and turns it into XML payloads for ajax responses. The
 * constructor sets up the dataset, an ascending sort on the Name column and a "defaultClone"
 * template row. addRow builds a blank row through buildRow, fills it from a WebappBean through
 * loadRow and appends it marked ADD, while deleteRow only marks an existing row DELETE. Every
 * write also sets a change flag, so a caller can send just the edits through asChangePayload or
 * the full XML through asPayload or asDocumentPayload, and clearChangeFlags resets the flags.
 */
package com.callazo.green.web.tools.webapp;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.StringWithNumbersComparator;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.ajax.payload.SimpleXmlDocumentPayload;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.cjx.CellNotFoundException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.QueryParameters;

import java.util.Comparator;
import java.util.Locale;

public class HdsWebappContainer {

    /**
     * Used only to log a failed cell lookup in loadRow, and only when verbose tracing is on.
     */
    private static final CJTrace trace = new CJTrace(HdsWebappContainer.class);

    /**
     * The single dataset that every public method reads or changes; its current table holds the
     * rows, looked up by the id given to addRow.
     */
    private HierarchicalDataset webappDataset;

    /**
     * StaticText resource in the operator's locale; loadRow reads the "LicenseAddonNotInstalled"
     * text from it for the Path cell.
     */
    private PropertyResource staticText;
    private UserSession userSession;

    // type-safe column names; the names are used as the column identifiers
    public enum ColId {
        Internal,
        Name,
        Path,
        Status,
        StartupErrorMessage,
        LicenseInfo,
        Version,
        DisplayName,
        Description,
        Vendor,
        GlobalDataDir,
        GlobalDataDirSize,
        PublicDataDir,
        PublicDataDirSize,
        PrivateDataDir,
        PrivateDataDirSize,
        LicenseFileNoAddon,
        AddonVersionInCompatible;
        /**
         * The column id is the constant's name, e.g. ColId.GlobalDataDirSize.eval() gives
         * "GlobalDataDirSize", so renaming a constant changes the id used in the XML.
         */
        public String eval() {return toString(); }
    }

    /**
     * The session must have an operator, because its locale drives both the looked-up text and the
     * Name sort order.
     */
    public HdsWebappContainer(UserSession userSession)

    {
        this.userSession = userSession;
        staticText = new PropertyResource(userSession.getOperator().getUserLocale(), "StaticText");    // static text in the user's locale

        webappDataset = new HierarchicalDataset();
        webappDataset.reset();
        webappDataset.setId("webapps");
        webappDataset.setRecurse(false);

        Locale operatorLocale = userSession.getOperator().getUserLocale();
        // The comparator is built for the operator's locale and registered for the Name column
        // only, so a sort on Name uses it.
        Comparator stringComparator = new StringWithNumbersComparator(operatorLocale);
        webappDataset.getCurrentTable().setCurrentSortOrderAscending();
        webappDataset.getCurrentTable().addSorter(ColId.Name.eval(), stringComparator);
        // Template row whose cells list the same columns in the same order as buildRow; built rows
        // point back to it by the id "defaultClone", so a new column must be added both here and
        // in buildRow.
        webappDataset.appendClone(webappDataset.createRow("defaultClone")
                    .append(webappDataset.createCell(ColId.Internal.eval()))
                    .append(webappDataset.createCell(ColId.Name.eval()))
                    .append(webappDataset.createCell(ColId.Path.eval()))
                    .append(webappDataset.createCell(ColId.Status.eval()))
                    .append(webappDataset.createCell(ColId.StartupErrorMessage.eval()))
                    .append(webappDataset.createCell(ColId.LicenseInfo.eval()))
                    .append(webappDataset.createCell(ColId.LicenseFileNoAddon.eval()))
                    .append(webappDataset.createCell(ColId.AddonVersionInCompatible.eval()))
                    .append(webappDataset.createCell(ColId.DisplayName.eval()))
                    .append(webappDataset.createCell(ColId.Description.eval()))
                    .append(webappDataset.createCell(ColId.Version.eval()))
                    .append(webappDataset.createCell(ColId.Vendor.eval()))
                    .append(webappDataset.createCell(ColId.GlobalDataDir.eval()))
                    .append(webappDataset.createCell(ColId.GlobalDataDirSize.eval()))
                    .append(webappDataset.createCell(ColId.PublicDataDir.eval()))
                    .append(webappDataset.createCell(ColId.PublicDataDirSize.eval()))
                    .append(webappDataset.createCell(ColId.PrivateDataDir.eval()))
                    .append(webappDataset.createCell(ColId.PrivateDataDirSize.eval())));

    }

    /**
     * Builds a row with the given id and one empty cell per column, linked to the "defaultClone"
     * template; it does not fill values or append the row, which addRow does after loadRow.
     */
    private HierarchicalDatasetRow buildRow(String id)
    {
            HierarchicalDatasetRow hdr;
            hdr = webappDataset.createRow(id);
            hdr.append(webappDataset.createCell(ColId.Internal.eval()))
                    .append(webappDataset.createCell(ColId.Name.eval()))
                    .append(webappDataset.createCell(ColId.Path.eval()))
                    .append(webappDataset.createCell(ColId.Status.eval()))
                    .append(webappDataset.createCell(ColId.StartupErrorMessage.eval()))
                    .append(webappDataset.createCell(ColId.LicenseInfo.eval()))
                    .append(webappDataset.createCell(ColId.LicenseFileNoAddon.eval()))
                    .append(webappDataset.createCell(ColId.AddonVersionInCompatible.eval()))
                    .append(webappDataset.createCell(ColId.DisplayName.eval()))
                    .append(webappDataset.createCell(ColId.Description.eval()))
                    .append(webappDataset.createCell(ColId.Version.eval()))
                    .append(webappDataset.createCell(ColId.Vendor.eval()))
                    .append(webappDataset.createCell(ColId.GlobalDataDir.eval()))
                    .append(webappDataset.createCell(ColId.GlobalDataDirSize.eval()))
                    .append(webappDataset.createCell(ColId.PublicDataDir.eval()))
                    .append(webappDataset.createCell(ColId.PublicDataDirSize.eval()))
                    .append(webappDataset.createCell(ColId.PrivateDataDir.eval()))
                    .append(webappDataset.createCell(ColId.PrivateDataDirSize.eval())).setDelayed(false)
                    .setCloneId("defaultClone");

            return hdr;

    }

    /**
     * Writes every cell as text and flags each one changed, so all values appear in the change
     * payload. A missing cell throws at that point: the cells before it keep their new values, the
     * ones after it are left unset, and the error is not passed on.
     */
    private void loadRow(HierarchicalDatasetRow hdr, WebappBean webappBean) {
        try {
            hdr.getCell(ColId.Internal.eval()).setValue(String.valueOf(webappBean.isInternal())).setChanged(true);
            hdr.getCell(ColId.Name.eval()).setValue(webappBean.getName()).setChanged(true);
            // With a missing license the Path cell shows the localized notice and Status is blank;
            // otherwise Path is "/" plus the name, e.g. name "reports" gives "/reports".
            hdr.getCell(ColId.Path.eval()).setValue( (webappBean.isLicenseMissingWebapp() ? staticText.lookup("LicenseAddonNotInstalled") : "/"+webappBean.getName())).setChanged(true);
            hdr.getCell(ColId.Status.eval()).setValue( (webappBean.isLicenseMissingWebapp() ? "" : webappBean.getState())).setChanged(true);
            hdr.getCell(ColId.StartupErrorMessage.eval()).setValue(webappBean.getStartupErrorMessage()).setChanged(true);
            hdr.getCell(ColId.LicenseInfo.eval()).setValue(webappBean.getLicenseInfo()).setChanged(true);
            hdr.getCell(ColId.LicenseFileNoAddon.eval()).setValue(String.valueOf(webappBean.isLicenseMissingWebapp())).setChanged(true);
            hdr.getCell(ColId.AddonVersionInCompatible.eval()).setValue(String.valueOf(webappBean.isAddonVersionNotCompatible())).setChanged(true);
            // String.valueOf turns a null field into the text "null" here and in the cells below,
            // whereas Name and the other fields above it are passed through as they are.
            hdr.getCell(ColId.DisplayName.eval()).setValue(String.valueOf((webappBean.getDisplayName()))).setChanged(true);
            hdr.getCell(ColId.Description.eval()).setValue(String.valueOf(webappBean.getDescription())).setChanged(true);
            hdr.getCell(ColId.Version.eval()).setValue(setAddonVersion(webappBean)).setChanged(true);
            hdr.getCell(ColId.Vendor.eval()).setValue(String.valueOf(webappBean.getVendor())).setChanged(true);
            hdr.getCell(ColId.GlobalDataDir.eval()).setValue(String.valueOf(webappBean.getGlobalDataDir())).setChanged(true);
            hdr.getCell(ColId.GlobalDataDirSize.eval()).setValue(String.valueOf(webappBean.getGlobalDataDirSize())).setChanged(true);
            hdr.getCell(ColId.PublicDataDir.eval()).setValue(String.valueOf(webappBean.getPublicDataDir())).setChanged(true);
            hdr.getCell(ColId.PublicDataDirSize.eval()).setValue(String.valueOf(webappBean.getPublicDataDirSize())).setChanged(true);
            hdr.getCell(ColId.PrivateDataDir.eval()).setValue(String.valueOf(webappBean.getPrivateDataDir())).setChanged(true);
            hdr.getCell(ColId.PrivateDataDirSize.eval()).setValue(String.valueOf(webappBean.getPrivateDataDirSize())).setChanged(true);
        } catch (CellNotFoundException e) {
            if (trace.verbose)
                trace.error(e.getMessage(), e);
        }

    }
    /**
     * Picks the text for the Version cell, and the missing-license case comes first: with both
     * flags true the result is "". An incompatible version "2.1" gives "2.1*", and a compatible
     * one is returned unchanged.
     */
    private String setAddonVersion(WebappBean bean) {
        if (bean.isLicenseMissingWebapp())
            return "";
        else if (bean.isAddonVersionNotCompatible())
            return bean.getVersion() + "*";
        else
            return bean.getVersion();
    }


    /**
     * The thingId becomes the row id that deleteRow and getRowById look up later; this method does
     * not check whether that id is already in use.
     */
    public void addRow(String thingId, WebappBean webappBean)

    {
        HierarchicalDatasetRow hdr = buildRow(thingId);
        loadRow(hdr, webappBean);
        // The row is marked ADD and changed before it is appended, so the change payload carries
        // it as a new row.
        hdr.setAction(HierarchicalDatasetDescriptor.ADD);      // indicate we are adding a new row
        hdr.setChanged(true);
        webappDataset.append(hdr);

    }

    public boolean deleteRow(String thingId)

    {
        // A null from findHdsRow is taken to mean no row has this id, and the method then returns
        // false.
        HierarchicalDatasetRow existingRow = webappDataset.getCurrentTable().findHdsRow(thingId);
        if (existingRow != null)
        {
            // The row is only marked DELETE and flagged changed; this method does not remove it
            // from the table.
            existingRow.setAction(HierarchicalDatasetDescriptor.DELETE);
            existingRow.setChanged(true);
            return true;
        }
        else
        {
            return false;
        }
    }

    // sort the dataset using the default sort logic (or what the client has set)
    public void sort() {
        webappDataset.getCurrentTable().sort();
    }

    // set the sort to something from the client and then sort the table
    public void sort(QueryParameters sortParams)
    {
        // The client's sort settings must be registered before sort() runs, or the table is sorted
        // by the previous settings.
        webappDataset.getCurrentTable().addCurrentSort(sortParams);
        webappDataset.getCurrentTable().sort();
    }

    // clear the change flags of the dataset
    public void clearChangeFlags()
    {
        webappDataset.clearChanges();
    }

    // return the text payload of this dataset for the ajax response
    public SimpleXmlStringPayload asPayload() {
        return new SimpleXmlStringPayload(
                webappDataset.asPrettyXml());
    }

    // return the document payload of this dataset for the ajax response
    public SimpleXmlDocumentPayload asDocumentPayload() {
        return new SimpleXmlDocumentPayload(
                webappDataset.getDoc());
    }

    // return the change only payload of this dataset for the ajax response
    public SimpleXmlStringPayload asChangePayload() {
        // Holds only what getChanges reports, unlike asPayload, which renders the whole dataset.
        return new SimpleXmlStringPayload(webappDataset.getChanges().toString());
    }

    // returns the row object by its id string
    public HierarchicalDatasetRow getRowById(String thingId)
    {
        // Returns whatever findHdsRow gives; deleteRow treats a null from it as no such row.
        return webappDataset.getCurrentTable().findHdsRow(thingId);
    }

    // returns the count of the number of rows in the dataset
    public int rowCount()
    {
        return webappDataset.getCurrentTable().rowCount();
    }


}
