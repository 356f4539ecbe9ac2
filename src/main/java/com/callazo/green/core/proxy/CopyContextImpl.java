/*
 * Runs an export: CopyRules decide which nodes, views and associations are included, proxies built
 * for them collect in the handle, and component files plus the final XML structure go either into
 * a LibraryInserter or into a plain structure file. getTopLevelNodes must run before addProxy,
 * makeRelocatablePath and fixContextPathsForMerge, because they read contextBasePaths, which it
 * builds. Paths under a top-level node are rewritten as "{pid}" plus the remainder, so the output
 * does not depend on where that node sat. The minimum server revision starts at 6, only rises, and
 * is passed to the handle when insertStructure writes the document.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.proxy.library.ComponentType;
import com.callazo.green.core.proxy.library.LibraryCreationException;
import com.callazo.green.core.proxy.library.LibraryInserter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class CopyContextImpl extends ContextBase implements CopyContext {
    private LibraryInserter inserter;
    private File structureFile;
    CopyRules rules;
    int lastIdNum = 0;
    /**
     * Maps the path of each top-level node to its proxy id; it stays null until getTopLevelNodes
     * runs.
     */
    private Map<String, String> contextBasePaths;
    private int minServerRevision = 6;

    /**
     * The extra progress step reserved here is completed by the stepComplete call at the end of
     * insertStructure, keeping the step count balanced.
     */
    CopyContextImpl(LibraryInserter inserter, CopyRules filter, ProxyConflict conflictReporter, LongOperationInteractionInterface feedback) {
        this(filter, conflictReporter, feedback);
        this.inserter = inserter;
        if (inserter != null && feedback != null)
            feedback.addSteps(1);   // structure write step is dependent on inserter
    }

    CopyContextImpl(File structureFile, CopyRules filter, ProxyConflict conflictReporter, LongOperationInteractionInterface feedback) {
        this(filter, conflictReporter, feedback);
        this.structureFile = structureFile;
        if (structureFile != null && feedback != null)
            feedback.addSteps(1);   // structure write step is dependent on structure file
    }

    CopyContextImpl(CopyRules filter, ProxyConflict conflictReporter, LongOperationInteractionInterface feedback) {
        // The reporter is wrapped in a ProxyConflictLogger tagged as an export before ContextBase
        // stores it.
        super(new ProxyHandleImpl(), new ProxyConflictLogger(conflictReporter, ProxyConflictLogger.OpType.Export), feedback);
        this.rules = filter;
    }

    /**
     * Lookup is by exact path, so only proxies for top-level nodes take over the pid chosen by the
     * rules; every proxy is added to the handle either way.
     */
    void addProxy(CoreNode forNode, ProxyObject proxy) {
        final String pid = contextBasePaths.get(forNode.getPath());
        if (pid != null)
            proxy.setProxyId(pid);
        handle.proxies.add(proxy);
    }

    @Override
    public ProxyHandle getProxyHandle() {
        return handle;
    }

    public boolean hasRule(CopyRules.EquipmentRule eqRule) {
        return rules.hasRule(eqRule);
    }

    public boolean hasRule(CopyRules.ViewFilterRule viewRule) {
        return rules.hasRule(viewRule);
    }

    public boolean hasAssociationRule(CopyRules.AssociationType assocType){
        return rules.hasRule(assocType);
    }

    @Override
    public boolean hasSpecialMergeRule() {
        return rules.hasSpecialMergeRule();
    }

    @Override
    public boolean hasSpecialNoCcnRule() {
        return rules.hasSpecialNoCcnRule();
    }

    @Override
    public boolean hasSpecialHSGuidRule() {
        return rules.hasSpecialHSGuidRule();
    }

    @Override
    public boolean hasSpecialRecordDownloadTimestampRule() {
        return rules.hasSpecialRecordDownloadTimestampRule();
    }

    /**
     * Maps onto the rules' firmware-warning flag.
     */
    @Override
    public boolean hasIgnoreMissingDriverComponentWarnings() {
        return rules.hasIgnoreMissingFirmwareWarnings();
    }

    public boolean hasCcn() {
        return !rules.hasSpecialNoCcnRule();
    }

    public List<CoreNode> selectGeneralObjects(CoreDataSession session) {
        return rules.selectGeneralObjects(session);
    }

    public List<CoreNode> getTopLevelNodes(CoreDataSession session) {
        final Map<String,CoreNode> topLevelNodes = rules.getTopLevelNodes(session);
        // Rebuilt on every call by inverting the rules' map; for example {"P1" -> node at
        // "/site/eq1"} becomes {"/site/eq1" -> "P1"}. If two pids map to nodes with the same path,
        // the later one wins.
        contextBasePaths = new HashMap<>(topLevelNodes.size());
        for (Map.Entry<String, CoreNode> entry : topLevelNodes.entrySet()) {
            final String pid = entry.getKey();
            final CoreNode node = entry.getValue();
            contextBasePaths.put(node.getPath(), pid);
        }
        return new ArrayList<>(topLevelNodes.values());
    }

    public List<CoreNode> filterCoreNodes(CoreNode parent) {
        return rules.filterCoreNodes(parent);
    }

    @Override
    public OutputStream getInsertStream(String type, String name) throws CopyException {
        if (inserter == null)
            throw new CopyException("Cannot get insert stream - no inserter found");

        try {
            // The entry name joins type and name with a slash, e.g. type "T" and name "N" give
            // "T/N".
            return inserter.getInsertStream(type + "/" + name);
        } catch (LibraryCreationException e) {
            throw new CopyException(e.getMessage(), e);
        }
    }

    @Override
    public <E> boolean insertComponent(ComponentType<E> type, E data, ProxyObject forProxy) throws CopyException {
        return insertComponent(type, data, false, forProxy);
    }

    @Override
    public <E> boolean insertComponentSuppressWarning(ComponentType<E> type, E data, ProxyObject forProxy) throws CopyException {
        return insertComponent(type, data, true, forProxy);
    }

    /**
     * Each missing file is reported as MISSING_COMPONENT unless suppressWarning is set, removed
     * through the iterator, and the remaining files are still inserted; the result is false if any
     * file was missing. With no inserter or null data nothing is inserted and the result is true.
     * The list from findFiles must therefore support removal.
     */
    private <E> boolean insertComponent(ComponentType<E> type, E data, boolean suppressWarning, ProxyObject forProxy) throws CopyException {
        boolean wasCompletelySuccessful = true;
        try {

            if (inserter != null && data != null) {
                List<File> files = type.findFiles(data);
                final Iterator<File> it = files.iterator();
                while (it.hasNext()) {
                    final File file = it.next();
                    if (!file.exists()) {
                        if (!suppressWarning) {
                            problemFound(ProxyConflictConstant.MISSING_COMPONENT, null, "Cannot find needed component " + file.getPath());
                        }
                        it.remove();
                        wasCompletelySuccessful = false;
                    }
                }
                // Still called when every file was removed, in which case it receives an empty
                // list.
                inserter.insertComponent(type, type.getName(data), files);
            }
            return wasCompletelySuccessful;
        } catch (LibraryCreationException e) {
            throw new CopyException(e.getMessage(), e);
        } catch (IOException e) {
            String msg = "Error inserting component " + type + ":" + data;
            throw new CopyException(msg, e);
        }
    }

    public void insertStructure() throws LibraryCreationException {
        if (inserter != null || structureFile != null) {
            final Document doc = handle.toXmlDocument(minServerRevision);
            // Compact output indented by three spaces; PRESERVE keeps text content whitespace
            // exactly as stored.
            final Format format = Format.getCompactFormat().setIndent("   ");
            format.setTextMode(Format.TextMode.PRESERVE);
            final XMLOutputter outputter = new XMLOutputter(format);
            OutputStream ostream = null;
            try {
                // When an inserter is set it takes precedence over the structure file.
                if (inserter != null)
                    ostream = inserter.getStructureOutputStream();
                else
                    ostream = new BufferedOutputStream(new FileOutputStream(structureFile));
                outputter.output(doc, ostream);
            } catch (IOException e) {
                throw new LibraryCreationException("Could not create library data: " + e.getMessage(), e);
            } finally {
                // Closes whichever stream was opened, also when output fails.
                IOUtils.closeQuietly(ostream);
            }
            if (inserter != null) // null when writing to a structure file
                insertXsls();

            // Completes the step added in the constructor for the structure write.
            stepComplete();     // remove structure writing from remaining work
        }
    }

    public void insertXsls() throws LibraryCreationException {
        final String libType = inserter.getType().toString();
        // Matches include files named "common_" or the library type followed by two
        // underscore-separated digit runs, e.g. "common_1_2.xsl".
        final List<File> includes = CJFileUtils.findFiles(proxyXslIncludeDir, "(common|" + libType + ")_\\d*_\\d*\\.xsl", false);
        for (File xslFile : includes) {
            inserter.insertXsl(xslFile);
        }
    }

    public String makeRelocatablePath(CoreNode node, String path) {
        // For node type 7, an "exp:" prefix is stripped before matching and put back on the
        // result.
        boolean isExp = node.getNodeType() == 7 && path.startsWith("exp:");
        if (isExp)
            path = path.substring(4);

        String rval = path;
        // The first base path that LinkTable.pathStartsWith accepts wins; for example base
        // "/site/eq1" with pid "P1" turns "/site/eq1/pt" into "{P1}/pt". Since HashMap order is
        // unspecified, nested base paths give no fixed choice. Paths under no base are returned
        // unchanged.
        for (Map.Entry<String,String> entry:contextBasePaths.entrySet()) {
            String basePath = entry.getKey();
            if (LinkTable.pathStartsWith(basePath, path)) {
                rval = "{" + entry.getValue() + "}" + path.substring(basePath.length());
                break;
            }
        }
        return isExp? "exp:" + rval : rval;
    }

    /**
     * Keyed by "cat-id", so a node shared by several proxies is copied into the library once while
     * each referencing proxy still records its id.
     */
    private Map<String, ProxyObject> ensuredProxies = new HashMap<String, ProxyObject>();
    void ensure(ProxyObject forProxy, CoreNode node, String cat, String id) throws CopyException {

        // Without an inserter nothing is copied and no reference is recorded.
        if(inserter != null){
            String fullId = cat + "-" + id;
            ProxyObject proxy = ensuredProxies.get(fullId);
            // Don't add the same proxy to the library twice
            // even if it is shared by multiple proxies
            if(proxy == null) {
                // Create a proxy object for node
                proxy = ProxyFactory.createProxy(node);
                // Stored before copying so any ensure for the same id reached during the copy
                // finds it; on failure the entry is removed so a later call retries.
                ensuredProxies.put(fullId, proxy);
                try {
                    proxy.copy(this, node);
                } catch (CopyException e) {
                    ensuredProxies.remove(fullId);
                    throw e;
                }
                // indexOf uses equals, so when an equal proxy is already in the handle, that
                // existing instance supplies the id instead of the newly copied one.
                int idx = handle.proxies.indexOf(proxy);
                if(idx == -1){
                    handle.proxies.add(proxy);
                } else {
                    proxy = handle.proxies.get(idx);
                }
            }
            // Record that forProxy references the ensured proxy
            forProxy.addReferencedID(proxy.generateId(this));
        }
    }

    @Override
    public void addSteps(int numberOfSteps) {
        super.addSteps(numberOfSteps);
    }

    @Override
    public void bumpMinServerRevision(int revision) {
        if (revision > minServerRevision)
            minServerRevision = revision;
    }

    /**
     * For each top-level path, it adds an entry from the path of the node's equipment to the same
     * pid, keeping the original entries. For example, "/site/eq1/sub" -> "P1" also gains
     * "/site/eq1" -> "P1". Nodes without equipment add nothing.
     */
    public void fixContextPathsForMerge(CoreDataSession session) {
        final Map<String, String> newMap = new HashMap<>();
        for (Map.Entry<String, String> entry : contextBasePaths.entrySet()) {
            final String path = entry.getKey();
            final CoreNode node = session.getExpectedNode(path);
            try {
                final CoreNode realEquipment = node.findMyEquipment();
                newMap.put(realEquipment.getPath(), entry.getValue());
            }
            catch (CoreNotFoundException e) {
                // Don't include these.
            }
        }
        contextBasePaths.putAll(newMap);
    }
}
