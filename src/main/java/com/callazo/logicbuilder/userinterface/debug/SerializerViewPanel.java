/*
 * Serializes the control program currently in view into an in-memory byte buffer using a buffer
 * serializer picked by the user, then shows the result for inspection. performSerialization clears
 * the views and runs saveToBuffer in a SwingWorker behind a progress dialog. It hands the bytes to
 * displayBuffer, which either parses them as one XML document into the right-hand details tree or
 * unpacks them as zip entries into the left-hand entry tree. Selecting an entry routes its bytes,
 * by entry name, to an XML, image, text or info-only preview that is swapped into the right pane,
 * and the Save button writes the selected entry to a file. The inner interaction object answers
 * the serializers' callbacks from the panel's current options, and the options and splitter
 * position are restored from user preferences at setup and stored again on close.
 */
package com.callazo.logicbuilder.userinterface.debug;

import com.callazo.green.builderutils.foundation.serialize.EntryInputStreamInfo;
import com.callazo.green.builderutils.foundation.serialize.ZipStreamDataInputter;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.LanguageLocaleCorrelator;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.ProgressDialog;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramLord;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.LogicBuilderVersion;
import com.callazo.logicbuilder.foundation.OSpaceCalculator;
import com.callazo.logicbuilder.foundation.favorites.FavoriteSymbolInstance;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.serialize.BufferSerializer;
import com.callazo.logicbuilder.foundation.serialize.FormatLord;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.ReferenceNameMangler;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.common.swing.BasicSerializeErrorInteraction;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.logicbuilder.userinterface.debug.tree.JDOMTreeNode;
import com.callazo.logicbuilder.userinterface.debug.tree.LogicBuilderDebugTreeNode;
import com.callazo.logicbuilder.userinterface.debug.tree.ZipEntryTreeNode;
import com.callazo.logicbuilder.userinterface.graphical.DeveloperFindDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Debug tab that serializes the current control program to a buffer in the chosen format
 * and shows the resulting entries in a tree. User can chose the compile version and whether
 * to serialize only the selected objects. Selecting an entry previews it as an XML tree,
 * text or image; any entry can also be saved to a file.
 */
public class SerializerViewPanel implements DebugTab {

    /**
     * Owner window for every dialog this panel opens; it is also handed to each serializer
     * interaction.
     */
    private BlockingParent blockingParent;
    /**
     * Asked for the current control program each time the user serializes, so the panel always
     * works on whatever program is in view at that moment.
     */
    private ControlProgramViewInfoLord controlProgramViewInfoLord;

    private LanguageInfo applicationLanguageInfo;
    /**
     * Iterated to build the format list, and also used to look up the NativeCompiledSerializer
     * whose text is the default remembered format.
     */
    private FormatLord formatLord;
    private ControlProgramLord controlProgramLord;
    private FileChooserAssistant fileChooserAssistant;
    private LanguageLocaleCorrelator languageLocaleCorrelator;
    /**
     * The preview panels are created once in getCenterPanel and reused; only one of them sits in
     * previewSwapperPanel at a time.
     */
    private EntryTreePanel entryTreePanel;
    private DetailsTreePanel detailsTreePanel;
    private ImagePreviewPanel imagePreviewPanel;
    private TextPreviewPanel textPreviewPanel;
    private UnsupportedFilePanel unsupportedPanel;
    /**
     * Right side of the splitter; setPreviewPanel empties it before adding a preview, so it holds
     * at most one child.
     */
    private JPanel previewSwapperPanel;
    /**
     * Holds BufferSerializer instances shown by their toString text; it is created empty and
     * filled in restoreSettings.
     */
    private JComboBox formatComboBox;
    private JCheckBox selectedOnlyCheckBox;
    /**
     * Fallback name for the serialized output, used only when the program has no file.
     */
    private JTextField nameTextField;
    private JComboBox compileVersionComboBox;

    private JSplitPane splitter;

    private JPanel mainPanel;
    /**
     * True from the start of a serialization until the worker finishes; the entry tree's selection
     * listener ignores events while it is set, so clearing and refilling the tree does not trigger
     * previews.
     */
    private boolean repopulatingTree = false;

    // preferences
    public static final String PREF_ID = "save-file";
    /**
     * The remaining keys name values in this class's package preference node; the format is stored
     * as the serializer's toString text, so a changed display name no longer matches the stored
     * value.
     */
    private String LAST_FORMAT_PREF_ID = "last-format";
    private static final String COMPILE_VERSION_PREF_ID = "compile-version";
    private static final String EQUIPMENT_NAME_PREF_ID = "equipment-name";
    private static final String SELECTED_ONLY_PREF_ID = "selected-only";
    private static final String SPLITTER_LOCATION_PREF_ID = "splitter-location";

    // ===========================================================================
    // initialization method
    // ===========================================================================

    public SerializerViewPanel(BlockingParent blockingParent, ControlProgramViewInfoLord controlProgramViewInfoLord, LanguageInfo applicationLanguageInfo, FormatLord formatLord, FileChooserAssistant fileChooserAssistant, ControlProgramLord controlProgramLord, LanguageLocaleCorrelator languageLocaleCorrelator) {
        // All collaborators must be assigned before setupUI, because restoreSettings reads
        // formatLord and the inner panels read applicationLanguageInfo while they are being built.
        this.controlProgramLord = controlProgramLord;
        this.blockingParent = blockingParent;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.applicationLanguageInfo = applicationLanguageInfo;
        this.formatLord = formatLord;
        this.fileChooserAssistant = fileChooserAssistant;
        this.languageLocaleCorrelator = languageLocaleCorrelator;
        setupUI();
    }

