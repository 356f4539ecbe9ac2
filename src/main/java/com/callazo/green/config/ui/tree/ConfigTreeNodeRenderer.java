package com.callazo.green.config.ui.tree;

import com.callazo.green.config.controller.CoreNodeClipboard;
import com.callazo.green.config.controller.TreeViewLord;
import com.callazo.green.config.foundation.nodes.ReferencedNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNode;
import com.callazo.green.config.foundation.nodes.SiteBuilderNodeFlag;
import com.callazo.green.config.foundation.properties.typical.TypicalProperty;
import com.callazo.green.config.ui.ConfigIconContainer;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.utility.preferences.LanguagePreferences;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.utility.sourcetree.RuleManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.TreeCellRenderer;

/* 
  ConfigTreeNodeRenderer is the TreeCellRenderer for the configuration trees.

	The renderer lays out the node icon, an optional notations icon and a panel
	which holds each node's label.

	Most of the rendering work hinges around creating the label.  The label is composed
	with multiple parts, each with its own color and style.  Thus, we cannot use the simple
	string label of the JLabel.  Instead, a list of label segments is built and painted by
	the TreeNodeLabeler panel.
 */

public class ConfigTreeNodeRenderer extends JPanel implements TreeCellRenderer, LanguagePreferences.LanguagePreferencesObserver {
	private final ConfigMainFrame configMainFrame;
	private final TreeViewLord treeViewLord;
	private final CoreNodeClipboard clipboard;
    private final TreeNodeValidator validator; // optional
    protected final int treeType;
	protected final JLabel nodeImageIcon = new JLabel();  // keeps the node's icon
	protected final JLabel notationsIcon = new JLabel();  // keeps the notations icon
	protected TreeNodeLabeler nodeLabeler;
	// spacing after the node icon
	protected final Component strut1 = Box.createRigidArea(new Dimension(5, 5));
	// spacing after the notations icon
	protected final Component strut2 = Box.createRigidArea(new Dimension(5, 5));
	protected final Color indicateNoneColor = new Color(0, 0, 0);                // Color for no indicators
	protected final Color indicateNoRulesColor = new Color(255, 0, 0);           // Text color for source child nodes with no rules
    protected final Color indicateDeviceWrongMedia = new Color (255, 0, 0);    // Text color for devices with wrong media
	protected final Color unassignedEquipmentColor = new Color(255, 0, 0);       // Text color for unassigned equipment
	protected final Color unassignedControlLinkColor = new Color(255, 64, 255);  // Text color for unassigned control point
	protected final Color disabledColor = new Color(105, 105, 105); // Color cut items
	// Get the tree colors from the look and feel
	protected Color textBackgroundColor = UIManager.getColor("Tree.textBackground");
	protected Color textForegroundColor = UIManager.getColor("Tree.textForeground");
	protected final Color selectionBorderColor = UIManager.getColor("Tree.selectionBorderColor").darker().darker();
	protected final Color selectedButNoFocusBackgroundColor = new Color(207, 207, 207);
	protected final Color selectedForegroundColor = UIManager.getColor("Tree.selectionForeground");
	protected final Color selectedHasFocusBackgroundColor = UIManager.getColor("Tree.selectionBackground");
	protected boolean useNodeDisplayOptions = true;
    private boolean isPrinting = false;
    private Dimension printDimension = null;
	private boolean focused = false;

	public void isPrinting(boolean valueToSet) {
		isPrinting(valueToSet, null);
	}
    public void isPrinting(boolean valueToSet, Dimension printDimension) {
        this.isPrinting = valueToSet;
		this.printDimension = printDimension;
    }
    public boolean isPrinting() {
        return isPrinting;
    }
    private static int ROW_HEIGHT = 17;
    private static int LABEL_SEGMENT_STYLE_UNDERLINE = 1;

    private int icon_widths = 0;
    private boolean showDisplayOptions = true;

	// pieces used to build the display option part of the label
	private static final String EQUAL_SIGN = "=";
	private static final String OPTION_SPACER = ";  ";
	private static final String OPEN_PARENTHESIS = " ( ";
	private static final String CLOSE_PARENTHESIS = " )";
	private static final String SOURCE_RULE_SPACER = "  ";

