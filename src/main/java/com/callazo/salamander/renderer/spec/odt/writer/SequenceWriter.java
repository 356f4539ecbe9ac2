/*
 * Renders an equipment item's sequence of operation, held as an HTML-like dom4j tree, into an ODT
 * list. write adds one row titled with the equipment name and quantity to the list passed in.
 * processSequence then walks each div under the sequence root, and processChildNodes recurses into
 * nested content. p and ul elements become their own Paragraph and nested List fragments, while
 * loose text, line breaks, input values and other elements are gathered into a running "phantom"
 * paragraph. Every paragraph and text span built here carries the UpdateEntry given to the
 * constructor.
 */
package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.api.utility.StringUtility;
import com.callazo.salamander.foundation.project.EquipmentBase;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.Templates;
import com.java.ctrlspecbuilder.odt.document.fragment.FragmentContainer;
import com.java.ctrlspecbuilder.odt.document.fragment.Markers.TableOfContentsMark;
import com.java.ctrlspecbuilder.odt.document.fragment.Paragraph;
import com.java.ctrlspecbuilder.odt.document.fragment.TextSpan;
import com.java.ctrlspecbuilder.odt.document.fragment.list.List;
import com.java.ctrlspecbuilder.odt.document.fragment.list.ListRow;
import com.java.ctrlspecbuilder.odt.document.fragment.list.ListTemplate;
import com.java.ctrlspecbuilder.odt.document.updateentries.UpdateEntry;

import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.Node;

public class SequenceWriter {
    private final EquipmentBase equipment;
    /**
     * The caller's sequence list; each write call appends one row to it.
     */
    private final List list;
    /**
     * Passed to every Paragraph and TextSpan created here, so all generated text shares one update
     * entry.
     */
    private final UpdateEntry updateEntry;
    /**
     * Looked up once by name in the constructor and reused for every ul found in the sequence.
     */
    private final ListTemplate unorderedListTemplate;

    private static final String TAG_P = "p";
    private static final String TAG_BR = "br";
    private static final String TAG_DIV = "div";
    private static final String TAG_UL = "ul";
    private static final String TAG_LI = "li";
    private static final String TAG_INPUT = "input";

    private static final String ATTRIBUTE_VALUE = "value";

    /**
     * Shared by every row that write adds, so each equipment row gets the same table-of-contents
     * mark.
     */
    private static final TableOfContentsMark TABLE_OF_CONTENTS_MARK = new TableOfContentsMark(3);

    public SequenceWriter(Document document, EquipmentBase equip, List seqList, UpdateEntry updEntry) {
        equipment = equip;
        list = seqList;
        updateEntry = updEntry;

        Templates ts = document.getTemplates();
        unorderedListTemplate = (ListTemplate) ts.getTemplate("Equipment Sequence");
    }

    public void write() {
        // Numeric entities in the name are decoded first; e.g. display name "AHU-1" with quantity
        // 2 gives "AHU-1 (typical of 2)".
        String name = StringUtility.decodeNumericEntities(equipment.getDisplayName()) + " (typical of " + equipment.getQuantity() + ")";
        ListRow equipRow = list.addRow(name, TABLE_OF_CONTENTS_MARK);
        // Only the direct div children of this root are rendered by processSequence.
        Element root = equipment.getSequenceOfOperation().getSequence();
        processSequence(root, equipRow);
    }