    @Override
    public JPanel getMainPanel() {
        // The component the debug tab container displays; it is built in the constructor, so it is
        // never null after construction.
        return mainPanel;
    }

    @Override
    public void aboutToBeClosed() {
        // Closing the tab only persists the option values and splitter position.
        close();
    }

    @Override
    public void aboutToBeDisplayed() {
    }

    @Override
    public String getName() {
        // Fixed title of this debug tab.
        return "Serializer";
    }

    /**
     * The top and center panels must exist before restoreSettings runs, because it writes stored
     * values straight into their widgets and the splitter.
     */
    private void setupUI() {
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(getTopPanel(), BorderLayout.NORTH);
        mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
        restoreSettings();
    }

    /**
     * Builds every preview panel up front but places only the entry tree and the empty swapper; a
     * preview is chosen later, when data is displayed.
     */
    private JSplitPane getCenterPanel() {
        splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        previewSwapperPanel = new JPanel(new BorderLayout());
        entryTreePanel = new EntryTreePanel();
        detailsTreePanel = new DetailsTreePanel();
        imagePreviewPanel = new ImagePreviewPanel();
        textPreviewPanel = new TextPreviewPanel();
        unsupportedPanel = new UnsupportedFilePanel();
        splitter.setLeftComponent(entryTreePanel);
        splitter.setRightComponent(previewSwapperPanel);
        return splitter;
    }

    /**
     * Stacks the instructions, the serialize button and the options box vertically, with 10-pixel
     * gaps between them and below them.
     */
    private JPanel getTopPanel() {
        JButton refreshButton = new JButton(new AbstractAction("Serialize And Show Results") {
            @Override
            public void actionPerformed(ActionEvent event) {
                performSerialization();
            }
        });

        // BoxLayout along the Y axis stacks the children in the order they are added below.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(refreshButton);
        buttonPanel.add(Box.createHorizontalGlue());

        MultilineLabel instructions = new MultilineLabel("This serializes the current control program to a buffer (without saving it to disk) and then dispalys the contents below. Selecting an entry from the left shows you more information on the right.");
        JPanel instructionPanel = new JPanel();
        instructionPanel.setLayout(new BoxLayout(instructionPanel, BoxLayout.X_AXIS));
        instructionPanel.add(instructions);
        panel.add(instructionPanel);
        panel.add(Box.createVerticalStrut(10));
        panel.add(buttonPanel);
        panel.add(Box.createVerticalStrut(10));
        panel.add(getOptionsPanel());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        return panel;

    }

    /**
     * Lays out two rows of options inside a titled border; the name field is held at 120x25
     * preferred and maximum size so BoxLayout does not stretch it, and may shrink to 50 pixels
     * wide.
     */
    private JPanel getOptionsPanel() {
        // getFormatsComboBox also stores the new box in the formatComboBox field, so this local
        // and the field refer to the same component.
        JComboBox formatComboBox = getFormatsComboBox();
        nameTextField = new JTextField();
        compileVersionComboBox = getCompileVersionComboBox();
        Dimension size = new Dimension(120, 25);
        nameTextField.setPreferredSize(size);
        nameTextField.setMaximumSize(size);
        nameTextField.setMinimumSize(new Dimension(50, 25));
        nameTextField.setSize(size);
        // Its state is read by the interaction's getTopLevelLogicListToWriteOut when the
        // serializer asks for the logic to write.
        selectedOnlyCheckBox = new JCheckBox("Only Serialize Selected Objects");

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
        JPanel bootomPanel = new JPanel();
        bootomPanel.setLayout(new BoxLayout(bootomPanel, BoxLayout.X_AXIS));

        topPanel.add(new JLabel("Format:"));
        topPanel.add(Box.createHorizontalStrut(5));
        topPanel.add(formatComboBox);
        topPanel.add(Box.createHorizontalStrut(20));
        topPanel.add(new JLabel("Name (only used if not already saved):"));
        topPanel.add(Box.createHorizontalStrut(5));
        topPanel.add(nameTextField);
        topPanel.add(Box.createHorizontalGlue());

        bootomPanel.add(new JLabel("Compile Version:"));
        bootomPanel.add(Box.createHorizontalStrut(5));
        bootomPanel.add(compileVersionComboBox);
        bootomPanel.add(Box.createHorizontalStrut(20));
        bootomPanel.add(selectedOnlyCheckBox);
        bootomPanel.add(Box.createHorizontalGlue());

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(topPanel);
        panel.add(Box.createVerticalStrut(5));
        panel.add(bootomPanel);
        Border titledBorder = BorderFactory.createTitledBorder("Serialize Options");
        Border emtpyBufferBorder = BorderFactory.createEmptyBorder(0, 10, 10, 10);
        Border border = BorderFactory.createCompoundBorder(titledBorder, emtpyBufferBorder);
        panel.setBorder(border);
        return panel;
    }

    /**
     * Lists every compile version except the unknown one, in the order CompileVersion sorts them,
     * at a fixed 100x25 size; the stored choice is selected later by restoreSettings.
     */
    private JComboBox getCompileVersionComboBox() {
        compileVersionComboBox = new JComboBox();
        java.util.List<CompileVersion> items = CompileVersion.valuesMinusUnknownCompileVersionSorted();
        for (CompileVersion compileVersion : items) {
            compileVersionComboBox.addItem(compileVersion);
        }
        Dimension size = new Dimension(100, 25);
        compileVersionComboBox.setPreferredSize(size);
        compileVersionComboBox.setMaximumSize(size);
        compileVersionComboBox.setSize(size);
        return compileVersionComboBox;
    }


