/*
 * Wraps each layout of a microblock definition held by the parent editor in an editable
 * LayoutInformation, together with wrappers for its receptacles and decorators that mirror the
 * values of the definitions they came from. Setters on these wrappers store new values and push
 * them back. Layout and receptacle edits build a fresh SimpleLayoutDefinition and swap it into the
 * editor, while decorator edits change the existing decorator objects and notify the editor. After
 * most edits, updateShapeValidity recomputes decorator, receptacle and conditional error levels
 * over every layout and stores them in the editor's level holders. The class also paints a 41 by
 * 15 menu image and saves it and a preview image as PNG files.
 */
package com.callazo.logicbuilder.foundation.services.microblockbuilder;

import com.callazo.green.common.foundation.glyph.GlyphSet;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ExpressionParser;
import com.callazo.logicbuilder.foundation.GlyphLordPlus;
import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.interfaces.Hierarchy;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Property;
import com.callazo.logicbuilder.foundation.microblock.ReceptacleDefinition;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.LBImage;
import com.callazo.logicbuilder.foundation.shape.SimpleLayoutDefinition;
import com.callazo.logicbuilder.foundation.shape.decorator.BinaryDecorator;
import com.callazo.logicbuilder.foundation.shape.decorator.ChoiceListTextDecorator;
import com.callazo.logicbuilder.foundation.shape.decorator.DecoratorComponent;
import com.callazo.logicbuilder.foundation.shape.decorator.StaticImageDecorator;
import com.callazo.logicbuilder.foundation.shape.decorator.StaticTextDecorator;
import com.callazo.logicbuilder.foundation.shape.decorator.VariableImageDecorator;
import com.callazo.logicbuilder.foundation.shape.decorator.VariableTextDecorator;
import com.callazo.logicbuilder.foundation.shape.decorator.formats.BinaryDecoratorFormatter;
import com.callazo.logicbuilder.foundation.shape.decorator.formats.DecoratorFormatFactory;
import com.callazo.logicbuilder.foundation.shape.decorator.formats.DecoratorFormatter;
import com.callazo.logicbuilder.foundation.shape.decorator.special.DynamicColorBlockDecorator;
import com.callazo.logicbuilder.foundation.shape.decorator.special.SpecificColorBlockDecorator;
import com.callazo.logicbuilder.foundation.shape.decorator.special.VariableColorBlockDecorator;
import com.callazo.logicbuilder.foundation.shape.primitives.PrimitiveShape;
import com.callazo.logicbuilder.foundation.shape.primitives.PrimitiveShapeConstants;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * A helper class for editing a microblock shape definition.  Since a microblock definition can be composed of multiple
 * shapes, this class provides a higher level of abstraction.
 * Parent: MicroblockDefinitionEditor
 */
public class MicroblockShapeDefinitionEditor {
    /**
     * One entry per editor layout, filled by initialize in the editor's order; addLayout forwards
     * to the editor and does not append to this list itself.
     */
    private List<LayoutInformation> layoutInformationList = new ArrayList<LayoutInformation>();
    /**
     * Parent editor that owns the definition; rebuilds, notifications, error-level holders, sample
     * refreshes and working file locations all go through it.
     */
    private MicroblockDefinitionEditor editor;
    /**
     * Upper bound handed to the menu text provider and used for the first cut of the face text;
     * drawMenuImageText then cuts the text further, to six characters.
     */
    private static final int MAXIMUM_CHARACTERS_ON_MENU_IMAGE = 7;

    /**
     * Builds the layout wrappers at once, so the editor must already hold its layouts when this
     * object is made.
     */
    public MicroblockShapeDefinitionEditor(MicroblockDefinitionEditor editor) {
        this.editor = editor;
        initialize();
    }

    /**
     * Wraps each editor layout in a LayoutInformation, whose constructor also builds the
     * receptacle and decorator wrappers, then computes validity once for the full set.
     */
    private void initialize() {
        for (Iterator iterator = editor.getSimpleLayoutDefinitions().iterator(); iterator.hasNext();) {
            // The raw iterator is cast, so the editor's list must hold only SimpleLayoutDefinition
            // instances.
            SimpleLayoutDefinition simpleLayoutDefinition = (SimpleLayoutDefinition) iterator.next();
            layoutInformationList.add(new LayoutInformation(simpleLayoutDefinition));
        }
        // Runs after the list is complete; receptacle wrappers already triggered
        // updateShapeValidity while their layout was not yet in the list, so this pass is the
        // first to see every layout.
        updateShapeValidity(false);
    }

    /**
     * Returns the live list, not a copy, so callers see and share the same wrapper objects.
     */
    public List<LayoutInformation> getLayoutInformationList() {
        return layoutInformationList;
    }

    /**
     * Delegates to the editor; no LayoutInformation is created here.
     */
    public void addLayout() {
        editor.addLayout();
    }

    /**
     * Asks the editor to render a preview and writes it as PNG to the editor's working preview
     * file.
     */
    public void generatePreviewImage() {
        BufferedImage previewImage = editor.createPreviewImage();
        saveImageToWorkingDirectory(previewImage, editor.getWorkingPreviewImageResourceFile());
    }

