/*
 * Builds a Swing browser that works like a file chooser over a tree of FileChooserLikeItem
 * objects. It shows a "Look in" combo of the current item's ancestors with an up button, a column
 * of shortcut buttons, a list of the current container's children with containers first, and a
 * preview area. Enter, Backspace, double-click, combo choice, the up and shortcut buttons and
 * setCurrentItem all funnel into navigateToNewItem, which sets currentItem, notifies the
 * Notification callback, previews the item and, for containers, rebuilds the combo and list. The
 * isPopulating and isChangingThing flags mute the list and combo listeners while the code itself
 * rewrites their models. Once refreshDelay has elapsed, refreshIfNeeded rescans on a daemon thread
 * and repopulates on the event thread only when the listing has changed.
 */
package com.callazo.green.builder.common.filechooserlike;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.userinterface.custom.ViewBuilderComboBox;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.tools.NegateMyMinimumSizeEffectPanel;
import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.FileFilter;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jetbrains.annotations.NotNull;

public class FileChooserLikePanel {
	/**
	 * Fallback refresh interval in milliseconds, used when there are no preferences or the
	 * preference reads -1.
	 */
	private static final long DEFAULT_REFRESH_DELAY = 10000;

	private JPanel mainPanel;

	private JComboBox heritageComboBox;
	private BuilderButton upOneLevelButton;

	private FileChooserLikeItem currentItem;
	private Notification notification;
	/**
	 * Raw list whose elements are cast to MiscellaneousLocation when the side panel is built; null
	 * yields no shortcut buttons.
	 */
	private List miscellaneousLocations;

	private LanguageInfo lookup;
	private JList itemList;
	private DefaultListModel model;
	/**
	 * Gates mouse clicks on the list; setEnabled keeps it in step with the widgets' enabled state.
	 */
	private boolean isEnabled = true;
	private PreviewImageComponent previewComponent;
	/**
	 * True while navigateToNewItem rebuilds the combo, so the combo's own action events do not
	 * trigger a second navigation.
	 */
	private boolean isChangingThing = false;
	/**
	 * Item captured when the selection last settled; the preview timer only acts if the list still
	 * selects this same object.
	 */
	private FileChooserLikeItem waitingToPreviewItem = null;
	/**
	 * True while populateList rewrites the model, so programmatic selection of the first row does
	 * not start the preview timer and the background refresh does not repopulate at the same
	 * moment.
	 */
	private boolean isPopulating = false;
	/**
	 * Fixed 28 by 28 size shared by every shortcut button.
	 */
	public static Dimension BUTTON_SIZE = new Dimension(28, 28);
	private Timer timer;
	/**
	 * Time in milliseconds of the last populate or refresh check, compared against refreshDelay by
	 * refreshIfNeeded.
	 */
	private long lastRefresh;
	private PreferencesContainer preferences;
	/**
	 * Refresh interval in milliseconds; zero until setupList reads the preferences, after which it
	 * is at least 5000.
	 */
	private long refreshDelay = 0;
	private FileFilter filter;

