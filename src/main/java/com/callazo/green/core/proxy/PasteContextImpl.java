/*
 * Imports proxy structures into a data session. A structure document is read from a library
 * extractor or a structure file, then brought to the server's revision by stepwise XSL transforms
 * and loaded into a new ProxyHandleImpl. resolveAll then gives each global and top-level reference
 * a name that is unique in the target session and records the base path for each proxy.
 * resolvePath and findProxy use those names and paths to translate references in the pasted data.
 * applySourceAssociations adds the pasted equipment to source trees and reports failures through
 * problemFound, so resolveAll has to run before any of these lookups.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.LongOperationInteractionInterface;
import com.callazo.green.common.RefName;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.proxy.library.Library;
import com.callazo.green.core.proxy.library.LibraryExtractor;
import com.callazo.green.core.proxy.library.LibraryInvalidException;
import com.callazo.green.core.utility.sourcetree.RuleManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PasteContextImpl extends ContextBase implements PasteContext, IntermediatePasteContext {
    private static final CJTrace trace = new CJTrace(PasteContextImpl.class);

    /**
     * Decides where top-level proxies go in the target session; it is consulted in resolveAll and
     * again for each sibling check in findTakenNamesForParent.
     */
    private PasteRules rules;
    /**
     * Kept in insertion order, which is the order applySourceAssociations tries them in; entries
     * equal to ones already added are dropped.
     */
    private Set<ProxyAssociation> sourceAssociations;
    /**
     * Keyed by the original global reference name; each entry's newRef stays null until resolveAll
     * assigns it.
     */
    private Map<String, GlobalReference> globalRefsMap = new HashMap<>();
    /**
     * Holds the chosen name for each top-level proxy, either set explicitly by setNewRootName or
     * computed in resolveAll.
     */
    private Map<ProxyObject, String> rootRefNamesMap = new HashMap<>();
    private LibraryExtractor extractor;
    /**
     * Starts as a fresh enumerator per context and can be replaced by another one through the
     * setter.
     */
    private DeviceEnumerator pasteDeviceEnumerator = new DeviceEnumerator();
    private File structureFile;
    /**
     * resolvePath substitutes these paths for "{proxyId}" prefixes and for "$loc".
     */
    private Map<String, String> contextBasePaths = new HashMap<>(); // Maps ProxyId to BasePath
    private CoreDataSession workingSession;
    /**
     * The setter changes this one instance in place, so any caller still holding the result of
     * getNodesCreated sees later changes.
     */
    private AtomicBoolean nodesCreated = new AtomicBoolean(false);


    /**
     * Context that reads its structure, XSL steps and entry files from a packaged library.
     */
    PasteContextImpl(LibraryExtractor extractor, PasteRules rules, ProxyConflict conflictReporter, ProxyHandleImpl handle, LongOperationInteractionInterface feedback) {
        this(rules, conflictReporter, handle, feedback);
        this.extractor = extractor;
    }

    /**
     * Context that reads an exploded structure file from disk; only the on-disk XSL transforms can
     * be applied to it.
     */
    PasteContextImpl(File structureFile, PasteRules rules, ProxyConflict conflictReporter, ProxyHandleImpl handle, LongOperationInteractionInterface feedback) {
        this(rules, conflictReporter, handle, feedback);
        this.structureFile = structureFile;
    }

    /**
     * Has no structure source, so extractDoc returns null and extractStructure leaves the given
     * handle in place.
     */
    PasteContextImpl(PasteRules rules, ProxyConflict conflictReporter, ProxyHandleImpl handle, LongOperationInteractionInterface feedback) {
        super(handle, new ProxyConflictLogger(conflictReporter, ProxyConflictLogger.OpType.Import), feedback);

        this.rules = rules;
        sourceAssociations = new LinkedHashSet<>();
    }

    @Override
    public ProxyHandle getProxyHandle() {
        return handle;
    }

    @Override
    public PasteRules getRules() {
        return rules;
    }

    public DeviceEnumerator getPasteDeviceEnumerator()
    {
        return pasteDeviceEnumerator;
    }

    public void setPasteDeviceEnumerator(DeviceEnumerator pasteDeviceEnumerator)
    {
        this.pasteDeviceEnumerator = pasteDeviceEnumerator;
    }

    /**
     * Associations collected here are resolved and applied later by applySourceAssociations.
     */
    void addSourceAssociations(List<? extends ProxyAssociation> assocList) {
        sourceAssociations.addAll(assocList);
    }

    void addContextBasePath(String proxyId, String path) {
        contextBasePaths.put(proxyId, path);
    }

    /**
     * Walks the proxy tree depth first and registers every base node whose ref name is global.
     * ProxyTree nodes only pass the walk on to their children and are never registered themselves.
     */
    private void addChildrenGlobalRefNames(Iterator<? extends ProxyObject> iter) {
        while (iter.hasNext()) {
            ProxyObject proxy = iter.next();
            if (proxy instanceof ProxyBaseNode) {
                ProxyBaseNode child = (ProxyBaseNode) proxy;
                String ref = child.getRefName();
                if (ref != null && RefName.isGlobal(ref))
                    addGlobalReference(ref, proxy);
                addChildrenGlobalRefNames(child.getChildren().iterator());
            } else if (proxy instanceof ProxyTree)
                addChildrenGlobalRefNames(((ProxyTree) proxy).getChildren().iterator());
        }
    }

    @Override
    public void setNewRootName(String newRootName) {
        // Only the first explicit top-level proxy is renamed, and the call expects at least one
        // such proxy to exist.
        ProxyObject proxyObject = handle.findExplictTopLevelProxies().get(0);
        rootRefNamesMap.put(proxyObject, newRootName);
        // A global root name also has to be in globalRefsMap, or resolveAll would not give it a
        // unique new name.
        if (RefName.isGlobal(newRootName))
            addGlobalReference(newRootName, proxyObject);
    }

    @Override
    public String getNewRootName() {
        return rootRefNamesMap.get(handle.findExplictTopLevelProxies().get(0));
    }

    /**
     * An explicit root name wins. Otherwise the mapped global name is returned, which is null for
     * names that are not global or not yet resolved.
     */
    String getNewRefName(ProxyObject forProxy, String oldName) {
        String ref = rootRefNamesMap.get(forProxy);
        if (ref != null)
            return ref;
        else
            return getNewGlobalReference(oldName);
    }

    void resolveAll(CoreDataSession workSession) {
        // Registration has to finish before any new names are chosen, so that every global
        // reference is in globalRefsMap when the uniqueness set is built.
        addChildrenGlobalRefNames(handle.proxies.iterator());

        Set<String> allRefs = getGlobalReferenceSet();
        // Each new name is added to allRefs as soon as it is chosen, so two pasted references
        // can't both get the same candidate. For example, two refs that would produce the same
        // copy name get different ones on later tries.
        for (GlobalReference ref : globalRefsMap.values()) {

            ref.newRef = workSession.getRoot().makeUniqueRefName(ref.oldRef, "#copy*_of_" + ref.oldRef.substring(1), 2, allRefs);
            allRefs.add(ref.newRef);
        }

        for (ProxyObject proxyObject : handle.proxies) {
            if (proxyObject instanceof ProxyTree) {
                // Tree type 1 maps to the geographic trees path and every other tree type maps to
                // the network path.
                if (proxyObject.getTreeType() == 1) {
                    contextBasePaths.put(proxyObject.getProxyId(), "/trees/geographic");
                } else {
                    contextBasePaths.put(proxyObject.getProxyId(), "/trees/network");
                }
            }

            // Only base nodes get a new name and a base path here; a proxy for which the rules
            // give no parent is skipped and keeps no entry.
            if (!(proxyObject instanceof ProxyBaseNode))
                continue;

            // Determine parent object
            CoreNode parentNode = rules.getParentForTopLevelProxy(proxyObject, workSession);
            if (parentNode == null)
                continue;

            // Got parent, set RefName
            ProxyBaseNode proxy = (ProxyBaseNode) proxyObject;
            // An explicit name from setNewRootName takes priority over the proxy's own ref name.
            String oldRef = rootRefNamesMap.get(proxy);
            if (oldRef == null)
                oldRef = proxy.getRefName();

            String newRef;
            if (RefName.isGlobal(oldRef)) {
                newRef = getNewGlobalReference(oldRef);
            } else {
                // Local names must be unique among the parent's existing children and among names
                // already picked for other proxies pasted under the same parent.
                newRef = parentNode.makeUniqueRefName(oldRef, "copy*_of_" + oldRef, 2, findTakenNamesForParent(parentNode, proxy));
            }

            rootRefNamesMap.put(proxy, newRef);
            // The base path is parent path plus new name. For example, parent "/a" with new name
            // "b" yields "/a/b" for this proxy id.
            contextBasePaths.put(proxy.getProxyId(), parentNode.getPath() + "/" + newRef);
        }
    }

    /**
     * Collects names already chosen for other top-level proxies that the rules place under the
     * same parent, compared by identity. Every key in rootRefNamesMap is cast to ProxyBaseNode.
     */
    private Collection<String> findTakenNamesForParent(CoreNode parent, ProxyBaseNode ignoreFromProxy) {
        List<String> results = new ArrayList<>();
        for (Map.Entry<ProxyObject, String> entry : rootRefNamesMap.entrySet()) {
            ProxyBaseNode proxy = (ProxyBaseNode) entry.getKey();
            if (proxy == ignoreFromProxy)
                continue;
            CoreNode testParent = rules.getParentForTopLevelProxy(proxy, parent.getSession());
            if (testParent == parent && entry.getValue() != null)
                results.add(entry.getValue());
        }
        return results;
    }

    /**
     * A "{...}" prefix always counts as pasted content; a "#" path counts only when its first
     * segment is a registered global reference.
     */
    public boolean isInProxy(String path) {
        if (path.length() > 0 && path.charAt(0) == '{') {
            return true;
        }
        if (path.length() > 0 && path.charAt(0) == '#') {
            // Splitting with limit 2 separates the first segment from the rest, and the result
            // always has at least one element.
            String pathParts[] = path.split("/", 2);
            if (pathParts.length >= 1 && globalRefsMap.containsKey(pathParts[0])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a path from the pasted data to its new location once resolveAll has run. A null path
     * gives null, and a path whose prefix has no mapping is returned unchanged.
     */
    public String resolvePath(CoreNode node, String path) {
        if (path == null) {
            return null;
        }
        // The "exp:" prefix is removed only for nodes of type 7, and it is put back on the result
        // at the end.
        boolean isExp = node != null && node.getNodeType() == 7 && path.startsWith("exp:");
        if (isExp)
            path = path.substring(4);

        String rval = path;
        if (LinkTable.pathStartsWith("$loc", path)) {
            // "$loc" is replaced with one of the recorded base paths, which is the first value the
            // map's iterator yields.
            rval = contextBasePaths.values().iterator().next() + path.substring(4);
        } else if (path.length() > 0 && path.charAt(0) == '{') {
            // Worked example: with "p1" mapped to "/trees/network", "{p1}/x/y" becomes
            // "/trees/network/x/y".
            int idx = path.indexOf("}");
            String pid = path.substring(1, idx);

            String newLocPath = contextBasePaths.get(pid);
            if (newLocPath != null) {
                rval = newLocPath + path.substring(idx + 1);
            }
        } else if (path.length() > 0 && path.charAt(0) == '#') {
            // Worked example: with "#a" renamed to "#b", "#a/x" becomes "#b/x" and "#a" alone
            // becomes "#b". An unmapped reference is left as it was.
            int pos = path.indexOf('/');
            String ref = pos < 0 ? path : path.substring(0, pos);
            String newRef = getNewGlobalReference(ref);
            if (newRef != null) {
                if (pos > 0)
                    rval = newRef + path.substring(pos);
                else
                    rval = newRef;
            }
        }
        return isExp ? "exp:" + rval : rval;
    }

    public List selectIndependantProxies() {
        return rules.selectIndependantProxies(handle);
    }

    /**
     * Does nothing when there is no structure source, and keeps the existing handle in that case.
     */
    public void extractStructure() throws LibraryInvalidException {
        Document doc = extractDoc();
        if (doc != null) {
            extractHandleFromDoc(doc);
        }
    }

    @Override
    public void extractHandleFromDoc(Document doc) throws XMLInputException {
        // Replaces the current handle, so proxies from any earlier handle are no longer seen by
        // resolveAll or findProxy.
        handle = new ProxyHandleImpl();
        handle.fromXmlDocument(doc);
    }

    @Override
    public Document extractDoc() throws LibraryInvalidException {
        // Returns null when neither a library nor a structure file was supplied.
        if (extractor == null && structureFile == null)
            return null;

        InputStream structureStream = null;
        try {
            if (extractor != null)
                structureStream = extractor.getStructure();
            else
                structureStream = CJIoUtils.getStreamFromFile(structureFile);

            // Wrapping the stream reports read progress and lets a cancel abort the parse with an
            // InterruptedIOException. That exception is an IOException, so it is turned into the
            // "Error reading structure data" failure below.
            if (feedback != null)
                structureStream = new FeedbackInputStream(feedback, structureStream);

            return getDoc(structureStream);
        } catch (IOException e) {
            throw new LibraryInvalidException("Error reading structure data", e);
        }
        catch (JDOMException e) {
            if (trace.general)
                trace.error("Error", e);
            throw new LibraryInvalidException("Library data is invalid: " + e.getMessage(), e);
        }
        finally {
            // Runs on every path out of the method. When the stream is wrapped, closing it also
            // calls feedback.endingOperation.
            IOUtils.closeQuietly(structureStream);
        }
    }

    private Document getDoc(InputStream structureStream) throws LibraryInvalidException, IOException, JDOMException {
        Document doc = applyXsls(XMLHelper.JDOMParse(structureStream, false));

        // At verbose trace level, the transformed document is also written to proxytemp.xml in the
        // working directory.
        if (trace.verbose) {
            Format fmt = Format.getCompactFormat();
            fmt.setIndent("   ");
            fmt.setTextMode(Format.TextMode.TRIM_FULL_WHITE);
            XMLOutputter outputter = new XMLOutputter(fmt);
            FileOutputStream os = new FileOutputStream("proxytemp.xml");
            outputter.output(doc, os);
            os.close();
            trace.info("Post XSL structure written to 'proxytemp.xml'");
        }
        return doc;
    }

    /**
     * Walks the document one revision at a time from the library's revision to the server's
     * revision. At each step the type-specific transform runs before the common one, and a
     * transform file that is missing is simply skipped.
     */
    private Document applyXsls(Document doc) throws LibraryInvalidException, JDOMException {
        int svrVersion = CJProduct.getServerRevision();

        int libVersion;
        String libType;
        if (extractor != null) {
            libVersion = extractor.getVersion();
            libType = extractor.getType().toString();
        } else {
            // A structure file has no extractor, so its revision comes from the root element's
            // "tool-version" attribute and it is treated as the autolib type.
            libVersion = Integer.parseInt(doc.getRootElement().getAttributeValue("tool-version"));
            // Downgrade steps only come packaged inside a library, so a structure file newer than
            // the server can't be converted.
            if (svrVersion < libVersion) {
                // Can't reverse steps for exploded autolibs
                throw new LibraryInvalidException("Exploded autolibs are not forward compatible");
            } else {
                libType = Library.AUTOLIB_TYPE.toString();
            }
        }

        if (svrVersion < libVersion) {
            // Downgrade example: library revision 15 on server 13 applies "_15_14.xsl" and then
            // "_14_13.xsl", both read from the library.
            for (int stepVersion = libVersion; stepVersion > svrVersion; --stepVersion) {
                String filePostfix = "_" + stepVersion + "_" + (stepVersion - 1) + ".xsl";

                doc = applyLibraryXsl(doc, libType + filePostfix);
                doc = applyLibraryXsl(doc, "common" + filePostfix);
            }
        } else {
            if (svrVersion > libVersion) {
                if (libVersion < 13 && libType.equalsIgnoreCase(Library.AUTOLIB_TYPE.toString())) {
                    // Autolib data older than revision 13 is in an unsupported format
                    throw new LibraryInvalidException("Data is not compatible with this version. Use normal upgrade path to bring system to current server version.");
                }

                // Upgrade example: library revision 13 on server 15 applies "_13_14.xsl" and then
                // "_14_15.xsl", both read from proxyXslDir.
                for (int stepVersion = libVersion; stepVersion < svrVersion; ++stepVersion) {
                    String filePostfix = "_" + stepVersion + "_" + (stepVersion + 1) + ".xsl";

                    doc = applyDiskXsl(doc, libType + filePostfix);
                    doc = applyDiskXsl(doc, "common" + filePostfix);
                }
            }

        }
        // Apply current (on-disk) transforms also
        doc = applyDiskXsl(doc, libType + ".xsl");
        // The unversioned type transform and common transform run last whatever the revisions are,
        // including when they are equal.
        doc = applyDiskXsl(doc, "common.xsl");

        return doc;
    }

    /**
     * Reads the transform from the extractor and returns the document unchanged if the library has
     * no entry with that name. The stream is closed in every case.
     */
    private Document applyLibraryXsl(Document doc, String xslName) throws LibraryInvalidException, JDOMException {
        InputStream xslStream = null;
        try {
            xslStream = extractor.getXsl(xslName);
            if (xslStream == null)
                return doc;

            return XMLHelper.transform(doc, xslStream);
        }
        finally {
            IOUtils.closeQuietly(xslStream);
        }
    }

    /**
     * Reads the transform from proxyXslDir and returns the document unchanged if that file does
     * not exist.
     */
    private Document applyDiskXsl(Document doc, String xslName) throws JDOMException {
        File xslFile = new File(proxyXslDir, xslName);
        if (xslFile.exists())
            return XMLHelper.transform(doc, xslFile);
        else
            return doc;
    }

    /**
     * Resolves every association against the session and then adds each target equipment node
     * under its source parent in the matching source tree. Entries set to null in the array are
     * finished or dropped.
     */
    void applySourceAssociations(CoreDataSession session) {
        List<ResolvedProxyAssociation> resolvedAssocs = resolveSourceAssociations(session);
        ResolvedProxyAssociation assocs[] = new ResolvedProxyAssociation[resolvedAssocs.size()];
        resolvedAssocs.toArray(assocs);
        for (int i = 0; i < assocs.length; i++) {
            ResolvedProxyAssociation rpa = assocs[i];
            if (rpa == null)
                continue;

            if (rpa.targetNode == null) {
                // The target no longer exists, don't bother
                assocs[i] = null;
                continue;
            }

            // A missing parent also invalidates every association whose parent is this entry's
            // target, so removeSourceAssociations drops those in a chain.
            if (rpa.sourceNode == null) {
                // The parent wasn't found, report, nuke the source, and make sure
                // its source relations don't get applied either
                assocs[i] = null;
                problemFound(
                        ProxyConflictConstant.SOURCE_PARENT_NOT_FOUND,
                        rpa.targetNode,
                        "Cannot find parent \"" + rpa.source + "\" to associate in " + rpa.sourceTree.getDisplayName() + " source tree.");
                removeSourceAssociations(rpa, assocs);
                continue;
            }
        }

        // We've discarded fundamentally bungled relationships. Apply the rest.
        boolean didSomething = true;
        boolean needToComplain = false;
        // Passes repeat as long as one succeeds, because an association may depend on another
        // being added first. The first pass with no success turns on reporting, and one more pass
        // then reports each remaining failure. For example, with nothing left to apply the loop
        // runs two passes and stops; if something succeeds during the reporting pass, the loop
        // keeps going with reporting still on.
        while (didSomething || !needToComplain) {
            if (!didSomething)
                needToComplain = true;
            didSomething = false;

            for (int i = 0; i < assocs.length; i++) {
                ResolvedProxyAssociation rpa = assocs[i];
                if (rpa == null)
                    continue;

                String problem = null;
                try {
                    RuleManager ruleMgr = new RuleManager(rpa.sourceTree);
                    // The cast assumes every resolved target is an equipment node; a CJException
                    // leaves the entry in place for the next pass.
                    ruleMgr.addEquipmentToSourceTree(rpa.sourceNode, (CoreEquipmentNode)rpa.targetNode);
                } catch (CJException ex) {
                    if (needToComplain) {
                        problem = ex.getMessage();
                        problemFound(
                                ProxyConflictConstant.SOURCE_PARENT_NOT_FOUND,
                                rpa.targetNode,
                                problem);
                    }
                    continue;
                }

                // For all instances where problems are not encountered, the relationship is resolved
                assocs[i] = null;
                didSomething = true;
            }
        }

    }

    /**
     * Turns each stored association into concrete nodes in the session. An association whose
     * source tree can't be found is reported and left out of the result; other failures to resolve
     * leave a null node that applySourceAssociations deals with.
     */
    private List<ResolvedProxyAssociation> resolveSourceAssociations(CoreDataSession session) {
        CoreNode trees = session.getExpectedNode("/trees");

        List<ResolvedProxyAssociation> results = new ArrayList<>(sourceAssociations.size());
        for (ProxyAssociation assoc : sourceAssociations) {
            ResolvedProxyAssociation resolvedAssoc = new ResolvedProxyAssociation();
            // Passing a null node means no "exp:" handling, so only the "{id}", "#ref" and "$loc"
            // forms are rewritten.
            resolvedAssoc.source = resolvePath(null, assoc.getSource());
            resolvedAssoc.target = resolvePath(null, assoc.getTarget());

            // Find source tree
            String sourceRef = assoc.getType();
            try {
                CoreNode treeNode = trees.getChild(sourceRef);
                // A tree is used only when its type is available as a source tree in this session;
                // otherwise it is reported as missing below.
                if (TreeType.isSourceTreeAvailable(session, treeNode.getTreeType()))
                    resolvedAssoc.sourceTree = treeNode;
            } catch (CoreNotFoundException e) {
                // Ignore, we'll now note the failed source tree
            }

            if (resolvedAssoc.sourceTree == null) {
                problemFound(
                        ProxyConflictConstant.SOURCE_TREE_NOT_FOUND,
                        null,
                        "Cannot find source tree \"" + sourceRef + "\".");
                continue;
            }

            // Try and resolve target node. Failure is OK and will be noted later
            try {
                resolvedAssoc.targetNode = session.getRoot().evalToNode(resolvedAssoc.target);
            } catch (CoreExpressionException e) {
                // ignore, will say something later
            }

            // Try and resolve parent node. Not being able to is only a sin if the target node was found
            // in the first place.
            try {
                // A null source or "~sourcetree_treeref" places the equipment directly under the
                // source tree.
                if (resolvedAssoc.source == null || resolvedAssoc.source.equals("~sourcetree_treeref"))
                    resolvedAssoc.sourceNode = resolvedAssoc.sourceTree;
                else {
                    if (resolvedAssoc.source.equals("~sourcetree_siteref")) {
                        try {
                            // targetNode may be null here if the target did not resolve. The
                            // parent is then left unset and the entry is dropped later.
                            if (resolvedAssoc.targetNode != null)
                                resolvedAssoc.sourceNode = resolvedAssoc.targetNode.findMySite();
                        } catch (CoreNotFoundException e) {
                            // When the target has no site, the equipment is placed directly under
                            // the source tree and the move is reported as relocated rather than
                            // failed.
                            problemFound(
                                    ProxyConflictConstant.SOURCE_PARENT_RELOCATED,
                                    resolvedAssoc.targetNode,
                                    "Control program " + resolvedAssoc.targetNode + " not assigned to device. " +
                                            "Source tree relationships placed directly under the " +
                                            resolvedAssoc.sourceTree.getDisplayName() + " source tree.");
                            resolvedAssoc.sourceNode = resolvedAssoc.sourceTree;
                        }
                    } else {
                        resolvedAssoc.sourceNode = session.getRoot().evalToNode(resolvedAssoc.source);
                    }
                }
            } catch (CoreExpressionException e) {
                // Ignore, we'll say something later
            }

            results.add(resolvedAssoc);
        }
        return results;
    }

    /**
     * Drops, depth first, every association hanging under parentAssoc's target and reports each
     * one. Recursion continues only through entries that have a target node, since only those can
     * be parents of further entries.
     */
    private void removeSourceAssociations(ResolvedProxyAssociation parentAssoc, ResolvedProxyAssociation assocs[]) {
        for (int i = 0; i < assocs.length; i++) {
            ResolvedProxyAssociation rpa = assocs[i];
            if (rpa != null && rpa.sourceNode == parentAssoc.targetNode) {
                assocs[i] = null;
                if (rpa.targetNode != null) {
                    problemFound(
                            ProxyConflictConstant.SOURCE_PARENT_NOT_FOUND,
                            rpa.targetNode,
                            "Cannot find parent \"" + rpa.source + "\" to associate in " + rpa.sourceTree.getDisplayName() + " source tree.");
                    removeSourceAssociations(rpa, assocs);
                }
            }

        }
    }

    /**
     * Reads the library entry at "type/name" from the extractor.
     */
    public InputStream getEntryInputStream(String type, String name) throws IOException {
        return extractor.getEntryInputStream(type + "/" + name);
    }

    /**
     * Follows an association's target path through the pasted proxies rather than the session. For
     * example, "/{p1}/a/b" starts at the proxy with id "p1" and then picks the child with ref name
     * "a" and that child's child "b". A global segment jumps straight to its registered proxy. An
     * empty target or any unmatched segment gives null.
     */
    @Nullable
    public ProxyObject findProxy(ProxyAssociation association)
    {
        String target = association.getTarget();
        if (target == null || target.length() <= 0)
            return null;

        if (target.startsWith("/"))
            target = target.substring(1);

        String[] pathParts = target.split("/");

        ProxyObject found = null;
        for (String name : pathParts) {
            if (found == null) {
                name = removeFragmentWrapper(name);
                if (RefName.isGlobal(name)) {
                    found = getGlobalReferenceProxy(name);
                } else {
                    found = handle.findProxyWithId(name);
                }
            } else {
                found = getProxyChildByName(name, found);
            }

            if (found == null)
                return null;
        }

        return found;
    }

    /**
     * Only the first segment has its braces removed; later segments are compared as they are.
     */
    private String removeFragmentWrapper(String name) {
        if (name.startsWith("{") && name.endsWith("}")){
            return name.substring(1, name.length()-1);
        }
        return name;
    }

    /**
     * Only base node children are compared by ref name, so children that are trees are never
     * matched.
     */
    private ProxyObject getProxyChildByName(String name, ProxyObject found) {
        if (RefName.isGlobal(name)) {
            return getGlobalReferenceProxy(name);
        }
        List<ProxyObject> children = found.getChildren();
        for (ProxyObject proxy : children) {
            if (proxy instanceof ProxyBaseNode) {
                ProxyBaseNode child = (ProxyBaseNode) proxy;
                String ref = child.getRefName();
                if (name.equals(ref)) {
                    return proxy;
                }
            }
        }
        return null;
    }

    private static class ResolvedProxyAssociation {
        private String source;
        private CoreNode sourceNode;
        private String target;
        private CoreNode targetNode;
        private CoreNode sourceTree;
    }

    /**
     * Passes reads through unchanged while reporting one feedback step per 10 KiB read and
     * aborting with InterruptedIOException once the operation is cancelled.
     */
    public static class FeedbackInputStream extends FilterInputStream {
        private static final int STEP_SIZE = 10*1024;

        private LongOperationInteractionInterface feedback;
        private int nread = 0;
        private int nextStep = STEP_SIZE;
        private int size = 0;

        public FeedbackInputStream(LongOperationInteractionInterface feedback, InputStream in) {
            super(in);
            try {
                // The step total comes from available(), which is an estimate. For example, a
                // value of 25000 adds 2 steps, and those complete at 10240 and 20480 bytes.
                size = in.available();
            } catch (IOException e) {
                size = 0;
            }
            this.feedback = feedback;
            feedback.addSteps(size / STEP_SIZE);
        }

        /**
         * Can complete several steps in one call after a large read. Cancellation is checked only
         * after data was actually read.
         */
        private void doFeedback(int nread) throws IOException{
            this.nread += nread;
            while (this.nread >= nextStep) {
                feedback.stepComplete();
                nextStep += STEP_SIZE;
            }
            if (feedback.hasCancelled()) {
                InterruptedIOException ex = new InterruptedIOException("cancelled");
                ex.bytesTransferred = this.nread;
                throw ex;
            }
        }

        @Override
        public int read() throws IOException {
            int c = in.read();
            if (c >= 0) {
                doFeedback(1);
            }
            return c;
        }

        @Override
        public int read(@NotNull byte[] b) throws IOException {
            int nr = in.read(b);
            if (nr > 0) {
                doFeedback(nr);
            }
            return nr;
        }

        @Override
        public int read(@NotNull byte[] b, int off, int len) throws IOException {
            int nr = in.read(b, off, len);
            if (nr > 0) {
                doFeedback(nr);
            }
            return nr;
        }

        @Override
        public long skip(long n) throws IOException {
            long nr = in.skip(n);
            if (nr > 0) {
                // The count is cast to int before it is added to the bytes-read total.
                doFeedback((int) nr);
            }
            return nr;
        }

        @Override
        public void close() throws IOException {
            in.close();
            feedback.endingOperation();
        }

        @Override
        public synchronized void reset() throws IOException {
            in.reset();
            // Rebuilds the position from the size at construction minus what is still available.
            // nextStep is not moved back, so steps already reported are not reported again.
            nread = size - in.available();
        }
    }

    /**
     * Only a library source has key files; a structure file source does nothing here.
     */
    public void extractKeyFiles() {
        if (extractor != null) {
            extractor.extractKeyFiles();
        }
    }

    public CoreDataSession getWorkingSession() {
        return workingSession;
    }

    public void setWorkingSession(CoreDataSession workingSession) {
        this.workingSession = workingSession;
    }

    public AtomicBoolean getNodesCreated() {
        return nodesCreated;
    }

    public void setNodesCreated(boolean nodesCreated) {
        this.nodesCreated.getAndSet(nodesCreated);
    }
    private void addGlobalReference(String ref, ProxyObject proxy) {
        globalRefsMap.put(ref, new GlobalReference(ref, proxy));
    }
    /**
     * Returns null for names that were never registered and for names that resolveAll has not
     * resolved yet.
     */
    private String getNewGlobalReference(String oldRef) {
        GlobalReference ref = globalRefsMap.get(oldRef);
        if (ref != null)
            return ref.newRef;
        return null;
    }
    /**
     * Only names already assigned are included, so these are the names that new choices must
     * avoid.
     */
    private Set<String> getGlobalReferenceSet() {
        Set<String> allRefs = new HashSet<>();
        for (GlobalReference refs : globalRefsMap.values()) {
            if (refs.newRef != null)
                allRefs.add(refs.newRef);
        }
        return allRefs;
    }
    private ProxyObject getGlobalReferenceProxy(String name) {
        GlobalReference ref = globalRefsMap.get(name);
        if (ref != null)
            return ref.proxy;
        return null;
    }
    /**
     * Links an original global reference name to its proxy and, once resolveAll has run, to its
     * unique new name.
     */
    private static class GlobalReference {
        String oldRef;
        String newRef;
        ProxyObject proxy;

        private GlobalReference(String oldRef, ProxyObject proxy) {
            this.oldRef = oldRef;
            this.proxy = proxy;
        }
    }
}