	public ConfigTreeNodeRenderer(ConfigMainFrame configMainFrame, int treeType) {
        this(configMainFrame, treeType, null);
    }

    public ConfigTreeNodeRenderer(ConfigMainFrame configMainFrame, int treeType, TreeNodeValidator validator) {
		this.configMainFrame = configMainFrame;
		this.treeViewLord = configMainFrame.getSiteBuilderController().getTreeViewLord();
		this.treeType = treeType;
		setFont(configMainFrame.getFont());    // set the default font as the master font
		this.clipboard = configMainFrame.getSiteBuilderController().getClipboard();
        this.validator = validator;

		resetColors();

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		configMainFrame.getSiteBuilderController().getPreferences().getLanguagePreferences().addLanguagePreferencesObserver(this, true);
		setOpaque(false);
	}

	protected  void resetColors() {
		textBackgroundColor = UIManager.getColor("Tree.textBackground");
		textForegroundColor = UIManager.getColor("Tree.textForeground");
	}

	public void setShowDisplayOptions(boolean value) {
		showDisplayOptions = value;
	}

	/**
	 * Returns the component used to render the given tree cell.
	 */
	public Component getTreeCellRendererComponent(JTree tree,
												  Object value,
												  boolean selected,
												  boolean expanded,
												  boolean leaf, int row,
	                                              boolean hasFocus) {
		// The focus flag is stored on the renderer and read later while painting the labels.
		focused = hasFocus;
		ConfigTreeNode treeNode = (ConfigTreeNode) value;
		// The node is read under a guard because a stale ZombieException node would otherwise
		// propagate into Swing painting.
		try {
			return getConfigNodeRenderer(treeNode, selected, hasFocus);
		} catch (CoreDataSession.ZombieException e) {
			// don't let a stale node crash the tree
			System.out.println("ZombieException caught in Renderer");
		}
		// On a zombie node, the renderer is returned as last built; the children were already
		// cleared by removeAll.
		return this;
	}

	public Component getConfigNodeRenderer(ConfigTreeNode treeNode, boolean selected, boolean hasFocus) {
		// Clears the previous row's icon and labeler because this renderer is shared across rows.
		removeAll();
		if (treeNode != null) {
			// Get the underlying site builder
			final SiteBuilderNode siteBuilderNode = treeNode.getSiteBuilderNode();

			// Check if we are dealing with a referenced node
			SiteBuilderNode targetNode = siteBuilderNode;
			// A referenced node uses its target for the indicator checks, but the reference itself
			// for its name and image.
			if (siteBuilderNode instanceof ReferencedNode) {
				ReferencedNode refNode = (ReferencedNode) siteBuilderNode;
				targetNode = refNode.getTargetSiteBuilderNode();
			}

			// Set the correct image
			boolean isCut = isNodeDisabled(treeNode.getCoreNode());

			// The image must be added before the labeler, because the BoxLayout's X axis places
			// children in insertion order.
			setImage(treeNode, isCut);

	        // Set the correct label
			if (isPrinting()) {
				nodeLabeler = new PrintableTreeNodeLabeler(treeNode, siteBuilderNode, targetNode, hasFocus, selected);
			} else {
				nodeLabeler = new TreeNodeLabeler(treeNode, siteBuilderNode, targetNode, hasFocus, selected, useNodeDisplayOptions, isCut);
			}

			// Add the label after the icon
			this.add(nodeLabeler);
		}
        invalidate();

		return this;
	}
	
	public Component getNodeRenderer(short nodeType, String nodeName, boolean selected, boolean hasFocus) {
		removeAll();
		boolean isCut = false;
		setImage(nodeType, isCut);
		if (isPrinting()) {
			nodeLabeler = new PrintableTreeNodeLabeler(nodeName, hasFocus, selected);
		} else {
			nodeLabeler = new TreeNodeLabeler(nodeName, hasFocus, selected);
		}
		// Add the label after the icon
		this.add(nodeLabeler);
        invalidate();

		return this;
	}

    protected String getDisplayName(SiteBuilderNode node) {
        return node.getDisplayName();
    }

	/**
	 * Sets the fonts for this renderer (usually called when global Font selected)
	 *
     */
	public void resetFont(Font font) {
		setFont(font); // sets the renders font
		if (nodeLabeler != null)
			nodeLabeler.setFont(font); // resets the labelers font
	}

