package com.callazo.green.builder.foundation.entities.controls.graphic;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.Theme;
import com.callazo.green.builder.foundation.ThemeLibrarian;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.ViewBuilderTheme;
import com.callazo.green.builder.foundation.association.ImageAssociationOverlord;
import com.callazo.green.builder.foundation.association.ImageMap;
import com.callazo.green.builder.foundation.association.MapPainter;
import com.callazo.green.builder.foundation.association.features.ColorMapFeatures;
import com.callazo.green.builder.foundation.association.features.ColorMapFeaturesFactorySingleton;
import com.callazo.green.builder.foundation.association.node.ImageAssociationNodeFactoryFactory;
import com.callazo.green.builder.foundation.association.serialization.ColorMapImageGenerator;
import com.callazo.green.builder.foundation.association.serialization.GeneratedInfo;
import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.entities.controls.ImageContainer;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.search.Searchable;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.view.GraphicView;
import com.callazo.green.builder.foundation.view.ResourceDependentView;
import com.callazo.green.builder.foundation.view.ThemeableView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.wordprocessor.LineInfo;
import com.callazo.green.builder.userinterface.graphical.wordprocessor.SegmentInfo;
import com.callazo.green.builder.userinterface.graphical.wordprocessor.TextBreaker;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.AttributedString;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