    /**
     * Only sets the size; the items are added by restoreSettings after the serializers are
     * filtered and sorted.
     */
    private JComboBox getFormatsComboBox() {
        formatComboBox = new JComboBox();
        Dimension size = new Dimension(250, 25);
        formatComboBox.setPreferredSize(size);
        formatComboBox.setMaximumSize(size);
        formatComboBox.setSize(size);
        return formatComboBox;
    }

    /**
     * Keeps only the formatLord entries that are BufferSerializer instances and report
     * canSerializeOutToBuffer, then sorts them by display text.
     */
    private List getBufferedSerializers() {
        List serializers = new ArrayList();
        Iterator iterator = formatLord.iterator();
        while (iterator.hasNext()) {
            Object o = iterator.next();
            if (o instanceof BufferSerializer) {
                if (((BufferSerializer) o).canSerializeOutToBuffer()) {
                    serializers.add(o);
                }
            }
        }
        sort(serializers);
        return serializers;
    }

    /**
     * Orders by plain String.compareTo on toString, which is case-sensitive: for example "Zeta"
     * sorts before "alpha" because uppercase letters have lower character codes.
     */
    private void sort(List serializers) {
        Collections.sort(serializers, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return (o1.toString().compareTo(o2.toString()));
            }
        });
    }

    /**
     * Chooses the output name in steps: the typed name, replaced by the program's file name
     * without extension when the program has a file, and replaced by "test" if the result is null
     * or blank. For example, an unsaved program with "   " typed in the field is serialized as
     * "test".
     */
    private void performSerialization() {
        // Set before clearViews, because clearing the entry tree's selection fires selection
        // events that must not open previews.
        repopulatingTree = true;
        clearViews();
        ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
        if (controlProgram != null) {
            String name = nameTextField.getText();
            // The compile version and format are read from the combo boxes here, before the worker
            // starts, so the worker uses these captured values.
            CompileVersion compileVersion =
                    (CompileVersion) compileVersionComboBox.getSelectedItem();
            // get from file if we have it instead of the name
            if (controlProgram.getFile() != null) {
                name = FavoriteSymbolInstance.getFileNameSansExtension(controlProgram.getFile());
            }
            if (name == null || name.trim().equals("")) {
                name = "test";
            }
            // Final copies so the anonymous worker class can capture them.
            final String finalName = name;
            final BufferSerializer bufferSerializer = (BufferSerializer) formatComboBox.
                    getSelectedItem();
            // Shown before the worker starts; finished closes it whether or not a buffer was
            // produced.
            final ProgressDialog progressDialog =
                    new ProgressDialog(blockingParent, applicationLanguageInfo);
            progressDialog.setTitle("Serializing");
            progressDialog.show();
            SwingWorker worker = new SwingWorker() {
                // construct produces the serialized bytes; its return value is what finished later
                // reads back through getValue.
                public Object construct() {
                    byte[] buffer = saveToBuffer(controlProgram, bufferSerializer, finalName, compileVersion);
                    return buffer;
                }

                public void finished() {
                    // A null buffer means saveToBuffer caught an exception or met an unhandled
                    // serializer type; the views then stay cleared, but the dialog still closes
                    // and the flag is reset.
                    byte[] buffer = (byte[]) getValue();
                    if (buffer != null) {
                        displayBuffer(buffer, bufferSerializer);
                    }
                    progressDialog.close();
                    repopulatingTree = false;
                }
            };
            worker.start();
        }
    }

    /**
     * Empties the details tree, drops the image, and clears the entry tree along with its Save
     * button state; the text and info-only panels keep their last contents, and the swapper keeps
     * whichever preview was last shown.
     */
    private void clearViews() {
        detailsTreePanel.selectedNodeDetailsTreePanel.removeAllRootChildren();
        imagePreviewPanel.setImage(null);
        entryTreePanel.clear();
    }

    /**
     * Serializers that do not produce a zip buffer are expected to produce a single XML document,
     * which goes straight to the details pane. Zip output is unpacked into the entry tree instead,
     * and the details pane stays empty until an entry is selected.
     */
    private void displayBuffer(byte[] buffer, BufferSerializer bufferSerializer) {
        if (!bufferSerializer.serializesToZipBuffer()) {
            setPreviewToXMLBuffer(buffer);
        } else {
            ByteArrayInputStream bufferedInputStream = new ByteArrayInputStream(buffer);
            ZipInputStream zipInputStream = new ZipInputStream(bufferedInputStream);
            ZipStreamDataInputter dataInputter = new ZipStreamDataInputter(zipInputStream);
            populateContentsTree(dataInputter);
            // TODO - where should these get closed
            NativeSerializer.closeStream(bufferedInputStream);
            NativeSerializer.closeStream(zipInputStream);
        }
    }

    /**
     * Builds one node per zip entry with the entry's bytes copied out, then sorts the nodes
     * case-insensitively by name before adding them as root children. For example, "images/a.png",
     * "marker.p" and "Source.xml" end up in that order.
     */
    private void populateContentsTree(ZipStreamDataInputter dataInputter) {
        java.util.List<ZipEntryTreeNode> children = new LinkedList<ZipEntryTreeNode>();
        for (Object o : dataInputter.entries()) {
            String entryName = (String) o;
            EntryInputStreamInfo info = dataInputter.getInputStream(entryName);
            // The array is sized from the entry's recorded size, and one read call fills it; an
            // IOException is printed and the node is still added.
            byte[] buffer = new byte[info.size];
            try {
                info.inputStream.read(buffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
            ZipEntryTreeNode node = new ZipEntryTreeNode(entryName, buffer, false,
                    entryTreePanel.contentsTreePanel.getInfo());
            children.add(node);
        }
        Collections.sort(children, new Comparator<ZipEntryTreeNode>() {
            @Override
            public int compare(ZipEntryTreeNode z1, ZipEntryTreeNode z2) {
                return (z1.getEntryName().compareToIgnoreCase(z2.getEntryName()));
            }
        });
        // The tree was cleared by clearViews, so these sorted nodes become the tree's only root
        // children; the panel is then relaid out and repainted to show them.
        entryTreePanel.contentsTreePanel.addRootChildren(children);
        entryTreePanel.invalidate();
        entryTreePanel.validate();
        entryTreePanel.repaint();
    }

    /**
     * Parses the bytes with JDOM's SAXBuilder and adds the document's root element as a single
     * expanded node. If parsing fails, the stack trace is printed, the child list stays empty and
     * the pane still switches to the empty details tree.
     */
    private void setPreviewToXMLBuffer(byte[] buffer) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
        SAXBuilder builder = new SAXBuilder();
        List<JDOMTreeNode> children = new LinkedList<JDOMTreeNode>();
        try {
            Document document = builder.build(inputStream);
            Element rootElement = document.getRootElement();
            JDOMTreeNode node = new JDOMTreeNode(rootElement, true,
                    detailsTreePanel.selectedNodeDetailsTreePanel.getInfo());
            children.add(node);
            detailsTreePanel.selectedNodeDetailsTreePanel.expandNode(node);
        } catch (Exception e) {
            e.printStackTrace();
        }
        detailsTreePanel.selectedNodeDetailsTreePanel.addRootChildren(children);
        // Drops the search cursor because it walks nodes that were just replaced; the next find or
        // repeat search starts again from the root.
        detailsTreePanel.lastSearchEnumeration = null;
        NativeSerializer.closeStream(inputStream);
        setPreviewPanel(detailsTreePanel);
    }

    /**
     * removeAll keeps exactly one preview in the swapper; the layout is then recomputed and
     * repainted so the new panel appears at once rather than on the next resize.
     */
    private void setPreviewPanel(JPanel panel) {
        previewSwapperPanel.removeAll();
        previewSwapperPanel.add(panel, BorderLayout.CENTER);
        previewSwapperPanel.invalidate();
        previewSwapperPanel.validate();
        previewSwapperPanel.revalidate();
        previewSwapperPanel.repaint();
    }

    /**
     * Clears the details tree first so no stale XML is left behind, and ignores nodes that are not
     * zip entries. The XML test is case-sensitive, unlike the image and text tests. For example,
     * "Logic.XML" is not previewed as XML and, not matching the other cases, falls through to the
     * info-only panel.
     */
    private void populateDetails(LogicBuilderDebugTreeNode selectedNode) {
        detailsTreePanel.selectedNodeDetailsTreePanel.removeAllRootChildren();
        if (!(selectedNode instanceof ZipEntryTreeNode)) {
            return;
        }
        ZipEntryTreeNode zipEntryTreeNode = (ZipEntryTreeNode) selectedNode;
        String entryName = zipEntryTreeNode.getEntryName();
        if (entryName.endsWith(".xml") || entryName.equals("marker.p")) {
            setPreviewToXMLBuffer(zipEntryTreeNode.getBuffer());
        } else if (isImageName(entryName)) {
            setPreviewToImage(zipEntryTreeNode.getBuffer());
        } else if (isTextName(entryName)) {
            setPreviewToText(zipEntryTreeNode.getBuffer());
        } else {
            setPreviewToUnsupportedFile(entryName, zipEntryTreeNode.getBuffer());
        }
    }

    /**
     * Lower-cases the name first, so for example "README.TXT" counts as text.
     */
    private boolean isTextName(String entryName) {
        entryName = entryName.toLowerCase();
        return entryName.endsWith(".txt") ||
                entryName.endsWith(".json") ||
                entryName.endsWith(".signature") ||
                entryName.endsWith(".native") ||
                entryName.endsWith(".properties");
    }

    /**
     * Also compares the lower-cased name, so "Preview.PNG" counts as an image.
     */
    private boolean isImageName(String entryName) {
        entryName = entryName.toLowerCase();
        return entryName.endsWith(".png") ||
                entryName.endsWith(".gif") ||
                entryName.endsWith(".jpeg") ||
                entryName.endsWith(".jpg");
    }

    /**
     * ImageIO.read returns null when no installed reader recognizes the bytes; setImage then
     * clears the label and the image pane is shown empty rather than raising an error.
     */
    private void setPreviewToImage(byte[] buffer) {
        ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
        Image image = null;
        try {
            image = ImageIO.read(bais);
            imagePreviewPanel.setImage(image);
            setPreviewPanel(imagePreviewPanel.getMainPanel());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes with the platform default charset, so non-ASCII text may display differently on
     * machines with different default encodings.
     */
    private void setPreviewToText(byte[] buffer) {
        try {
            String text = new String(buffer);
            textPreviewPanel.setText(text);
            setPreviewPanel(textPreviewPanel.getMainPanel());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the entry and shows only its name, with a note that the entry can be saved with the
     * Save button instead.
     */
    private void setPreviewToUnsupportedFile(String entryName, byte[] buffer) {
        unsupportedPanel.setBuffer(entryName, buffer);
        setPreviewPanel(unsupportedPanel);
    }

    /**
     * Dispatches on exact class equality, so a subclass of one of these serializers does not match
     * and falls to the message branch. Each call builds a fresh interaction bound to the program.
     * Only CompiledSerializer takes the compile version, and its argument order puts the program
     * before the name. Any exception is printed and turns into a null result.
     */
    private byte[] saveToBuffer(ControlProgram controlProgram, BufferSerializer bufferSerializer, String name, CompileVersion compileVersion) {
        try {
            if (bufferSerializer.getClass() == NativeSerializer.class) {
                return ((NativeSerializer) bufferSerializer).serializeOut(name, controlProgram,
                        new SerializerViewPanelSerializerInteraction(blockingParent, controlProgramLord, controlProgram), languageLocaleCorrelator);
            } else if (bufferSerializer.getClass() == NativeCompiledSerializer.class) {
                return ((NativeCompiledSerializer) bufferSerializer).serializeOut(name, controlProgram,
                        new SerializerViewPanelSerializerInteraction(blockingParent, controlProgramLord, controlProgram), languageLocaleCorrelator);
            } else if (bufferSerializer.getClass() == CompiledSerializer.class) {
                return ((CompiledSerializer) bufferSerializer).serializeOut(controlProgram, name,
                        new SerializerViewPanelSerializerInteraction(blockingParent, controlProgramLord, controlProgram), compileVersion, languageLocaleCorrelator);
            } else if (bufferSerializer.getClass() == SymbolSerializer.class) {
                return ((SymbolSerializer) bufferSerializer).serializeOut(name, controlProgram,
                        new SerializerViewPanelSerializerInteraction(blockingParent, controlProgramLord, controlProgram), languageLocaleCorrelator);
            }
            // todo: add more serializers if there
            else {
                // Reached for formats that appear in the combo box but have no branch above;
                // returning null leaves the views empty.
                JOptionPane.showMessageDialog(blockingParent.getWindow(), "Type not added internally. You need to update SerializerViewPanel.saveToBuffer!");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A non-static inner class, so its answers read the panel's live state, such as the
     * selected-only check box and the format combo, at the moment a serializer calls back, and its
     * fixed answers set the serialization policy for this debug view.
     */
    private class SerializerViewPanelSerializerInteraction extends BasicSerializeErrorInteraction
            implements CompiledSerializer.BaselineInteraction, NativeSerializer.NativeOutSerializerInteraction {

        /**
         * The program being serialized; it is fixed when the interaction is constructed.
         */
        private ControlProgram controlProgram;

        public SerializerViewPanelSerializerInteraction(BlockingParent blockingParent, ControlProgramLord controlProgramLord, ControlProgram controlProgram) {
            // Uses the panel's application language rather than a constructor argument.
            super(blockingParent, applicationLanguageInfo, controlProgramLord);
            this.controlProgram = controlProgram;
        }

        @Override
        public ValueSetIdentifier getDefaultValueSetIdentifier() {
            // Taken from the program's value set lord at the time of the call.
            return controlProgram.getValueSetLord().getDefaultValueSetIdentifier();
        }

        @Override
        public List<ValueSetIdentifier> getValueSetIdentifiersToCompile() {
            // Every value set of the program is compiled; there is no filter here.
            return controlProgram.getValueSetLord().getValueSetIdentifiers();
        }

        @Override
        public LanguageInfo getLanguageInfo(Locale locale) {
            // Locale-to-language lookup is delegated to the panel's correlator.
            return (languageLocaleCorrelator.getLanguageInfo(locale));
        }

        @Override
        public LogicBlock getTopLevelLogicBlockToWriteOut() {
            return controlProgram.getLogicBlock();
        }

        /**
         * Returns the logic block's selection lord when the check box is ticked, and its full
         * logic list otherwise; the box is read when the serializer asks.
         */
        @Override
        public LogicList getTopLevelLogicListToWriteOut() {
            if (selectedOnlyCheckBox.isSelected()) {
                return controlProgram.getLogicBlock().getSelectionLord();
            }
            return controlProgram.getLogicBlock().getLogicList();
        }

        @Override
        public LanguageInfo getLanguageInfo() {
            return applicationLanguageInfo;
        }

        @Override
        public List<ValueSetIdentifier> getValueSets() {
            // Returns the same list as getValueSetIdentifiersToCompile.
            return controlProgram.getValueSetLord().getValueSetIdentifiers();
        }

        @Override
        public boolean shouldIncludePreviewImage() {
            // The preview image is always requested, so serializers that support one can add it to
            // the output.
            return true;
        }

        @Override
        public boolean shouldOnlyCopyReferencedControlProgramMetaMicroblocks() {
            // False here, so the serializer is not told to copy only the referenced meta
            // microblocks.
            return false;
        }

        /**
         * Reports the class of the format currently selected in the combo box, read at the moment
         * of the call.
         */
        public Class getSerializerClass() {
            BufferSerializer bufferSerializer = (BufferSerializer) formatComboBox.getSelectedItem();
            return bufferSerializer.getClass();
        }

        /**
         * invokeAndWait shows the message on the event thread and blocks the calling thread until
         * the message is dismissed; the error list itself is not displayed, and any exception from
         * the hand-off is printed.
         */
        @Override
        public void cannotCompileErrorsExist(ErrorList errors) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(blockingParent.getWindow(), "Cannot compile until errors are fixed.");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean overrideCompileErrors(EquipmentClassification equipmentClassification) {
            return false;
        }

        /**
         * These callbacks are accepted and ignored; the calculator and mangler are not kept.
         */
        @Override
        public void setOSpaceCalculator(OSpaceCalculator oSpaceCalculator) {
        }

        @Override
        public boolean saveSource() {
            return false;// not worried about this for this debug panel
        }

        @Override
        public void setReferenceNameMangler(ReferenceNameMangler referenceNameMangler) {

        }
    }

    /**
     * The only cleanup is persisting settings; the trees and buffers are left as they are.
     */
    public void close() {
        saveSettings();
    }

    /**
     * Writes to this class's package preference node: the format as its toString text, the check
     * box, the typed name, the splitter position, and the compile version only when one is
     * selected.
     */
    private void saveSettings() {
        Preferences preferences = Preferences.userNodeForPackage(this.getClass());
        BufferSerializer bufferSerializer = (BufferSerializer) formatComboBox.getSelectedItem();
        preferences.put(LAST_FORMAT_PREF_ID, bufferSerializer.toString());
        preferences.putBoolean(SELECTED_ONLY_PREF_ID, selectedOnlyCheckBox.isSelected());
        preferences.put(EQUIPMENT_NAME_PREF_ID, nameTextField.getText());
        int splitterLocation = splitter.getDividerLocation();
        preferences.putInt(SPLITTER_LOCATION_PREF_ID, splitterLocation);
        Object object = compileVersionComboBox.getSelectedItem();
        if (object != null) {
            preferences.put(COMPILE_VERSION_PREF_ID, object.toString());
        }
    }

    /**
     * Defaults are name "test", selected-only off, splitter at 200 and the current compile
     * version; a stored compile version string that CompileVersion.get cannot resolve also falls
     * back to the current version. The format combo is filled here, and if the stored format text
     * matches no serializer, the box keeps its default selection, which for a JComboBox is the
     * first item added.
     */
    private void restoreSettings() {
        Preferences preferences = Preferences.userNodeForPackage(this.getClass());

        String name = preferences.get(EQUIPMENT_NAME_PREF_ID, "test");
        nameTextField.setText(name);

        boolean selectedOnly = preferences.getBoolean(SELECTED_ONLY_PREF_ID, false);
        selectedOnlyCheckBox.setSelected(selectedOnly);

        int location = preferences.getInt(SPLITTER_LOCATION_PREF_ID, 200);
        splitter.setDividerLocation(location);

        String compileVersionString = preferences.get(COMPILE_VERSION_PREF_ID,
                LogicBuilderVersion.CURRENT_COMPILE_VERSION.toString());
        CompileVersion compileVersion = CompileVersion.get(compileVersionString);
        if (compileVersion == null) {
            compileVersion = LogicBuilderVersion.CURRENT_COMPILE_VERSION;
        }
        compileVersionComboBox.setSelectedItem(compileVersion);

        // When nothing is stored yet, the default format is the NativeCompiledSerializer's display
        // text.
        String lastSelectedFormatName = preferences.get(LAST_FORMAT_PREF_ID,
                formatLord.getSerializer(NativeCompiledSerializer.class).toString());
        List serializers = getBufferedSerializers();
        Object selectedSerializer = null;
        for (Object serializer : serializers) {
            // There is no break, so if two serializers share the same text, the later one in
            // sorted order is the one selected.
            if (serializer.toString().equals(lastSelectedFormatName)) {
                selectedSerializer = serializer;
            }
            formatComboBox.addItem(serializer);
        }
        if (selectedSerializer != null) {
            formatComboBox.setSelectedItem(selectedSerializer);
        }
    }

    /**
     * Left tree panel containing tree of serialized entries.
     */
    private class EntryTreePanel extends JPanel {

        /**
         * Tree of zip entries; each child is expected to be a ZipEntryTreeNode carrying a copy of
         * its entry's bytes.
         */
        private DebugTreePanel contentsTreePanel = new DebugTreePanel(applicationLanguageInfo);
        private JButton saveButton;

        /**
         * The Save button starts disabled and is enabled by the selection listener only while a
         * node is selected.
         */
        public EntryTreePanel() {
            saveButton = new JButton(new AbstractAction("Save...") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    LogicBuilderDebugTreeNode selectedNode = contentsTreePanel.getSelectedNode();
                    // Only zip entry nodes carry bytes that can be saved; other selections do
                    // nothing.
                    if (selectedNode == null || !(selectedNode instanceof ZipEntryTreeNode)) {
                        return;
                    }
                    ZipEntryTreeNode zipEntryTreeNode = (ZipEntryTreeNode) selectedNode;
                    saveBufferToFile(zipEntryTreeNode.getBuffer(), zipEntryTreeNode.getEntryName());
                }
            });
            saveButton.setEnabled(false);
            setLayout(new BorderLayout());
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            buttonPanel.add(saveButton);
            buttonPanel.add(Box.createHorizontalGlue());
            add(contentsTreePanel.getMainPanel(), BorderLayout.CENTER);
            add(buttonPanel, BorderLayout.SOUTH);
            contentsTreePanel.addTreeSelectionListener(new TreeSelectionListener() {
                @Override
                public void valueChanged(TreeSelectionEvent event) {
                    // Skips events fired while the tree is being cleared and refilled; a
                    // deselection only updates the Save button, while a newly added path also
                    // opens a preview.
                    if (!repopulatingTree) {
                        LogicBuilderDebugTreeNode selectedNode = entryTreePanel.contentsTreePanel.
                                getSelectedNode();
                        saveButton.setEnabled(selectedNode != null);
                        if (event.isAddedPath()) {
                            populateDetails(selectedNode);
                        }
                    }
                }
            });
        }

        /**
         * The selection is cleared before the children are removed, which leaves the tree with
         * nothing selected and the Save button disabled.
         */
        public void clear() {
            contentsTreePanel.getTree().clearSelection();
            contentsTreePanel.removeAllRootChildren();
            saveButton.setEnabled(false);
        }
    }

    /**
     * Right tree panel containing tree of details based on selection on left tree panel.
     */
    private class DetailsTreePanel extends JPanel {
        /**
         * Package-private because the outer class clears, fills and expands it directly.
         */
        DebugTreePanel selectedNodeDetailsTreePanel;
        private JPopupMenu detailsPopup;
        /**
         * The search state lasts across find and repeat searches; partial matching starts on, and
         * the other values come from the last find dialog.
         */
        private String lastSearchedText;
        private boolean lastSearchFromRoot;
        private boolean lastSearchPartialMatch = true;
        /**
         * Cursor for repeat searches over a depth-first enumeration of the details tree; a null
         * value forces the next search to start again from the root.
         */
        private Enumeration lastSearchEnumeration;

        public DetailsTreePanel() {
            setLayout(new BorderLayout());
            JButton expandAllButton = new JButton(new AbstractAction("Expand All") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    selectedNodeDetailsTreePanel.expandAll();
                }
            });
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            buttonPanel.add(expandAllButton);
            buttonPanel.add(Box.createHorizontalGlue());

            selectedNodeDetailsTreePanel = new DebugTreePanel(applicationLanguageInfo);

            add(selectedNodeDetailsTreePanel.getMainPanel(), BorderLayout.CENTER);
            add(buttonPanel, BorderLayout.SOUTH);
            selectedNodeDetailsTreePanel.getTree().addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    // Opens the popup on a right-button press, at the press location.
                    if (event.getButton() == MouseEvent.BUTTON3) {
                        showDetailsTreePopup(event.getPoint());
                    }
                }
            });
            selectedNodeDetailsTreePanel.getTree().addKeyListener(new KeyAdapter() {
                @Override
                public void keyReleased(KeyEvent event) {
                    // Ctrl+F3 and Ctrl+F open the find dialog, while F3 alone repeats the last
                    // search; both are handled on key release.
                    if (event.getKeyCode() == KeyEvent.VK_F3) {
                        if ((event.getModifiers() & InputEvent.CTRL_MASK) != 0) {
                            find();
                        } else {
                            repeatLastSearch();
                        }
                    } else if (event.getKeyCode() == KeyEvent.VK_F && (event.getModifiers() &
                            InputEvent.CTRL_MASK) != 0) {
                        find();
                    }
                }
            });
        }

        private void showDetailsTreePopup(Point point) {
            // The popup is built on first use and then reused.
            if (detailsPopup == null) {
                detailsPopup = new JPopupMenu();
                detailsPopup.add(new JMenuItem(new AbstractAction("Copy") {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        selectedNodeDetailsTreePanel.copySelectedNodesToClipboard();
                    }
                }));
                detailsPopup.addSeparator();
                detailsPopup.add(new JMenuItem(new AbstractAction("Find") {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        // like control-f
                        find();
                    }
                }));
            }
            detailsPopup.show(selectedNodeDetailsTreePanel.getTree(), (int) point.getX(),
                    (int) point.getY());
        }

        /**
         * Prefills the dialog with the last choices and does nothing if it is cancelled. Otherwise
         * it stores the new choices and searches from the selected node, or from the root if
         * nothing is selected. If there is no match, the selection is cleared.
         */
        private void find() {
            DeveloperFindDialog findDialog = new DeveloperFindDialog(blockingParent.getWindow());
            if (!findDialog.show(lastSearchPartialMatch, lastSearchFromRoot, lastSearchedText)) {
                return;
            }
            lastSearchedText = findDialog.getTextFieldValue();
            lastSearchPartialMatch = findDialog.getPartialMatchValue();
            lastSearchFromRoot = findDialog.getSearchFromBeginningValue();
            TreePath selectionPath = selectedNodeDetailsTreePanel.getTree().getSelectionPath();
            DefaultMutableTreeNode fromNode;
            if (selectionPath == null) {
                fromNode = selectedNodeDetailsTreePanel.getRoot();
            } else {
                fromNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
            }
            if (!find(fromNode, lastSearchedText, lastSearchFromRoot, lastSearchPartialMatch)) {
                // deselect any selection
                selectedNodeDetailsTreePanel.getTree().clearSelection();
            }
        }

        /**
         * Continues with startOver false, so the old enumeration position is kept; if no text has
         * been searched yet, find returns false and the selection is cleared.
         */
        private void repeatLastSearch() {
            TreePath selectionPath = selectedNodeDetailsTreePanel.getTree().getSelectionPath();
            DefaultMutableTreeNode fromNode;
            if (selectionPath == null) {
                fromNode = selectedNodeDetailsTreePanel.getRoot();
            } else {
                fromNode = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
            }
            if (!find(fromNode, lastSearchedText, false, lastSearchPartialMatch)) {
                // deselect any selection
                selectedNodeDetailsTreePanel.getTree().clearSelection();
            }
        }

        /**
         * Searches for a jdom node whose text  matches the soughtValue.
         *
         * @param startingNode          the tree node to start from
         * @param soughtValue           the string to match
         * @param startOver             if true, start over from the beginning, otherwise
         *                              continue from where the last search left off
         * @param matchPartialAttribute if true, matches partial attribute and tag names
         * @return true if a match was found
         */
        private boolean find(DefaultMutableTreeNode startingNode, String soughtValue,
                             boolean startOver, boolean matchPartialAttribute) {
            // Restarts at the root with a new depth-first enumeration when asked to, when there is
            // no cursor, or when the cursor is exhausted, so repeated searches wrap around. It
            // skips the root and the starting node, tests the element name and then each attribute
            // value, and stops at the first match. The enumeration is left just after that match
            // so the next repeat search continues from there.
            if (soughtValue == null) {
                return false;
            }
            boolean foundAMatch = false;
            if (startOver || lastSearchEnumeration == null ||
                    (!lastSearchEnumeration.hasMoreElements())) {
                // search from the beginning
                startingNode = selectedNodeDetailsTreePanel.getRoot();
                lastSearchEnumeration = startingNode.depthFirstEnumeration();
            }
            while (lastSearchEnumeration.hasMoreElements() && !foundAMatch) {
                Object treeNode = lastSearchEnumeration.nextElement();
                if (treeNode != selectedNodeDetailsTreePanel.getRoot()) {
                    if (treeNode != startingNode) {
                        // Every node below the root is cast to JDOMTreeNode, which matches the
                        // nodes setPreviewToXMLBuffer adds.
                        JDOMTreeNode jdomTreeNode = (JDOMTreeNode) treeNode;
                        String name = jdomTreeNode.getElement().getName();
                        if (isAMatch(name, soughtValue, matchPartialAttribute)) {
                            foundAMatch = true;
                            selectMatch(jdomTreeNode);
                        }
                        List attributes = jdomTreeNode.getElement().getAttributes();
                        for (Object attribute2 : attributes) {
                            if (foundAMatch) {
                                break;
                            }
                            Attribute attribute = (Attribute) attribute2;
                            String value =
                                    jdomTreeNode.getElement().getAttributeValue(attribute.getName());
                            if (isAMatch(value, soughtValue, matchPartialAttribute)) {
                                foundAMatch = true;
                                selectMatch(jdomTreeNode);
                            }
                        }

                    }
                }
            }

            return foundAMatch;
        }

        /**
         * Partial mode is a case-insensitive substring test, so "pump" matches "MainPump";
         * otherwise the whole value must equal the sought value, ignoring case.
         */
        private boolean isAMatch(String value, String soughtValue, boolean matchPartialAttribute) {
            if (matchPartialAttribute) {
                soughtValue = soughtValue.toLowerCase();
                value = value.toLowerCase();
                return value.indexOf(soughtValue) != -1;
            } else {
                return value.equalsIgnoreCase(soughtValue);
            }
        }

        /**
         * Selects the node and scrolls its path into view.
         */
        private void selectMatch(JDOMTreeNode treeNode) {
            TreePath treePath = new TreePath(treeNode.getPath());
            selectedNodeDetailsTreePanel.getTree().setSelectionPath(treePath);
            selectedNodeDetailsTreePanel.getTree().scrollPathToVisible(treePath);
        }
    }

    /**
     * Shows the contents of an image entry.
     */
    private class ImagePreviewPanel {
        /**
         * A scrolled label whose icon is the current image, anchored at the top left.
         */
        private JPanel mainPanel;
        private JLabel label = new JLabel();

        public ImagePreviewPanel() {
            JScrollPane scroll = new JScrollPane(label);
            mainPanel = new JPanel(new BorderLayout());
            mainPanel.add(scroll, BorderLayout.CENTER);
            label.setHorizontalAlignment(JLabel.LEFT);
            label.setVerticalAlignment(JLabel.TOP);
        }

        /**
         * A null image removes the icon, which is how clearViews and undecodable images blank the
         * pane.
         */
        public void setImage(Image image) {
            if (image == null) {
                label.setIcon(null);
            } else {
                label.setIcon(new ImageIcon(image));
            }
            mainPanel.repaint();
        }

        public JPanel getMainPanel() {
            return mainPanel;
        }
    }

    /**
     * Shows the contents of a text node..
     */
    private class TextPreviewPanel {
        private JPanel mainPanel;
        private JTextArea textArea = new JTextArea();

        public TextPreviewPanel() {
            JScrollPane scroll = new JScrollPane(textArea);
            mainPanel = new JPanel(new BorderLayout());
            mainPanel.add(scroll, BorderLayout.CENTER);
        }

        /**
         * Replaces the whole text and repaints the panel.
         */
        public void setText(String text) {
            textArea.setText(text);
            mainPanel.repaint();
        }

        public JPanel getMainPanel() {
            return mainPanel;
        }
    }

    /**
     * For info only, cannot edit or view non xml, text, or picture entries.
     */
    private class UnsupportedFilePanel extends JPanel {
        /**
         * Only the name is displayed; the bytes are kept alongside it.
         */
        private String entryName;
        // the bytes
        byte[] buffer;
        private JLabel entryNameLabel;

        public UnsupportedFilePanel() {
            setupUI();
        }

        private void setupUI() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            JLabel descriptionLabel = new JLabel(
                    "This entry cannot be previewed here, but can be saved " +
                            "so you can display it in your favorite editor.");
            entryNameLabel = new JLabel();
            add(descriptionLabel);
            add(Box.createVerticalStrut(10));
            add(entryNameLabel);
            add(Box.createVerticalGlue());
        }

        /**
         * Overwrites the previous entry, so the panel always describes the most recent unsupported
         * selection.
         */
        public void setBuffer(String entryName, byte[] buffer) {
            this.entryName = entryName;
            this.buffer = buffer;
            entryNameLabel.setText(entryName);
        }

    }

    /**
     * Shows a file chooser and saves the byte buffer passed in to disk.
     *
     * @param buffer
     * @param defaultFileName
     */
    private void saveBufferToFile(byte[] buffer, String defaultFileName) {
        // Starts in the working directory, lets the stored chooser settings override that, then
        // proposes the entry name inside the chooser's current directory. Settings are saved only
        // when the user approves, and the file is written only after approval.
        JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
        PreferencesAssistant.restoreSettings(chooser, PREF_ID, SerializerViewPanel.class);
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), defaultFileName));

        int result = chooser.showSaveDialog(blockingParent.getWindow());

        if (result != JFileChooser.APPROVE_OPTION) {
            return;
        }
        PreferencesAssistant.saveSettings(chooser, PREF_ID, SerializerViewPanel.class, true);

        File destinationFile = chooser.getSelectedFile();
        saveBufferToFile(buffer, destinationFile);
    }

    /**
     * Writes all the bytes through a buffered stream and closes the buffered stream before the
     * file stream; an IOException is printed and nothing is reported to the user.
     */
    private void saveBufferToFile(byte[] buffer, File destinationFile) {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            bufferedOutputStream.write(buffer);
            bufferedOutputStream.close();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
