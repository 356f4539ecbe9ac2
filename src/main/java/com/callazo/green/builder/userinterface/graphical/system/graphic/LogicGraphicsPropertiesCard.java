/*
 * A Swing panel that lists the graphic properties of a LogicGraphicsProperties model and shows a
 * custom tooltip for each entry. Entries whose property already has assigned controls are drawn
 * struck through. The panel registers itself as the model's change observer and rebuilds the list
 * on every change notification or initialize call. Arrow-key and click selection changes go to
 * registered SelectionChangedListeners; when shift is involved, the model is first asked to select
 * the property's controls. Tooltip text is an XML string of line elements with precomputed heights
 * and descents, which the custom tooltip parses again to size itself and draw each line.
 */
package com.callazo.green.builder.userinterface.graphical.system.graphic;

import com.callazo.green.builder.foundation.LogicGraphicsProperties;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.LogicBuilderGraphicProperties;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ToolTipUI;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Property-list card that also observes its model, so list contents follow the model's changes
 * without the caller reloading it.
 */
public class LogicGraphicsPropertiesCard extends JPanel implements LogicGraphicsProperties.LogicGraphicsPropertiesChangeObserver {
    private JList propertiesList;
    private JScrollPane propertyListScroll;
    private LogicGraphicsProperties logicGraphicsProperties;
    /**
     * Set from the shift key by the key and mouse listeners below and passed to selectionChanged,
     * where true also selects the property's assigned controls.
     */
    private boolean isControlKeyDown = false;

    private static final String NAME_RESOURCE_KEY = "system.properties.logic-graphics-properties";

    /**
     * Localized title filled by initName; getName overrides Component.getName, so the card reports
     * this text instead of a component name.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void initName(LanguageInfo languageInfo) {
        this.name = languageInfo.getText(NAME_RESOURCE_KEY);
    }

    /**
     * Order matters: init creates propertiesList, and load fills it, so load cannot run before
     * init.
     */
    public LogicGraphicsPropertiesCard(LogicGraphicsProperties logicGraphicsProperties, LanguageInfo languageInfo) {
       this.logicGraphicsProperties = logicGraphicsProperties;
       logicGraphicsProperties.addChangeObserver(this);
       init(languageInfo);
       load();
    }

