/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the rendering is done here.
 */
package com.java.ctrlspecbuilder.odt.document.fragment;

import com.java.ctrlspecbuilder.odt.document.Odf;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

import java.util.List;

/**
 * A placeholder field (text:placeholder, shown as "&lt;Name&gt;") of the template, replaced by text
 * at once or by a fragment when the document is written out.
 */
public class Placeholder {
    private final String name;
    private final Element element;
    private Fragment replacement;
    private boolean used;

    public Placeholder(String name, Element element) {
        this.name = name;
        this.element = element;
    }

    public String getName() {
        return name;
    }

    public boolean isUsed() {
        return used;
    }

    /**
     * Replaces the placeholder by the text; null gives empty text.
     */
    public void replace(String text) {
        Element parent = element.getParent();
        used = true;
        if (parent == null)
            return;
        Element holder = DocumentHelper.createElement(Odf.text("span"));
        Odf.appendText(holder, text == null ? "" : text);
        @SuppressWarnings("unchecked")
        List<Node> content = parent.content();
        int index = content.indexOf(element);
        content.remove(index);
        List<Node> replacement = holder.content();
        for (int i = replacement.size() - 1; i >= 0; i--) {
            Node node = replacement.get(i);
            node.detach();
            content.add(index, node);
        }
    }

    /**
     * Replaces the paragraph holding the placeholder by the fragment (block content) when the
     * document is written out; other text of that paragraph stays before it.
     */
    public void replace(Fragment fragment) {
        this.replacement = fragment;
        this.used = true;
    }

    /**
     * Renders a pending fragment replacement (once).
     */
    public void apply() {
        if (replacement == null)
            return;
        Fragment fragment = replacement;
        replacement = null;
        Element paragraph = element;
        while (paragraph != null && !isParagraph(paragraph))
            paragraph = paragraph.getParent();
        if (paragraph == null || paragraph.getParent() == null) {
            element.detach();
            return;
        }
        Element container = paragraph.getParent();
        Element scratch = DocumentHelper.createElement(container.getQName());
        fragment.render(scratch);
        element.detach();
        @SuppressWarnings("unchecked")
        List<Node> content = container.content();
        int index = content.indexOf(paragraph);
        boolean keepParagraph = paragraph.getStringValue().trim().length() > 0;
        if (!keepParagraph)
            content.remove(index);
        else
            index++;
        List<Node> rendered = scratch.content();
        while (!rendered.isEmpty()) {
            Node node = rendered.get(0);
            node.detach();
            content.add(index++, node);
        }
    }

    /**
     * Removes an unused placeholder from the document.
     */
    public void remove() {
        if (!used) {
            element.detach();
            used = true;
        }
    }

    private static boolean isParagraph(Element element) {
        return Odf.TEXT.getURI().equals(element.getNamespaceURI())
                && ("p".equals(element.getName()) || "h".equals(element.getName()));
    }
}