	public void setImage(ConfigTreeNode treeNode, boolean isCut) {
		// Reset first because the same renderer instance is reused for every row.
		icon_widths = 0;
		nodeImageIcon.setIcon(getImage(treeNode.getSiteBuilderNode(), isCut));
		add(nodeImageIcon);
		add(strut1);
		// getWidth() returns 0 until the component has been laid out, so icon_widths can be
		// smaller than the real icon width on the first render.
		icon_widths += nodeImageIcon.getWidth() + strut1.getWidth();

		String notations = null;

		try {
			notations = treeNode.getSiteBuilderNode().getTypicalPropertyValue(TypicalProperty.Notations);
		} catch (Exception ex) {
			// no notations icon if the property can't be read
		}
		if (notations != null) {
			notationsIcon.setIcon(ConfigIconContainer.getIcon("NOTATION", isCut));
			add(notationsIcon);
			add(strut2);
			icon_widths += notationsIcon.getWidth() + strut2.getWidth();
		}
	}

	public void setImage(short nodeType, boolean isCut) {
		icon_widths = 0;
		nodeImageIcon.setIcon(ConfigIconContainer.getNodeIcon(nodeType, isCut));
		add(nodeImageIcon);
		add(strut1);
		icon_widths += nodeImageIcon.getWidth() + strut1.getWidth();
	}


	protected boolean isNodeDisabled(CoreNode node) {
		boolean isCut = clipboard.isCut(node);
		return isCut;
	}

	protected ImageIcon getImage(SiteBuilderNode node, boolean isDisabled) {
		if (isDisabled) {
			return node.getDisabledTreeNodeImage();
		}
		return node.getTreeNodeImage();
	}

	/**
	 *  Look and feel default colors are ignored, so the background
	 *	is left unset.
	 */
	public void setBackground(Color color) {
		// A ColorUIResource comes from the look and feel, so setting null keeps the renderer
		// transparent under the tree's own painting.
		if (color instanceof ColorUIResource)
			color = null;
		                                                                    
		super.setBackground(color);
	}

	/**
	 *  Returns the height of the current label.
	 */
	public int getRowHeight() {
		// This assumes a labeler was already built; before the first render, nodeLabeler is null.
		return nodeLabeler.getHeight();
	}


	/**
	 * Called whenever the font is changed
	 */
	public void fontChanged(Font newFont) {
		resetFont(newFont);		
	}

	// Inner classes
	class TreeNodeLabeler extends JPanel {
		/* Labels (JLabel) can display a single segment of string only.  This panel paints
		 * a list of label segments, so as to be able to display 
		 * various colored segments of a string.  
		 */
		protected List<LabelSegment> labelSegmentList = new ArrayList<LabelSegment>();
		int labelSize = 0;
		private Dimension labelDimensions;
		private boolean useNodeDisplayOptions = true;
		private FontMetrics fontMetrics;
		private boolean useEllipses = false;

		/**
		 * Class constructor used for regular tree nodes.
		 */
		public TreeNodeLabeler(ConfigTreeNode treeNode, SiteBuilderNode siteBuilderNode, SiteBuilderNode targetNode, boolean hasFocus, boolean selected, boolean useNodeDisplayOptions, boolean isCut) {
			this(hasFocus, selected, useNodeDisplayOptions);
			setNodeName(getIndicatorColor(treeNode, siteBuilderNode, targetNode, isCut), getDisplayName(siteBuilderNode));
			if (showDisplayOptions) {
                gatherNodeDisplayOptions(siteBuilderNode);
            }
			labelDimensions = getNeededLabelSize();
			this.setPreferredSize(labelDimensions);
		}

		/**
		 * Constructor used for a plain node name, shortened with ellipses when it doesn't fit.
		 * @param nodeName A String value that will be used as the node name.
		 */
		public TreeNodeLabeler(String nodeName, boolean hasFocus, boolean selected) {
			this(hasFocus, selected, false);
			setNodeName(indicateNoneColor, nodeName);
			labelDimensions = getNeededLabelSize();
			this.setPreferredSize(labelDimensions);
			useEllipses = true;
		}


		public int getLabelHeight() {
			return (int) labelDimensions.getHeight();

		}

		public int getLabelWidth() {
			return (int) labelDimensions.getWidth();
		}


