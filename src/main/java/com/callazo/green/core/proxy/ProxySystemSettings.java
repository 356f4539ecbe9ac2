/*
 * Snapshots the system configuration subtree as ordered path/value pairs plus the active language
 * extensions. On paste it replays both onto the target system, and it round-trips them through a
 * SYSTEM-SETTINGS XML element. copy and fromXmlElement fill the same two lists that paste and
 * toXmlElement read. The settings list must hold a path at every even index and its value at the
 * following odd index, and every method that walks it steps by two.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ProxySystemSettings extends ProxyObject {
    /**
     * Flat list laid out as path, value, path, value. It stays null until copy, setValueForPath,
     * or XML containing at least one SETTING creates it.
     */
    private List settings;
    /**
     * Language extensions in the order they were recorded; on paste the first one becomes the
     * system locale.
     */
    private List activeLocales;

    @Override
    public int getTreeType() {
        return 8;
    }

    private CoreNode getLocation(CoreDataSession session) {
        return session.getExpectedNode("$cfg/system");
    }

    /**
     * Steps by two so that only path slots are compared, and returns the path's index; its value
     * sits at index + 1. Example: for [a, 1, b, 2], looking up "b" returns 2. With duplicate paths
     * the first one wins.
     */
    private int findIndexForPath(String findPath) {
        if (settings != null) {
            for (int i = 0; i < settings.size(); i += 2) {
                String path = (String) settings.get(i);
                if (path.equals(findPath))
                    return i;
            }
        }
        return -1;  //if not found
    }

    private String getValueForPath(String path) {
        int idx = findIndexForPath(path);
        if (idx == -1)
            return null;

        return (String) settings.get(idx + 1);
    }

    /**
     * An unknown path is appended as a new pair. A known path keeps its position and only its
     * value slot is swapped, which preserves the pair ordering.
     */
    private void setValueForPath(String path, String value) {
        int idx = findIndexForPath(path);
        if (idx == -1) { //path does not exist
            if (settings == null) {
                settings = new ArrayList();
            }
            settings.add(path); //append
            settings.add(value);
        } else { //path exists - replace value
            settings.remove(idx + 1); //remove value
            settings.add(idx + 1, value); //replace
        }
    }

    public String getDeviceInstance() {
        return getValueForPath("device_instance");
    }

    public void setDeviceInstance(String instance) {
        setValueForPath("device_instance", instance);
    }

    public String getEventRecipient() {
        return getValueForPath("event_recipient_instance");
    }

    public void setEventRecipient(String recipient) {
        setValueForPath("event_recipient_instance", recipient);
    }

    /**
     * Uses the target only to reach its session, then rebuilds settings from scratch. Each child
     * of the system node is walked depth-first in sorted order, recording every node before its
     * children with its path relative to the system node.
     */
    @Override
    protected void copy(final CopyContextImpl context, final CoreNode target) throws CopyException {
        final CoreNode targetNode = getLocation(target.getSession());
        settings = new ArrayList();

        TreeWalker settingsWalker = new TreeWalker() {
            @Override
            protected void process(CoreNode node) throws Exception {
                settings.add(node.getRelativePath(targetNode));
                settings.add(node.getValueString());
                walkChildrenList(node.getSortedChildren());
            }
        };

        try {
            for (Iterator it = targetNode.getSortedChildren().iterator(); it.hasNext();) {
                CoreNode node = (CoreNode) it.next();
                settingsWalker.start(node);
            }
        }
        catch (TreeWalkerException e) {
            // Reports the wrapped cause's message when one exists, otherwise the walker
            // exception's own message.
            Throwable orig = e.getCause() != null ? e.getCause() : e;
            throw new CopyException("Unexpected Error: " + orig.getMessage());
        }

        // Now get the locales ...
        List activeLangs = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();
        // Stores only each active language's extension string, not the LangInfo object.
        activeLocales = new ArrayList(activeLangs.size());
        for (Iterator it = activeLangs.iterator(); it.hasNext();) {
            LanguageManager.LangInfo langInfo = (LanguageManager.LangInfo)it.next();
            activeLocales.add(langInfo.getLangExt());
        }
    }

    // Try to activate the language corresponding to langExt
    // based upon the list of available languages
    private void activateLanguage(CoreDataSession session, String langExt, List availLangPacks) {
        for (Iterator it = availLangPacks.iterator(); it.hasNext();) {
            LanguageManager.LangInfo entry = (LanguageManager.LangInfo)it.next();
            if (entry.getLangExt().equalsIgnoreCase(langExt)) {
                try {
                    CoreLanguageManager.getCoreLanguageManager().activateLanguage(entry);
                } catch (Exception e) {
                    session.logError(0, "Error activating language pack for extension " + langExt +
                        ".  Reason: " + e.getMessage());
                }
                return;
            }
        }
        session.logError(0, "Language pack not found for language extension " + langExt +
                ".  System will not support this language.");
    }

    /**
     * Activates the recorded languages and sets the system locale before applying settings. The
     * settings are then applied in recorded order, so a parent's value is written before its
     * children's values.
     */
    @Override
    protected void paste(final PasteContextImpl context,
                         final CoreNode parent) throws PasteException {
        final CoreNode targetNode = getLocation(parent.getSession());

        if (activeLocales != null) {
            List availLangPacks = CoreLanguageManager.getCoreLanguageManager().getAvailableLanguages();
            for (Iterator it = activeLocales.iterator(); it.hasNext();) {
                String langExt = (String)it.next();
                activateLanguage(parent.getSession(), langExt, availLangPacks);
            }
            try {
                CoreLanguageManager.getCoreLanguageManager().setSystemLocale((String)activeLocales.get(0));
            } catch (CJException e) {
                // TODO: log a warning
            }
        }

        if (settings == null)
            return;

        for (int i = 0; i < settings.size(); i += 2) {
            String path = (String) settings.get(i);
            String value = (String) settings.get(i + 1);

            try {
                CoreNode node = targetNode.evalToNode(path);
                // Nodes whose VALUE_POST_WRITE attribute is "dbpassword" receive the raw value
                // without validation; every other node is validated before being set.
                if ("dbpassword".equals(node.getAttribute(CoreNode.VALUE_POST_WRITE))) {
                    node.setRawValueString(value);
                }
                else {
                    node.validate(CoreNode.VALUE, value);
                    node.setValueString(value);
                }
            }
            catch (CoreExpressionException e) {
            }
            catch (CJDataValueException e) {
            }
        }
    }

    final static String xmlElementNames[] = {"SYSTEM-SETTINGS"};

    @Override
    public String getXmlElementName() {
        return xmlElementNames[0];
    }

    /**
     * Each pair becomes a SETTING element with an expression attribute. A null value is marked
     * with value-is-null="true" so it reads back as null rather than as empty text.
     */
    @Override
    protected void toXmlElement(Element elem) {
        super.toXmlElement(elem);

        if (settings != null) {
            for (int i = 0; i < settings.size(); i += 2) {
                String path = (String) settings.get(i);
                String value = (String) settings.get(i + 1);

                Element settingElem = JDomHelper.addChild(elem, "SETTING");
                settingElem.setAttribute("expression", path);
                if (value != null)
                    settingElem.setText(value);
                else
                    settingElem.setAttribute("value-is-null", "true");
            }
        }

        if (activeLocales != null) {
            for (Iterator it = activeLocales.iterator(); it.hasNext();) {
                String locale = (String)it.next();
                JDomHelper.addChildWithText(elem, "SUPPORT-LOCALE", locale);
            }
        }
    }

    /**
     * Reverses toXmlElement. A SETTING with empty text and no null marker yields an empty string.
     * When there are no SETTING or SUPPORT-LOCALE elements, the corresponding list keeps its
     * earlier value.
     */
    @Override
    protected void fromXmlElement(Element elem) throws XMLInputException {
        super.fromXmlElement(elem);

        List elList = elem.getChildren("SETTING");

        if (!elList.isEmpty()) {
            settings = new ArrayList(elList.size() * 2);
            for (Iterator it = elList.iterator(); it.hasNext();) {
                Element el = (Element) it.next();

                String path = el.getAttributeValue("expression");

                String value = null;

                if (!"true".equals(el.getAttributeValue("value-is-null")))
                    value = el.getTextTrim();

                settings.add(path);
                settings.add(value);
            }
        }

        List localeList = elem.getChildren("SUPPORT-LOCALE");
        if (!localeList.isEmpty()) {
            activeLocales = new ArrayList(localeList.size());
            for (Iterator it = localeList.iterator(); it.hasNext();) {
                Element el = (Element)it.next();
                activeLocales.add(el.getTextTrim());
            }
        }
    }
}