    private void init(LanguageInfo languageInfo) {
        initName(languageInfo);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // The list keeps languageInfo because its tooltip needs the localized font and section
        // titles.
        propertiesList = new ToolTipList(languageInfo);
        propertiesList.setModel(new DefaultListModel());
        propertiesList.setCellRenderer(new PropertiesListCellRenderer());
        propertyListScroll = new JScrollPane(propertiesList);
        add(propertyListScroll);
        // With single selection, the one value read by getSelectedProperty is the whole selection.
        propertiesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        propertiesList.addKeyListener(new KeyListener() {
            public void keyTyped(KeyEvent e) {
            }

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
                    isControlKeyDown = true;
                }
            }

            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
                    isControlKeyDown = false;
                }
                // Only releases of the up and down arrows report a selection change, so other
                // keyboard navigation notifies no listeners. The shift flag recorded earlier
                // decides whether controls are selected too.
                if (e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN) {
                    selectionChanged(isControlKeyDown);
                }
            }
        });

        propertiesList.addMouseListener(new MouseListener() {
            public void mouseClicked(MouseEvent event) {
                // Holding shift while clicking also selects the property's assigned controls
                if ((event.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK) {
                    // A click reads shift from the event's own modifiers and overwrites the flag
                    // left by the key listener, so a click is judged only by its own state.
                    isControlKeyDown = true;
                } else {
                    isControlKeyDown = false;
                }
                selectionChanged(isControlKeyDown);
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {
            }

            public void mouseReleased(MouseEvent e) {
             }
        });
    }

    /**
     * Control selection happens before the listeners run, so a listener already sees the model's
     * updated control selection. Listeners are called in the order they were added.
     */
    public void selectionChanged(boolean selectPropertyAssignedControls) {
        if (selectPropertyAssignedControls) {
            selectSelectedPropertiesAssociatedControls();
        }
        for (SelectionChangedListener listener : selectionChangedListeners) {
            listener.selectionChanged();
        }
    }

    public interface SelectionChangedListener {
        public void selectionChanged();
    }

    /**
     * Listeners are kept in a plain list, so adding the same listener twice makes it fire twice,
     * and remove drops only one occurrence.
     */
    private ArrayList<SelectionChangedListener> selectionChangedListeners = new ArrayList<SelectionChangedListener>();

    public void addSelectionChangedListener(SelectionChangedListener selectionChangedListener) {
        selectionChangedListeners.add(selectionChangedListener);
    }

    public void removeSelectionChangedListener(SelectionChangedListener selectionChangedListener) {
        selectionChangedListeners.remove(selectionChangedListener);
    }

    /**
     * Rebuilds the model from scratch. Clearing removes every element, so any previous selection
     * is gone after a reload.
     */
    private void load() {
        ((DefaultListModel)propertiesList.getModel()).clear();
        if (logicGraphicsProperties.hasProperties()) {
            List<LogicBuilderGraphicProperties.GraphicProperty> properties = logicGraphicsProperties.getProperties();
            boolean hasAssociatedControls = false;
            for (LogicBuilderGraphicProperties.GraphicProperty property : properties) {
                // Computed anew for each property. For example, a property with two controls gives
                // true, and its row is drawn struck through and grayed.
                hasAssociatedControls = logicGraphicsProperties.getControls(property).size() > 0;
                PropertyWrapper checkBoxElement = new PropertyWrapper(property, hasAssociatedControls);
                ((DefaultListModel)propertiesList.getModel()).addElement(checkBoxElement);
            }
        }
    }

    /**
     * One JLabel is reused to paint every row, so each call must set foreground, background and
     * border again; otherwise a row would keep the previous row's look.
     */
    private class PropertiesListCellRenderer extends JLabel implements ListCellRenderer {
        private String startHTMLTag = "<HTML>";
        private String endHTMLTag = "</HTML>";
        private String startStrikeTag = "<STRIKE>";
        private String endStrikeTag = "</STRIKE>";

        private Color backgroundColor = UIManager.getColor("List.background");
        /**
         * Fixed light blue for a selected row while the list lacks focus, with a matching
         * one-pixel border below.
         */
        private Color selectedButNoFocusBackgroundColor = new Color(179, 202, 237);
        private Color selectedHasFocusBackgroundColor = UIManager.getColor("List.selectionBackground");
        private Font listFont = UIManager.getFont("List.font");

        private Color foregroundColor = UIManager.getColor("List.foreground");
        private Color selectedHasFocusForegroundColor = UIManager.getColor("List.selectionForeground");
        private Color disabledForegroundColor = UIManager.getColor("Label.disabledForeground");
        private Border selectedHasFocusBorder = BorderFactory.createLineBorder(selectedHasFocusBackgroundColor, 1);
        private Border selectedButNoFocusBorder = BorderFactory.createLineBorder(selectedButNoFocusBackgroundColor, 1);
        /**
         * An unselected row gets a border in the background color, so every row has the same
         * one-pixel inset whether or not it shows a visible border.
         */
        private Border notSelectedBorder = BorderFactory.createLineBorder(backgroundColor, 1);

        public PropertiesListCellRenderer() {
            setOpaque(true);
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            PropertyWrapper propertyWrapper = (PropertyWrapper)value;
            StringBuffer textBuffer = new StringBuffer(propertyWrapper.toString());
            // Strike tags are inserted first and HTML tags second, so HTML ends up outermost, e.g.
            // "a/b" becomes "<HTML><STRIKE>a/b</STRIKE></HTML>", which JLabel renders as HTML.
            if (propertyWrapper.hasAssociatedControls) {
                textBuffer.insert(0, startStrikeTag);
                textBuffer.append(endStrikeTag);
                textBuffer.insert(0, startHTMLTag);
                textBuffer.append(endHTMLTag);
                setForeground(disabledForegroundColor);
            } else {
                setForeground(foregroundColor);
            }
            setText(textBuffer.toString());

            // A focused selection replaces the gray set above with the selection foreground. An
            // unfocused selection keeps the normal or gray foreground chosen earlier.
            if (isSelected) {
                if (cellHasFocus) {
                    setBackground(selectedHasFocusBackgroundColor);
                    setBorder(selectedHasFocusBorder);
                    setForeground(selectedHasFocusForegroundColor);
                } else {
                    setBackground(selectedButNoFocusBackgroundColor);
                    setBorder(selectedButNoFocusBorder);
                }
            } else {
                setBackground(backgroundColor);
                // A focused row that is not selected gets only the focus border, with a normal
                // background.
                if (cellHasFocus) {
                    setBorder(selectedHasFocusBorder);
                } else {
                    setBorder(notSelectedBorder);
                }
            }

            setEnabled(list.isEnabled());
            setFont(listFont);

            return this;
        }
    }

    /**
     * List element pairing a property with its cached display path and whether it had controls
     * when the list was loaded.
     */
    private class PropertyWrapper {
        private LogicBuilderGraphicProperties.GraphicProperty graphicProperty;
        private String toStringValue;

        public LogicBuilderGraphicProperties.GraphicProperty getProperty() {
            return graphicProperty;
        }

        private boolean hasAssociatedControls = false;

        public PropertyWrapper(LogicBuilderGraphicProperties.GraphicProperty graphicProperty, boolean hasAssociatedControls) {
            this.graphicProperty = graphicProperty;
            this.toStringValue = graphicProperty.getFullPath();
            this.hasAssociatedControls = hasAssociatedControls;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof PropertyWrapper) {
                // Two wrappers are equal only when they wrap the same property instance, not
                // merely an equal one.
                return graphicProperty == ((PropertyWrapper)obj).graphicProperty;
            }

            return false;
        }

        @Override
        public String toString() {
            return toStringValue;
        }
    }

    /**
     * Model callback: any change triggers a full reload of the list.
     */
    public void changed(LogicGraphicsProperties logicGraphicsProperties) {
      load();
    }

    /**
     * Select all of the controls assigned to the selected property.
     */
    private void selectSelectedPropertiesAssociatedControls() {
        LogicBuilderGraphicProperties.GraphicProperty property = getSelectedProperty();
        // An instanceof test is false for null as well, so this also returns when nothing is
        // selected.
        if (property instanceof LogicBuilderGraphicProperties.GraphicProperty == false) {
            return;
        }
        logicGraphicsProperties.selectAssociatedControls(property);
    }

    /**
     * Returns the selected property
     *
     * @return the selected property
     */
    public LogicBuilderGraphicProperties.GraphicProperty getSelectedProperty() {
        // The model only ever holds PropertyWrapper elements added by load, so the cast holds;
        // null means no selection.
        PropertyWrapper propertyWrapper = (PropertyWrapper)propertiesList.getSelectedValue();
        if (propertyWrapper != null) {
            return propertyWrapper.getProperty();
        }
        return null;
    }

    public boolean validateCard() {
        return true;
    }

    /**
     * The view argument is not used; initializing just reloads the list from the model.
     */
    public void initialize(View view) {
        load();
    }

    /**
     * JList that builds tooltip text per row and supplies the custom tooltip that draws it.
     */
    private class ToolTipList extends JList {
        private LanguageInfo languageInfo;
        
        public ToolTipList(LanguageInfo languageInfo) {
            this.languageInfo = languageInfo;
            addToolTipDelay();
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            Point mouseLocation = event.getPoint();
            // locationToIndex returns the nearest row, so pointing below the last row still gives
            // that row's tooltip; -1 only when the list is empty.
            int listIndex = locationToIndex(mouseLocation);
            if (listIndex > -1) {
                int width = getWidth();
                // The image is never shown; it only provides a Graphics2D whose FontRenderContext
                // measures text the same way for each line.
                BufferedImage tempImage = new BufferedImage(width, getHeight(), BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics2D = (Graphics2D)tempImage.getGraphics();
                Element rootCommentNode = new Element(COMMENTS);
                PropertyWrapper propertyWrapper = (PropertyWrapper)getModel().getElementAt(listIndex);
                Font languageFont = languageInfo.getFont();
                // Titles are measured with this bold font so their heights match the bold font the
                // tooltip paints them with.
                Font languageBoldFont = new Font(languageFont.getFamily(), languageFont.getStyle()|Font.BOLD, languageFont.getSize());
                if (propertyWrapper.getProperty().getComment() != null) {
                    Element propertyCommentTitleNode = new Element(PROPERTY_COMMENT_TITLE);
                    propertyCommentTitleNode.setText(languageInfo.getText("property-comment"));
                    LineMetrics lineMetrics = languageBoldFont.getLineMetrics(propertyCommentTitleNode.getText(), graphics2D.getFontRenderContext());
                    // Line height is leading plus ascent plus descent. Descent is stored
                    // separately so the painter can place the baseline that far above the line's
                    // bottom.
                    propertyCommentTitleNode.setAttribute(LINE_HEIGHT_ATTRIBUTE, String.valueOf(lineMetrics.getLeading() + lineMetrics.getAscent() + lineMetrics.getDescent()));
                    propertyCommentTitleNode.setAttribute(LINE_DESCENT_ATTRIBUTE, String.valueOf(lineMetrics.getDescent()));
                    rootCommentNode.addContent(propertyCommentTitleNode);

                    String propertyComment = propertyWrapper.getProperty().getComment();
                    AttributedString atttributeString = new AttributedString(propertyComment);
                    atttributeString.addAttribute(TextAttribute.FONT, languageFont);
                    LineBreakMeasurer lineBreakMeasurer = new LineBreakMeasurer(atttributeString.getIterator(), graphics2D.getFontRenderContext());
                    int charPosition = 0;
                    TextLayout layout;
                    // Each comment is wrapped to the list width minus the border on both sides,
                    // e.g. a 200-pixel list wraps at 194.
                    while ( (layout = lineBreakMeasurer.nextLayout(width-2*TOOL_TIP_BORDER)) != null) {
                        float height = layout.getAscent() + layout.getDescent() + layout.getLeading();

                        Element propertyCommentLineNode = new Element(PROPERTY_COMMENT_LINE);
                        // Each layout covers the next getCharacterCount characters, so a running
                        // offset cuts the matching substring, e.g. 30 characters give [0,30), and
                        // the next line starts at 30.
                        propertyCommentLineNode.setText(propertyComment.substring(charPosition, charPosition + layout.getCharacterCount()));
                        charPosition += layout.getCharacterCount();
                        propertyCommentLineNode.setAttribute(LINE_HEIGHT_ATTRIBUTE, String.valueOf(height));
                        propertyCommentLineNode.setAttribute(LINE_DESCENT_ATTRIBUTE, String.valueOf(layout.getDescent()));
                        rootCommentNode.addContent(propertyCommentLineNode);
                    }
                }

                // The summary comment belongs to the model, not to the row, so the same summary
                // section appears under every row's tooltip.
                if (logicGraphicsProperties.getComment() != null) {
                    Element summaryCommentTitleNode = new Element(SUMMARY_COMMENT_TITLE);
                    summaryCommentTitleNode.setText(languageInfo.getText("summary-comment"));
                    LineMetrics lineMetrics = languageBoldFont.getLineMetrics(summaryCommentTitleNode.getText(), graphics2D.getFontRenderContext());
                    summaryCommentTitleNode.setAttribute(LINE_HEIGHT_ATTRIBUTE, String.valueOf(lineMetrics.getLeading() + lineMetrics.getAscent() + lineMetrics.getDescent()));
                    summaryCommentTitleNode.setAttribute(LINE_DESCENT_ATTRIBUTE, String.valueOf(lineMetrics.getDescent()));

                    // A spacer as tall as the summary title separates the two sections, but only
                    // when a property section came first. It has no text, so the painter just
                    // skips down by its height.
                    if (rootCommentNode.getChildren().size() > 0) {
                        Element spacerNode = new Element("SPACER");
                        spacerNode.setAttribute(LINE_HEIGHT_ATTRIBUTE, String.valueOf(lineMetrics.getLeading() + lineMetrics.getAscent() + lineMetrics.getDescent()));
                        spacerNode.setAttribute(LINE_DESCENT_ATTRIBUTE, String.valueOf(lineMetrics.getDescent()));
                        rootCommentNode.addContent(spacerNode);
                    }
                    rootCommentNode.addContent(summaryCommentTitleNode);
                    String summaryComment = logicGraphicsProperties.getComment();
                    AttributedString atttributeString = new AttributedString(summaryComment);
                    atttributeString.addAttribute(TextAttribute.FONT, languageFont);
                    LineBreakMeasurer lineBreakMeasurer = new LineBreakMeasurer(atttributeString.getIterator(), graphics2D.getFontRenderContext());
                    int charPosition = 0;
                    TextLayout layout;
                    while ( (layout = lineBreakMeasurer.nextLayout(width-2*TOOL_TIP_BORDER)) != null) {
                        float height = layout.getAscent() + layout.getDescent() + layout.getLeading();

                        Element summaryCommentLineNode = new Element(SUMMARY_COMMENT_LINE);
                        summaryCommentLineNode.setText(summaryComment.substring(charPosition, charPosition + layout.getCharacterCount()));
                        charPosition += layout.getCharacterCount();
                        summaryCommentLineNode.setAttribute(LINE_HEIGHT_ATTRIBUTE, String.valueOf(height));
                        summaryCommentLineNode.setAttribute(LINE_DESCENT_ATTRIBUTE, String.valueOf(layout.getDescent()));
                        rootCommentNode.addContent(summaryCommentLineNode);
                    }
                }

                // With neither comment present the result is null, and Swing shows no tooltip for
                // that row.
                if (rootCommentNode.getChildren().size() > 0) {
                    XMLOutputter xmlOutputter = new XMLOutputter();
                    // XMLOutputter escapes characters such as < in the comment text, so the text
                    // comes back intact when MyToolTip parses it.
                    return xmlOutputter.outputString(rootCommentNode);
                } else {
                    return null;
                }
            }

            return null;
        }

        @Override
        public JToolTip createToolTip() {
            JToolTip tip = new MyToolTip();
            tip.setComponent(this);
            return tip;
        }

        /**
         * The dismiss delay belongs to the shared ToolTipManager, so it applies to every
         * component: 10 seconds while the pointer is over this list, then set to 4 seconds on
         * exit.
         */
        private void addToolTipDelay() {
            addMouseListener(new MouseListener() {
                public void mouseClicked(MouseEvent event) {
                }

                public void mouseEntered(MouseEvent event) {
                    ToolTipManager.sharedInstance().setDismissDelay(10000);
                }

                public void mouseExited(MouseEvent event) {
                    ToolTipManager.sharedInstance().setDismissDelay(4000);
                }

                public void mousePressed(MouseEvent event) {
                }

                public void mouseReleased(MouseEvent event) {
                }
            });
        }

        private class MyToolTip extends JToolTip {
            public MyToolTip() {
            }

            @Override
            protected void paintComponent(Graphics g) {
                // The same regular and bold fonts used for measuring are rebuilt here, so drawn
                // lines fit the heights stored in the XML.
                Font languageFont = languageInfo.getFont();
                Font languageBoldFont = new Font(languageFont.getFamily(), languageFont.getStyle()|Font.BOLD, languageFont.getSize());
                // White text on a blue background, filled only when the tooltip is opaque.
                if (isOpaque()) {
                    g.setColor(Color.BLUE);
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
                g.setColor(Color.WHITE);
                try {
                    SAXBuilder builder = new SAXBuilder();
                    // The tip text is parsed again on every paint; it is the XML string from
                    // getToolTipText.
                    Document document = builder.build(new ByteArrayInputStream(getTipText().getBytes("UTF-8")));
                    Element rootElement = document.getRootElement();

                    // Starts at the top border and adds each line's height, so the running value
                    // is that line's bottom. With border 3, a title of height 15 and descent 4
                    // gets its baseline at 14.
                    float height = TOOL_TIP_BORDER;
                    List children =  rootElement.getChildren();
                    for (int index=0; index < children.size(); ++index) {
                        Element lineElement = (Element)children.get(index);
                        if (lineElement.getName().equals(PROPERTY_COMMENT_TITLE) ||
                            lineElement.getName().equals(SUMMARY_COMMENT_TITLE)) {
                            g.setFont(languageBoldFont);
                        } else {
                            g.setFont(languageFont);
                        }
                        Attribute heightAttribute = lineElement.getAttribute(LINE_HEIGHT_ATTRIBUTE);
                        Attribute descentAttribute = lineElement.getAttribute(LINE_DESCENT_ATTRIBUTE);
                        height += heightAttribute.getFloatValue();
                        float descent = descentAttribute.getFloatValue();
                        // Spacer elements carry no text, so they only move the next line down.
                        if (lineElement.getText() != null) {
                            ((Graphics2D)g).drawString(lineElement.getText(), TOOL_TIP_BORDER, height - descent);
                        }
                    }
                } catch (JDOMException e) {
                    // A parse failure stops painting after the background and any lines already
                    // drawn.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
             }

            @Override
            public ToolTipUI getUI() {
                return super.getUI();
            }

            @Override
            public Dimension getPreferredSize() {
                return super.getPreferredSize();
            }

            @Override
            public void setTipText(String tipText) {
                try {
                    SAXBuilder builder = new SAXBuilder();
                    Document document = builder.build(new ByteArrayInputStream(tipText.getBytes("UTF-8")));
                    Element rootElement = document.getRootElement();
                    Component parentComponent = getComponent();
                    int width = parentComponent.getWidth();
                    // Starts with the top and bottom borders. Three lines of 15, 18 and 18 give 6
                    // + 51 = 57 pixels, cut to an int.
                    float height = 2*TOOL_TIP_BORDER;
                    List children =  rootElement.getChildren();
                    for (int index=0; index < children.size(); ++index) {
                        Element lineElement = (Element)children.get(index);
                        Attribute heightAttribute = lineElement.getAttribute(LINE_HEIGHT_ATTRIBUTE);
                        height += heightAttribute.getFloatValue();
                    }
                    // Width is the list width plus two borders, while lines were wrapped at the
                    // list width minus two borders, e.g. 206 wide for a 200-pixel list with text
                    // at most 194 wide.
                    setPreferredSize(new Dimension(width + 2*TOOL_TIP_BORDER, (int)height));
                    super.setTipText(tipText);
                } catch (JDOMException e) {
                    e.printStackTrace();
                    // If the text cannot be parsed, the tip text is cleared, so paintComponent
                    // never gets that text.
                    super.setTipText(null);
                } catch (IOException e) {
                    e.printStackTrace();
                    super.setTipText(null);
                }
            }
        }
    }
    /**
     * Element and attribute names shared by the XML builder in getToolTipText and the tooltip's
     * parser; both sides must use the same values.
     */
    private static String COMMENTS = "comments";
    private static String PROPERTY_COMMENT_TITLE = "property-comment-title";
    private static String PROPERTY_COMMENT_LINE = "property-comment-line";
    private static String SUMMARY_COMMENT_TITLE = "summary-comment-title";
    private static String SUMMARY_COMMENT_LINE = "summary-comment-line";
    private static String LINE_HEIGHT_ATTRIBUTE = "height";
    private static String LINE_DESCENT_ATTRIBUTE = "descent";
    /**
     * Border in pixels: the left x offset of every line, the top and bottom padding, and the wrap
     * margin on each side.
     */
    private static int TOOL_TIP_BORDER = 3;
}