@SuppressWarnings("unchecked")
public class ImageControl extends ControlAbstract
                          implements Searchable,
                                     Sizable,
                                     ImageContainer {
                                      
    public static final String NAME = "image";
    
    //Version information to correspond to the VersionHelper information
    public static String IMAGE_CONTROL_CURRENT_VERSION = "2.5.009";
    //this is the version in which we introduced the 'mouseover' image
    public static String IMAGE_CONTROL_VERSION_WITH_MOUSEOVER = "3.0.001";
    public static String IMAGE_CONTROL_MINIMUM_VERSION_REQUIRED = "2.5";
    
    private static String MOUSEOVER_PATH = "mouseover path";
    
    public boolean supportsMicroblockPath() {
        return false;
    }
    
    //when set, paint() draws nothing
    private boolean ignorePainting = false;
    
    
    //the orginal image being displayed
    protected Image originalImage = null;
    //a user adjusted image size
    private Dimension preservedResizeDimension = new Dimension(150, 20);
    
    //our image map
    private ImageMap map = null;
    private boolean isMapEnabled = true;

    //this is the path to the image to be stored
    private String imageFilePath = "";
    
    public void setVersion(String currentVersion, String minimumVersionRequired) {
        version = new VersionHelper(currentVersion, minimumVersionRequired);
    }
    
    /** This lets us know what traits this entity has. for
     *  serialization/deserialization purposes
     */
    private static final Traits PLAIN_IMAGE_TRAITS = new Traits(297);
    
    
    private static final Traits COLOR_MAP_IMAGE_TRAITS = new Traits(1);
    
    /** The file holding onto an optional 'mouseover' image. */
    private File mouseoverImageFile;
    
    /** This is the default constructor.
     */
    public ImageControl() {
        
        // The constructor starts at the 150x20 default size until an image is loaded.
        setVersion(IMAGE_CONTROL_CURRENT_VERSION, IMAGE_CONTROL_MINIMUM_VERSION_REQUIRED);
        
        //set our preserved size
        boundary.setSize(preservedResizeDimension.width, preservedResizeDimension.height);
    }
    
    public String getName() {
        if(isColorMap()) {
            return "color-map";
        }
        return NAME;
    }
    
    public ImageIcon getIconForPalette() {
        return VbImage.IMAGE_ENTITY.getIcon();
    }
    
    public String getTitleResourceKey() {
        return "hardcoded.components.image";
    }
    
    /**
     *	Set the id of the entity.
     */
    public void setId(final String id) {
        super.setId(id);
        // The map shares the control's id, so renaming the control also renames the map.
        if(isImageMap()) {
            map.setMapName(id);
        }
    }
    
    /** we have this here so we can enable and disable our map 
     *  functionality.
     */
    public void enableMap(boolean enableMap) {
        isMapEnabled = enableMap;
    }
    
    /**
     * This gives the same result as isImageMap. A map counts only when maps are enabled and the
     * map holds at least one association.
     */
    public boolean isColorMap() {
        
        if(isMapEnabled)
            return  getImageMap() != null &&
                    !getImageMap().getAssociationsInZOrder().isEmpty();
        
        return false;
        
    }
    
    /**
     * Sets the image to be used by this entity. This will ALSO generate the preview
     * image.
     * @param imagePath  The location of the image to add as a resource
     * @param originalImageName	The name of the image from the user's point of view
     * @return false if the image could not be loaded
     */
    public boolean setImage(final  View view,
                            final String imagePath,
                            final String originalImageName) {
        
        // The preview is rendered even when loading fails, so the placeholder image is still
        // shown.
        boolean result = setImageInternal(view, imagePath, originalImageName);
        
        //generate the preview
        renderPreview(view);
        
        return result;
    }
    
    public boolean setImageInternal(final  View view,
                                    final String imagePath,
                                    final String originalImageName) {
        
        boolean imageSet = true;
        
        ResourceDirector resourceDirector = ((ResourceDependentView)view).getResourceDirector();
        
        //we set our image
        imageFilePath = resourceDirector.addResource(imagePath, originalImageName, false);
        originalImage = resourceDirector.getImageResource(imageFilePath);
        
        // If the resource cannot be loaded, a placeholder naming the path is shown. The control
        // then takes the placeholder's size, and false is returned.
        if(originalImage == null) {
            //generate a message icon saying there is no file by this name
            originalImage = generateMissingFileImage(imageFilePath);
            imageSet = false;
        }

        //set us to be the right size
        boundary.setSize(originalImage.getWidth(null), originalImage.getHeight(null));
        // The loaded image's natural size becomes the size that later previews are drawn at.
        preservedResizeDimension = new Dimension(boundary.width, boundary.height);

        return imageSet;
    }
    
    /** if we are missing a file, generate this image to
     *  display it on the screen
     */
    public static Image generateMissingFileImage(final String path) {
        
        //width of the image generated
        int width = 200;
        
        //generate the string
        String text = "Missing File for Image:\n" + path;
        
        AttributedString attributedString = new AttributedString(text);
        Font font = UIManager.getFont("Button.font").deriveFont(Font.PLAIN);
        FontRenderContext frc = new FontRenderContext(null, false, false);
        
        TextBreaker breaker = new TextBreaker(font, frc);
                
        attributedString.addAttribute(TextAttribute.FONT, font);
        
        //leave five pixels on each side
        int missingImageIconHeight = VbImage.MISSING_IMAGE.getImage().getHeight();
        
        // The text is wrapped to the 200-pixel width minus 5 pixels per side. The last line's
        // maximum y gives the text height.
        List lines = breaker.getLineInfo(attributedString, width - 10, frc);
        
        LineInfo info = (LineInfo) lines.get(lines.size() - 1);
        // The image height is the text height, plus the icon's height, plus a 5-pixel bottom
        // margin.
        float maximumHeight = info.getMaximumYPosition() + missingImageIconHeight + 5;
        
        Image imageToPaint = new BufferedImage(
                                                width,
                                                (int)maximumHeight,
                                                BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D)imageToPaint.getGraphics();
        
        graphics.setBackground(Color.white);
        // The border is drawn one pixel inside the image so that its right and bottom edges are
        // visible.
        graphics.fillRect(0, 0, width - 1, (int)maximumHeight - 1);
        graphics.setColor(Color.black);
        graphics.drawRect(0, 0, width - 1, (int)maximumHeight - 1);
        
        //paint the central image
        graphics.drawImage(VbImage.MISSING_IMAGE.getImage(), 10, 2, null);
        
        
        graphics.setColor(Color.red);
        
        Iterator iterator = lines.iterator();
        SegmentInfo segmentInfo;
        LineInfo lineInfo;
        Iterator lineIterator;
        
        // The text starts 5 pixels in and sits below the icon, with a 5-pixel gap.
        graphics.translate(5, 5 + missingImageIconHeight); // 5 pixels from the margin, pixels after the icon plus ITS margin
        
        while (iterator.hasNext()) {
            lineInfo = (LineInfo) iterator.next();
            lineIterator = lineInfo.iterator();
            
            while(lineIterator.hasNext()) {
                segmentInfo = (SegmentInfo) lineIterator.next();
                segmentInfo.getLayout().draw(graphics, segmentInfo.getxPosition(),
                                                        segmentInfo.getyPosition());
            }
            
        }
        
        graphics.dispose();
        
        return imageToPaint; 
        
    }
    
    /**
     * generate the preview image for this image control
     */
    public void renderPreview(final View view) {
        
        // The old preview's resources are released before it is replaced.
        if(previewImage != null) {
            previewImage.flush();
        }
        
        //if we are a color map, we have more work to do
        if(isColorMap()) {
            
            // This uses the two-argument overload, so forSnapshot is false and the map preview is
            // always regenerated before it is copied.
            postEditingInitialization(view.getLanguageInfo(), view);
            
            // The preview is a copy of the map's preview, so its size follows the map rather than
            // preservedResizeDimension.
            previewImage = new BufferedImage(
                                                map.getPreviewImage().getWidth(),
                                                map.getPreviewImage().getHeight(),
                                                BufferedImage.TYPE_INT_ARGB);
            
            Graphics2D graphics = (Graphics2D)previewImage.getGraphics();
            graphics.drawImage(map.getPreviewImage(), 0, 0, map.getPreviewImage().getWidth(), map.getPreviewImage().getHeight(), null);
            graphics.dispose();
            
        } else {
            
            // A plain image is drawn at its preserved size. The image itself is scaled to the
            // boundary, which the resize paths keep equal to preservedResizeDimension.
            previewImage = new BufferedImage(
                                                    preservedResizeDimension.width,
                                                    preservedResizeDimension.height,
                                                    BufferedImage.TYPE_INT_ARGB);
            
            Graphics2D graphics = (Graphics2D)previewImage.getGraphics();
            
            if(originalImage != null) {
                
                graphics.drawImage(originalImage, 0, 0, boundary.width, boundary.height, null);
                
            } else {
                
                graphics.setColor(Color.red);
                graphics.drawString("Missing Image File", 2, boundary.height - 2);
                
                graphics.setColor(Color.green);
                graphics.drawRect(0, 0, boundary.width, boundary.height);
                
            }
            
            graphics.dispose();
            
        }
        
        //set our size to match the image we are using
        super.setSize(new Dimension(previewImage.getWidth(null), previewImage.getHeight(null)));
    }
    
    /**
     * Paint this component on to the graphics2d instance
     */
    public void paint(final Graphics2D graphics) {
        if(ignorePainting)
            return;
        
        Rectangle bounds = getBounds();  // should be the same as boundary
        graphics.drawImage(previewImage, bounds.x, bounds.y, null);
    }
    
    /**
     * Gets a File which points to an optional 'mouseover' image.
     * Not to be confused with the main image ('getImage...()'.
     * 
     * @return the file pointing to the optional 'mouse over' image.
     */
    public File getMouseoverImage() {
    	return mouseoverImageFile;
    }
    
    /**
     * Sets a File which points to an optional 'mouseover' image.
     * Not to be confused with the main image ('getImage...()'.
     * 
     * @param mouseoverImageFile a file pointing to an image or null
     */
    public void setMouseoverImage(File mouseoverImageFile, final View view) {
    	this.mouseoverImageFile = mouseoverImageFile;
		if (mouseoverImageFile!=null) {
			ResourceDirector resourceDirector = ((ResourceDependentView)view).getResourceDirector();
	        // The mouseover image is added as a resource, and the stored file is switched to the
	        // returned resource path. If that path is null, the file passed in is kept.
	        String resourcePath = resourceDirector.addResource(mouseoverImageFile.getPath(), mouseoverImageFile.getName(), false);
	        if (resourcePath != null) {
	            this.mouseoverImageFile = new File(resourcePath);
	        }
    	}
    }
    
    /**
     * Gets the path to the optional 'mouseover' image.
     * @return what is returned from getMouseoverImage().getPath(),
     * 	or "" if no image is set yet.
     */
    public String getMouseoverImageName() {
    	if (mouseoverImageFile!=null)
    		return getMouseoverImage().getPath();
    	return "";
    }
    
    /** 
     * Sets the optional 'mouseover' image to the image named by 'mouseoverImageFile'.
     * If the image name is empty (""), the image is reset.
     * 
     * @param mouseoverImageFile the path to the image to be used as a mouseover image
     */
    public void setMouseoverImageName(String mouseoverImageFile, final View view) {
    	// A null or empty name clears the mouseover image.
    	if (mouseoverImageFile!=null && mouseoverImageFile.length()>0) {
    		setMouseoverImage(new File(mouseoverImageFile), view);
    	}else {//there isn't an imageFile
    		setMouseoverImage(null, view);
    	}
    }
    
    /**
     * get the path of this image control on the hard drive
     */
    public String getImageFilePath() {
        return imageFilePath;
    }
    
    /**
     * Gets the color map for this image control. Be sure to check if
     * this is indeed a color map, ie isColorMap before calling this method
     */
    public ImageMap getImageMap() {
        return map;
    }
    
    public boolean isImageMap() {
    	
    	if(isMapEnabled)
    		return  getImageMap() != null &&
                 !getImageMap().getAssociationsInZOrder().isEmpty();
    	
    	return false;
    	
    }
    
    /**
     * Creates a new color map object for this image. Use this if the user is
     * trying to create a color map for the very first time
     */
    public void createNewImageMap(GraphicView view) {
        
        ResourceDirector resourceDirector = view.getResourceDirector();
        
        // The new map shares the control's id. Its source is the current image, added again as a
        // resource.
        map = new ImageMap(this, getId());
        
        File file = new File(imageFilePath);
       
        //use the imageFilePath as this is the source
        String extractionPath =  resourceDirector.addResource(imageFilePath, file.getName(), false);
        
        Image image = resourceDirector.getImageResource(extractionPath);
          
        boolean isDithered = ImageMap.isDitheredImage(file);
        
        map.setSourceImage((BufferedImage) image,
                          view,
                          extractionPath,
                          file.getName(),
                          isDithered);
        
    }
    
    /**
     * Color maps cannot be resized. Plain images can be resized only once a preview exists.
     */
    public boolean isSizable() {
        return !isImageMap() && previewImage != null; 
    }
    
    public Type getSizableType() {
        return Sizable.Type.All;
    }
    
    
    /**
     * Every accepted resize also updates preservedResizeDimension, which the next preview is drawn
     * at.
     */
    public void setSize(Dimension size) {
        if (!isSizable())
            return;
        
        boundary.setSize(size);
        preservedResizeDimension = boundary.getSize();
    } 
    
    /** 
     * We need to overwrite our set bounds method here to allow our
     * image control to be resized and also repositioned, as long as
     * it is sizable.*/
    public void setBounds(Rectangle bounds) {
        if (!isSizable())
            return;
        
        boundary.setBounds(bounds);
        preservedResizeDimension = new Dimension(boundary.width, boundary.height);
    }
    
    public void setCustomBounds(final Rectangle newSize) {
        setBounds(newSize);
    }
    
    public boolean needsHeightAndWidthSerializedOut() {
        return true;
    }
    
    /**
     * returns the type of thing this is.
     */
    public Traits getTraits() {
        
        //this depends on whether or not this image control has
        //a map
        if(isImageMap()) {
            // The traits depend on whether a map is present, so a control's traits change once
            // associations are added or all are removed.
            return COLOR_MAP_IMAGE_TRAITS;
        }
        
        return PLAIN_IMAGE_TRAITS;
    }
    
    
    /** 
     * Makes sure the image control's preview image, actual image, filepath,
     * size and so on are all up to date, along with the ImageEntity, after
     * the image map has been filled in.
     */
    public void postEditingInitialization(final LanguageInfo lookup, final View view, final boolean forSnapshot) {
        
        //do we have any associations at all
        if(map.getAssociationsInZOrder().size() == 0) {
            
            //grab the necessary information
            imageFilePath = map.getStoredSourceImageName();
            originalImage = map.getSourceImage();
            
            resetImageControlsDimensions();
            
            //delete the stored preview image - we're creating a new one and we want to make sure
            //that the old memory can be garbage collected.
            map.setPreviewImage(null);
            renderPreview(view);
            
            return;
        }
        
        ResourceDirector resourceDirector = ((ResourceDependentView)view).getResourceDirector();
       
        // A map source must be embedded. A linked image is embedded here, and the map's source
        // image is replaced with the embedded copy before the preview is generated.
        if(!resourceDirector.isResourceCurrentlyEmbedded(imageFilePath)) {
            
            //the image is not embedded yet, so embed it with the resource director
            //and use the embedded image as the map's source image
            File file = new File(imageFilePath);
            String extractionPath =  resourceDirector.embedResource(imageFilePath, file.getName(), false);
            Image image = resourceDirector.getImageResource(extractionPath);
              
            boolean isDithered = ImageMap.isDitheredImage(file);
            
            map.setSourceImage((BufferedImage) image,
                              view,
                              extractionPath,
                              file.getName(),
                              isDithered);
            
        }
        
        // Snapshots skip regenerating the map preview. The embedding step above still runs for
        // them.
        if(!forSnapshot) {
            createPreview(lookup, view);
        }
        
        //remove this entity from any controls layout we may be a part of
        if(getContainer() != null) 
            getContainer().removeControl(this);
        
    }
    
    public void postEditingInitialization(final LanguageInfo lookup, final View view) {
        postEditingInitialization(lookup, view, false);
    }
    
    /**
     * this is where we make sure that this image control is the right size.
     * 
     * Because we move our location AND reset our size, we grab our controls
     * current location, translate that according to the offset of our source
     * image and set our new location. Then we set our new size according to
     * the preserved size.
     * 
     */
    public void resetImageControlsDimensions() {
        
        
        //save our current location
        Point currentLocation = getLocation();
        
        //translate this
        Point imageControlsOriginalLocation = new Point (   currentLocation.x + map.getSourceImageOffset().width,
                                                            currentLocation.y + map.getSourceImageOffset().height);
        
        //set our new location
        setLocation(imageControlsOriginalLocation.x, imageControlsOriginalLocation.y);
        
        //set us to be the right size
        setSize(new Dimension(preservedResizeDimension));
        
        
    }
    
    /**
     * Generates / recreates the preview image
     * @param lookup
     * @param view
     */
    private void createPreview(LanguageInfo lookup, View view) {
        
        //first with the view to figure out if we are getting the right theme
        Theme viewTheme = ThemeLibrarian.getTheme(ViewBuilderTheme.class);
        
        //if we can theme...
        if(view instanceof ThemeableView) {
            viewTheme = ((ThemeableView)view).getTheme();
        }
        
        //generate our program interface
        ImageAssociationOverlord overlord = new ImageAssociationOverlord(
                                                    (new ImageAssociationNodeFactoryFactory()).createFactory(view),
                                                    viewTheme,
                                                    lookup);
        
        //also, generate the node information
        GeneratedInfo generatedInfo = map.getPreviouslySavedGeneratedInfo();
        
        //create the color map features for this view
        ColorMapFeatures colorMapFeatures = ColorMapFeaturesFactorySingleton.getColorMapFeaturesFactory().create(view);
        
        ColorMapImageGenerator generator = new ColorMapImageGenerator(
                                                        generatedInfo,
                                                        ((ResourceDependentView)view).getResourceDirector(),
                                                        colorMapFeatures);
        
        
        //set the map
        overlord.setImageMap(map);
        
        //get the new dimension for the preview image, as well as the new offsets for the source images
        Rectangle rectangle = generator.getPreviewSize(map);
        int xOffset = 0;
        int yOffset = 0;
        
        //any part of the preview that lies at negative coordinates becomes
        //the offset of the source image
        if(rectangle.x < 0) {
            xOffset = 0 - rectangle.x;
        }
        
        if(rectangle.y < 0) {
            yOffset = 0 - rectangle.y;
        }
        
        //check if our offsets have changed!
        Dimension oldOffset = map.getSourceImageOffset();
        Dimension newOffset = new Dimension(xOffset, yOffset);
        
        Dimension offsetDifference = new Dimension(newOffset.width - oldOffset.width,
                                                   newOffset.height - oldOffset.height);
        
        //set the new offset
        map.setSourceImageOffset(newOffset);
        
        //set the position of the underlying image so that it happens to
        //maintain its same location as before
        
        //create the proper bounds for this image
        Rectangle boundary = map.getImageEntity().getBounds();

        // Shifting the entity by the change in offset keeps the source image visually fixed. For
        // example, if the offset grows from (0,0) to (12,4), the entity moves 12 left and 4 up.
        boundary.setLocation(boundary.x - offsetDifference.width,
                             boundary.y - offsetDifference.height);
        
        boundary.setSize(rectangle.width, rectangle.height);
        
        //create a new image to paint our map on to
        BufferedImage image = new BufferedImage(rectangle.width,
                                                rectangle.height,
                                                BufferedImage.TYPE_INT_ARGB);
        
        
        //create a map painter and send in a random interaction so
        //as to prevent any drawing buffers from being created
        MapPainter painter = new MapPainter(overlord, new MapPainter.Interaction() {
            
            public List getSelectedAssociations() {
                return Collections.EMPTY_LIST;
            }
            
            public void postPaintComponentBuffer(BufferedImage image) {
                
            }
            
            public boolean paintEditable(Graphics2D g2) {
                return false;
            }

            public void cleanSweep(BufferedImage image, Graphics2D g2D, Color color) {
            }
            
        });
        
        Graphics2D graphics = (Graphics2D)image.getGraphics();
                        
        painter.setView((GraphicView)view);       
        painter.setLocale(lookup.getLocale());
        
        //update the size information for our painter
        painter.updateSize();
        
        //update any checks and patches
        painter.update();
                        
        // The painter draws in view coordinates, so the view's origin offset and the image
        // entity's location are subtracted to land the map's top-left corner at (0,0) of the
        // preview image.
        final Dimension translationDimension = new Dimension(view.getOriginOffset().x + map.getImageEntity().getLocation().x,
                                                                     view.getOriginOffset().y +map.getImageEntity().getLocation().y);
        
        // The translation is applied a second time in the same direction rather than undone; only
        // the paintComponent call between the two translations sees the shifted origin.
        graphics.translate(-translationDimension.width, -translationDimension.height);
        painter.paintComponent(graphics);
        graphics.translate(-translationDimension.width, -translationDimension.height);
        
        map.setPreviewImage(image);
        
        graphics.dispose();
    }
    
    public void ignorePainting(boolean ignorePainting) {
        this.ignorePainting = ignorePainting;
    }
    
    /**
     * Searches the image paths of this control
     */
    public void search(final View view, final String forWhat, boolean caseSensitive,
            final SearchInteraction interaction) {
        // A color map searches its own contents instead of the image path. The mouseover path is
        // searched in either case.
        if (isImageMap())
            map.search(view, forWhat, caseSensitive, interaction);
        else {
            searchImage(view, imageFilePath, forWhat, "path", caseSensitive, interaction);
        }
        if (mouseoverImageFile!=null)
            searchImage(view, CJVSerializer.convertFileToLinkedCJVPath(mouseoverImageFile), forWhat, MOUSEOVER_PATH, caseSensitive, interaction);
    }

    private void searchImage(final View view, String source, final String forWhat, String propertyName, boolean caseSensitive,
            final SearchInteraction interaction) {
        boolean isEnabled = false;
        //check where image is linked to
        boolean isEmbedded = ((ResourceDependentView) view).getResourceDirector().isResourceCurrentlyEmbedded(source);
        String originalFileName;
        // For an embedded image, the search matches the original file name. For a linked image, it
        // matches the absolute path, and only linked matches are reported as enabled.
        if (isEmbedded) {
            originalFileName = ((ResourceDependentView) view).getResourceDirector().getOriginalFileName(source);
        }else {
            originalFileName = CJVSerializer.convertLinkedCJVPathToAbsolutePath(source);
            isEnabled = true;
        }
        // An empty name means no image is set, so nothing is matched.
        if (originalFileName.equals(""))//is there an image?
            return;
        //Try to find a match
        if (SearchUtils.isMatch(originalFileName, forWhat, caseSensitive)) {
                interaction.foundAMatch(new ImageSearchResult(this, source, originalFileName, propertyName, isEmbedded), 
                        isEnabled);
            }
    }

    /** Search result corresponding to a string in the name of an image.
     */
    private class ImageSearchResult implements SearchResult {
        private List entities = new LinkedList();
        private ImageControl control = null;
        private String imageFilePath;
        private String displayName;
        private String propertyName;
        private boolean isEmbedded;
        
        public ImageSearchResult(final ImageControl control, final String imageFilePath, final String displayName, final String propertyName,
                final boolean isEmbedded) {
            this.control = control;
            this.imageFilePath = imageFilePath;
            this.displayName = displayName;
            this.propertyName = propertyName;
            this.isEmbedded = isEmbedded;
            entities.add(control);
        }

        public List getControls() {
            return entities;
        }
        
        public boolean replace(final View view, final String replaceWhat, final String replaceWith, boolean caseSensitive) {
            // Embedded images are never rewritten. For linked images, the stored path is rewritten
            // and reapplied through the setter for the property that matched.
            if (isEmbedded)//don't try to replace embedded images
                return false;
            //just reset the path
            String newImagePath = SearchUtils.replace(imageFilePath, replaceWhat, replaceWith, caseSensitive);
                if (propertyName.equalsIgnoreCase("path")) {
                control.setImage(view, newImagePath, new File(newImagePath).getName());
            }else if(propertyName.equalsIgnoreCase(MOUSEOVER_PATH)) {
                control.setMouseoverImage(
                        new File(CJVSerializer.convertLinkedCJVPathToAbsolutePath(newImagePath)),
                        view);
            }
            return true;
        }

        public String displayValue(final LanguageInfo lookup) {
            return lookup.getText(control.getTitleResourceKey()) + ": " + propertyName + " = " + "'" + displayName + "'";
        }
                
    }
    
    private String preservedImageKey = null;
    public void setPreservedlImageKey(String preservedImageKey) {
        this.preservedImageKey = preservedImageKey;
    }
    
    public String getPreservedImageKey() {
        return preservedImageKey;
    }
    
    public BufferedImage getImage() {
        
        if(originalImage != null) {
            // This returns a new ARGB copy at the original size, or null when no image is loaded.
            BufferedImage image = new BufferedImage(
                    originalImage.getWidth(null),
                    originalImage.getHeight(null),
                    BufferedImage.TYPE_INT_ARGB);
            
            Graphics2D graphics = (Graphics2D)image.getGraphics();
            graphics.drawImage(originalImage, 0, 0, originalImage.getWidth(null), originalImage.getHeight(null), null);
            return image;
        }
                
        return null;
    }
    
   
}