    private void processSequence(Element element, FragmentContainer listRow) {
        // Any element or text directly under the root that is not a div is not rendered.
        java.util.List<Element> divElements = element.elements(TAG_DIV);

        for (Element div : divElements) {
            // The phantom paragraph is declared per div, so loose content never carries over from
            // one div into the next.
            Paragraph phantomParagraph = null;   // carry last one to accept loose nodes; such as text, br, inputs

            Iterator<Node> nodeIterator = div.nodeIterator();
            while (nodeIterator.hasNext()) {
                Node node = nodeIterator.next();
                // Nodes that are neither elements nor text, such as comments, match no branch
                // below and are dropped.
                int type = node.getNodeType();

                // Handle element node
                if (type == Node.ELEMENT_NODE) {
                    Element child = (Element) node;

                    if (child.getName().equalsIgnoreCase(TAG_P)) { // handle paragraphs
                        // Make a new fragment for the update entry
                        Paragraph paragraph = new Paragraph("\n", updateEntry);
                        // The paragraph starts with a newline text; processChildNodes then writes
                        // the p's loose content straight into it, because the parent is a
                        // Paragraph.
                        listRow.addFragment(paragraph);
                        processChildNodes(child, paragraph);
                        // After this, text that follows the p opens a fresh paragraph placed after
                        // it rather than joining the one before it.
                        phantomParagraph = null;  // reset phantom paragraph as we have new paragraph above
                    } else if (child.getName().equalsIgnoreCase(TAG_UL)) { // handle unordered list
                        List list = new List(unorderedListTemplate, true);
                        listRow.addFragment(list);
                        // Only li children become rows; any other child of the ul is ignored. Each
                        // row is filled by processChildNodes, which opens its own paragraphs
                        // because a ListRow is not a Paragraph.
                        java.util.List<Element> listItems = child.elements(TAG_LI);

                        for (Element item : listItems) {
                            ListRow row = list.addRow();
                            processChildNodes(item, row);
                        }
                        phantomParagraph = null;  // reset phantom paragraph as we have new list above
                    } else if (child.getName().equalsIgnoreCase(TAG_BR)) {  // convert to new line
                        // The phantom paragraph is made lazily on the first loose node, so content
                        // after a p or ul lands in a new paragraph in document order; e.g. text,
                        // br, text gives one paragraph holding a span, a newline span and a span.
                        if (phantomParagraph == null) {
                            phantomParagraph = new Paragraph("", updateEntry);
                            listRow.addFragment(phantomParagraph);
                        }
                        phantomParagraph.addFragment(new TextSpan("\n", updateEntry));
                    } else if (child.getName().equalsIgnoreCase(TAG_INPUT)) {  // convert to text
                        // extract the value
                        if (phantomParagraph == null) {
                            phantomParagraph = new Paragraph("", updateEntry);
                            listRow.addFragment(phantomParagraph);
                        }
                        // The input's value attribute becomes plain text, and the input element
                        // itself leaves no other trace.
                        phantomParagraph.addFragment(new TextSpan(child.attributeValue(ATTRIBUTE_VALUE), updateEntry));
                    } else { // process children of other element types
                        if (phantomParagraph == null) {
                            // Unlike the br, input and text cases, a paragraph opened here starts
                            // with a newline text; the unknown element, such as a span, is
                            // flattened into it.
                            phantomParagraph = new Paragraph("\n", updateEntry);
                            listRow.addFragment(phantomParagraph);
                        }
                        processChildNodes(child, phantomParagraph);
                    }
                } else if (type == Node.TEXT_NODE) { // handle text
                    if (phantomParagraph == null) {
                        phantomParagraph = new Paragraph("", updateEntry);
                        listRow.addFragment(phantomParagraph);
                    }
                    phantomParagraph.addFragment(new TextSpan(node.getText(), updateEntry));
                }
            }
        }
    }

    /**
     * Helper function to recursively iterate sub-elements
     *
     * @param element  element to iterate the children
     * @param parent   parent of the new paragraph
     */
    private void processChildNodes(Element element, FragmentContainer parent) {
        Paragraph phantomParagraph = null;  // in case the parent is paragraph, take that one
        // When the parent is a Paragraph, loose text and inline elements are appended directly
        // into it, so markup nested inside a p stays in that same paragraph.
        if (parent instanceof Paragraph) {
            phantomParagraph = (Paragraph) parent;
        }

        Iterator<Node> nodeIterator = element.nodeIterator();
        while (nodeIterator.hasNext()) {
            Node node = nodeIterator.next();
            int type = node.getNodeType();

            // Handle element node
            if (type == Node.ELEMENT_NODE) {
                Element child = (Element) node;

                if (child.getName().equalsIgnoreCase(TAG_P)) { // handle paragraphs
                    // Make a new fragment for the update entry
                    Paragraph paragraph = new Paragraph("\n", updateEntry);
                    // A nested p is added to the parent even when the parent is itself a
                    // paragraph. Resetting the phantom below sends later loose content into a new
                    // paragraph rather than back into the parent.
                    parent.addFragment(paragraph);
                    processChildNodes(child, paragraph);
                    phantomParagraph = null;  // reset phantom paragraph as we have new paragraph above
                } else if (child.getName().equalsIgnoreCase(TAG_UL)) { // handle unordered list
                    List list = new List(unorderedListTemplate, true);
                    parent.addFragment(list);
                    java.util.List<Element> listItems = child.elements(TAG_LI);

                    for (Element item : listItems) {
                        ListRow row = list.addRow();
                        processChildNodes(item, row);
                    }
                    phantomParagraph = null;  // reset phantom paragraph as we have new list above
                } else if (child.getName().equalsIgnoreCase(TAG_BR)) {  // convert to new line
                    if (phantomParagraph == null) {
                        phantomParagraph = new Paragraph("", updateEntry);
                        parent.addFragment(phantomParagraph);
                    }
                    phantomParagraph.addFragment(new TextSpan("\n", updateEntry));
                } else if (child.getName().equalsIgnoreCase(TAG_INPUT)) {  // convert to text
                    // extract the value
                    if (phantomParagraph == null) {
                        phantomParagraph = new Paragraph("", updateEntry);
                        parent.addFragment(phantomParagraph);
                    }
                    phantomParagraph.addFragment(new TextSpan(child.attributeValue(ATTRIBUTE_VALUE), updateEntry));
                } else { // process children of other element types
                    if (phantomParagraph == null) {
                        phantomParagraph = new Paragraph("\n", updateEntry);
                        parent.addFragment(phantomParagraph);
                    }
                    // Recursing with the current phantom paragraph as parent keeps this element's
                    // text in the same paragraph as its neighbours.
                    processChildNodes(child, phantomParagraph);
                }
            } else if (type == Node.TEXT_NODE) { // handle text
                if (phantomParagraph == null) {
                    phantomParagraph = new Paragraph("", updateEntry);
                    parent.addFragment(phantomParagraph);
                }
                phantomParagraph.addFragment(new TextSpan(node.getText(), updateEntry));
            }
        }
    }
}