		private TreeNodeLabeler(boolean hasFocus, boolean selected, boolean useNodeDisplayOptions) {
			this.useNodeDisplayOptions = useNodeDisplayOptions;
			// need to have a border for the 'selected' rectangle to show properly
			this.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			this.setBackground(textBackgroundColor);
			this.setForeground(textForegroundColor);
			this.setOpaque(true);   // make the panel opaque so it uses background color

			// Now set the selection colours
			if ((hasFocus) && (selected)) {
				this.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
				this.setBackground(selectedHasFocusBackgroundColor);
			} else if (selected) {
				this.setBackground(selectedButNoFocusBackgroundColor);
			} else if (hasFocus) {
				this.setBackground(selectedHasFocusBackgroundColor);
			} else {
				// if it does not have focus and is not selected, make background transparent,
				// so it will show whatever color is under it
				this.setOpaque(false);
			}

            Font theFont = ConfigTreeNodeRenderer.this.getFont();
            setFont(theFont);
			fontMetrics = getFontMetrics(theFont);
        }

		protected Dimension getNeededLabelSize() {
			StringBuffer completeLabel = new StringBuffer();
			// iterate through the list and get the full length of the label to be displayed
			for (Object aLabelSegmentVector : labelSegmentList) {
				LabelSegment labelSegment = (LabelSegment) aLabelSegmentVector;
				completeLabel.append(labelSegment.getLabel());
			}
          	int neededWidth = getWidthForText(completeLabel.toString());
			labelSize = completeLabel.toString().length(); // length in characters
			// The width adds 8 pixels of padding to the measured text. The height is always the
			// fixed row height, so this labeler never wraps.
			return new Dimension(neededWidth + 8, ConfigTreeNodeRenderer.ROW_HEIGHT); 
		}

        @Override
		public void paint(Graphics g) {
			super.paint(g);
			Graphics2D g2d = (Graphics2D) g;
			paintLabelSegments(g2d);
		}

		public void setNodeName(Color textColor, String name) {
			// Segments are appended in the order they are painted, so the node name must be added
			// before any display-option or rule segments.
			labelSegmentList.add(new LabelSegment(name, textColor));
		}

		protected void paintLabelSegments(Graphics2D g2d) {
			Color oldColor = g2d.getColor();
			// Paint each label segment (colored appropriately)
			int fontHeight = getFont().getSize();
		    int leftStartingPixelPosition = 3;
			// Vertically centres the text in the fixed 17-pixel row. For a 12-point font with a
			// descent of 3: (17 - 12 - 3) / 2 + 12 = 13, so the baseline sits 13 pixels down.
			int baseline = (ROW_HEIGHT - fontHeight - fontMetrics.getDescent()) / 2 + fontHeight;
			for (LabelSegment labelSegment : labelSegmentList) {
				// if focused, use the selection foreground so the text stays readable
				// on the selection background
				if (!focused) {
					g2d.setColor(labelSegment.getColor());
				} else {
					g2d.setColor(selectedForegroundColor);
				}
				String labelText = labelSegment.toString();
                int segmentWidth = getWidthForText(labelText);
				// Ellipses are only used by the plain-name labeler, which sets useEllipses after
				// its preferred size has been computed, so the size still reflects the full text.
				if (useEllipses && (leftStartingPixelPosition + segmentWidth) > getWidth()) {
					StringBuffer buf = new StringBuffer(labelText);
					buf.append("...");
					int maxSegWidth = getWidth() - leftStartingPixelPosition;
					while (true) {
						segmentWidth = getWidthForText(buf.toString());
						// The length check stops once only the three dots remain, so a very narrow
						// cell gets "..." instead of looping forever or deleting the dots
						// themselves.
						if (segmentWidth <= maxSegWidth || buf.length() <= 3) {
							break;
						}
						// remove the char before the ellipses
						buf.deleteCharAt(buf.length() - 4);
					}
					labelText = buf.toString();
				}
				if (labelText == null) {
					labelText = "";
				}
				g2d.drawString(labelText, leftStartingPixelPosition, baseline);
				// Styles is a bit mask. Only bit 1, the underline, is ever tested here.
				if ((labelSegment.getStyles() & LABEL_SEGMENT_STYLE_UNDERLINE) > 0) {
					int underlineYLocation = baseline + fontMetrics.getDescent() - 2;
					g2d.drawLine(leftStartingPixelPosition, underlineYLocation, leftStartingPixelPosition + segmentWidth - 1, underlineYLocation);
				}

                // The next segment starts right after this one, so x advances by the drawn width,
                // including any ellipsis shortening.
                leftStartingPixelPosition += segmentWidth;
			}
			// remember to set the color back to the original
			g2d.setColor(oldColor);
		}