    /**
     * Creates the parent directory when it is absent, then writes the PNG; an IOException is
     * printed and not rethrown, so callers get no failure signal.
     */
    private void saveImageToWorkingDirectory(BufferedImage image, File workingImageResourceFile) {
        if (!workingImageResourceFile.getParentFile().exists()) {
            workingImageResourceFile.getParentFile().mkdir();
        }
        try {
            ImageIO.write(image, "PNG", workingImageResourceFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Outline choices for the menu image: Oblong paints a rounded pill and Square a bevelled
     * rectangle.
     */
    public enum MenuShape {Square, Oblong}

    /**
     * Supplied by the caller of generateMenuImage to give face text, a preferred shape and a text
     * colour; the shape is only consulted when the layouts do not decide it.
     */
    public static interface MenuImageInteraction {
        String getMenuFaceText(int maximumCharacters);

        MenuShape getMenuShape();

        Color getMenuFaceTextColor();
    }

    /**
     * Chooses shape and colour first and returns without drawing, replacing or saving anything if
     * either is null. Otherwise the outline is painted on a transparent image, the face text is
     * centred on it, and the result both replaces the editor's menu image and is saved as PNG.
     * Example: a single layout with shape SQUARE and a red base colour gives a bevelled red
     * rectangle whatever the helper prefers.
     */
    public void generateMenuImage(MenuImageInteraction menuImageHelper) {
        MenuShape menuShape = getAppropriateShape(menuImageHelper);
        Color baseColor = getAppropriateColor();
        if (menuShape == null || baseColor == null) return;
        // These dimensions match the fixed pixel coordinates in both paint methods and the centre
        // point 20,7 used for the text; a new TYPE_INT_ARGB image starts fully transparent.
        BufferedImage image = new BufferedImage(41, 15, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D) image.getGraphics();
        // Any shape other than Oblong, including Square, takes the square path.
        if (menuShape == MenuShape.Oblong) {
            paintOblongMenuItem(graphics, baseColor);
        } else {
            paintSquareMenuImage(graphics, baseColor);
        }
        drawMenuImageText(graphics, menuImageHelper);
        // Graphics is released before the image is handed on, so all drawing must happen above
        // this line.
        graphics.dispose();
        editor.overrideMenuImage(image);
        saveImageToWorkingDirectory(image, editor.getWorkingMenuImageResourceFile());
    }

    /**
     * A single layout whose shape is POINT gives Oblong and one whose shape is SQUARE gives
     * Square. With several layouts or any other shape the helper's preference is used, and a null
     * from it suppresses the menu image.
     */
    private MenuShape getAppropriateShape(MenuImageInteraction menuImageHelper) {
        if (layoutInformationList.size() == 1) {
            LayoutInformation layoutInformation = layoutInformationList.get(0);
            // Shapes are compared by identity, so the layout must hold the shared constant
            // instances.
            if (layoutInformation.getShape() == PrimitiveShapeConstants.POINT) return MenuShape.Oblong;
            if (layoutInformation.getShape() == PrimitiveShapeConstants.SQUARE) return MenuShape.Square;
        }
        return menuImageHelper.getMenuShape();
    }

    /**
     * Uses the first layout's colour only; a null colour makes generateMenuImage skip the image.
     */
    private Color getAppropriateColor() {
        LayoutInformation layoutInformation = layoutInformationList.get(0);
        return layoutInformation.getColor();
    }

    /**
     * Draws nothing for null or empty face text or for a null text colour. The text is painted in
     * the 6-point plain wafer glyph set, centred on point 20,7. Example: a text 12 px wide and 6
     * px tall with baseline 5 gives x = 20 - 6 + 1 = 15 and y = 7 - 3 + 5 + 1 = 10.
     */
    private void drawMenuImageText(Graphics2D graphics, MenuImageInteraction menuImageHelper) {
        String faceText = menuImageHelper.getMenuFaceText(MAXIMUM_CHARACTERS_ON_MENU_IMAGE);
        if (faceText == null || faceText.equals("")) return;
        if (faceText.length() > MAXIMUM_CHARACTERS_ON_MENU_IMAGE) {
            faceText = faceText.substring(0, MAXIMUM_CHARACTERS_ON_MENU_IMAGE);
        }
        Color textColor = menuImageHelper.getMenuFaceTextColor();
        if (textColor == null) return;
        // Second cut: at most six characters reach the glyph set, e.g. ABCDEFGH becomes ABCDEFG
        // above and ABCDEF here.
        if (faceText.length() > 6) faceText = faceText.substring(0, 6);
        GlyphSet glyphSet = GlyphLordPlus.getInstance().getGlyphSet("wafer", Font.PLAIN, 6);
        Dimension dimension = glyphSet.getDimension(faceText, graphics.getFontRenderContext());

        // Centre of the 41 by 15 image; x gains one pixel, and y adds the baseline plus one
        // because the glyphs are painted from their baseline rather than from their top edge.
        int xOrigin = 20;
        int yOrigin = 7;
        int x = xOrigin - dimension.width / 2 + 1;
        int y = yOrigin - dimension.height / 2;
        y += glyphSet.getBaseline(faceText, graphics.getFontRenderContext());
        y++;
        graphics.setColor(textColor);
        glyphSet.paint(graphics, faceText, x, y);
    }

    /**
     * Draws a one-pixel bevel, with the brighter colour on the left column and top row and the
     * darker colour on the bottom row and right column, then fills the interior with the base
     * colour; brighter and darker are java.awt.Color's scaled variants of the base.
     */
    private void paintSquareMenuImage(Graphics2D graphics, Color baseColor) {
        Color lightColor = baseColor.brighter();
        Color darkColor = baseColor.darker();
        graphics.setColor(lightColor);
        graphics.drawLine(0, 0, 0, 13);
        graphics.drawLine(1, 0, 39, 0);
        graphics.setColor(darkColor);
        graphics.drawLine(0, 14, 39, 14);
        graphics.drawLine(40, 0, 40, 14);
        graphics.setColor(baseColor);
        // Covers x 1 to 39 and y 1 to 13, so none of the bevel lines drawn above are overwritten.
        graphics.fillRect(1, 1, 39, 13);
    }

    /**
     * Builds a rounded pill row by row: light pixels trace the top edge and upper-left curve, dark
     * pixels the lower-right curve and bottom edge, then rows 1 to 13 are filled with the base
     * colour between their curve ends. Pixels outside the curves stay transparent.
     */
    private void paintOblongMenuItem(Graphics2D graphics, Color baseColor) {
        Color lightColor = baseColor.brighter();
        Color darkColor = baseColor.darker();
        graphics.setColor(lightColor);
        // Top highlight runs from x 5 to 34; the next four light lines step down and left to form
        // the upper-left corner.
        graphics.drawLine(5, 0, 34, 0);
        graphics.drawLine(3, 1, 4, 1);
        graphics.drawLine(2, 2, 2, 2);
        graphics.drawLine(1, 3, 1, 4);
        graphics.drawLine(0, 5, 0, 8);
        graphics.setColor(darkColor);
        // Dark pixels step from the right end down to the bottom edge, mirroring the light corner.
        graphics.drawLine(40, 6, 40, 9);
        graphics.drawLine(39, 10, 39, 11);
        graphics.drawLine(38, 12, 38, 12);
        graphics.drawLine(36, 13, 37, 13);
        graphics.drawLine(5, 14, 35, 14);
        graphics.setColor(baseColor);
        // The fill spans for each row start and end just inside the curve pixels drawn above, so
        // the outline stays visible.
        graphics.drawLine(5, 1, 37, 1); // row 1
        graphics.drawLine(3, 2, 38, 2); // row 2
        graphics.drawLine(2, 3, 39, 3);  // three
        graphics.drawLine(2, 4, 39, 4); // four
        graphics.drawLine(1, 5, 40, 5);  // five
        graphics.drawLine(1, 6, 39, 6);  // six
        graphics.drawLine(1, 7, 39, 7);
        graphics.drawLine(1, 8, 39, 8);
        graphics.drawLine(0, 9, 39, 9);
        graphics.drawLine(1, 10, 38, 10);
        graphics.drawLine(1, 11, 38, 11);
        graphics.drawLine(2, 12, 37, 12);
        graphics.drawLine(3, 13, 35, 13);
    }

    /**
     * Editable copy of one SimpleLayoutDefinition: size, offsets, colour, shape, layout condition,
     * receptacle wrappers and decorator wrappers sorted into four lists. Edits go through
     * rebuildLayout, which assembles a new definition from these fields and swaps it for the
     * installed one in the editor.
     */
    public class LayoutInformation {
        /**
         * The definition last handed to the editor; replaced after each rebuild and used as the
         * key for the editor's replace, remove and can-remove calls.
         */
        private SimpleLayoutDefinition originalLayoutDefinition;
        private int minimumWidth;
        private int minimumHeight;
        private int shapeXOffset;
        private int shapeYOffset;
        private Color color;
        private PrimitiveShape shape;
        /**
         * Empty strings rather than null when the source layout has no conditional path;
         * rebuildLayout treats a blank path as having no condition.
         */
        private String conditionalXPath = "";
        private String conditionalAttribute = "";
        private String conditionalValue = "";
        /**
         * Written only by the outer isConditionalValid check during updateShapeValidity.
         */
        private boolean isConditionalValid;
        /**
         * Start in the definition's order; later order comes from appends, removals and the
         * evaluation-index sort in rebuildReceptacle.
         */
        private List<ReceptacleInformation> inputReceptacleList;
        private List<ReceptacleInformation> outputReceptacleList;
        /**
         * Raw lists of decorator wrappers, grouped by populateDecoratorLists; their order is the
         * order in which decorators are re-added to each rebuilt layout.
         */
        private List staticImageDecoratorInformationList = new ArrayList();
        private List variableImageDecoratorInformationList = new ArrayList();
        private List staticTextDecoratorInformationList = new ArrayList();
        private List variableTextDecoratorInformationList = new ArrayList();
        private Iterator<ReceptacleInformation> iterator;

        /**
         * Copies the definition's values into fields, reads the condition only when a conditional
         * path exists, then builds the receptacle and decorator wrappers.
         */
        public LayoutInformation(SimpleLayoutDefinition originalLayoutDefinition) {
            this.originalLayoutDefinition = originalLayoutDefinition;
            minimumWidth = originalLayoutDefinition.getMinimumWidth();
            minimumHeight = originalLayoutDefinition.getMinimumHeight();
            color = originalLayoutDefinition.getBaseColor();
            shape = originalLayoutDefinition.getShape();
            shapeXOffset = originalLayoutDefinition.getShapeXOffset();
            shapeYOffset = originalLayoutDefinition.getShapeYOffset();

            // get conditional info
            if (originalLayoutDefinition.getConditionalPath() != null) {
                // The path's own path and attribute are split into two strings here and recombined
                // by rebuildLayout.
                this.conditionalXPath = originalLayoutDefinition.getConditionalPath().getPath();
                this.conditionalAttribute = originalLayoutDefinition.getConditionalPath().getAttribute();
                this.conditionalValue = originalLayoutDefinition.getConditionalValue();
            }

            // get inputs and outputs
            inputReceptacleList = buildReceptacleInformation(originalLayoutDefinition.getInputReceptacleDefinitions());
            // Each receptacle wrapper validates itself on construction, which reruns
            // updateShapeValidity for the layouts already in the outer list.
            outputReceptacleList = buildReceptacleInformation(originalLayoutDefinition.getOutputReceptacleDefinitions());
            // Runs last so the decorator wrappers see a fully set-up layout when their
            // constructors check error levels.
            populateDecoratorLists();
        }

        /**
         * Wraps each receptacle definition in order, linking each wrapper to this layout so it can
         * later trigger a rebuild; an empty definition list yields an empty list.
         */
        private List<ReceptacleInformation> buildReceptacleInformation(List<ReceptacleDefinition> receptacleDefinitionList) {
            List<ReceptacleInformation> receptacleInformationList = new ArrayList<ReceptacleInformation>();
            for (Iterator<ReceptacleDefinition> iterator = receptacleDefinitionList.iterator(); iterator.hasNext();) {
                ReceptacleDefinition originalReceptacleDefinition = iterator.next();
                ReceptacleInformation information = new ReceptacleInformation(this, originalReceptacleDefinition);
                receptacleInformationList.add(information);
            }
            return receptacleInformationList;
        }

        /**
         * Sorts decorators by exact runtime class rather than instanceof, so a subclass of any
         * listed type falls to the last branch and is left out of all four lists with a console
         * message. Binary and choice-list decorators join the variable text list; specific,
         * variable and dynamic colour blocks join the variable image list.
         */
        private void populateDecoratorLists() {
            for (Iterator iterator = originalLayoutDefinition.decoratorIterator(); iterator.hasNext();) {
                DecoratorComponent decoratorComponent = (DecoratorComponent) iterator.next();
                if (decoratorComponent.getClass() == ChoiceListTextDecorator.class) {
                    variableTextDecoratorInformationList.add(new ChoiceListDecoratorInformation(this, (ChoiceListTextDecorator) decoratorComponent));
                } else if (decoratorComponent.getClass() == BinaryDecorator.class) {
                    variableTextDecoratorInformationList.add(new BinaryDecroatorInformation(this, (BinaryDecorator) decoratorComponent));
                } else if (decoratorComponent.getClass() == VariableImageDecorator.class) {
                    variableImageDecoratorInformationList.add(new VariableImageDecoratorInformation(this, (VariableImageDecorator) decoratorComponent));
                } else if (decoratorComponent.getClass() == StaticImageDecorator.class) {
                    staticImageDecoratorInformationList.add(new StaticImageDecoratorInformation(this, (StaticImageDecorator) decoratorComponent));
                } else if (decoratorComponent.getClass() == SpecificColorBlockDecorator.class) {
                    variableImageDecoratorInformationList.add(new SpecificColorBlockDecoratorInformation(this, (SpecificColorBlockDecorator) decoratorComponent));
                } else if (decoratorComponent.getClass() == VariableTextDecorator.class) {
                    variableTextDecoratorInformationList.add(new VariableTextDecoratorInformation(this, (VariableTextDecorator) decoratorComponent));
                } else if (decoratorComponent.getClass() == StaticTextDecorator.class) {
                    staticTextDecoratorInformationList.add(new StaticTextDecoratorInformation(this, (StaticTextDecorator) decoratorComponent));
                } else if (decoratorComponent.getClass() == VariableColorBlockDecorator.class) {
                    variableImageDecoratorInformationList.add(new VariableColorBlockDecoratorInformation(this, (VariableColorBlockDecorator) decoratorComponent));
                } else if (decoratorComponent.getClass() == DynamicColorBlockDecorator.class) {
                    variableImageDecoratorInformationList.add(new DynamicColorBlockDecoratorInformation(this, (DynamicColorBlockDecorator) decoratorComponent));
                } else {
                    // The message names the decorator and the definition so the unhandled type can
                    // be traced.
                    System.out.println("Unknown decorator type: " + decoratorComponent + " from " + editor.getDefinitionName());
                }
            }
        }

        /**
         * Marks the editor modified and builds a fresh SimpleLayoutDefinition from the current
         * fields. A null or blank XPath gives no conditional path, although the conditional value
         * is still passed on. Receptacle definitions come from the wrappers in list order and
         * decorators are re-added by group; then the new layout replaces the old one, the sample
         * image is refreshed and validity recomputed.
         */
        private void rebuildLayout() {
            editor.setIsModified();
            Path conditionalPath = null;
            if (conditionalXPath != null && !conditionalXPath.trim().equals("")) {
                conditionalPath = new PathInstance(conditionalXPath, conditionalAttribute);
            }
            SimpleLayoutDefinition newLayout = new SimpleLayoutDefinition(shape, minimumWidth, minimumHeight, color,
                    shapeXOffset, shapeYOffset, conditionalPath, conditionalValue);
            List<ReceptacleDefinition> inputReceptacleDefinitionList = buildReceptacleDefinitionList(inputReceptacleList);
            List<ReceptacleDefinition> outputReceptacleDefinitionList = buildReceptacleDefinitionList(outputReceptacleList);
            // Input and output definitions are set together, so a receptacle's side follows the
            // list its wrapper sits in.
            newLayout.setReceptacleDefinitions(inputReceptacleDefinitionList, outputReceptacleDefinitionList);

            // add the decorators in the required order
            updateDecoratorList(newLayout, staticTextDecoratorInformationList);
            updateDecoratorList(newLayout, staticImageDecoratorInformationList);
            updateDecoratorList(newLayout, variableTextDecoratorInformationList);
            updateDecoratorList(newLayout, variableImageDecoratorInformationList);
            // The old definition is the lookup key for the swap, so originalLayoutDefinition must
            // be reassigned only after this call.
            editor.replaceShapeDefinition(originalLayoutDefinition, newLayout);
            // From here on, removal, can-remove checks and toString refer to the new definition.
            originalLayoutDefinition = newLayout;
            editor.updateSampleMicroblockImage();
            // Runs after the swap so error levels reflect the edit just applied.
            updateShapeValidity(false);
        }

        /**
         * Collects each wrapper's current definition; rebuildReceptacle has already replaced it
         * with a fresh one when that receptacle was edited.
         */
        private List<ReceptacleDefinition> buildReceptacleDefinitionList(List<ReceptacleInformation> receptacledInformationList) {
            List<ReceptacleDefinition> list = new ArrayList<ReceptacleDefinition>();
            // Uses the iterator field of this layout rather than a local variable.
            for (iterator = receptacledInformationList.iterator(); iterator.hasNext();) {
                ReceptacleInformation receptacleInformation = iterator.next();
                list.add(receptacleInformation.originalReceptacleDefinition);
            }
            return list;
        }

        /**
         * Hands each wrapper's decorator component to the new layout in list order; text and image
         * wrappers return the decorator object they edit in place.
         */
        private void updateDecoratorList(SimpleLayoutDefinition newLayout, List decoratorInformationList) {
            for (Iterator iterator = decoratorInformationList.iterator(); iterator.hasNext();) {
                DecoratorInformation decoratorInformation = (DecoratorInformation) iterator.next();
                newLayout.addDecoratorComponent(decoratorInformation.getDecoratorComponent());
            }
        }

        /**
         * Delegates to the installed definition's toString.
         */
        public String toString() {
            return originalLayoutDefinition.toString();
        }

        /**
         * Replaces every editable layout value at once, computes validity with the new condition,
         * then rebuilds, which computes validity again after the swap.
         */
        public void set(int minimumWidth, int minimumHeight, int shapeXOffset, int shapeYOffset,
                        Color color, PrimitiveShape shape, String conditionalXPath, String conditionalAttribute,
                        String conditionalValue) {
            this.minimumWidth = minimumWidth;
            this.minimumHeight = minimumHeight;
            this.shapeXOffset = shapeXOffset;
            this.shapeYOffset = shapeYOffset;
            this.color = color;
            this.shape = shape;
            this.conditionalXPath = conditionalXPath;
            this.conditionalAttribute = conditionalAttribute;
            this.conditionalValue = conditionalValue;
            updateShapeValidity(false);
            rebuildLayout();
        }

        public PrimitiveShape getShape() {
            return shape;
        }

        public Color getColor() {
            return color;
        }

        public int getMinimumHeight() {
            return minimumHeight;
        }

        public int getMinimumWidth() {
            return minimumWidth;
        }

        public int getShapeXOffset() {
            return shapeXOffset;
        }

        /**
         * Read from the installed definition rather than the field; after set and rebuildLayout
         * both hold the same value.
         */
        public int getShapeYOffset() {
            return originalLayoutDefinition.getShapeYOffset();
        }

        public List<ReceptacleInformation> getInputReceptacleInformation() {
            return inputReceptacleList;
        }

        public List<ReceptacleInformation> getOutputReceptacleInformation() {
            return outputReceptacleList;
        }

        public List getStaticImageDecoratorInformation() {
            return staticImageDecoratorInformationList;
        }

        public List getStaticTextDecoratorInformation() {
            return staticTextDecoratorInformationList;
        }

        public List getVariableImageDecoratorInformation() {
            return variableImageDecoratorInformationList;
        }

        public List getVariableTextDecoratorInformation() {
            return variableTextDecoratorInformationList;
        }

        public String getConditionalXPath() {
            return conditionalXPath;
        }

        public String getConditionalAttribute() {
            return conditionalAttribute;
        }

        public String getConditionalValue() {
            return conditionalValue;
        }

        /**
         * Asks the editor whether the installed definition may be removed.
         */
        public boolean canRemove() {
            return editor.canRemoveLayoutDefinition(originalLayoutDefinition);
        }

        /**
         * Removal is done by the editor with the installed definition as key; the result is
         * whatever the editor returns.
         */
        public boolean remove() {
            return editor.removeLayoutDefinition(originalLayoutDefinition);
        }

        /**
         * Appends a receptacle on the chosen side whose minimum and evaluation indexes are both
         * one past the highest minimum index on that side. It defaults to analog type, black text,
         * the layout's colour as base, a hidden name, the 5-point plain wafer glyph set and the
         * layout skin's receptacle skin, with no condition. Example: existing minimum indexes 0, 2
         * and 1 give a new receptacle with index 3.
         */
        public void addReceptacle(boolean isInput) {
            int maximumIndex = 0;
            List<ReceptacleInformation> list;
            if (isInput) {
                list = inputReceptacleList;
            } else {
                list = outputReceptacleList;
            }

            // get a good index
            maximumIndex = getMaximumReceptacleIndex(list);
            // getMaximumReceptacleIndex returns -1 for an empty list, so the first receptacle on a
            // side gets index 0.
            maximumIndex++;
            // Empty name and description; the skin comes from the installed definition, so that
            // definition must have a microblock skin.
            ReceptacleDefinition newReceptacle = new ReceptacleDefinition(isInput, maximumIndex, maximumIndex, "", "",
                    Type.ANALOG, Color.black, color, false,
                    GlyphLordPlus.getInstance().getGlyphSet("wafer", Font.PLAIN, 5),
                    originalLayoutDefinition.getMicroblockSkin().getMicroblockReceptacleSkin(),
                    null, null, null);

            // Rebuilds once per added receptacle, so addManyReceptacles rebuilds once for each
            // receptacle it adds.
            list.add(new ReceptacleInformation(this, newReceptacle));
            rebuildLayout();
        }

        /**
         * Picks the list by the wrapper's current side and returns without rebuilding if the
         * wrapper is not in it; List.remove calls equals(Object), which the overloaded
         * equals(ReceptacleInformation) does not override, so the match is by identity.
         */
        public void removeReceptacle(ReceptacleInformation receptacleInformation) {
            List<ReceptacleInformation> list;
            if (receptacleInformation.isInput()) {
                list = inputReceptacleList;
            } else {
                list = outputReceptacleList;
            }
            if (!list.remove(receptacleInformation)) return;
            rebuildLayout();
        }

        /**
         * Scans minimum indexes, not evaluation indexes; -1 means the list is empty.
         */
        private int getMaximumReceptacleIndex(List<ReceptacleInformation> list) {
            int maximumIndex = -1;
            for (final Iterator<ReceptacleInformation> iterator = list.iterator(); iterator.hasNext();) {
                final ReceptacleInformation receptacleInformation = iterator.next();
                maximumIndex = Math.max(receptacleInformation.getMinimumIndex(), maximumIndex);
            }
            return maximumIndex;
        }

        /**
         * Wraps a new static text decorator with the glyph source's defaults, adds it and rebuilds
         * so the decorator becomes part of the installed definition.
         */
        public void addStaticTextDecorator() {
            StaticTextDecoratorInformation staticTextDecoratorInformation = new StaticTextDecoratorInformation(this,
                    new StaticTextDecorator(GlyphLordPlus.getInstance()));
            staticTextDecoratorInformationList.add(staticTextDecoratorInformation);
            rebuildLayout();
        }

        /**
         * Removes by identity and rebuilds even when the wrapper was not in the list.
         */
        public void removeStaticTextDecorator(StaticTextDecoratorInformation staticTextDecoratorInformation) {
            staticTextDecoratorInformationList.remove(staticTextDecoratorInformation);
            rebuildLayout();
        }

        /**
         * Sets the factory's default formatter before wrapping, since the wrapper's constructor
         * checks error levels and reads the formatter's name.
         */
        public void addVariableTextDecorator() {
            VariableTextDecorator variableTextDecorator = new VariableTextDecorator(GlyphLordPlus.getInstance());
            variableTextDecorator.setFormatter(DecoratorFormatFactory.getDefaultDecoratorFormatter());
            VariableTextDecoratorInformation variableTextDecoratorInformation = new VariableTextDecoratorInformation(this,
                    variableTextDecorator);
            variableTextDecoratorInformationList.add(variableTextDecoratorInformation);
            rebuildLayout();
        }

        public void removeVariableTextDecorator(VariableTextDecoratorInformation variableTextDecoratorInformation) {
            variableTextDecoratorInformationList.remove(variableTextDecoratorInformation);
            rebuildLayout();
        }

        /**
         * New static image decorators start with the image librarian's default image.
         */
        public void addStaticImageDecorator() {
            StaticImageDecoratorInformation staticImageDecoratorInformation = new StaticImageDecoratorInformation(this,
                    new StaticImageDecorator(editor.getLibrarian().getImageLord().getDefaultImage()));
            staticImageDecoratorInformationList.add(staticImageDecoratorInformation);
            rebuildLayout();
        }

        public void removeStaticImageDecorator(StaticImageDecoratorInformation staticImageDecoratorInformation) {
            staticImageDecoratorInformationList.remove(staticImageDecoratorInformation);
            rebuildLayout();
        }

        /**
         * Starts with an empty path on the value attribute and the default image for both states;
         * the wrapper's constructor evaluates this path at once, so the decorator may begin at a
         * fatal level until a real path is set.
         */
        public void addVariableImageDecorator() {
            VariableImageDecorator variableImageDecorator = new VariableImageDecorator();
            variableImageDecorator.setExpression(new PathInstance("", "value"));
            variableImageDecorator.setTrueImage(editor.getLibrarian().getImageLord().getDefaultImage());
            variableImageDecorator.setFalseImage(editor.getLibrarian().getImageLord().getDefaultImage());
            VariableImageDecoratorInformation variableImageDecoratorInformation = new VariableImageDecoratorInformation(this,
                    variableImageDecorator);

            variableImageDecoratorInformationList.add(variableImageDecoratorInformation);
            rebuildLayout();
        }

        /**
         * Removes by identity and rebuilds even when the wrapper was not in the list.
         */
        public void removeVariableImageDecorator(VariableImageDecoratorInformation variableImageDecoratorInformation) {
            variableImageDecoratorInformationList.remove(variableImageDecoratorInformation);
            rebuildLayout();
        }

        /**
         * Adds all inputs before any output, one rebuild per receptacle; zero or negative counts
         * add nothing.
         */
        public void addManyReceptacles(int numInputs, int numOutputs) {
            for (int i = 0; i < numInputs; i++) {
                addReceptacle(true);
            }
            for (int i = 0; i < numOutputs; i++) {
                addReceptacle(false);
            }
        }

        /**
         * Reports the flag from the last updateShapeValidity pass, not a fresh check.
         */
        public boolean isConditionalValid() {
            return isConditionalValid;
        }
    }

    /**
     * Editable copy of one ReceptacleDefinition in a layout. The constructor copies values and
     * validates the condition; set stores new values, builds a replacement definition, moves this
     * wrapper between the input and output lists when its side changed, sorts the destination list
     * by evaluation index and rebuilds the layout.
     */
    public class ReceptacleInformation {
        private Type type;
        private boolean isInput;
        private int minimumIndex;
        private int evaluationIndex;
        protected String name;
        private boolean showName;
        private Color textColor;
        private Color baseColor;
        private String description;
        private int fontSize;
        private String conditionalXPath = "";
        private String conditionalAttribute = "";
        private String conditionalValue = "";
        /**
         * Starts true; validate overwrites it before the constructor returns.
         */
        private boolean isConditionalValid = true;
        private LayoutInformation layoutInformation;
        /**
         * Definition currently standing for this receptacle; rebuildReceptacle replaces it and the
         * layout's buildReceptacleDefinitionList reads it directly.
         */
        private ReceptacleDefinition originalReceptacleDefinition;

        /**
         * Copies every value from the definition; the font size is taken from its glyph set so
         * rebuildReceptacle can fetch a glyph set of the same name and style at a new size.
         */
        public ReceptacleInformation(LayoutInformation layoutInformation, ReceptacleDefinition receptacleDefinition) {
            this.layoutInformation = layoutInformation;
            this.originalReceptacleDefinition = receptacleDefinition;
            isInput = receptacleDefinition.isInput();
            type = receptacleDefinition.getType();
            minimumIndex = receptacleDefinition.getMinimumIndex();
            evaluationIndex = receptacleDefinition.getEvaluationIndex();
            name = receptacleDefinition.getName();
            showName = receptacleDefinition.showName();
            textColor = receptacleDefinition.getTextColor();
            baseColor = receptacleDefinition.getBaseColor();
            description = receptacleDefinition.getDescription();
            fontSize = receptacleDefinition.getGlyphSet().getSize();

            // get conditional info
            if (receptacleDefinition.getConditionalPath() != null) {
                this.conditionalXPath = receptacleDefinition.getConditionalPath().getPath();
                this.conditionalAttribute = receptacleDefinition.getConditionalPath().getAttribute();
                this.conditionalValue = receptacleDefinition.getConditionalValue();
            }
            // Runs updateShapeValidity as a side effect, so each wrapper made during layout
            // construction recomputes the shape's levels.
            validate();
        }

        /**
         * Compares the wrapped definitions; as an overload taking ReceptacleInformation it is not
         * what List.contains or List.remove call, since those use equals(Object).
         */
        public boolean equals(ReceptacleInformation receptacleInformation) {
            return originalReceptacleDefinition.equals(receptacleInformation.originalReceptacleDefinition);
        }

        public String getDescription() {
            return description;
        }

        public int getMinimumIndex() {
            return minimumIndex;
        }

        public int getEvaluationIndex() {
            return evaluationIndex;
        }

        public String getName() {
            return name;
        }

        public boolean showName() {
            return showName;
        }

        public Color getTextColor() {
            return textColor;
        }

        public Color getBaseColor() {
            return baseColor;
        }

        public Type getType() {
            return type;
        }

        public int getFontSize() {
            return fontSize;
        }

        public boolean isInput() {
            return isInput;
        }

        public String getConditionalXPath() {
            return conditionalXPath;
        }

        public String getConditionalAttribute() {
            return conditionalAttribute;
        }

        public String getConditionalValue() {
            return conditionalValue;
        }

        public boolean isConditionalValid() {
            return isConditionalValid;
        }

        /**
         * Removal goes through the owning layout so the layout is rebuilt without this receptacle.
         */
        public void remove() {
            layoutInformation.removeReceptacle(this);
        }

        /**
         * Stores all values, rebuilds the receptacle and its layout, passes the resulting change
         * type to the editor, then re-validates the condition. Because validation comes after the
         * rebuild, the editor is notified before isConditionalValid reflects the new condition.
         */
        public void set(int minimumIndex, int evaluationIndex, String shortName, String description, boolean showText,
                        boolean isInput, Type type, int fontSize, Color textColor, Color backgroundColor,
                        String conditionalXPath, String conditionalAttribute, String conditionalValue) {
            this.evaluationIndex = evaluationIndex;
            this.type = type;
            this.isInput = isInput;
            this.minimumIndex = minimumIndex;
            this.name = shortName;
            this.showName = showText;
            this.textColor = textColor;
            this.baseColor = backgroundColor;
            this.description = description;
            this.fontSize = fontSize;
            this.conditionalXPath = conditionalXPath;
            this.conditionalAttribute = conditionalAttribute;
            this.conditionalValue = conditionalValue;
            MicroblockDefinitionEditorService.ChangeType changeType = rebuildReceptacle();
            editor.notifyMicroblockDefinitionChanged(changeType);
            validate();
        }

        /**
         * Builds a new definition with the old glyph set's name and style at the new size and the
         * old skin, marking the editor modified first. The old side is found by looking this
         * wrapper up in the output list; when it differs from the new side the wrapper moves lists
         * and the change becomes a structure change. Example: an input set to output is removed
         * from the inputs, appended to the outputs, and the outputs are sorted by evaluation
         * index.
         */
        private MicroblockDefinitionEditorService.ChangeType rebuildReceptacle() {
            MicroblockDefinitionEditorService.ChangeType changeType = MicroblockDefinitionEditorService.SHAPE_CHANGE;
            editor.setIsModified();
            GlyphSet glyphSet = GlyphLordPlus.getInstance().getGlyphSet(originalReceptacleDefinition.getGlyphSet().getName(),
                    originalReceptacleDefinition.getGlyphSet().getStyle(), fontSize);
            Path conditionalPath = null;
            String conditionalValue = null;
            // A blank path drops both the path and the value from the new definition, unlike
            // rebuildLayout, which still passes the value.
            if (!this.conditionalXPath.trim().equals("")) {
                conditionalPath = new PathInstance(this.conditionalXPath, this.conditionalAttribute);
                conditionalValue = this.conditionalValue;
            }
            ReceptacleDefinition newReceptacleDefinition = new ReceptacleDefinition(isInput, minimumIndex, evaluationIndex,
                    name, description, type, textColor, baseColor, showName, glyphSet, originalReceptacleDefinition.getSkin(),
                    conditionalPath, conditionalValue, null);

            // find the current list
            boolean wasInput = true;
            // contains uses equals(Object), so this is an identity lookup; a wrapper not found
            // among the outputs counts as an input.
            if (layoutInformation.getOutputReceptacleInformation().contains(this)) {
                wasInput = false;
            }
            // Replaced before the layout rebuild so buildReceptacleDefinitionList picks up the new
            // definition.
            this.originalReceptacleDefinition = newReceptacleDefinition;
            List newList;
            if (isInput) {
                newList = layoutInformation.getInputReceptacleInformation();
            } else {
                newList = layoutInformation.getOutputReceptacleInformation();
            }
            if (wasInput != isInput) {
                changeType = MicroblockDefinitionEditorService.SHAPE_STRUCTURE_CHANGE;
                List<ReceptacleInformation> oldList;

                if (wasInput) {
                    oldList = layoutInformation.getInputReceptacleInformation();
                } else {
                    oldList = layoutInformation.getOutputReceptacleInformation();
                }
                oldList.remove(this);
                newList.add(this);
            }
            // Only the destination list is sorted; Collections.sort is stable, so receptacles with
            // equal evaluation indexes keep their current order.
            sortReceptacleList(newList);
            // Rebuilds the whole layout from every wrapper's definition, including the one just
            // made.
            layoutInformation.rebuildLayout();
            return changeType;
        }

        /**
         * Orders wrappers by ascending evaluation index; equal indexes compare as 0.
         */
        private void sortReceptacleList(List receptacleList) {
            Collections.sort(receptacleList, new Comparator() {
                public int compare(Object o1, Object o2) {
                    ReceptacleInformation d1 = (ReceptacleInformation) o1;
                    ReceptacleInformation d2 = (ReceptacleInformation) o2;
                    if (d1.getEvaluationIndex() < d2.getEvaluationIndex()) return -1;
                    if (d1.getEvaluationIndex() > d2.getEvaluationIndex()) return 1;
                    return 0;
                }
            });
        }

        /**
         * An empty path and attribute mean no condition, which is valid only if the value is empty
         * too. Otherwise the path is evaluated against the editor's default properties, and the
         * condition holds only when a hierarchy is found, it has the named attribute and the value
         * is non-empty. Example: empty path and attribute with value 5 is invalid. Ends by
         * recomputing validity for the whole shape.
         */
        private void validate() {
            if (conditionalXPath.equals("") && conditionalAttribute.equals("")) {
                if (conditionalValue.equals("")) {
                    this.isConditionalValid = true;
                } else {
                    this.isConditionalValid = false;
                }
            } else {
                // The cast needs the editor's default properties to be a Hierarchy.
                final Hierarchy target = (Hierarchy) editor.getDefaultProperties();
                Hierarchy hierarchy = ExpressionParser.evaluateToHierarchy(target, conditionalXPath, false);
                if (hierarchy == null) {
                    this.isConditionalValid = false;
                } else {
                    // An attribute that evaluates to null on the found hierarchy makes the
                    // condition invalid.
                    isConditionalValid = (hierarchy.getAttribute(conditionalAttribute) != null);
                    if (isConditionalValid) {
                        isConditionalValid = !conditionalValue.equals("");
                    }
                }
            }
            updateShapeValidity(false);
        }
    }

    /**
     * Lets rebuildLayout re-add decorators from any wrapper list without knowing the wrapper type.
     */
    private static interface DecoratorInformation {
        public DecoratorComponent getDecoratorComponent();
    }

    /**
     * Editable copy of a VariableTextDecorator's settings. set stores values and rebuild writes
     * them back onto the same decorator object, then refreshes the sample and notifies the editor.
     * Error levels are kept for the main expression and, with a binary formatter, for its true and
     * false expressions; any change in them forces a validity notification.
     */
    public class VariableTextDecoratorInformation implements DecoratorInformation {
        protected LayoutInformation layoutInformation;
        protected VariableTextDecorator originalTextDecorator;

        // current user input
        protected ErrorLevel overallErrorLevel = ErrorLevel.NONE;
        /**
         * Per-expression levels start at NONE and are replaced on each check; overallErrorLevel is
         * the most severe of them and is what updateShapeValidity reads.
         */
        protected ErrorLevel expressionErrorLevel = ErrorLevel.NONE;
        protected ErrorLevel binaryTrueErrorLevel = ErrorLevel.NONE;
        protected ErrorLevel binaryFalseErrorLevel = ErrorLevel.NONE;
        protected int xOrigin;
        protected int yOrigin;
        protected Path expression;
        protected int fontSize;
        protected Color color;
        protected int orientation;
        protected int horizontalAlignment;
        protected int verticalAlignment;
        protected int verticalOrientationSpacing;
        protected DecoratorFormatter formatter;
        private int maximumCharacters;
        protected boolean isDisplayedOnLogicPageBackground;

        public VariableTextDecoratorInformation(LayoutInformation layoutInformation,
                                                VariableTextDecorator originalTextDecorator) {
            this.layoutInformation = layoutInformation;
            this.originalTextDecorator = originalTextDecorator;
            initialize(originalTextDecorator);
        }

        /**
         * Leaves all fields unset; a subclass using it must set layoutInformation and its
         * decorator and call initialize itself, as StaticTextDecoratorInformation does.
         */
        public VariableTextDecoratorInformation() {
        }

        /**
         * Copies decorator values into fields and then checks error levels; it is overridable so a
         * subclass can reset its own levels before the check. The check reads the formatter's
         * name, so the decorator must already have a formatter unless the check is overridden.
         */
        protected void initialize(VariableTextDecorator variableTextDecorator) {
            this.xOrigin = variableTextDecorator.getOrigin().x;
            this.yOrigin = variableTextDecorator.getOrigin().y;
            this.expression = variableTextDecorator.getExpression();
            this.fontSize = variableTextDecorator.getGlyphSet().getSize();
            this.color = variableTextDecorator.getColor();
            this.orientation = variableTextDecorator.getOrientation();
            this.horizontalAlignment = variableTextDecorator.getHorizontalAlignment();
            this.verticalAlignment = variableTextDecorator.getVerticalAlignment();
            this.verticalOrientationSpacing = variableTextDecorator.getVerticalOrientationSpacing();
            this.formatter = variableTextDecorator.getFormatter();
            this.maximumCharacters = variableTextDecorator.getMaximumNumberOfCharacters();
            this.isDisplayedOnLogicPageBackground = variableTextDecorator.isDisplayedOnLogicPageBackground();
            checkDecoratorValidity();
        }

        /**
         * Stores every value without validation and then writes them all to the decorator through
         * rebuild.
         */
        public void set(int xOrigin, int yOrigin, Path expression, int fontSize, Color color, int orientation, int horizontalAlignment, int verticalAlignment, int verticalOrientationSpacing, DecoratorFormatter formatter, int maximumCharacters, boolean isDisplayedOnLogicPageBackground) {
            this.xOrigin = xOrigin;
            this.yOrigin = yOrigin;
            this.expression = expression;
            this.fontSize = fontSize;
            this.color = color;
            this.orientation = orientation;
            this.horizontalAlignment = horizontalAlignment;
            this.verticalAlignment = verticalAlignment;
            this.verticalOrientationSpacing = verticalOrientationSpacing;
            this.formatter = formatter;
            this.maximumCharacters = maximumCharacters;
            this.isDisplayedOnLogicPageBackground = isDisplayedOnLogicPageBackground;

            rebuild();
        }

        public DecoratorComponent getDecoratorComponent() {
            return originalTextDecorator;
        }

        public Color getColor() {
            return color;
        }

        public Path getExpression() {
            return expression;
        }

        public int getFontSize() {
            return fontSize;
        }

        public int getHorizontalAlignment() {
            return horizontalAlignment;
        }

        public int getOrientation() {
            return orientation;
        }

        public DecoratorFormatter getFormatter() {
            return formatter;
        }

        public int getVerticalAlignment() {
            return verticalAlignment;
        }

        public int getVerticalOrientationSpacing() {
            return verticalOrientationSpacing;
        }

        public int getMaximumCharacters() {
            return maximumCharacters;
        }

        public boolean isDisplayedOnLogicPageBackground() {
            return isDisplayedOnLogicPageBackground;
        }

        public ErrorLevel getOverallErrorLevel() {
            return overallErrorLevel;
        }

        public ErrorLevel getExpressionErrorLevel() {
            return expressionErrorLevel;
        }

        public ErrorLevel getBinaryFalseErrorLevel() {
            return binaryFalseErrorLevel;
        }

        public ErrorLevel getBinaryTrueErrorLevel() {
            return binaryTrueErrorLevel;
        }

        public int getXOrigin() {
            return xOrigin;
        }

        public int getYOrigin() {
            return yOrigin;
        }

        /**
         * Writes the fields onto the same decorator, using a glyph set of the old name and style
         * at the new size and recording that size as the original font size. Then refreshes the
         * sample microblock, marks the editor modified, sends a shape change and re-checks error
         * levels; the layout itself is not rebuilt.
         */
        protected void rebuild() {
            GlyphSet glyphSet = GlyphLordPlus.getInstance().getGlyphSet(originalTextDecorator.getGlyphSet().getName(),
                    originalTextDecorator.getGlyphSet().getStyle(), fontSize);
            originalTextDecorator.setOrigin(xOrigin, yOrigin);
            originalTextDecorator.setExpression(expression);
            originalTextDecorator.setGlyphSet(glyphSet);
            originalTextDecorator.setOriginalFontSize(glyphSet.getSize());
            originalTextDecorator.setColor(color);
            originalTextDecorator.setOrientation(orientation);
            originalTextDecorator.setHorizontalAlignment(horizontalAlignment);
            originalTextDecorator.setVerticalAlignment(verticalAlignment);
            originalTextDecorator.setVerticalOrientationSpacing(verticalOrientationSpacing);
            originalTextDecorator.setFormatter(formatter);
            originalTextDecorator.setMaximumNumberOfCharacters(maximumCharacters);
            originalTextDecorator.setDisplayedOnLogicPageBackground(isDisplayedOnLogicPageBackground);
            editor.updateSampleMicroblock();
            editor.setIsModified();
            editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.SHAPE_CHANGE);
            checkDecoratorValidity();
        }

        /**
         * Forces notification only when some level changed, so listeners hear about a new error
         * level even when the summary level they hold stays the same.
         */
        protected void checkDecoratorValidity() {
            boolean errorLevelChanged = hasErrorLevelChanged();
            if (errorLevelChanged) {
                updateShapeValidity(true);
            }
        }

        /**
         * Returns true if the error level changed.
         * @return True if the error level changed
         */
        protected boolean hasErrorLevelChanged() {
            final ErrorLevel _expressionErrorLevel = editor.evaluateExpressionForErrors(expression);
            // Without a binary formatter the true and false levels copy the main expression's
            // level.
            ErrorLevel _binaryTrueErrorLevel = _expressionErrorLevel;
            ErrorLevel _binaryFalseErrorLevel = _expressionErrorLevel;
            // Detected by formatter name; the cast needs every formatter named binary to be a
            // BinaryDecoratorFormatter.
            if (formatter.getName().equals("binary")) {
                BinaryDecoratorFormatter binaryDecoratorFormatter = (BinaryDecoratorFormatter) formatter;
                _binaryTrueErrorLevel = editor.evaluateExpressionForErrors(binaryDecoratorFormatter.getTrueValueExpression());
                _binaryFalseErrorLevel = editor.evaluateExpressionForErrors(binaryDecoratorFormatter.getFalseValueExpression());
            }
            boolean errorLevelChanged = false;
            if (expressionErrorLevel != _expressionErrorLevel) {
                expressionErrorLevel = _expressionErrorLevel;
                errorLevelChanged = true;
            }
            if (binaryTrueErrorLevel != _binaryTrueErrorLevel) {
                binaryTrueErrorLevel = _binaryTrueErrorLevel;
                errorLevelChanged = true;
            }
            if (binaryFalseErrorLevel != _binaryFalseErrorLevel) {
                binaryFalseErrorLevel = _binaryFalseErrorLevel;
                errorLevelChanged = true;
            }
            // Overall is the most severe of the three, e.g. NONE, FATAL and NONE give FATAL.
            overallErrorLevel = ErrorLevel.getMostSevereErrorLevel(expressionErrorLevel,
                    ErrorLevel.getMostSevereErrorLevel(binaryTrueErrorLevel, binaryFalseErrorLevel));
            return errorLevelChanged;
        }

        public void remove() {
            layoutInformation.removeVariableTextDecorator(this);
        }


        /**
         * Display label for this wrapper kind; subclasses override it.
         */
        public String getName() {
            return "Variable Text";
        }
    }

    /**
     * Reuses the variable text fields for fixed text, keeping the text as the path of expression
     * so it can be edited through the inherited set. Its own decorator field shadows the parent's,
     * which stays unset, so getDecoratorComponent and rebuild are overridden to use this one.
     */
    public class StaticTextDecoratorInformation extends VariableTextDecoratorInformation {
        private StaticTextDecorator originalTextDecorator;

        public StaticTextDecoratorInformation(LayoutInformation layoutInformation, StaticTextDecorator originalTextDecorator) {
            super();
            this.layoutInformation = layoutInformation;
            this.originalTextDecorator = originalTextDecorator;
            // Called once both fields are set; the overridden checkDecoratorValidity does nothing,
            // so the formatter is not read here.
            initialize(originalTextDecorator);
            // Stores the decorator's text as the path while keeping the attribute of its
            // expression; e.g. text Start becomes a path Start.
            this.expression = new PathInstance(originalTextDecorator.getText(), this.expression.getAttribute());
            // Set to NONE because the static text has no expression to evaluate.
            expressionErrorLevel = ErrorLevel.NONE;
        }

        public DecoratorComponent getDecoratorComponent() {
            return originalTextDecorator;
        }

        /**
         * Writes back like the parent but sets the text from the expression's path and leaves the
         * expression, formatter and character limit untouched; postChangeHandler refreshes the
         * sample image rather than the sample microblock and no error check follows.
         */
        protected void rebuild() {
            GlyphSet glyphSet = GlyphLordPlus.getInstance().getGlyphSet(originalTextDecorator.getGlyphSet().getName(),
                    originalTextDecorator.getGlyphSet().getStyle(), fontSize);
            originalTextDecorator.setOrigin(xOrigin, yOrigin);
            originalTextDecorator.setText(expression.getPath());
            originalTextDecorator.setGlyphSet(glyphSet);
            originalTextDecorator.setOriginalFontSize(glyphSet.getSize());
            originalTextDecorator.setColor(color);
            originalTextDecorator.setOrientation(orientation);
            originalTextDecorator.setHorizontalAlignment(horizontalAlignment);
            originalTextDecorator.setVerticalAlignment(verticalAlignment);
            originalTextDecorator.setVerticalOrientationSpacing(verticalOrientationSpacing);
            originalTextDecorator.setDisplayedOnLogicPageBackground(isDisplayedOnLogicPageBackground);
            postChangeHandler();
        }

        /**
         * Removal goes through the layout so it is rebuilt without this decorator.
         */
        public void remove() {
            layoutInformation.removeStaticTextDecorator(this);
        }

        /**
         * With this override, initialize and rebuild never change the error levels, so they stay
         * at NONE.
         */
        protected void checkDecoratorValidity() {
            // static text does not need to be checked
        }

        public String getName() {
            return "Static Text";
        }
    }

    /**
     * Editable copy of a VariableImageDecorator: true and false images, origin and expression. set
     * writes straight back onto the same decorator, notifies the editor and re-checks; the level
     * is fatal when the expression is null or the editor evaluates it to null text.
     */
    public class VariableImageDecoratorInformation implements DecoratorInformation {
        protected LayoutInformation layoutInformation;

        // current user input
        protected VariableImageDecorator originalImageDecorator;
        protected LBImage trueImage;
        protected LBImage falseImage;
        protected int xOrigin;
        protected int yOrigin;
        protected Path expression;
        /**
         * Null until the constructor's check, so that first check always sees a change and
         * triggers updateShapeValidity.
         */
        protected ErrorLevel errorLevel;

        /**
         * The expression is copied before the check because the check reads it; the images and
         * origin are read afterwards.
         */
        public VariableImageDecoratorInformation(LayoutInformation layoutInformation, VariableImageDecorator originalImageDecorator) {
            this.layoutInformation = layoutInformation;
            this.originalImageDecorator = originalImageDecorator;
            this.expression = originalImageDecorator.getExpression();
            checkDecoratorValidity();
            this.trueImage = originalImageDecorator.getTrueImage();
            this.falseImage = originalImageDecorator.getFalseImage();
            this.xOrigin = originalImageDecorator.getOrigin().x;
            this.yOrigin = originalImageDecorator.getOrigin().y;
        }

        public DecoratorComponent getDecoratorComponent() {
            return originalImageDecorator;
        }

        public void set(LBImage trueImage, LBImage falseImage, int xOrigin, int yOrigin, Path expression) {
            this.trueImage = trueImage;
            this.falseImage = falseImage;
            this.xOrigin = xOrigin;
            this.yOrigin = yOrigin;
            this.expression = expression;
            rebuild();
        }

        public ErrorLevel getErrorLevel() {
            return errorLevel;
        }

        public LBImage getTrueImage() {
            return trueImage;
        }

        public LBImage getFalseImage() {
            return falseImage;
        }

        public Path getExpression() {
            return expression;
        }

        public int getXOrigin() {
            return xOrigin;
        }

        public int getYOrigin() {
            return yOrigin;
        }

        /**
         * Changes the decorator in place rather than rebuilding the layout, then notifies and
         * re-checks.
         */
        private void rebuild() {
            originalImageDecorator.setOrigin(xOrigin, yOrigin);
            originalImageDecorator.setTrueImage(trueImage);
            originalImageDecorator.setFalseImage(falseImage);
            originalImageDecorator.setExpression(expression);
            postChangeHandler();
            checkDecoratorValidity();
        }

        /**
         * Updates the error level and revalidates the shape when it changed.
         */
        protected void checkDecoratorValidity() {
            // Starts from NONE; only a null expression or a null evaluated text raises it to
            // FATAL.
            ErrorLevel _errorLevel = ErrorLevel.NONE;
            if (expression == null) {
                _errorLevel = ErrorLevel.FATAL;
            }
            else {
                String textValue = editor.evaluateTextValue(expression);
                if (textValue == null) _errorLevel = ErrorLevel.FATAL;
            }
            // Validity is recomputed only on a change and without forced notification.
            if (this.errorLevel != _errorLevel) {
                this.errorLevel = _errorLevel;
                updateShapeValidity(false);
            }
        }

        public void remove() {
            layoutInformation.removeVariableImageDecorator(this);
        }

        /**
         * Describes the decorator by its path, so expression must be non-null here.
         */
        public String getDescription() {
            return expression.getPath();
        }
    }

    /**
     * Colour block decorator whose check always reports NONE. The cast in
     * getSpecificColorBlockDecorator needs the decorator passed in to be a
     * SpecificColorBlockDecorator, as populateDecoratorLists supplies.
     */
    public class SpecificColorBlockDecoratorInformation extends VariableImageDecoratorInformation {
        public SpecificColorBlockDecoratorInformation(LayoutInformation layoutInformation,
                                                      VariableImageDecorator originalImageDecorator) {
            super(layoutInformation, originalImageDecorator);
        }

        private SpecificColorBlockDecorator getSpecificColorBlockDecorator() {
            return (SpecificColorBlockDecorator) originalImageDecorator;
        }

        protected void checkDecoratorValidity() {
            // Runs from the superclass constructor too; it sets the level directly and never calls
            // updateShapeValidity.
            errorLevel = ErrorLevel.NONE;
        }

        public String getDescription() {
            // Example: an on colour of 255, 0, 0 gives Specific Color Block (255, 0, 0).
            Color onColor = getSpecificColorBlockDecorator().getOnColor();
            return "Specific Color Block (" + onColor.getRed() + ", " + onColor.getGreen() + ", " + onColor.getBlue() + ")";
        }
    }

    /**
     * Keeps all variable text behaviour and only changes the display name; the choice list
     * decorator is edited as a VariableTextDecorator.
     */
    public class ChoiceListDecoratorInformation extends VariableTextDecoratorInformation {
        public ChoiceListDecoratorInformation(LayoutInformation layoutInformation,
                                              ChoiceListTextDecorator originalImageDecorator) {
            super(layoutInformation, originalImageDecorator);
        }

        public String getName() {
            return "Choice List";
        }
    }

    /**
     * Adds error levels for the binary decorator's default value, active text, inactive text and
     * optional type paths on top of the parent's checks.
     */
    public class BinaryDecroatorInformation extends VariableTextDecoratorInformation {
        protected ErrorLevel defaultValueExpressionErrorLevel;
        protected ErrorLevel activeExpressionErrorLevel;
        protected ErrorLevel inactiveExpressionErrorLevel;
        protected ErrorLevel typeExpressionErrorLevel;

        public BinaryDecroatorInformation(LayoutInformation layoutInformation, BinaryDecorator originalImageDecorator) {
            super(layoutInformation, originalImageDecorator);
        }

        /**
         * Resets the four extra levels before the parent's check runs. The superclass constructor
         * calls this override before this class's own field setup, and these fields have no
         * initialisers, so the values set here survive.
         */
        protected void initialize(VariableTextDecorator variableTextDecorator) {
            defaultValueExpressionErrorLevel = ErrorLevel.NONE;
            activeExpressionErrorLevel = ErrorLevel.NONE;
            inactiveExpressionErrorLevel = ErrorLevel.NONE;
            typeExpressionErrorLevel = ErrorLevel.NONE;
            super.initialize(variableTextDecorator);
        }

        public String getName() {
            return "Binary (Variable Text)";
        }

        /**
         * Returns true if the error level changed.
         * @return True if the error level changed
         */
        protected boolean hasErrorLevelChanged() {
            // Parent levels are checked first; a type path is evaluated only when present,
            // otherwise its level keeps its previous value.
            boolean errorLevelChanged = super.hasErrorLevelChanged();
            BinaryDecorator binaryDecorator = (BinaryDecorator) originalTextDecorator;
            ErrorLevel _defaultValueExpressionErrorLevel = defaultValueExpressionErrorLevel;
            ErrorLevel _activeExpressionErrorLevel = activeExpressionErrorLevel;
            ErrorLevel _inactiveExpressionErrorLevel = inactiveExpressionErrorLevel;
            ErrorLevel _typeExpressionErrorLevel = typeExpressionErrorLevel;
            _defaultValueExpressionErrorLevel = editor.evaluateExpressionForErrors(binaryDecorator.getDefaultValue());
            _activeExpressionErrorLevel = editor.evaluateExpressionForErrors(binaryDecorator.getActiveTextPath());
            _inactiveExpressionErrorLevel = editor.evaluateExpressionForErrors(binaryDecorator.getInactiveTextPath());
            if (binaryDecorator.getTypePath() != null) {
                _typeExpressionErrorLevel = editor.evaluateExpressionForErrors(binaryDecorator.getTypePath());
            }
            if (defaultValueExpressionErrorLevel != _defaultValueExpressionErrorLevel) {
                defaultValueExpressionErrorLevel = _defaultValueExpressionErrorLevel;
                errorLevelChanged = true;
            }
            if (activeExpressionErrorLevel != _activeExpressionErrorLevel) {
                activeExpressionErrorLevel = _activeExpressionErrorLevel;
                errorLevelChanged = true;
            }
            if (inactiveExpressionErrorLevel != _inactiveExpressionErrorLevel) {
                inactiveExpressionErrorLevel = _inactiveExpressionErrorLevel;
                errorLevelChanged = true;
            }
            if (typeExpressionErrorLevel != _typeExpressionErrorLevel) {
                typeExpressionErrorLevel = _typeExpressionErrorLevel;
                errorLevelChanged = true;
            }
            // Folds the parent's overall level with the four extra ones, so any fatal path makes
            // the whole decorator fatal; e.g. everything NONE except the active path at FATAL
            // gives FATAL.
            overallErrorLevel = ErrorLevel.getMostSevereErrorLevel(overallErrorLevel,
                    ErrorLevel.getMostSevereErrorLevel(defaultValueExpressionErrorLevel,
                            ErrorLevel.getMostSevereErrorLevel(activeExpressionErrorLevel, ErrorLevel.getMostSevereErrorLevel(inactiveExpressionErrorLevel, typeExpressionErrorLevel))));
            return errorLevelChanged;
        }
    }

    /**
     * Keeps the parent's expression check and only supplies a fixed description.
     */
    public class VariableColorBlockDecoratorInformation extends VariableImageDecoratorInformation {
        public VariableColorBlockDecoratorInformation(LayoutInformation layoutInformation,
                                                      VariableColorBlockDecorator variableColorBlockDecorator) {
            super(layoutInformation, variableColorBlockDecorator);
        }

        public String getDescription() {
            return "Variable Color Block";
        }
    }

    /**
     * Keeps the parent's expression check and only supplies a fixed description.
     */
    private class DynamicColorBlockDecoratorInformation extends VariableImageDecoratorInformation {
        public DynamicColorBlockDecoratorInformation(LayoutInformation layoutInformation,
                                                      DynamicColorBlockDecorator dynamicColorBlockDecorator) {
            super(layoutInformation, dynamicColorBlockDecorator);
        }

        public String getDescription() {
            return "Dynamic Color Block";
        }
    }

    /**
     * Editable copy of a static image decorator holding only image and origin; it has no error
     * level and takes no part in validity checks.
     */
    public class StaticImageDecoratorInformation implements DecoratorInformation {
        protected LayoutInformation layoutInformation;

        // current user input
        protected StaticImageDecorator originalImageDecorator;
        protected LBImage image;
        protected int xOrigin;
        protected int yOrigin;

        public StaticImageDecoratorInformation(LayoutInformation layoutInformation, StaticImageDecorator originalImageDecorator) {
            this.layoutInformation = layoutInformation;
            this.originalImageDecorator = originalImageDecorator;
            this.image = originalImageDecorator.getImage();
            this.xOrigin = originalImageDecorator.getOrigin().x;
            this.yOrigin = originalImageDecorator.getOrigin().y;
        }

        public LBImage getImage() {
            return image;
        }

        /**
         * Stores the values and writes them straight onto the decorator.
         */
        public void set(LBImage image, int xOrigin, int yOrigin) {
            this.image = image;
            this.xOrigin = xOrigin;
            this.yOrigin = yOrigin;
            rebuild();
        }

        public DecoratorComponent getDecoratorComponent() {
            return originalImageDecorator;
        }

        public int getXOrigin() {
            return xOrigin;
        }

        public int getYOrigin() {
            return yOrigin;
        }

        /**
         * Changes the decorator in place and then notifies through postChangeHandler; the layout
         * is not rebuilt.
         */
        private void rebuild() {
            originalImageDecorator.setOrigin(xOrigin, yOrigin);
            originalImageDecorator.setImage(image);
            postChangeHandler();
        }

        public void remove() {
            layoutInformation.removeStaticImageDecorator(this);
        }

        /**
         * Shows the image's ID, or [Custom] when the image has none.
         */
        public String getDecsription() {
            if (getImage().getID() != null) {
                return getImage().getID();
            } else {
                return "[Custom]";
            }
        }
    }

    public ErrorLevel getErrorLevel() {
        // Reads the levels last stored in the editor by updateShapeValidity instead of recomputing
        // them; the shape (conditional) level is not part of this result.
        return ErrorLevel.getMostSevereErrorLevel(editor.getDecoratorErrorLevel().errorLevel, editor.getReceptacleErrorLevel().errorLevel);
    }

    /**
     * Walks every layout. A decorator error is set when any variable text wrapper's overall level
     * or any variable image wrapper's level is not NONE; a receptacle error when any input or
     * output fails its condition; a shape error when the layout's own condition fails. Levels only
     * rise within a pass, so one bad layout marks the whole shape, and an empty list leaves all
     * three at NONE.
     */
    private void updateShapeValidity(final boolean forceNotification) {
        ErrorLevel _decoratorErrorLevel = ErrorLevel.NONE;
        ErrorLevel _receptacleErrorLevel = ErrorLevel.NONE;
        ErrorLevel _conditionalValid = ErrorLevel.NONE;
        for (Iterator iterator = getLayoutInformationList().iterator(); iterator.hasNext();) {
            LayoutInformation layoutInformation = (LayoutInformation) iterator.next();
            // The else skips the image check once text has failed, since the level is already
            // fatal.
            if (!validateVariableTextDecorators(layoutInformation)) {
                _decoratorErrorLevel = ErrorLevel.FATAL;
            }
            else if (!validateVariableImageDecorators(layoutInformation)) {
                _decoratorErrorLevel = ErrorLevel.FATAL;
            }
            // check the inputs and outputs next
            if (!validateReceptacleInformation(layoutInformation.getInputReceptacleInformation())) {
                _receptacleErrorLevel = ErrorLevel.FATAL;
            }
            else if (!validateReceptacleInformation(layoutInformation.getOutputReceptacleInformation())) {
                _receptacleErrorLevel = ErrorLevel.FATAL;
            }

            // This call also writes the layout's isConditionalValid flag.
            if (!isConditionalValid(layoutInformation)) {
                _conditionalValid = ErrorLevel.FATAL;
            }
        }

        // forceNotification is passed through to each holder unchanged.
        editor.getDecoratorErrorLevel().setLevelAndNotify(_decoratorErrorLevel, forceNotification);
        editor.getReceptacleErrorLevel().setLevelAndNotify(_receptacleErrorLevel, forceNotification);
        editor.getShapeErrorLevel().setLevelAndNotify(_conditionalValid, forceNotification);
    }

    /**
     * If path, attribute and value are all null or blank the layout has no condition and passes
     * without asking the editor. Otherwise the editor must find a property for the path, the
     * property must have the attribute, and the value must be non-null; an empty value passes
     * here, unlike the receptacle check.
     */
    private boolean isConditionalValid(LayoutInformation layoutInformation) {
        layoutInformation.isConditionalValid = true;
        if (!isEmptyString(layoutInformation.conditionalXPath) ||
                !isEmptyString(layoutInformation.conditionalAttribute) ||
                !isEmptyString(layoutInformation.conditionalValue)) {
            Property property = editor.getProperty(layoutInformation.conditionalXPath);
            if (property == null) {
                layoutInformation.isConditionalValid = false;
            } else if (layoutInformation.conditionalAttribute == null || property.getAttribute(layoutInformation.conditionalAttribute) == null) {
                layoutInformation.isConditionalValid = false;
            } else {
                layoutInformation.isConditionalValid = (layoutInformation.conditionalValue != null);
            }
        }
        return layoutInformation.isConditionalValid;
    }

    /**
     * Null or whitespace-only text counts as empty.
     */
    private boolean isEmptyString(String text) {
        return text == null || text.trim().equals("");
    }

    /**
     * Stops at the first wrapper whose overall level is not NONE; an empty list is valid.
     */
    private boolean validateVariableTextDecorators(LayoutInformation layoutInformation) {
        boolean valid = true;
        for (Iterator iterator = layoutInformation.getVariableTextDecoratorInformation().iterator();
             iterator.hasNext() && valid;) {
            VariableTextDecoratorInformation decoratorInformation = (VariableTextDecoratorInformation) iterator.next();
            valid = (decoratorInformation.getOverallErrorLevel() == ErrorLevel.NONE);
        }
        return valid;
    }

    /**
     * Reads errorLevel directly, so a colour block wrapper at NONE always passes.
     */
    private boolean validateVariableImageDecorators(LayoutInformation layoutInformation) {
        boolean valid = true;
        for (Iterator iterator = layoutInformation.getVariableImageDecoratorInformation().iterator();
             iterator.hasNext() && valid;) {
            VariableImageDecoratorInformation decoratorInformation = (VariableImageDecoratorInformation) iterator.next();
            valid = (decoratorInformation.errorLevel == ErrorLevel.NONE);
        }
        return valid;
    }

    /**
     * Uses each receptacle's flag from its last validate call without re-evaluating.
     */
    private boolean validateReceptacleInformation(List<ReceptacleInformation> receptacleInformation) {
        boolean valid = true;
        for (Iterator iterator = receptacleInformation.iterator(); iterator.hasNext() && valid;) {
            ReceptacleInformation information = (ReceptacleInformation) iterator.next();
            valid = information.isConditionalValid();
        }
        return valid;
    }

    /**
     * Sets the text colour field directly and rebuilds each receptacle, then the layout again, and
     * finally sends a structure change. Each rebuildReceptacle already rebuilds the layout, so a
     * layout with n receptacles is rebuilt n + 1 times.
     */
    public void setTextColorForAllReceptacles(Color newColor) {
        for (Iterator<LayoutInformation> layoutIterator = layoutInformationList.iterator(); layoutIterator.hasNext();) {
            LayoutInformation layoutInformation = layoutIterator.next();
            // Iterates a copy because rebuildReceptacle sorts the list and can move wrappers
            // between lists, which would disturb an iterator over the live list.
            for (Iterator<ReceptacleInformation> iterator = new ArrayList<ReceptacleInformation>(layoutInformation.getInputReceptacleInformation()).iterator(); iterator.hasNext();) {
                ReceptacleInformation information = iterator.next();
                information.textColor = newColor;
                information.rebuildReceptacle();
            }
            for (Iterator iterator = new ArrayList<ReceptacleInformation>(layoutInformation.getOutputReceptacleInformation()).iterator(); iterator.hasNext();) {
                ReceptacleInformation information = (ReceptacleInformation) iterator.next();
                information.textColor = newColor;
                information.rebuildReceptacle();
            }
            layoutInformation.rebuildLayout();
        }
        editor.setIsModified();
        editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.SHAPE_STRUCTURE_CHANGE);
    }

    /**
     * Appends every input wrapper to inputs and every output wrapper to outputs, layout by layout;
     * the given lists are not cleared first.
     */
    public void gatherAllReceptacles(List<ReceptacleInformation> inputs, List<ReceptacleInformation> outputs) {
        for (Iterator<LayoutInformation> layoutIterator = layoutInformationList.iterator(); layoutIterator.hasNext();) {
            LayoutInformation layoutInformation = layoutIterator.next();
            for (Iterator<ReceptacleInformation> iterator = layoutInformation.getInputReceptacleInformation().iterator(); iterator.hasNext();) {
                ReceptacleInformation information = iterator.next();
                inputs.add(information);
            }
            for (Iterator iterator = layoutInformation.getOutputReceptacleInformation().iterator(); iterator.hasNext();) {
                ReceptacleInformation information = (ReceptacleInformation) iterator.next();
                outputs.add(information);
            }
        }
    }

    /**
     * Returns receptacles whose condition uses exactly the given path and attribute, inputs before
     * outputs, in layout order.
     */
    public List<ReceptacleInformation> getConditionalReceptaclesUsingProperty(Path path) {
        List<ReceptacleInformation> receptacleInformationList = new ArrayList<ReceptacleInformation>();
        List<ReceptacleInformation> inputs = new ArrayList<ReceptacleInformation>();
        List<ReceptacleInformation> outputs = new ArrayList<ReceptacleInformation>();
        gatherAllReceptacles(inputs, outputs);
        addConditionalReceptaclesUsingPropert(path, inputs, receptacleInformationList);
        addConditionalReceptaclesUsingPropert(path, outputs, receptacleInformationList);
        return receptacleInformationList;
    }

    /**
     * Calls equals on the path's strings, so the given path and attribute must be non-null;
     * receptacles without a condition hold empty strings and match only an empty path and
     * attribute. Matching is exact, so surrounding whitespace counts.
     */
    private void addConditionalReceptaclesUsingPropert(Path path, List<ReceptacleInformation> source, List<ReceptacleInformation> destination) {
        for (Iterator<ReceptacleInformation> iterator = source.iterator(); iterator.hasNext();) {
            ReceptacleInformation information = iterator.next();
            if (path.getPath().equals(information.conditionalXPath) && path.getAttribute().equals(information.conditionalAttribute)) {
                destination.add(information);
            }
        }
    }

    /**
     * Shared by the static text and static and variable image wrappers to refresh the sample
     * image, mark the editor modified and send a shape change; it neither rebuilds the layout nor
     * re-checks validity.
     */
    private void postChangeHandler() {
        editor.updateSampleMicroblockImage();
        editor.setIsModified();
        editor.notifyMicroblockDefinitionChanged(MicroblockDefinitionEditorService.SHAPE_CHANGE);
    }
}
