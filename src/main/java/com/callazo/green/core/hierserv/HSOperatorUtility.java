/*
 * Builds XML messages about operators, roles, operator groups and server identity for hierarchical
 * server synchronization, and returns each one as a W3C DOM element ready for an Axis call. Each
 * message starts as a JDOM document: either a small CJ-CLIP tree built here or a full copy
 * produced through ProxyManager. prepareMsgForAxis then converts it to W3C and wraps it in an
 * element named after the action type. sendOne picks the builder from the action type, sendAll
 * handles only the full sync, and the address-taking sendOne handles only YOU_ARE. Every message
 * except I-AM-HERE and YOU-ARE carries the security-domains-enabled flag on its root.
 */
package com.callazo.green.core.hierserv;

import com.callazo.green.common.CJException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.proxy.CopyContext;
import com.callazo.green.core.proxy.CopyException;
import com.callazo.green.core.proxy.CopyRules;
import com.callazo.green.core.proxy.ProxyHandle;
import com.callazo.green.core.proxy.ProxyManager;
import com.callazo.green.core.proxy.library.LibraryCreationException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.w3c.dom.Element;

public class HSOperatorUtility {

    /**
     * Passed as the version argument to convertHandleToDocument in both copy paths, so single-node
     * and full copies are converted the same way.
     */
    private final static int OPER_CLIPPING_MIN_SERVER_VERSION = 10;

    /**
     * Configuration paths under the hierarchical_servers settings. The who-am-i value becomes the
     * I-AM-HERE id, and HSSyncClient reads the ignore path's VALUE attribute as a boolean.
     */
    public static final String PATH_HS_PARENT_ADDRESS = "/trees/config/system/hierarchical_servers/hs_parent_addr";
    public static final String PATH_WHO_AM_I_TO_PARENT = "/trees/config/system/hierarchical_servers/hs_who_am_i_to_parent";
    public static final String PATH_IGNORE_SYNC_MESSAGES = "/trees/config/system/hierarchical_servers/ignore_sync_messages";

    public static final String HS_GUID = "hs_guid"; //NON-NLS

    /**
     * Copies one node and its content with the special HS guid rule, with that node as the only
     * top-level entry. It then stamps the resulting root with the current security-domains flag.
     */
    private static Document copyToJDom(CoreNode node) throws CJException {
        CopyRules rules = new CopyRules();
        rules.addSpecialHSGuidRule();
        rules.addTopLevelNode(node, null);

        CopyContext context = ProxyManager.createCopyContext(rules, null, null);
        ProxyHandle handle = ProxyManager.copy(context, node.getSession());
        Document doc = ProxyManager.convertHandleToDocument(handle, OPER_CLIPPING_MIN_SERVER_VERSION);
        String value = String.valueOf(Operator.securityDomainsEnabled());
        doc.getRootElement().setAttribute("security-domains-enabled", value);
        return doc;
    }

    /**
     * Copies all roles, operators and operator groups in one context without a caller session.
     * Unlike copyToJDom it sets no security flag; sendAll adds that afterwards.
     */
    public static Document copyAllToJDom() throws LibraryCreationException, CopyException {
        CopyRules rules = new CopyRules();
        rules.addSpecialHSGuidRule();
        rules.addRolesRule(); // will include privilege sets
        rules.addOperatorsRule();
        rules.addOperatorGroupsRule();

        CopyContext context = ProxyManager.createCopyContext(rules, null, null);
        ProxyHandle handle = ProxyManager.copy(context);
        return ProxyManager.convertHandleToDocument(handle, OPER_CLIPPING_MIN_SERVER_VERSION);
    }

    public static Element sendOne(final CoreNode node, Message.Type action) throws CJException, JDOMException {
        Document jdomDoc;
        // Delete types are tested first; any other type not named below, such as OPERATOR_ADD,
        // ROLE_ADD or GROUP_ADD, ends in a full copy of the node's subtree.
        if (action != Message.ROLE_DELETE && action != Message.OPERATOR_DELETE && action != Message.GROUP_DELETE) {
            if (action == Message.I_AM_HERE) {
                jdomDoc = createIamHereMsg(node.getSession());
            } else if (action == Message.UPDATE_PW) {
                jdomDoc = createUpdatePasswordMsg(node);
            } else if (action == Message.UPDATE_PREFERENCES) {
                jdomDoc = createUpdatePreferencesMsg(node);
            } else {
                jdomDoc = copyToJDom(node);
            }
        } else {
            jdomDoc = createDeleteMsg(node, action);
        }

        return prepareMsgForAxis(jdomDoc, action);
    }

