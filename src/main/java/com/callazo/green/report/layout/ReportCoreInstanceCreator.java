/*
 * Turns a ReportDefinition into a new report node under the location's reports directory, and
 * writes savable report nodes out to report design files. Creation takes one of two paths. When
 * the parent reference name names a report design file, the file's "reportfrag" entry is pasted in
 * as proxies. Otherwise a child node is created and pointed at a definition found under
 * "/defs/reports/". Both paths store the final unique reference name and display name in instance
 * fields, so getRefName and getDisplayName describe the latest createReportInstance call on this
 * instance.
 */
package com.callazo.green.report.layout;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreReportNode;
import com.callazo.green.core.pagebuilders.ActionInfo;
import com.callazo.green.core.proxy.CopyContext;
import com.callazo.green.core.proxy.CopyException;
import com.callazo.green.core.proxy.CopyRules;
import com.callazo.green.core.proxy.PasteContext;
import com.callazo.green.core.proxy.PasteRules;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.proxy.ProxyObject;
import com.callazo.green.core.proxy.ProxyReportNode;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.LibraryException;
import com.callazo.green.core.proxy.library.ZipLibrary;
import com.callazo.green.core.ui.CJFileType;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.List;

/**
 * Creates a report instance in the core tree and saves report instances to report design files.
 */
public class ReportCoreInstanceCreator {
    /**
     * Bases for the generated reference name when the request carries none; the graph base is used
     * only for "~trendgraph" definitions.
     */
    public static final String GRAPH_REF_NAME_DEFAULT = "graph";
    public static final String REPORT_REF_NAME_DEFAULT = "report";

    /**
     * Written during createReportInstance and read back through the getters after it returns.
     */
    private String refName;
    private String displayName;

    /**
     * Any failure on either path, checked or not, is rethrown as CJRuntimeException with the
     * cause's message appended, so callers handle no checked exceptions.
     */
    public CoreReportNode createReportInstance(CoreNode node, ReportDefinition reportBean) {
        try {
            if (isReportDesignDefinition(reportBean))
                return createReportInstanceFromProxyFile(reportBean, node);
            else
                return createReportInstanceFromDefinition(reportBean, node);
        } catch (Exception e) {
            throw new CJRuntimeException("Error creating report " + e.getMessage(), e);
        }
    }

    private boolean isReportDesignDefinition(ReportDefinition reportBean) {
        // A parent name such as "sales.reportdesign" selects the file path; a null parent name or
        // one like "~trendgraph" selects the definition path.
        return (reportBean.getParentRefName() != null) && reportBean.getParentRefName().endsWith("." + CJFileType.reportdesign.name());
    }

    private CoreReportNode createReportInstanceFromDefinition(ReportDefinition reportBean, CoreNode locationNode)
            throws CJException {
        CoreNode baseNode = ProxyReportNode.getOrCreateReportsDir(locationNode);

        // The definition is resolved from the reports directory, e.g. parent name "~trendgraph"
        // evaluates "/defs/reports/~trendgraph".
        CoreNode reportDefNode = baseNode.evalToNode("/defs/reports/" + reportBean.getParentRefName());
        
        displayName = reportBean.getDisplayName();
        if (displayName == null)
            displayName = reportDefNode.getDisplayName();
        
        // With no requested name, one is derived from the display name through
        // ActionInfo.fixUpReferenceName with a default base; in both branches makeUniqueRefName
        // keeps the new child from colliding with an existing sibling.
        if (reportBean.getRefName() == null) {
            if ((reportDefNode != null)
                    &&  "~trendgraph".equals(reportDefNode.getReferenceName()))
                reportBean.setRefName(baseNode.makeUniqueRefName(ActionInfo.fixUpReferenceName(displayName, GRAPH_REF_NAME_DEFAULT)));
            else
                reportBean.setRefName(baseNode.makeUniqueRefName(ActionInfo.fixUpReferenceName(displayName, REPORT_REF_NAME_DEFAULT)));
        } else {
            reportBean.setRefName(baseNode.makeUniqueRefName(reportBean.getRefName()));
        }
        // The bean is updated with the final name, so the caller's ReportDefinition reflects what
        // was actually created.
        refName = reportBean.getRefName();

        CoreReportNode report = (CoreReportNode)baseNode.createChild((short) 35, refName);
        // The parent reference name is stored as the node's definition, which ReportDefinition
        // later reads back as its parent name.
        report.setDefinition(reportBean.getParentRefName());

        updateReportAttributes(reportBean.getCategoryDefName(), displayName, report);

        return report;
    }

    /**
     * Shared final step for both creation paths: the display name doubles as the title, the
     * category is set only when given, and the node is flagged as dynamically created.
     */
    private void updateReportAttributes(String category, String display, CoreReportNode report) throws CJDataValueException {
        report.setDisplayName(display);

        // set the title. ??? localize this?
        report.setTitle(display);
        if (category != null) {
            report.setAttribute(CoreNodeConstants.ACTION_CATEGORY, category);
        }

        report.setBooleanAttribute(CoreNodeConstants.IS_DYNAMICALLY_CREATED, true);
    }