	public FileChooserLikePanel(@NotNull FileFilter filter, FileChooserLikeItem homeThing,
	                            Notification notification, List miscellaneousLocations,
	                            LanguageInfo lookup, PreferencesContainer preferences) {
		// Fields must be assigned before setupUI, which reads currentItem, lookup,
		// miscellaneousLocations, preferences and filter while building the widgets.
		this.filter = filter;
		this.currentItem = homeThing;
		this.notification = notification;
		this.miscellaneousLocations = miscellaneousLocations;
		this.lookup = lookup;
		this.preferences = preferences;

		// One-shot 250 ms debounce: each settled selection change restarts it, and on firing it
		// stops itself, so fast keyboard scrolling previews only the row where the user pauses.
		timer = new Timer(250, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				timer.stop();
				possiblyDisplayPreview();
			}
		});

		// setupUI creates mainPanel, so the keyboard bindings must come after it.
		setupUI();
		setupKeyboardActions();
	}

	/**
	 * Only stores the filter; the shown list changes on the next populate, such as refresh,
	 * navigation or a background refresh.
	 */
	public void setFilter(@NotNull FileFilter filter) {
		this.filter = filter;
	}

	@NotNull
	public FileFilter getFilter() {
		return filter;
	}

	public JPanel getPanel() {
		return mainPanel;
	}

	/**
	 * Places the look-in row at the top, shortcut buttons on the left, and the list above the
	 * preview in the centre column.
	 */
	private void setupUI() {

		mainPanel = new NegateMyMinimumSizeEffectPanel(new BorderLayout());

		JPanel sidePanel = getAlternateThingsPanel();

		JPanel innerPanel = new JPanel();

		BoxLayout layout = new BoxLayout(innerPanel, BoxLayout.Y_AXIS);
		innerPanel.setLayout(layout);

		mainPanel.add(getLookInPanel(), BorderLayout.NORTH);
		mainPanel.add(sidePanel, BorderLayout.WEST);
		mainPanel.add(innerPanel, BorderLayout.CENTER);
		// Struts add 5, 5 and 10 pixel gaps around the list and preview in the vertical box.
		innerPanel.add(Box.createVerticalStrut(5));
		innerPanel.add(getItemListPanel());
		innerPanel.add(Box.createVerticalStrut(5));
		innerPanel.add(getPreviewPanel());
		innerPanel.add(Box.createVerticalStrut(10));

		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		mainPanel.revalidate();
	}

	private void setupKeyboardActions() {
		// WHEN_IN_FOCUSED_WINDOW makes Enter work anywhere in the containing window; with no
		// selection navigateToNewItem receives null and does nothing.
		mainPanel.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				navigateToNewItem((FileChooserLikeItem) itemList.getSelectedValue());
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Backspace goes to the parent; at a root the parent is null and nothing happens.
		mainPanel.registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				goUpOneLevel();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	private JPanel getLookInPanel() {
		JPanel panel = new JPanel();

		BoxLayout layout = new BoxLayout(panel, BoxLayout.X_AXIS);

		panel.setLayout(layout);

		upOneLevelButton = new BuilderButton(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				goUpOneLevel();
			}
		});

		heritageComboBox = new ViewBuilderComboBox();

		upOneLevelButton.setToolTipText(lookup.getText("up-one-level"));

		// Filled before the action listener is attached, so this first population cannot trigger
		// navigation.
		populateHeritageComboBox();

		panel.add(new JLabel("Look in:"));
		panel.add(Box.createHorizontalStrut(5));
		panel.add(heritageComboBox);
		panel.add(Box.createHorizontalStrut(5));
		panel.add(upOneLevelButton);

		heritageComboBox.setRenderer(new ComboBoxListCellRenderer(heritageComboBox));

		upOneLevelButton.setMargin(new Insets(0, 0, 0, 0));
		upOneLevelButton.setIcon(VbImage.UP_DIRECTORY.getIcon());

		heritageComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Skips navigation when populateHeritageComboBox itself changed the combo's items
				// and selection.
				if (!isChangingThing) {
					goToSelectedHeritageItem();
				}
			}
		});

		return panel;
	}

	/**
	 * Builds the shortcut column; the trailing vertical glue pushes the buttons to the top.
	 */
	private JPanel getAlternateThingsPanel() {
		JPanel sidePanel = new JPanel();
		sidePanel.setLayout(new BoxLayout(sidePanel, BoxLayout.Y_AXIS));
		sidePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));

		if (miscellaneousLocations != null) {
			for (Object miscellaneousLocation : miscellaneousLocations) {
				// Each element must be a MiscellaneousLocation or this cast throws
				// ClassCastException.
				MiscellaneousLocation alternateThing = (MiscellaneousLocation) miscellaneousLocation;
				addAlternateThing(sidePanel, alternateThing);
			}
		}

		sidePanel.add(Box.createVerticalGlue());
		return sidePanel;
	}

	private void addAlternateThing(JPanel panel, final MiscellaneousLocation thing) {
		BuilderButton alternateButton = new BuilderButton(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				navigateToMiscellaneous(thing);
			}
		});
		// Setting maximum, minimum and preferred sizes together keeps BoxLayout from stretching
		// the button beyond BUTTON_SIZE.
		alternateButton.setMargin(new Insets(1, 1, 1, 1));
		alternateButton.setMaximumSize(BUTTON_SIZE);
		alternateButton.setMinimumSize(BUTTON_SIZE);
		alternateButton.setPreferredSize(BUTTON_SIZE);
		alternateButton.setSize(BUTTON_SIZE);

		panel.add(Box.createVerticalStrut(5));
		panel.add(alternateButton);

		// Passes the created button back to its location object.
		thing.setButton(alternateButton);
	}

	private void navigateToMiscellaneous(MiscellaneousLocation thing) {
		navigateToNewItem(thing.getItem());
	}

	/**
	 * Inserting each ancestor at index 0 leaves the root first and the current item last; for a
	 * chain root, a, b with b current the combo holds root, a, b and index 2 is selected.
	 */
	private void populateHeritageComboBox() {
		heritageComboBox.removeAllItems();

		heritageComboBox.insertItemAt(currentItem, 0);
		FileChooserLikeItem otherItem = currentItem.getParentItem();
		while (otherItem != null) {
			heritageComboBox.insertItemAt(otherItem, 0);
			otherItem = otherItem.getParentItem();
		}

		// Selects the last entry, which is always the current item.
		int newIndex = heritageComboBox.getModel().getSize() - 1;
		if (newIndex >= 0) {
			heritageComboBox.setSelectedIndex(newIndex);
		}
	}

	private JPanel getItemListPanel() {
		setupList();

		JPanel panel = new JPanel(new BorderLayout());

		JScrollPane scroll = new JScrollPane(itemList);

		panel.add(scroll, BorderLayout.CENTER);

		Dimension dim = new Dimension(300, 200);
		panel.setPreferredSize(dim);
		panel.setSize(dim);
		return panel;
	}

	/**
	 * The list and its listeners are built only once; later calls only re-record the time,
	 * repopulate and re-read the delay.
	 */
	private void setupList() {
		if (itemList == null) {
			model = new DefaultListModel();
			itemList = new JList(model) {
				public int locationToIndex(Point location) {
					// The default lookup returns the nearest row even for a point below the last
					// cell, so a point outside that row's bounds instead clears the selection and
					// yields -1.
					int index = super.locationToIndex(location);
					Rectangle selectedCellBounds = super.getCellBounds(index, index);
					if (index != -1 && selectedCellBounds != null && !selectedCellBounds.contains(location)) {
						// Deselect:
						clearSelection();
						return -1;
					} else
						return index;
				}
			};

			// Dragging into empty space below the rows clears the selection through the overridden
			// locationToIndex.
			itemList.addMouseMotionListener(new MouseAdapter() {
				public void mouseDragged(MouseEvent e) {
					itemList.locationToIndex(e.getPoint());
				}
			});

			itemList.setCellRenderer(new ItemListCellRenderer());
			itemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			itemList.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// Clicks on empty space are ignored, after locationToIndex has already cleared
					// the selection.
					if (itemList.locationToIndex(e.getPoint()) == -1) {
						return;
					}

					if (!isEnabled) {
						return;
					}

					// A double-click navigates into the item, and clearing the pending item stops
					// the debounce timer from previewing the old selection afterwards.
					if (e.getClickCount() == 2) {
						goToSelectedListItem();

						waitingToPreviewItem = null;
					} else {
						// A single click previews and notifies at once; if it also changed the
						// selection, the debounce timer repeats both 250 ms later.
						displayPreviewItem((FileChooserLikeItem) itemList.getSelectedValue());
						notification.itemSelected((FileChooserLikeItem) itemList.getSelectedValue());
					}
				}
			});

			itemList.addListSelectionListener(new ListSelectionListener() {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					// Waits for the final selection event of a mouse or keyboard gesture.
					if (e.getValueIsAdjusting()) {
						return;
					}

					if (isPopulating) {
						return;
					}

					itemList.ensureIndexIsVisible(itemList.getSelectedIndex());

					waitingToPreviewItem = (FileChooserLikeItem) itemList.getSelectedValue();

					// Restarting rather than queueing a timer means only the last settled
					// selection is previewed.
					if (timer.isRunning()) {
						timer.stop();
					}
					timer.start();
				}
			});
		}

		// Counts a full populate as a refresh so refreshIfNeeded waits a full delay from now.
		lastRefresh = Calendar.getInstance().getTimeInMillis();

		populateList(getSortedListOfItems());

		getRefreshDelayFromPreferences();
	}

	/**
	 * Computes refreshDelay only while it is below 5000 ms, so after the first call the value
	 * stays fixed.
	 */
	private void getRefreshDelayFromPreferences() {
		if (refreshDelay < 5000) {
			if (preferences != null) {
				int delayInSeconds = preferences.getPropertyValueInteger("image-and-symbol-panel-refresh-delay");
				// A preference of -1 selects the 10000 ms default; other values are clamped to at
				// least 5 seconds, so 3 becomes 5000 ms and 12 becomes 12000 ms.
				if (delayInSeconds == -1) {
					refreshDelay = DEFAULT_REFRESH_DELAY;
				} else {
					if (delayInSeconds < 5) {
						delayInSeconds = 5;
					}
					refreshDelay = delayInSeconds * 1000;
				}
			} else {
				refreshDelay = DEFAULT_REFRESH_DELAY;
			}
		}
	}

	/**
	 * Replaces the model contents, then selects and scrolls to the first row; a null list leaves
	 * the list empty.
	 */
	private void populateList(List items) {
		// Set before clear and addElement so the selection listener ignores the events they fire;
		// it is reset on both exit paths.
		isPopulating = true;

		model.clear();
		if (items == null) {
			isPopulating = false;
			return;
		}

		for (Object item : items) {
			model.addElement(item);
		}
		if (model.getSize() > 0) {
			itemList.setSelectedIndex(0);
			Rectangle rect = itemList.getCellBounds(0, 0);
			itemList.scrollRectToVisible(rect);
		}

		isPopulating = false;
	}

	public void refresh() {
		populateList(getSortedListOfItems());
	}

	/**
	 * Starts at most one background check per delay period, because lastRefresh is reset before
	 * the thread starts; with a 10000 ms delay, calls 4 and 12 seconds after the last check start
	 * a thread only for the second.
	 */
	public void refreshIfNeeded() {
		long currentTime = Calendar.getInstance().getTimeInMillis();
		if (currentTime - lastRefresh > refreshDelay) {
			lastRefresh = Calendar.getInstance().getTimeInMillis();

			// Daemon thread, so a pending scan does not keep the JVM alive.
			Thread refreshThread = new Thread(new DetermineNeedForRefresh());
			refreshThread.setDaemon(true);
			refreshThread.start();
		}
	}

	/**
	 * Runs populateList on the event dispatch thread and blocks the calling background thread
	 * until it finishes; interruption and exceptions from populateList are swallowed.
	 */
	private void refreshNow(final List newItems) {
		Runnable populate = new Runnable() {
			@Override
			public void run() {
				populateList(newItems);
			}
		};

		try {
			SwingUtilities.invokeAndWait(populate);
		} catch (InterruptedException e) {
		} catch (InvocationTargetException e) {
		}
	}

	/**
	 * Lists a container's children, or for a leaf its siblings through the parent; returns null
	 * for a parentless leaf or when getSubItems returns null.
	 */
	private List getSortedListOfItems() {
		List items = null;
		if (currentItem.isContainer()) {
			items = currentItem.getSubItems(filter);
		} else {
			FileChooserLikeItem parent = currentItem.getParentItem();
			if (parent != null) {
				items = parent.getSubItems(filter);
			}
		}

		if (items == null) {
			return null;
		}

		// Sorting changes the list in place, so the list from getSubItems must support remove and
		// addAll.
		sortDirectories(items);

		return items;
	}

	/**
	 * Callback: itemSelected for previewed single selections, itemDoubleClicked for every
	 * navigation, including the up button and the combo.
	 */
	public static interface Notification {
		public void itemSelected(FileChooserLikeItem item);

		public void itemDoubleClicked(FileChooserLikeItem item);
	}

	/**
	 * Compares a fresh scan with the shown model and only repopulates when they differ, to avoid
	 * resetting the user's selection on every tick.
	 */
	private class DetermineNeedForRefresh implements Runnable {
		public void run() {
			List newItems = getSortedListOfItems();
			// An empty or missing scan only repopulates when rows are still shown, which clears
			// the list.
			if (newItems == null || newItems.isEmpty()) {
				if (itemList.getModel().getSize() > 0) {
					refreshNow(newItems);
				}
				return;
			}

			// Compares the fresh listing against the shown model position by position; the first
			// mismatch, or a new list longer or shorter than the model, forces a repopulate.
			int index = 0;
			boolean needsRefreshing = false;

			Iterator iterator = newItems.iterator();
			while (iterator.hasNext() && !needsRefreshing) {
				FileChooserLikeItem item = (FileChooserLikeItem) iterator.next();

				// Two items count as equal here when both are containers or both are not and their
				// toString values match.
				FileChooserLikeItemComparator comparator = new FileChooserLikeItemComparator();
				if (index >= itemList.getModel().getSize() || comparator.compare(item, itemList.getModel().getElementAt(index)) != 0) {
					needsRefreshing = true;
				}
				index++;
			}
			if (index < itemList.getModel().getSize()) {
				needsRefreshing = true;
			}

			// Skips repopulating when a populate is already under way on the event thread.
			if (needsRefreshing && !isPopulating) {
				refreshNow(newItems);
			}
		}
	}

	/**
	 * Stable partition that moves containers to the front in their original order: [f1, d1, f2,
	 * d2] becomes [d1, d2, f1, f2].
	 */
	private void sortDirectories(List items) {
		List directories = new Vector();
		int index = 0;
		while (index < items.size()) {
			FileChooserLikeItem item = (FileChooserLikeItem) items.get(index);
			if (item.isContainer()) {
				directories.add(item);
				// Removing shifts the next element into this index, so the index advances only
				// when nothing is removed.
				items.remove(index);
			} else {
				index++;
			}
		}

		items.addAll(0, directories);
	}

	/**
	 * Orders containers before other items and each group by toString; any argument that is not a
	 * FileChooserLikeItem compares as equal.
	 */
	private class FileChooserLikeItemComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			if ((o1 instanceof FileChooserLikeItem) && (o2 instanceof FileChooserLikeItem)) {
				FileChooserLikeItem item1 = (FileChooserLikeItem) o1;
				FileChooserLikeItem item2 = (FileChooserLikeItem) o2;

				// if item1 is a directory
				if (item1.isContainer()) {
					if (item2.isContainer()) {
						return item1.toString().compareTo(item2.toString());
					} else {
						return -1;
					}
				} else {
					if (item2.isContainer()) {
						return 1;
					} else {
						return item1.toString().compareTo(item2.toString());
					}
				}
			}

			return 0;
		}
	}

	private JPanel getPreviewPanel() {
		JPanel panel = new JPanel();
		LayoutManager layout = new BoxLayout(panel, BoxLayout.Y_AXIS);
		panel.setLayout(layout);
		panel.setBackground(Color.BLACK);
		panel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		panel.setOpaque(true);

		previewComponent = new PreviewImageComponent();
		panel.add(previewComponent);

		// Setting all four sizes pins the preview to 300 by 150 in the vertical box.
		Dimension dim = new Dimension(300, 150);
		previewComponent.setPreferredSize(dim);
		previewComponent.setSize(dim);
		previewComponent.setMinimumSize(dim);
		previewComponent.setMaximumSize(dim);
		return panel;
	}

	/**
	 * One renderer instance paints every row, so each call must reset icon, text and colours; a
	 * null value returns the panel as last configured.
	 */
	private class ItemListCellRenderer extends JPanel implements ListCellRenderer {
		private JLabel label;

		public ItemListCellRenderer() {
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

			label = new JLabel();
			add(label);

			label.setOpaque(true);
			setOpaque(true);

			label.setFont(label.getFont().deriveFont(Font.PLAIN));
			label.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		}

		public Component getListCellRendererComponent(JList list, Object value, @SuppressWarnings("UnusedDeclaration") int index,
		                                              boolean isSelected, @SuppressWarnings("UnusedDeclaration") boolean cellHasFocus) {
			FileChooserLikeItem item = (FileChooserLikeItem) value;
			if (item == null) {
				return this;
			}

			label.setIcon(item.getIcon());
			label.setText(item.toString());

			// A disabled list paints every row grey, whether or not it is selected.
			if (list.isEnabled()) {
				if (isSelected) {
					label.setBackground(list.getSelectionBackground());
					label.setForeground(list.getSelectionForeground());
					setBackground(list.getSelectionBackground());
					setForeground(list.getSelectionForeground());
				} else {
					label.setBackground(list.getBackground());
					label.setForeground(list.getForeground());
					setBackground(list.getBackground());
					setForeground(list.getForeground());
				}
			} else {
				label.setBackground(Color.LIGHT_GRAY);
				label.setForeground(Color.GRAY);
				setBackground(Color.LIGHT_GRAY);
				setForeground(Color.GRAY);
			}

			invalidate();
			validate();

			return this;
		}
	}

	/**
	 * Paints combo entries with an indent that grows with the row index so the ancestor chain
	 * reads as a tree; getListCellRendererComponent stores the row state that paintComponent later
	 * uses.
	 */
	private class ComboBoxListCellRenderer extends JLabel implements ListCellRenderer {
		private FileChooserLikeItem item;
		private int index;
		private boolean isSelected;
		private boolean cellHasFocus;
		private Icon image = null;
		private Color selectionBackground = UIManager.getColor("ComboBox.selectionBackground");
		private Color selectionForeground = UIManager.getColor("ComboBox.selectionForeground");
		private Color foreground = UIManager.getColor("ComboBox.foreground");
		private FontRenderContext frc = new FontRenderContext(null, false, false);
		private static final int INDENTION_WIDTH = 4;

		public ComboBoxListCellRenderer(@SuppressWarnings({"UnusedDeclaration"}) JComboBox ignored) {
			setFont(getFont().deriveFont(Font.PLAIN));
		}

		/**
		 * An index of -1 is the closed combo's display; with a null value it falls back to the
		 * last model entry, which is the current item.
		 */
		public Component getListCellRendererComponent(JList list, Object value, final int index, boolean isSelected, boolean cellHasFocus) {
			item = (FileChooserLikeItem) value;
			this.index = index;
			this.isSelected = isSelected;
			this.cellHasFocus = cellHasFocus;

			if (item == null && list.getModel().getSize() > 0) {
				item = (FileChooserLikeItem) list.getModel().getElementAt(list.getModel().getSize() - 1);
			}

			if (item == null) {
				return this;
			}

			setIcon(item.getIcon());
			setText(item.toString());

			image = null;

			if (item.getIcon() != null) {
				image = item.getIcon();
			}

			// Without an icon no explicit size is set and paintComponent draws the text at the
			// left edge.
			if (image == null) {
				return this;
			}

			// Four pixels per level: row 3 is indented 12 pixels, and the closed display (index
			// -1) is not indented.
			int indention = 0;

			if (index > -1) {
				indention = index * INDENTION_WIDTH;
			}

			// Sizes the label to text width plus indent plus icon width, with the text height.
			TextLayout layout = new TextLayout(item.toString(), getFont(), frc);
			Rectangle2D rect = layout.getBounds();
			setSize((int) rect.getWidth() + indention + image.getIconWidth(), (int) rect.getHeight());

			return this;
		}

		protected void paintComponent(Graphics g1) {
			Graphics2D g = (Graphics2D) g1;

			if (item == null) {
				return;
			}

			int indention = 0;
			if (index > -1) {
				indention = index * INDENTION_WIDTH;
			}

			// Only focused or selected rows get a filled background; other rows draw on whatever
			// is beneath.
			if (!cellHasFocus && !isSelected) {
				g.setColor(foreground);
			} else {
				Dimension size = getSize();
				g.setColor(selectionBackground);
				g.fillRect(0, 0, size.width, size.height);
				g.setColor(selectionForeground);
			}

			int imageHeight = 0;
			int imageWidth = 0;
			if (image != null) {
				image.paintIcon(this, g, indention, 0);
				imageHeight = image.getIconHeight();
				imageWidth = image.getIconWidth();
			}

			TextLayout layout = new TextLayout(item.toString(), getFont(), g.getFontRenderContext());
			int textHeight = (int) layout.getBounds().getHeight();
			int y;
			// Text taller than the icon sits on its ascent; otherwise it is centred on the icon
			// and raised 2 pixels, so a 16 pixel icon, 10 pixel text and ascent 9 give y = 8 - 5 +
			// 9 - 2 = 10.
			if (textHeight > imageHeight) {
				y = (int) layout.getAscent();
			} else {
				int imageCenter = imageHeight / 2;
				int textCenter = textHeight / 2;
				y = imageCenter - textCenter + (int) layout.getAscent() - 2;
			}

			g.setFont(getFont());
			// Text starts 3 pixels after the indent plus icon width.
			g.drawString(item.toString(), indention + imageWidth + 3, y);
		}
	}

	private void goUpOneLevel() {
		FileChooserLikeItem parentItem = currentItem.getParentItem();

		navigateToNewItem(parentItem);
	}

	private void goToSelectedHeritageItem() {
		FileChooserLikeItem item = (FileChooserLikeItem) heritageComboBox.getSelectedItem();

		navigateToNewItem(item);
	}

	public FileChooserLikeItem getSelectedListItem() {
		return (FileChooserLikeItem) itemList.getSelectedValue();
	}

	public void goToSelectedListItem() {
		FileChooserLikeItem item = (FileChooserLikeItem) itemList.getSelectedValue();

		navigateToNewItem(item);
	}

	/**
	 * Reloads the listing but keeps the user's place: the old selection is found again by path,
	 * because the reloaded items are new objects.
	 */
	public void updateImageChooserPanel() {
		FileChooserLikeItem item = (FileChooserLikeItem) itemList.getSelectedValue();

		populateList(getSortedListOfItems());

		reselectPreviousItem(item);

		// Previews whatever is now selected; if the old item vanished this is the first row that
		// populateList selected.
		displayPreviewItem((FileChooserLikeItem) itemList.getSelectedValue());
	}

	/**
	 * Selects and scrolls to the first row whose path equals the item's path; returns whether one
	 * was found.
	 */
	private boolean reselectPreviousItem(FileChooserLikeItem item) {
		if (item != null) {
			for (int i = 0; i < itemList.getModel().getSize(); i++) {
				FileChooserLikeItem listItem = (FileChooserLikeItem) itemList.getModel().getElementAt(i);
				if (item.getPath().equals(listItem.getPath())) {
					itemList.setSelectedValue(listItem, true);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Central navigation step; a null target, such as a root's parent or an empty selection, is
	 * ignored.
	 */
	private void navigateToNewItem(FileChooserLikeItem newItem) {
		if (newItem == null) {
			return;
		}

		// Set even for a non-container, so later listings show its siblings and going up moves to
		// its parent.
		currentItem = newItem;
		notification.itemDoubleClicked(newItem);

		displayPreviewItem(newItem);

		// Only containers rebuild the combo and list, so choosing a leaf leaves the listing as it
		// is.
		if (newItem.isContainer()) {
			isChangingThing = true;

			populateHeritageComboBox();
			populateList(getSortedListOfItems());

			isChangingThing = false;
		}
	}

	private void possiblyDisplayPreview() {
		// Identity comparison: the preview fires only if the selection is still the same object
		// the listener captured.
		if (waitingToPreviewItem == itemList.getSelectedValue()) {
			displayPreviewItem(waitingToPreviewItem);

			notification.itemSelected(waitingToPreviewItem);
		}
	}

	private void displayPreviewItem(FileChooserLikeItem item) {
		if (item == null) {
			return;
		}

		BufferedImage image = item.getPreview();

		// Without a preview image, the item's preview error is shown in its place.
		if (image != null) {
			previewComponent.setPreviewImage(image);
		} else {
			previewComponent.setPreviewError(item.getPreviewError());
		}
	}

	public FileChooserLikeItem getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(FileChooserLikeItem item) {
		navigateToNewItem(item);
	}

	/**
	 * The list background turns light grey when disabled, matching the renderer's grey rows.
	 */
	public void setEnabled(boolean enable) {
		isEnabled = enable;

		mainPanel.setEnabled(enable);
		itemList.setEnabled(enable);

		heritageComboBox.setEnabled(enable);
		upOneLevelButton.setEnabled(enable);

		previewComponent.setEnabled(enable);

		if (enable) {
			itemList.setBackground(Color.WHITE);
		} else {
			itemList.setBackground(Color.LIGHT_GRAY);
		}
	}
}