    /**
     * Produces a CJ-CLIP root holding one UPDATE-PREFS element, which names the operator by its
     * KEY attribute and holds one SETTING per preference node below it.
     */
    private static Document createUpdatePreferencesMsg(CoreNode operator) throws CJException {
        Document jdomDoc = new Document();
        org.jdom.Element rootElem = addRootElement(jdomDoc);

        String login = operator.getAttribute(CoreNode.KEY);
        org.jdom.Element elem = JDomHelper.addChild(rootElem, "UPDATE-PREFS");//NON-NLS
        elem.setAttribute("login", login); //NON-NLS

        addOperatorPreferences(operator, elem);

        return jdomDoc;
    }

    /**
     * Add xml Elements for all the settings for an operator.
     *
     * @param operator       The operator
     * @param parent         The parent element
     * @throws CJException If an error occurs retrieving the settings.
     */
    private static void addOperatorPreferences(CoreNode operator, final org.jdom.Element parent) throws CJException {

        final CoreNode preferencesNode = operator.getChild("preferences");
        // For each visited node, writes a SETTING whose expression is the node's path relative to
        // the preferences node, so nested settings keep their full path. It then recurses into the
        // node's children, so descendants follow their parent in a flat list under the same
        // UPDATE-PREFS element.
        TreeWalker settingsWalker = new TreeWalker() {
            @Override
            protected void process(CoreNode node) throws Exception {
                String relPath = node.getRelativePath(preferencesNode);
                String value = node.getValueString();

                // value will be null for collections
                org.jdom.Element settingElem = JDomHelper.addChild(parent, "SETTING"); //NON-NLS
                settingElem.setAttribute("expression", relPath);  //NON-NLS
                // Collections have no value, so they are marked with value-is-null instead of
                // empty text; this keeps an empty string value distinct from a collection.
                if (value != null) {
                    settingElem.setText(value);
                } else {
                    settingElem.setAttribute("value-is-null", "true");  //NON-NLS
                }

                walkChildrenList(node.getChildren());
            }
        };

        // The walker is started on each direct child separately, so the preferences node itself
        // never produces a SETTING.
        try {
            Iterator it = preferencesNode.getChildren().iterator();
            while (it.hasNext()) {
                CoreNode node = (CoreNode) it.next();
                settingsWalker.start(node);
            }
        } catch (TreeWalkerException e) {
            // Uses the exception's cause when there is one, otherwise the walker exception itself,
            // so the CJException carries the failure raised while processing a node.
            Throwable orig = (e.getCause() != null) ? e.getCause() : e;
            throw new CJException("Unexpected error during reading operator preferences for operator: " + operator.getAttribute(CoreNode.KEY), orig); //NON-NLS
        }
    }

    /**
     * Only YOU_ARE is handled; any other type builds nothing and returns null, so callers must
     * expect null.
     */
    public static Element sendOne(Message.Type action, String address) throws UnknownHostException, JDOMException {
        if (action == Message.YOU_ARE) {
            Document jdomDoc;
            jdomDoc = createYouAreMsg(address);
            return prepareMsgForAxis(jdomDoc, action);
        }
        return null;
    }

    /**
     * Only SYNC_ALL is handled; other types return null. The full copy gets this host's address as
     * my_ip and the security flag. This can throw UnknownHostException if the local host cannot be
     * resolved.
     */
    public static Element sendAll(Message.Type action) throws LibraryCreationException, CopyException, JDOMException, UnknownHostException {
        if (action == Message.SYNC_ALL) {
            Document jdomDoc = copyAllToJDom();
            final org.jdom.Element rootElem = jdomDoc.getRootElement();
            final String address = InetAddress.getLocalHost().getHostAddress();
            rootElem.setAttribute("my_ip", address); //NON-NLS

            String value = String.valueOf(Operator.securityDomainsEnabled());
            rootElem.setAttribute("security-domains-enabled", value);

            return prepareMsgForAxis(jdomDoc, action);
        }

        return null;
    }

    /**
     * Sends the operator's login (KEY attribute) and the current value string of its password
     * child as attributes of UPDATE-PW.
     */
    private static Document createUpdatePasswordMsg(CoreNode node) {
        Document jdomDoc = new Document();
        org.jdom.Element rootElem = addRootElement(jdomDoc);
        org.jdom.Element elem = JDomHelper.addChild(rootElem, "UPDATE-PW");//NON-NLS
        String login = node.getAttribute(CoreNode.KEY);
        String pw = node.getExpectedChild("password").getValueString();
        elem.setAttribute("login", login); //NON-NLS
        elem.setAttribute("pw", pw); //NON-NLS
        return jdomDoc;
    }

