package com.callazo.green.core.proxy;

import com.callazo.green.common.CJProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Holds the proxies of one clip in XML order; lookups are linear scans.
 */
public class ProxyHandleImpl implements ProxyHandle {

    List<ProxyObject> proxies = new ArrayList<ProxyObject>();

    @Override
    public List<ProxyObject> findExplictTopLevelProxies() {
        List<ProxyObject> results = new ArrayList<ProxyObject>();
        for (ProxyObject proxy : proxies) {
            // Proxies without a ref id are the explicitly selected ones; dependents carry a ref
            // id.
            if (proxy.getRefId() == null) {
                results.add(proxy);
            }
        }
        return results;
    }

    @Override
    public ProxyObject findProxyWithId(String id) {
        for (ProxyObject proxy : proxies) {
            // id must be non-null, while proxies with a null id are simply skipped.
            if (id.equals(proxy.getProxyId())) {
                return proxy;
            }
        }
        return null;
    }

    @Override
    public List<ProxyEventTemplate> getEventTemplates(){
        List<ProxyEventTemplate> evTemplateList = new ArrayList<ProxyEventTemplate>();
        for (ProxyObject proxy : proxies){
            if (proxy instanceof ProxyEventTemplate) {
                evTemplateList.add((ProxyEventTemplate)proxy);
            }
        }
        // A fresh read-only list, so callers cannot change the handle through it.
        return Collections.unmodifiableList(evTemplateList);
    }

    /**
     * Creates an XML Document that represents the data that is represented by this ProxyHandle.
     * @return an XML Document that represents the data that is represented by this ProxyHandle.
     */
    public Document toXmlDocument(int minServerRevision){

        Element rootElem = new Element("CJ-CLIP");
        // tool-version records the writer; min-tool-version is what readers check against their
        // own revision.
        rootElem.setAttribute("tool-version", String.valueOf(CJProduct.getServerRevision()));
        rootElem.setAttribute("min-tool-version", String.valueOf(minServerRevision));

        for (ProxyObject proxy : proxies){
            rootElem.addContent(ProxyObject.createToXmlElement(proxy));
        }

        return new Document(rootElem);

    }

    /**
     * Fills this ProxyHandle from the given XML Document.
     * @param doc  The Document that holds the XML data.
     */
    public void fromXmlDocument(Document doc) throws XMLInputException {

        Element rootElem = doc.getRootElement();
        String minVersionFromClip = rootElem.getAttributeValue("min-tool-version");
        int minVersion;
        try { minVersion = Integer.parseInt(minVersionFromClip); }
        catch (NumberFormatException e){
            // A missing or malformed attribute makes parseInt fail, so the clip is rejected by any
            // version, e.g. a null attribute gives MAX_VALUE.
            minVersion = Integer.MAX_VALUE;  // default to rejecting all clips if min version can't be read
        }
        int versionOfCore = CJProduct.getServerRevision();
        if (versionOfCore < minVersion)
            throw new XMLInputException("Data is not compatible with this version.  Requires newer version.");
        List<Element> proxyElems = rootElem.getChildren();
        // Every child of the root is taken as a proxy; one bad element aborts the load partway,
        // leaving earlier proxies already added.
        for (Element childElem : proxyElems){
            ProxyObject proxy = ProxyBaseNode.createFromXmlElement(childElem);
            proxies.add(proxy);
        }

    }

}