    /**
     * Throws FileNotFoundException when the resolved file is absent. The name and display
     * overrides are applied to the proxy before ProxyManager.create, so the pasted node carries
     * the unique name. The library is closed in finally even if pasting fails, and the new node is
     * then looked up by that name under the reports directory.
     */
    private CoreReportNode createReportInstanceFromProxyFile(ReportDefinition reportBean, CoreNode locationNode) throws Exception {
        final File file = CJFileType.reportdesign.getHelper().createFileFromString(reportBean.getParentRefName());
        if (file.exists()) {
            CoreNode reportsBaseNode = ProxyReportNode.getOrCreateReportsDir(locationNode);
            ZipLibrary library = new ZipLibrary(file.getPath(), Library.LIBRARY_TYPE, Library.READ_MODE);
            try {
                // Must match the entry name that saveProxyFileForReportInstance writes.
                library.selectEntry("reportfrag");
                PasteRules rules = new PasteRules();
                PasteContext pasteContext = ProxyManager.createPasteContext(library, rules, null, null);

                ProxyReportNode reportProxy = getReportProxy(pasteContext);

                setReferenceName(reportBean, reportProxy, reportsBaseNode);
                setDisplayName(reportBean, reportProxy, reportsBaseNode);

                ProxyManager.create(pasteContext, locationNode);
            }
            finally {
                library.close();
            }

            // refName was set by setReferenceName above, so this finds the node just pasted.
            CoreReportNode newReportNode = (CoreReportNode)reportsBaseNode.getChild(refName);
            updateReportAttributes(reportBean.getCategoryDefName(), displayName, newReportNode);
            return newReportNode;
        }
        else {
            throw new FileNotFoundException("The file " + reportBean.getParentRefName() + " does not exist.");
        }
    }

    /**
     * The user's locale picks which localized display name is read from or written into the proxy.
     * A requested display name overrides the stored one; otherwise the stored one is kept in the
     * field for updateReportAttributes.
     */
    private void setDisplayName(ReportDefinition reportBean, ProxyReportNode reportProxy, CoreNode reportsBase) {
        String locale = reportsBase.getSession().getOperator().getUserLocale().toString();
        displayName = reportBean.getDisplayName();
        if (displayName == null) {
            displayName = reportProxy.getDisplayName(locale);
        }
        else {
            reportProxy.setDisplayName(locale, displayName);
        }
    }

    /**
     * Takes the requested name, or the proxy's own name when none is requested, and makes it
     * unique among the reports directory's children. The result is written to the proxy, the bean
     * and the field, so all three agree.
     */
    private void setReferenceName(ReportDefinition reportBean, ProxyReportNode reportProxy, CoreNode reportsBase) {
        refName = reportBean.getRefName();
        if (refName == null) {
            refName = reportProxy.getRefName();
        }
        refName = reportsBase.makeUniqueRefName(refName);
        reportProxy.setRefName(refName);
        reportBean.setRefName(refName);
    }

    /**
     * Returns null when the file holds no explicit top-level report proxy, and throws when it
     * holds more than one; other proxy kinds are ignored.
     */
    private ProxyReportNode getReportProxy(PasteContext pasteContext) throws CJException {
        List proxies = pasteContext.getProxyHandle().findExplictTopLevelProxies();
        ProxyReportNode reportProxy = null;
        for (Object proxy1 : proxies) {
            ProxyObject proxy = (ProxyObject) proxy1;
            if (proxy instanceof ProxyReportNode) {
                if (reportProxy != null)
                    throw new CJException("Invalid report file.");
                reportProxy = (ProxyReportNode) proxy;
            }
        }
        return reportProxy;
    }

    /**
     * The file name comes from the report's display name in the system locale, with illegal
     * characters replaced. An existing file is replaced only when overwrite is true; otherwise
     * DuplicateFileException is thrown. Commit runs before close, and close runs even when copying
     * fails.
     */
    public File saveProxyFileForReportInstance(final CoreReportNode reportNode, boolean overwrite) throws LibraryException, CopyException, DuplicateFileException {
        if (!isSavableReportInstance(reportNode))
            throw new CopyException(reportNode.getDisplayName() + "(" + reportNode.getReferenceName() + ") is not a savable report." );

        String fileName = removeInvalidCharactersFromFileName(reportNode.getDisplayName(LanguageManager.getSystemLocale()));
        
        final File file = CJFileType.reportdesign.getHelper().createFileFromString(fileName);
        if (overwrite || !file.exists()) {
            ZipLibrary library = new ZipLibrary(file.getPath(), Library.LIBRARY_TYPE, Library.WRITE_MODE);
            try {
                library.selectEntry("reportfrag");
                CopyRules rules = new CopyRules();
                rules.addTopLevelNode(reportNode, null);
                CopyContext copyContext = ProxyManager.createCopyContext(library, rules, null, null);
                ProxyManager.copy(copyContext);
                library.commit();
            }
            finally {
                library.close();
            }
        }
        else {
            throw new DuplicateFileException("The file " + file + " already exists.");
        }
        return file;
    }

    private boolean isSavableReportInstance(CoreNode reportNode) {
        // Only reports whose definition attribute ends with one of these three suffixes can be
        // written to a design file.
        String definition = reportNode.getAttribute(CoreNode.DEFINITION);
        //If report definition is any of the following, it can be cloned
       return definition.endsWith("~custom_clone_source_equipment") ||
               definition.endsWith("~custom_clone_source_trend") ||
               definition.endsWith("~trendgraph");
    }

    /**
     * Remove invalid characters (\/:*?<>"|) from file name and replace with an underscore (_)
     * @param displayName The display name associated with the corresponding report file name.
     * @return String containing the legal file name.
     */
    public String removeInvalidCharactersFromFileName(String displayName) {
    	// Runs of forbidden characters collapse to a single underscore, e.g. "Q1: A/B" becomes
    	// "Q1_ A_B" and "a<>b" becomes "a_b".
    	return displayName.replaceAll("[\\\\/:*?<>\"|]+", "_");
    }

	public String getDisplayName() {
		return displayName;
	}

	public String getRefName() {
		return refName;
	}

    /**
     * Thrown when the target file exists and overwrite is false.
     */
    public static class DuplicateFileException extends CJException {
        public DuplicateFileException(String msg)
        {
            super(msg);
        }
    }
}