    /**
     * Builds its root directly rather than through addRootElement, so no security flag is added.
     * id is the caller-supplied child address, and my_ip is this host's own address.
     */
    private static Document createYouAreMsg(String address) throws UnknownHostException {
        Document jdomDoc = new Document();
        org.jdom.Element rootElem = new org.jdom.Element("CJ-CLIP"); //NON-NLS
        jdomDoc.setRootElement(rootElem);
        org.jdom.Element elem = JDomHelper.addChild(rootElem, "YOU-ARE");//NON-NLS
        String myIp = InetAddress.getLocalHost().getHostAddress();
        elem.setAttribute("id", address); //NON-NLS
        elem.setAttribute("my_ip", myIp); //NON-NLS
        return jdomDoc;
    }

    /**
     * Like YOU-ARE, this message has no security flag. Its id comes from the configured
     * who-am-i-to-parent value, not from a network lookup.
     */
    private static Document createIamHereMsg(CoreDataSession session) {
        Document jdomDoc = new Document();
        org.jdom.Element rootElem = new org.jdom.Element("CJ-CLIP"); //NON-NLS
        jdomDoc.setRootElement(rootElem);
        org.jdom.Element elem = JDomHelper.addChild(rootElem, "I-AM-HERE");//NON-NLS
        String ipAddress = getWhoIAmToParent(session);
        elem.setAttribute("id", ipAddress); //NON-NLS
        return jdomDoc;
    }

    private static String getWhoIAmToParent(CoreDataSession session) {
        CoreNode addrNode = session.getExpectedNode(PATH_WHO_AM_I_TO_PARENT);
        return addrNode.getValueString();
    }

    /**
     * Delete messages carry identity only: an operator by login, a role or group by reference
     * name, plus hs_guid when present. Any other action leaves just the bare root.
     */
    private static Document createDeleteMsg(CoreNode node, Message.Type action) {
        Document jdomDoc = new Document();
        org.jdom.Element rootElem = addRootElement(jdomDoc);

        if (action == Message.OPERATOR_DELETE) {
            org.jdom.Element child = new org.jdom.Element("OPERATOR");
            child.setAttribute("login", node.getAttribute(CoreNode.KEY)); //NON-NLS
            setHS_Guid(node, child);
            rootElem.addContent(child);
        } else if (action == Message.ROLE_DELETE) {
            org.jdom.Element child = new org.jdom.Element("ROLE");
            child.setAttribute("reference-name", node.getReferenceName()); //NON-NLS
            setHS_Guid(node, child);
            rootElem.addContent(child);
        } else if (action == Message.GROUP_DELETE) {
            org.jdom.Element child = new org.jdom.Element("OPERATOR-GROUP");
            child.setAttribute("reference-name", node.getReferenceName()); //NON-NLS
            setHS_Guid(node, child);
            rootElem.addContent(child);
        }
        return jdomDoc;
    }

    /**
     * Adds hs_guid only when the node already has one, so nodes that never got a guid produce no
     * empty attribute.
     */
    private static void setHS_Guid(CoreNode node, org.jdom.Element child) {
        if (node.hasAttribute(CoreNode.HS_GUID)) {
            child.setAttribute("hs_guid", node.getAttribute(CoreNode.HS_GUID));//NON-NLS
        }
    }

    /**
     * Shared root builder that creates CJ-CLIP, sets the security flag and installs it as the
     * document root.
     */
    private static org.jdom.Element addRootElement(Document jdomDoc) {
        org.jdom.Element rootElem = new org.jdom.Element("CJ-CLIP");
        String value = String.valueOf(Operator.securityDomainsEnabled());
        rootElem.setAttribute("security-domains-enabled", value);
        jdomDoc.setRootElement(rootElem);
        return rootElem;
    }

    /**
     * Converts the JDOM document to W3C, then creates a wrapper element in the action's URN
     * namespace, named by the action's toString. The CJ-CLIP root is appended under that wrapper,
     * and DOM appendChild detaches it from the converted document, so the wrapper becomes its only
     * parent.
     */
    private static Element prepareMsgForAxis(Document jdomDoc, Message.Type action) throws JDOMException {
        org.w3c.dom.Document w3cDoc = HSScheduleUtility.converJDOMToW3C(jdomDoc);
        Element w3cRootElement = w3cDoc.createElementNS(action.getUrn(), action.toString());
        w3cRootElement.appendChild(w3cDoc.getDocumentElement());
        return w3cRootElement;
    }
}