		protected Color getIndicatorColor(ConfigTreeNode treeNode, SiteBuilderNode siteBuilderNode, SiteBuilderNode targetNode, boolean isCut) {
			// Tree types 1 and 2 get the status-color checks. Source trees only get the rules
			// check.
			if (treeType == TreeType.GEO || TreeType.NET == treeType) {
				if (isCut) {
					return disabledColor;
				}
                // Cut takes precedence over the media check, which in turn precedes the unassigned
                // indicators. The first match wins.
                if (!isDeviceValid(treeNode, siteBuilderNode)) {
                    return indicateDeviceWrongMedia;
                }	
				int indicatorFlags = configMainFrame.getMenuLord().getViewIndicateFlags();
				// Unassigned colors are only applied when the view indicator flags equal 2
				// exactly.
				if (indicatorFlags == 2) { // indicate some stuff is not assigned
					if (shouldNotAttachedBeIndicated(siteBuilderNode)) {
						return unassignedEquipmentColor;
					} 
					if (isControlLinkUnassigned(siteBuilderNode, targetNode))    {
						// Nodes flagged CanDetach, or nodes in tree 2, suppress the control-link
						// color even when the link is unassigned.
						if (siteBuilderNode.hasFlagSet(SiteBuilderNodeFlag.CanDetach)) {
							return indicateNoneColor; // if can detach, we ignore property
						}
						if (siteBuilderNode.isInTree(2)) {
							// no indicator for control links in this tree
							return indicateNoneColor;
						}
						return unassignedControlLinkColor;
					}
				}
			} else if (TreeType.isSourceTree(treeType)) {
				CoreNode coreNode = siteBuilderNode.getCoreNode();
				if (RuleManager.isSourceChildWithRules(coreNode)) {
					return indicateNoRulesColor;
				}
			}
			// Otherwise use default
			return indicateNoneColor;
        }

        private boolean isDeviceValid(ConfigTreeNode treeNode, SiteBuilderNode siteBuilderNode) {
            if (siteBuilderNode.isInCategory(4352)) {
                // With no validator (the two-argument constructor), every device in category 4352
                // counts as valid.
                if (validator == null) {
                    return true; // without a validator every device is valid
                }
                return validator.isValid(treeNode);
            }
            return true;
        }

        protected final int getWidthForText(String labelText) {
			if ((labelText != null) && (labelText.length() > 0)) {
				return fontMetrics.stringWidth(labelText);
			}
			return 0;
		}

		private boolean isControlLinkUnassigned(SiteBuilderNode siteBuilderNode, SiteBuilderNode targetNode) {
			if (siteBuilderNode.isInCategory(2105344)) {
				// check the control point equipment, ensuring we check the target node (equipment)
				CoreEquipmentNode equipment = (CoreEquipmentNode) targetNode.getCoreNode();
				// Ensure the control point equipment is a modeled device before we check
				if (equipment.controlsModeledDevice()) {
					return !equipment.isAttachedToControlDevice();
				}
			}
			return false;
		}

		private boolean shouldNotAttachedBeIndicated(SiteBuilderNode siteBuilderNode) {
			// Does the described CoreNode potentially have a device attached?
			if (!siteBuilderNode.isInCategory(2105344)) {
				return false;
			}

			// Is the node missing from the tree shown on the east side?
			return !siteBuilderNode.isInTree(treeViewLord.getVisibleView(TreeViewLord.Side.East).getTreeType());
		}


