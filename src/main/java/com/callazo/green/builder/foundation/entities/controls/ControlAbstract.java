/*
 * Supplies the shared state and behaviour of controls. This includes a boundary rectangle whose
 * location is relative to any container, a rendered preview image, lock, group, container and id
 * fields, and traits held in an EntityTraitDirector. Geometry queries such as bounds, location,
 * hit tests and handle points become absolute through the highest-level container when the control
 * is contained. A subclass must call initializePreviewBranch with its preview XML before
 * renderPreview. renderPreview picks a definition by the view's theme, renders it with the shared
 * Preview and resizes the boundary to the image, which paint then draws.
 */
package com.callazo.green.builder.foundation.entities.controls;

import com.callazo.green.builder.foundation.ContainerFacility;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.ControlContainer;
import com.callazo.green.builder.foundation.entities.Group;
import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.preview.Preview;
import com.callazo.green.builder.foundation.entities.traits.EntityTraitDirector;
import com.callazo.green.builder.foundation.entities.traits.Trait;
import com.callazo.green.builder.foundation.entities.traits.link.Link;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.search.Searchable;
import com.callazo.green.builder.foundation.view.ResourceDependentView;
import com.callazo.green.builder.foundation.view.ThemeableView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.PointUtility;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;

import javax.imageio.ImageIO;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public abstract class ControlAbstract implements Control, Searchable
{
    /**
     * Backing field of the microblock path. The setter turns null into "", so the getter never
     * returns null.
     */
    protected String expression = "";
    protected boolean isHidden = false;
    protected boolean editable;
    protected String previewText;
    protected VersionHelper version;
    protected Rectangle boundary = new Rectangle();
    protected Image previewImage = null;
    /**
     * Root of the preview XML. It stays null until initializePreviewBranch sets it and is read by
     * renderPreview.
     */
    private Element PREVIEW_BRANCH;
    private boolean isLocked = false;
    protected String id;
    private Group group;
    private ControlContainer container;
    private int lastKnownIndexPosition = -1;
    protected EntityTraitDirector entityTraitDirector = new EntityTraitDirector();
    /**
     * Static, so a single Preview renders for every control instance.
     */
    protected static Preview previewer = new Preview();


    /**
     * @param languageInfo The language info instance used to translate and prepare the descriptions.
     * @return The title that should be displayed next to the icon (may be i18n to user's language)
     */
    public String getTitle(LanguageInfo languageInfo)
    {
        return languageInfo.getText( getTitleResourceKey() );
    }

    /**
     * @return the key which represents the control in the language resource package
     */
    public String getTitleResourceKey() { return ""; }


    public String getMicroblockPath() {return expression;}
    public void setMicroblockPath(String microblockPath) { expression = microblockPath != null ? microblockPath : ""; }
    public boolean supportsMicroblockPath() { return true; }
    public Point[] getHandlePoints() { return PointUtility.getRectanglePoints(getAbsolutionBoundary()); }
    public boolean isHidden() { return isHidden; }
    public void setIsHidden(boolean isHidden) { this.isHidden = isHidden; }
    public boolean isEditable() { return editable; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public String getPreviewText() { return previewText; }
    public void setPreviewText(String previewText) { this.previewText = previewText; }
    public VersionHelper getVersion() { return version; }
    public Image getPreview() { return previewImage; }
    public Rectangle getBounds() { return getAbsolutionBoundary(); }
    /**
     * When contained, it returns a new rectangle at the absolute location with this control's
     * size. For example, boundary (10,10,50,20) with absolute location (110,210) gives
     * (110,210,50,20). Otherwise, or if no absolute location is found, it returns the boundary
     * field itself, so changes to the result change the control.
     */
    private Rectangle getAbsolutionBoundary()
    {
        if (getContainer() != null)
        {
            ControlContainer container = ContainerFacility.getHighestLevelContainer(this);
            Point absoluteLocation = container.getChildsAbsoluteLocation(this);

            if (absoluteLocation != null)

                return new Rectangle(absoluteLocation, boundary.getSize());
        }
        return boundary;
    }


    public Point getLocation() { return getAbsolutionLocation(); }
    /**
     * Starts from a copy of the stored location. When the control is contained, it returns
     * whatever the highest-level container reports instead.
     */
    private Point getAbsolutionLocation()
    {
        Point location = boundary.getLocation();
        if (getContainer() != null)
        {
            ControlContainer container = ContainerFacility.getHighestLevelContainer(this);
            location = container.getChildsAbsoluteLocation(this);
        }
        return location;
    }


    /**
     * Writes the stored location, which is relative to the container when contained, so
     * getLocation may then report other coordinates.
     */
    public void setLocation(int x, int y)
    {
        this.boundary.setLocation(x, y);
    }
    public void setSize(Dimension size)
    {
        boundary.width = size.width;
        boundary.height = size.height;
    }
    public int getWidth() { return boundary.width; }
    public int getHeight() { return boundary.height; }
    public Dimension getSize() { return new Dimension(boundary.getSize()); }
    /**
     * Hit tests use absolute bounds. A control left at 0x0 by a null render contains no point and
     * intersects no rectangle.
     */
    public boolean canBeSelected(Point point)
    {
        Rectangle bounds = getAbsolutionBoundary();
        return bounds.contains(point);
    }
    public boolean canBeSelected(Rectangle rect)
    {
        Rectangle bounds = getAbsolutionBoundary();
        return bounds.intersects(rect);
    }
    //
    // the user's intent is to activate the editor
    //
    public boolean shouldShowEditor(Point point)
    {
        Rectangle boundary = getAbsolutionBoundary();
        return boundary.contains(point);
    }
    public boolean isLocked() { return isLocked; }
    public void setLocked(boolean locked) { isLocked = locked; }
    public void setId(String id) { this.id = id; }
    public String getId() { return id; }
    public Group getGroup() { return group; }
    public void setGroup(Group group) { this.group = group; }
    public boolean isGrouped() { return group != null; }
    public ControlContainer getContainer() { return container; }
    public void setContainer(ControlContainer container) { this.container = container; }
    public boolean isInsideContainer() { return container != null; }
    public int getLastKnownIndexPosition() { return lastKnownIndexPosition; }
    public void setLastKnownIndexPosition(int lastKnownIndexPosition) { this.lastKnownIndexPosition = lastKnownIndexPosition; }
    public boolean editMode() { return false; }



    public void paint(Graphics2D graphics)
    {
        // Hidden controls draw nothing; otherwise the image goes at the absolute location.
        if (isHidden() == false)
        {
            Rectangle boundary = getAbsolutionBoundary();
            paint(graphics, boundary.getLocation());
        }
    }
    @Override
    public void paint(Graphics2D graphics, Point location)
    {
        // Before the first successful renderPreview there is no image and nothing is drawn. The
        // image is scaled to the boundary's width and height.
        if (previewImage != null)

            graphics.drawImage(previewImage, location.x, location.y, boundary.width, boundary.height,  null);
    }
    public void renderPreview(View view)
    {
        Style style = (Style) getTrait(Style.class);

        // Releases the old image's resources before it is replaced below.
        if (previewImage != null)

            previewImage.flush();

        // Stays null for views that are not a ThemeableView, which makes
        // getPreviewDefinitionByTheme take the first definition.
        String themeName = null;
        if (view instanceof ThemeableView)
        {
            themeName = ((ThemeableView)view).getTheme().getThemeName();
        }

        Element previewDefinition = getPreviewDefinitionByTheme(PREVIEW_BRANCH, themeName);
        boolean isOldStyle = false;

        // Old-style detection runs only when the style trait bit is active; otherwise isOldStyle
        // stays false.
        if (getTraits().isActiveTrait(Traits.STYLE_TRAIT_ID))

            isOldStyle = Style.isOldStyle(themeName, style);

        ResourceDirector rd = null;
        if (view instanceof ResourceDependentView)
        {
            rd = ((ResourceDependentView)view).getResourceDirector();
        }

        previewImage = previewer.renderPreview(this,
                previewDefinition,
                isOldStyle, // is theme outdated (having the old style) ?
                boundary,
                rd, view.getLanguageFontRelation().getLocale());

        // The boundary takes the rendered image's size, so the control's size follows its preview.
        // A null image shrinks it to 0x0.
        if (previewImage != null)

            boundary.setSize(previewImage.getWidth(null), previewImage.getHeight(null));
        else
            boundary.setSize(0,0);
    }
    /**
     * With no theme or a single definition, it picks the first. Otherwise it takes a
     * case-insensitive exact theme match, else the last "viewbuilder" entry seen, else null. For
     * theme "Dark", entries viewbuilder and dark give dark, while viewbuilder and light give
     * viewbuilder. An empty list with no theme throws IndexOutOfBoundsException.
     */
    private static Element getPreviewDefinitionByTheme(Element previewDefinitionsBranch, String theme)
    {
        List previewDefinitions = previewDefinitionsBranch.getChildren(Preview.PREVIEW_ELEMENT);
        Element returnPreview = null;
        boolean previewFound = false;

        //
        // if there is no theme or only one definition, use the first one
        //
        if (theme == null || previewDefinitions.size() == 1)
        {
            returnPreview = (Element)previewDefinitions.get(0);
            previewFound = true;
        }

        //
        // loop through the preview definitions
        //
        for (int index = 0 ; index < previewDefinitions.size() && previewFound == false ; index++)
        {
            Element preview = (Element)previewDefinitions.get(index);
            String themName = preview.getAttributeValue("theme");
            if (themName.equalsIgnoreCase(theme))
            {
                // found exact match...done
                returnPreview = preview;
                previewFound = true;
            }
            else if (themName.equalsIgnoreCase("viewbuilder"))
            {
                // not found... but default matches
                returnPreview = preview;
            }
        }

        return returnPreview;
    }
    /**
     * Must run before renderPreview, which reads the PREVIEW_BRANCH set here.
     */
    protected void initializePreviewBranch(String controlsPreviewText)
    {
        StringReader stringReader = new StringReader(controlsPreviewText);
        Document document = null;
        SAXBuilder saxBuilder = new SAXBuilder();
        // do not resolve external entities
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        try
        {
            document = saxBuilder.build(stringReader);
        } catch (JDOMException e)
        {
            System.out.println(e.getMessage());
        } catch (IOException e)
        {
            System.out.println(e.getMessage());
        }
        // If parsing failed above, document is still null and this line throws
        // NullPointerException.
        PREVIEW_BRANCH = document.getRootElement();
    }


    //
    // traits
    //
    public Trait getTrait(Class traitClass) { return entityTraitDirector.getTrait(traitClass); }
    public Trait[] getAssignedTraits() { return entityTraitDirector.getTraits(); }
    public void setAssignedTraits(Trait[] traits) { entityTraitDirector.setTraits(traits); }
    /**
     * Re-renders the preview, and so the boundary size, only for Style or Link. Other trait
     * classes are stored without a re-render.
     */
    public Trait setTrait(Class traitClass, Trait trait, View view)
    {
        Trait newTrait = entityTraitDirector.addTrait(traitClass, trait, view);
        if (traitClass == Style.class || traitClass == Link.class)

            renderPreview(view);

        return newTrait;
    }
    /**
     * Stores the trait the same way but never re-renders, even for Style or Link, leaving the
     * image and size as they were.
     */
    public Trait setTraitWithoutRenderingPreview(Class traitClass, Trait trait, View view)
    {
        return entityTraitDirector.addTrait(traitClass, trait, view);
    }
    public Trait removeTrait(Class traitClass) { return entityTraitDirector.removeTrait(traitClass); }
    public void aboutToBeAddedToView() { ; }
    /**
     * Compares by identity. It is true only if the very instance passed is the one stored under
     * its runtime class.
     */
    public boolean hasTraitForSearch(Trait trait) { return getTrait(trait.getClass()) == trait; }

    /**
     * Loads the image from the class path.
     * @param imageName - is the resource path of the image to retrieve
     * @throws RuntimeException if for any reason the image file couldn't be found or loaded
     */
    protected static BufferedImage loadImage(String imageName)
    {
        try (InputStream inputStream = ControlAbstract.class.getClassLoader().getResourceAsStream(imageName))
        {
            if (inputStream != null)
            {
                // ImageIO.read returns null when no reader handles the format, and that null is
                // passed back as is.
                return ImageIO.read(inputStream);
            }
        }
        catch (IOException ignore)
        {}

        // Reached when the resource is missing or reading it threw IOException.
        throw new RuntimeException("Image (" + imageName + ") not found!");
    }

    /**
     * @return the actual class of the control
     */
    @Override
    public Class getControlClass()
    {
        return this.getClass();
    }
}
