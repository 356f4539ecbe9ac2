/*
 * Fills a bidders table in the output document from the project's bidder list, but only when the
 * settings ask to limit bidders. write looks up the BiddersTable template, buildBiddersTable adds
 * one row per bidder, and the finished table takes the place of the given placeholder.
 */
package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.foundation.project.Bidder;
import com.callazo.salamander.foundation.project.Bidders;
import com.callazo.salamander.foundation.project.Settings;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.Templates;
import com.java.ctrlspecbuilder.odt.document.fragment.Placeholder;
import com.java.ctrlspecbuilder.odt.document.fragment.table.Table;
import com.java.ctrlspecbuilder.odt.document.fragment.table.TableTemplate;

import java.util.Arrays;
import java.util.List;

public class BiddersWriter {
    public void write(Document document, Bidders bidders, Settings settings, Placeholder placeholder){
        final Templates templates = document.getTemplates();
        // When limiting is off, the placeholder is left as it is in the document.
        if (settings.isLimitBidders()) {// add bidders if this is selected
            final Table bidderTable = buildBiddersTable(templates, bidders);
            placeholder.replace(bidderTable);
        }
    }
    private Table buildBiddersTable(final Templates templates, final Bidders bidders) {
        TableTemplate biddersTableTemplate = (TableTemplate) templates.getTemplate("BiddersTable");
        Table biddersTable = new Table(biddersTableTemplate);
        List<Bidder> bidderList = bidders.getBidders();
        for (Bidder bidder : bidderList) {
            // The cell order is supplier, manufacturer, product, so it must match the column order
            // of the BiddersTable template.
            List<String> bidderInfo = Arrays.asList(bidder.getSupplier(), bidder.getManufacturer(), bidder.getProduct());
            biddersTable.addRow(bidderInfo);
        }
        return biddersTable;
    }
}