		/*
		 *   This method simply creates the label segments for the rules or display options
		 */
		private void gatherNodeDisplayOptions(SiteBuilderNode siteBuilderNode) {
			if (TreeType.isSourceTree(siteBuilderNode.getCoreNode().getTreeType())) {
                CoreNode coreNode = siteBuilderNode.getCoreNode();
                // Rules are stored as one comma-separated attribute. An empty attribute adds no
                // parenthesis segments.
                String sourceRuleStringWithCommas = coreNode.getAttribute(CoreNode.SOURCE_RULES, "");
                if (sourceRuleStringWithCommas.length() > 0) {
                    // make up string like this:  device ( rule1  rule2 )
                    // (so, " ( rule1  rule2 )") is added as one string 
                    // and we need to create:
                    //  " ( "     black  
                    //  "rule1"   black 
                    //  "  "      black
                    //  "rule2"   black
                    //  " )"      black
                    String ruleTokens[] = sourceRuleStringWithCommas.split(",");
                    labelSegmentList.add(new LabelSegment(OPEN_PARENTHESIS, Color.BLACK));
                    for (int i = 0; i < ruleTokens.length; i++) {
                        String token = ruleTokens[i];
                        if (i > 0) {
                            labelSegmentList.add(new LabelSegment(SOURCE_RULE_SPACER, Color.BLACK));
                        }
                        labelSegmentList.add(new LabelSegment(token, Color.BLACK));
                    }
                    labelSegmentList.add(new LabelSegment(CLOSE_PARENTHESIS, Color.BLACK));
                }
                // Source-tree nodes show only their rules and never the display options, even if
                // display options are enabled.
                return;
            }
			// if we aren't using display options, return without
			// touching the label
			if (!useNodeDisplayOptions) {
                return;
            }
			// If no node display options, then return without
			// touching the label
			if (!configMainFrame.getSiteBuilderController().getNodeDisplayOptions().hasValuesAndIsActive(siteBuilderNode)) {
                return;
            }

			List<TypicalProperty> decorators = configMainFrame.getSiteBuilderController().getNodeDisplayOptions().getDecorators();

			if (!decorators.isEmpty()) { // if decorators exist, add them

				boolean firstDisplayOptionHasBeenWritten = false;

				labelSegmentList.add(new LabelSegment(OPEN_PARENTHESIS, Color.BLACK));

				Iterator <TypicalProperty> iterator = decorators.iterator();

				while (iterator.hasNext()) {
					TypicalProperty typicalProperty = iterator.next();
					String value = null;
					try {
						// A failed property read still shows as an error value instead of dropping
						// the option, so the label reveals the problem.
						value = siteBuilderNode.getTypicalPropertyValue(typicalProperty);
					} catch (Exception ex) {
						// Something went wrong
						value = "[Error!!]";
					}

					// Null or empty values are skipped entirely. If all values are skipped, the
					// label still ends with an empty " ( " " )" pair.
					if ((value != null) && (value.length() > 0)) {
						if (firstDisplayOptionHasBeenWritten) { // add more spacing except on the first option
							labelSegmentList.add(new LabelSegment(OPTION_SPACER, Color.BLACK));
						} else {
                            firstDisplayOptionHasBeenWritten = true; // we have written the first one
                        }

						//Rather than writing the name of the typical property (such as <DisplayName>) we write its unique letter.
						//<DisplayName> ==> D
						labelSegmentList.add(new LabelSegment(Character.toString(typicalProperty.getUniqueIDLetter()), Color.BLACK, LABEL_SEGMENT_STYLE_UNDERLINE));
						labelSegmentList.add(new LabelSegment(EQUAL_SIGN, Color.BLACK));
						labelSegmentList.add(new LabelSegment(value, Color.BLUE));

					}
				}

				// The closing parenthesis is always added whenever there are decorators, matching
				// the opening one added above.
				labelSegmentList.add(new LabelSegment(CLOSE_PARENTHESIS, Color.BLACK));
			}
		}

		// Inner class - LabelSegment
		class LabelSegment {
			private String label;

			public String getLabel() {
				return label;
			}

			private Color color;

			public Color getColor() {
				return color;
			}

			private int styles = 0;

			public int getStyles() {
				return styles;
			}

			private int position = 0;

			public void setPosition(int position) {
				this.position = position;
			}

			public int getStartPosition() {
				return position;
			}

			/**
			 * An empty or null segment still spans one character, so the attribute ranges stay
			 * non-empty.
			 */
			public int getEndPosition() {
				if ((label != null) && (label.length() > 0)) {
					return position + label.length();
				}
				return position + 1;
			}

			public LabelSegment(String label, Color color) {
				this.label = label;
				this.color = color;
			}

			public LabelSegment(String label, Color color, int styles) {
				this(label, color);
				this.styles = styles;
			}

			public String toString() {
				return label;
			}
		}
	}

	// Inner class - Printable TreeNodeLabeler
	class PrintableTreeNodeLabeler extends TreeNodeLabeler  {

		private AttributedString a_labelString;
       	private String s_labelString;

		public PrintableTreeNodeLabeler(ConfigTreeNode treeNode, SiteBuilderNode siteBuilderNode, SiteBuilderNode targetNode, boolean hasFocus, boolean selected) {
			super(treeNode, siteBuilderNode, targetNode, hasFocus, selected, true, false);
		}

		public PrintableTreeNodeLabeler(String nodeName, boolean hasFocus, boolean selected) {
			super(nodeName, hasFocus, selected);
        }

		protected Dimension getNeededLabelSize() {
        	StringBuffer completeLabel = new StringBuffer();
        	// iterate through the list and get the full length of the label to be displayed
        	for(LabelSegment labelSegment : labelSegmentList) {
        		// Each segment records its character offset in the joined label. The attribute
        		// ranges in paintLabelSegments depend on these offsets being set before painting.
        		labelSegment.setPosition(completeLabel.length());
        		completeLabel.append(labelSegment.getLabel());
        	}

        	labelSize = completeLabel.toString().length(); // length in characters
        	s_labelString = completeLabel.toString();
        	a_labelString = new AttributedString(completeLabel.toString());
        	a_labelString.addAttribute(TextAttribute.FONT, getFont());

        	// Counts how many wrapped lines the label needs at the feasible width. The height is
        	// that count times one line's ascent, descent and leading, plus 4.
        	LineBreakMeasurer lineBreaker1 = new LineBreakMeasurer(a_labelString.getIterator(), new FontRenderContext(null, false, false));

        	int l = getFeasibleLineLength();

            TextLayout lastLayout;
        	int i = 0;
        	do {
        		lastLayout = lineBreaker1.nextLayout(l);
        		i++;
            } while (lineBreaker1.getPosition() < labelSize);

        	return new Dimension(l+5, (int) (i * (lastLayout.getAscent() + lastLayout.getDescent() + lastLayout.getLeading()) + 4.0f));
		}

		protected void paintLabelSegments(Graphics2D g2d) {

			// Paint each label segment (colored appropriately)
			for(LabelSegment labelSegment : labelSegmentList) {
				// Black segments are left without a foreground attribute, so they draw in the
				// Graphics2D's current color. This compares by reference to Color.BLACK.
				if (labelSegment.getColor() != Color.BLACK) {
					// Attributes are added to the shared AttributedString on every paint. Repeated
					// paints reapply the same ranges.
					a_labelString.addAttribute(TextAttribute.FOREGROUND, labelSegment.getColor(), labelSegment.getStartPosition(), labelSegment.getEndPosition());
				}
				if ((labelSegment.getStyles() & LABEL_SEGMENT_STYLE_UNDERLINE) > 0) {
					a_labelString.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_LOW_ONE_PIXEL, labelSegment.getStartPosition(), labelSegment.getEndPosition());
				}
			}

			LineBreakMeasurer lineBreaker = new LineBreakMeasurer(a_labelString.getIterator(), new FontRenderContext(null, false, false));

			int l = getFeasibleLineLength();

			int i = 0;
			do {
				TextLayout layout = lineBreaker.nextLayout(l);

				// The y position of line i is i line heights down, plus the ascent and leading, so
				// the line's top sits at the row start.
				int linePosition = (int) (layout.getAscent() + layout.getDescent() + layout.getLeading()) * i;
				linePosition += (int) (layout.getAscent() + layout.getLeading());

				layout.draw(g2d, 3, linePosition);
				i++;
			} while (lineBreaker.getPosition() < labelSize);
		}

		private int getFeasibleLineLength() {
			int l = getWidthForText(s_labelString);
			// When printing to a fixed page width, lines are capped to that width minus the icon
			// area, so long labels wrap instead of being clipped.
			if ((printDimension != null) && (l > (printDimension.getWidth() - icon_widths))) {
				l = (int) printDimension.getWidth() - icon_widths;
			}
			return l;
		}
	} // end of Printable TreeNodeLabeler inner class
}
