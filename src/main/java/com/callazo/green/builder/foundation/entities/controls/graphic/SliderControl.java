/*
 * Defines a slider control that holds a microblock path, a property name, a numeric range, a tick
 * interval and up to five optional images: bar, slide control, tick, minimum end and maximum end.
 * Any image left unset falls back to a built-in horizontal or vertical default. The image setters
 * register each file with the view's ResourceDirector and keep the resource File paired with the
 * loaded Image. renderPreview stacks these images into previewImage, vertically or horizontally,
 * and resizes the boundary to match. search matches the path, the property and each image's file
 * name, and the ControlsSearchResult objects it produces send replacement text back through the
 * same setters.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.search.SearchResult;
import com.callazo.green.builder.foundation.search.SearchUtils;
import com.callazo.green.builder.foundation.serialization.CJVSerializer;
import com.callazo.green.builder.foundation.view.ResourceDependentView;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * The Slider control.  This represents a microblock point and is used to allow users to interact with the
 * microblock input via a graphical slider.
 */
public class SliderControl extends ControlAbstract
{
    
    /**
     * Handed, together with MINIMUM_VERSION_REQUIRED, to the VersionHelper the constructor
     * creates.
     */
    private static String CURRENT_VERSION = "2.5.009";

    private static String MINIMUM_VERSION_REQUIRED = "2.5";
    
    /**
     * Fallbacks used when range or interval text is null or empty. DEFAULT_TICK_INTERVAL also
     * replaces a tickInterval of zero or below when the renderers count ticks.
     */
    private static int DEFAULT_MINIMUM_RANGE = 0;
    private static int DEFAULT_MAXIMUM_RANGE = 100;
    private static int DEFAULT_TICK_INTERVAL = 10;
    
    /**
     * Built-in images, used wherever the matching custom image is null. Field initializers pick
     * the horizontal set, which matches the false verticalOrientation that initializeDefaults
     * sets, and setVerticalOrientation swaps the whole set at once.
     */
    private Image defaultBarImage = VbImage.SLIDER_BAR_HORIZONTAL.getImage();
    private Image defaultTickImage = VbImage.SLIDER_TICK_HORIZONTAL.getImage();
    private Image defaultSlideControlImage = VbImage.SLIDER_SLIDE_CONTROL_HORIZONTAL.getImage();
    
    private String property;
    public String getProperty() { return property; }
    public void setProperty(String property) { this.property = property; }
    
    private boolean verticalOrientation;
    public boolean getVerticalOrientation(){ return verticalOrientation; }
    /**
     * Only the default images change here; custom images stay as they are, and nothing is redrawn
     * until renderPreview runs again.
     */
    public void setVerticalOrientation(boolean isVertical)   
    {
        verticalOrientation = isVertical;
        if(isVertical)
        {
            defaultBarImage = VbImage.SLIDER_BAR_VERTICAL.getImage();
            defaultTickImage = VbImage.SLIDER_TICK_VERTICAL.getImage();
            defaultSlideControlImage = VbImage.SLIDER_SLIDE_CONTROL_VERTICAL.getImage();
        }
        else
        {
            defaultBarImage = VbImage.SLIDER_BAR_HORIZONTAL.getImage();
            defaultTickImage = VbImage.SLIDER_TICK_HORIZONTAL.getImage();
            defaultSlideControlImage = VbImage.SLIDER_SLIDE_CONTROL_HORIZONTAL.getImage();
        }    
    }
    
    /**
     * The parsed float drives tick counting, while getMinimumRange returns the raw string, so
     * empty text stays empty for callers even though rendering uses 0.
     */
    private float minimumRange = DEFAULT_MINIMUM_RANGE;
    private String minimumRangeValue;
    public String getMinimumRange(){ return minimumRangeValue; }
    /**
     * Null or empty text resets to the default. Any other text must parse as a float, or
     * Float.parseFloat throws NumberFormatException after minimumRangeValue has already been
     * overwritten but before minimumRange changes.
     */
    public void setMinimumRange(String min)
    {
        minimumRangeValue = min;
        if(min != null && min.length() > 0)
        {
            minimumRange = Float.parseFloat(min);
        }
        else
        {
            minimumRange = DEFAULT_MINIMUM_RANGE;
        }
    }
    
    private float maximumRange = DEFAULT_MAXIMUM_RANGE;
    private String maximumRangeValue;
    public String getMaximumRange(){ return maximumRangeValue; }
    /**
     * Same rules as setMinimumRange: null or empty gives the default of 100, and unparsable text
     * throws after maximumRangeValue is stored.
     */
    public void setMaximumRange(String max) 
    {
        maximumRangeValue = max;
        if(max != null && max.length() > 0)
        {
            maximumRange = Float.parseFloat(max);
        }
        else
        {
            maximumRange = DEFAULT_MAXIMUM_RANGE;
        }
    }
    
    private float tickInterval = DEFAULT_TICK_INTERVAL;
    private String tickIntervalValue;
    private String slideByIncrement;
    
    public String getTickInterval(){ return tickIntervalValue; }
    /**
     * A parsed value of zero or below is kept here, but the renderers ignore it and count ticks
     * with DEFAULT_TICK_INTERVAL instead.
     */
    public void setTickInterval(String interval) 
    {
        tickIntervalValue = interval;
        if(interval != null && interval.length() > 0) 
        {
            tickInterval = Float.parseFloat(interval);
        }
        else
        {
            tickInterval = DEFAULT_TICK_INTERVAL;
        }
    }
    
    public String getSlideByIncrement(){ return slideByIncrement; }
    public void setSlideByIncrement(String inc){ slideByIncrement = inc; }
   
    /**
     * Custom bar image and the File naming its registered resource; setBarImage clears
     * barImageFile whenever barImage ends up null.
     */
    private Image barImage = null;
    private File barImageFile;
    public File getBarImage(){ return barImageFile; }
    /**
     * Registers the file with the view's ResourceDirector and loads the image from the returned
     * resource path; the view must be a ResourceDependentView or the cast throws. If addResource
     * returns null, the earlier image and file are kept. The final check clears the file whenever
     * no image ended up loaded, so getBarImageName then reports an empty string.
     */
    public void setBarImage(File image, View view)
    {
        if(image != null)
        {
            ResourceDirector director =((ResourceDependentView) view).getResourceDirector();
            String barImageResource = director.addResource(image.getPath(),image.getName(),false); 
            if(barImageResource != null)
            {
                barImageFile = new File(barImageResource); 
                barImage = director.getImageResource(barImageResource);
            }
        }
        else
        {
            barImage = null;
        }
        
        if(barImage == null)
        {
            barImageFile = null;
        }
    }
    /**
     * An empty result means no custom bar image, and setBarImageName and searchImage both treat it
     * that way.
     */
    public String getBarImageName()
    {
        if(barImageFile!=null)
            return getBarImage().getPath();
        
        return "";
    }
    /**
     * A null or empty name clears the custom image, so rendering falls back to defaultBarImage.
     */
    public void setBarImageName(String imageName, View view) 
    {
        if(imageName != null && imageName.length() > 0)
        {   
            setBarImage(new File(imageName), view);
        }
        else 
        {
            setBarImage(null, view);    
        }
    }
    
    private Image slideControlImage = null;
    private File slideControlImageFile;
    public File getSlideControlImage(){ return slideControlImageFile; }
    /**
     * Same steps as setBarImage (register, load, clear the file if nothing loaded), applied to the
     * slide control image.
     */
    public void setSlideControlImage(File image, View view) 
    {
        if(image != null)
        {
            ResourceDirector director =((ResourceDependentView) view).getResourceDirector();
            
            String slideControlImageResource = director.addResource(image.getPath(),image.getName(),false); 
            if(slideControlImageResource != null)
            {
                slideControlImageFile = new File(slideControlImageResource); 
                slideControlImage = director.getImageResource(slideControlImageResource);
            }
        }
        else
        {
            slideControlImage = null;
        }
        
        if(slideControlImage == null)
        {
            slideControlImageFile = null;
        }
    }
    
    public String getSlideControlImageName()
    {
        if(slideControlImageFile!=null)
            return getSlideControlImage().getPath();
        
        return "";
    }
    /**
     * A null or empty name clears the custom slide image and restores the default.
     */
    public void setSlideControlImageName(String imageName, View view) 
    {
        if(imageName != null && imageName.length() > 0)
        {   
            setSlideControlImage(new File(imageName), view);
        }
        else 
        {
            setSlideControlImage(null, view);    
        }
    }

    
    private Image tickImage = null;
    private File tickImageFile;
    public File getTickImage(){ return tickImageFile; }
    /**
     * Same steps as setBarImage, applied to the tick image that is repeated along the bar.
     */
    public void setTickImage(File image ,View view) 
    {
        if(image != null)
        {
            ResourceDirector director =((ResourceDependentView) view).getResourceDirector();
            
            String tickImageResource = director.addResource(image.getPath(),image.getName(),false); 
            if(tickImageResource != null)
            {
                tickImageFile = new File(tickImageResource); 
                tickImage = director.getImageResource(tickImageResource);
            }
        }
        else
        {
            tickImage = null;
        }
        
        if(tickImage == null)
        {
            tickImageFile = null;
        }
    }
    
    public String getTickImageName()
    {
        if(tickImageFile!=null)
            return getTickImage().getPath();
        
        return "";
    }
    /**
     * A null or empty name clears the custom tick image and restores the default.
     */
    public void setTickImageName(String imageName, View view) 
    {
        if(imageName != null && imageName.length() > 0)
        {   
            setTickImage(new File(imageName), view);
        }
        else 
        {
            setTickImage(null, view);    
        }
    }
    
    private Image minimumEndImage = null;
    private File minimumEndImageFile;
    public File getMinimumEndImage(){ return minimumEndImageFile; }
    /**
     * Same steps as setBarImage for the minimum end image, which has no default; while it is null,
     * no end is drawn and it adds no size.
     */
    public void setMinimumEndImage(File image, View view) 
    {
        if(image != null)
        {
            ResourceDirector director =((ResourceDependentView) view).getResourceDirector();
            
            String minimumEndImageResource = director.addResource(image.getPath(),image.getName(),false); 
            if(minimumEndImageResource != null)
            {
                minimumEndImageFile = new File(minimumEndImageResource); 
                minimumEndImage = director.getImageResource(minimumEndImageResource);
            }
        }
        else
        {
            minimumEndImage = null;
        }
        
        if(minimumEndImage == null)
        {
            minimumEndImageFile = null;
        }
    }
    
    public String getMinimumEndImageName()
    {
        if(minimumEndImageFile!=null)
            return getMinimumEndImage().getPath();
        
        return "";
    }
    
    public void setMinimumEndImageName(String imageName, View view) 
    {
        if(imageName != null && imageName.length() > 0)
        {   
            setMinimumEndImage(new File(imageName), view);
        }
        else 
        {
            setMinimumEndImage(null, view);    
        }
    }
    
    private Image maximumEndImage = null;
    private File maximumEndImageFile;
    public File getMaximumEndImage(){ return maximumEndImageFile; }
    /**
     * Same steps as setBarImage for the maximum end image, which likewise has no default and is
     * simply omitted when null.
     */
    public void setMaximumEndImage(File image, View view) 
    {
        if(image != null)
        {
            ResourceDirector director =((ResourceDependentView) view).getResourceDirector();
            String maximumEndImageResource = director.addResource(image.getPath(),image.getName(),false); 
            if(maximumEndImageResource != null)
            {
                maximumEndImageFile = new File(maximumEndImageResource); 
                maximumEndImage = director.getImageResource(maximumEndImageResource);
            }
        }
        else
        {
            maximumEndImage = null;
        }
        
        if(maximumEndImage == null)
        {
            maximumEndImageFile = null;
        }
    }
    
    public String getMaximumEndImageName()
    {
        if(maximumEndImageFile!=null)
            return getMaximumEndImage().getPath();
        
        return "";
    }
    
    public void setMaximumEndImageName(String imageName, View view) 
    {
        if(imageName != null && imageName.length() > 0)
        {   
            setMaximumEndImage(new File(imageName), view);
        }
        else 
        {
            setMaximumEndImage(null, view);    
        }
    }
    
    @Override
    public String getName()
    {
        return "slider";
    }

    @Override
    public ImageIcon getIconForPalette()
    {
        return VbImage.SLIDER.getIcon();
    }

    /**
     * displayValue looks up this key to title each search hit.
     */
    @Override
    public String getTitleResourceKey()
    {
        return "hardcoded.components.slider";
    }
    
    /**
     * One Traits instance is shared by every slider and returned from getTraits.
     */
    private static final Traits allowableTraits = new Traits(273);
    
    /**
     * Field initializers have already run at this point, so the default images are the horizontal
     * set when initializeDefaults sizes the boundary.
     */
    public SliderControl()
    {
        version = new VersionHelper(CURRENT_VERSION,MINIMUM_VERSION_REQUIRED);
        initializeDefaults();
    }
    
    private void initializeDefaults()
    {
        expression="";
        property = "present_value";
        editable = true;
        verticalOrientation = false;
        minimumRangeValue = "";
        maximumRangeValue = "";
        tickIntervalValue= "";
        slideByIncrement = "";
        // The starting boundary is the horizontal bar's width by the horizontal slide control's
        // height; the first renderPreview replaces it with the composed size.
        boundary.width = VbImage.SLIDER_BAR_HORIZONTAL.getImage().getWidth();
        boundary.height = VbImage.SLIDER_SLIDE_CONTROL_HORIZONTAL.getImage().getHeight();
    }
    
    @Override
    public void renderPreview(View view) 
    {

        // Releases resources held by the old preview before a new BufferedImage replaces it.
        if(previewImage != null) 
        {
            previewImage.flush();
        }

        if (verticalOrientation) 
        {
            renderVerticalSliderPreview();
        }
        else 
        {
            renderHorizontalSliderPreview();
        }

        // The boundary follows the rendered image, so a change of image or orientation resizes the
        // control at the next render.
        boundary.setSize(previewImage.getWidth(null), previewImage.getHeight(null));
    }

    /**
     * Stacks the maximum end, the bar and the minimum end from top to bottom. The canvas is as
     * wide as the widest part and as tall as the bar plus both ends. Every part is centered on the
     * width, and the ticks and slide control are drawn over the bar region.
     */
    private void renderVerticalSliderPreview() 
    {
        int width = getMaximumWidth();
        int bufferHeight = getAdditiveHeight();
        previewImage = new BufferedImage(width, bufferHeight, BufferedImage.TYPE_INT_RGB);

        Graphics graphics = previewImage.getGraphics();

        int x = 0;
        int y = 0;

        // Once both end heights are subtracted below, height equals the bar image's own height, so
        // ticks and slide are placed within exactly the bar.
        int height = bufferHeight;

        //Paint the top end.
        if(maximumEndImage != null) 
        {

            int maximumEndImageHeight = maximumEndImage.getHeight(null);

            //Center on the width.
            x = (width/2) - (maximumEndImage.getWidth(null)/2);
            //Paint on top, y is always zero here.
            graphics.drawImage(maximumEndImage, x,y, null);

            //Decrement the height and increment the y as we just drew the top.
            y = (maximumEndImageHeight);
            height -= maximumEndImageHeight;
        }

        //Set the maximum height for the bar image.
        if(minimumEndImage != null) 
        {
            int minimumEndImageHeight = minimumEndImage.getHeight(null);
            //Decrement the height now as we need to leave room for the bottom end image.
            height -= minimumEndImageHeight;
        }

        //Paint the bar image.
        Image bar = defaultBarImage;
        if(barImage != null) 
        {
            bar = barImage;
        }
        //Center on the width.
        x = (width/2) - (bar.getWidth(null)/2);
        //Paint at the y, regardless if we painted an image above or not.
        graphics.drawImage(bar, x,y, null);


        // The tick count is the range span divided by the interval, rounded; Math.abs lets a
        // reversed range count the same. For a range of 0 to 100 with interval 30, 100/30 = 3.33
        // rounds to 3, and with interval 0 the default 10 gives 10. A zero span is raised to 1
        // below, so the spacing division never divides by zero.
        int numberOfTicksToDraw = Math.round(Math.abs(maximumRange - minimumRange)/DEFAULT_TICK_INTERVAL);
        if(tickInterval > 0) 
        {
            numberOfTicksToDraw = Math.round(Math.abs(maximumRange - minimumRange)/tickInterval);
        }

        if(numberOfTicksToDraw < 1) 
        {
            numberOfTicksToDraw = 1;
        }

        //Paint the ticks.
        Image tick = defaultTickImage;
        // The loop runs from 0 to the count inclusive, so count + 1 ticks are drawn, starting one
        // pixel above the bar's bottom and stepping up by height / count. Integer division can
        // leave a gap at the top: on a 205-pixel bar with 10 ticks the spacing is 20, so the last
        // tick lands 200 pixels up rather than 205.
        if(tickImage != null) 
        {
            tick = tickImage;
        }
        //Center on the width.
        x = (width/2) - (tick.getWidth(null)/2);
        //Increment the y by the height reducing for the end images, so the ticks draw below the bar image.
        y = (y + height);
        //Space the ticks out from the bottom up based on the available height divided by the number to paint.
        int tickSpacing = (height / numberOfTicksToDraw);
        // Always draw at least two "ticks"
        for(int i = 0; i <= numberOfTicksToDraw; i++) 
        {
            //Now draw the tick above the bar at the appropriate spacing.
            graphics.drawImage(tick, x, (y - (tickSpacing * i)) - 1, null);
        }

        //Paint the slide control
        {
            //Reset the y
            y = (y - height);
            // y returns to the top of the bar region, and the slide image's top edge is placed at
            // the bar's vertical midpoint; unlike the horizontal layout, it is not shifted up by
            // half its own height.
            Image slide = defaultSlideControlImage;
            if(slideControlImage != null) 
            {
                slide = slideControlImage;
            }
            //Center on the width.
            x = (width/2) - (slide.getWidth(null)/2);
            graphics.drawImage(slide, x, (y + (height/2)), null);
        }

        //Paint the bottom end.
        if(minimumEndImage != null) 
        {
            //Center on the width.
            x = (width/2) - (minimumEndImage.getWidth(null)/2);
            // Drawn last, flush with the canvas bottom, which is also where the bar region ends
            // because the canvas height was summed from the same parts.
            graphics.drawImage(minimumEndImage, x, (bufferHeight - minimumEndImage.getHeight(null)), null);
        }

        graphics.dispose();
    }

    /**
     * Same layout turned onto the x axis: minimum end on the left, bar in the middle, maximum end
     * on the right. The canvas is as wide as those three summed and as tall as the tallest part,
     * and every part is centered on the height.
     */
    private void renderHorizontalSliderPreview() 
    {

        //Determine the buffer image size (bar image width + end widths)
        int bufferWidth = getAdditiveWidth();
        int height = getMaximumHeight();

        previewImage = new BufferedImage(bufferWidth, height, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = previewImage.getGraphics();

        int x = 0;
        int y = 0;
        // Reduced by both end widths below, leaving the bar image's own width, which bounds where
        // the ticks and slide go.
        int width = bufferWidth;

        //Do the min image.
        if(minimumEndImage != null) 
        {
            int minimumEndImageWidth = minimumEndImage.getWidth(null);
            //Center on the height
            y = ((height/2) - (minimumEndImage.getHeight(null)/2));
            graphics.drawImage(minimumEndImage, x, y, null);
            x = minimumEndImageWidth;
            //Decrement the width and increment the x as we just drew the left end.
            width -= minimumEndImageWidth;
        }
        //Set our effective width for the bar.
        if(maximumEndImage != null) 
        {
            int maximumEndImageWidth = maximumEndImage.getWidth(null);
            //Decrement the width to leave room for the right end image.
            width -= maximumEndImageWidth;
        }

        //Paint the bar image.
        Image bar = defaultBarImage;
        if(barImage != null) 
        {
            bar = barImage;
        }
        //Center on the height
        y = ((height/2) - (bar.getHeight(null)/2));
        graphics.drawImage(bar, x, y, null);


        // Same count rules as the vertical layout. For a range of 10 to 25 with interval 4, 15/4 =
        // 3.75 rounds to 4, so five ticks are drawn, width / 4 apart.
        int numberOfTicksToDraw = Math.round(Math.abs(maximumRange - minimumRange)/DEFAULT_TICK_INTERVAL);
        if(tickInterval > 0) 
        {
            numberOfTicksToDraw = Math.round(Math.abs(maximumRange - minimumRange)/tickInterval);
        }

        if(numberOfTicksToDraw < 1) 
        {
            numberOfTicksToDraw = 1;
        }

        //Paint the ticks.
        Image tick = defaultTickImage;
        // Ticks start at the bar's left edge x and step right; the last lands at x + spacing ×
        // count, which reaches the bar's right edge only when the width divides evenly.
        if(tickImage != null) 
        {
            tick = tickImage;
        }
        //Center on the height.
        y = ((height/2) - (tick.getHeight(null)/2));

        //Space the ticks out based on the available width divided by the number to paint (we'll start at the left always though regardless to keep things simple).
        int tickSpacing = (width / numberOfTicksToDraw);

        // Always draw at least two "ticks"
        for(int i = 0; i <= numberOfTicksToDraw; i++) 
        {
            //Now draw the tick above the bar at the appropriate spacing.
            graphics.drawImage(tick, x + (tickSpacing * i), y, null);
        }

        //Paint the slide control
        {
            // Centered both ways within the bar region: x plus half the bar width, minus half the
            // slide's width.
            Image slide = defaultSlideControlImage;
            if(slideControlImage != null) 
            {
                slide = slideControlImage;
            }
            //Center on the height.
            y = ((height/2) - (slide.getHeight(null)/2));

            //Center on the width of the available space after the min end
            graphics.drawImage(slide, x+(width/2) - (slide.getWidth(null)/2), y, null);
        }

        //Do the max image.
        if(maximumEndImage != null) 
        {

            //Center on the height.
            y = ((height/2) - (maximumEndImage.getHeight(null)/2));
            //Draw at the bufferWidth along the x from the right to the left by the image width.
            graphics.drawImage(maximumEndImage, bufferWidth - maximumEndImage.getWidth(null), y, null);
        }

        graphics.dispose();

    }

    /**
     * Returns the widest part's width. The bar, slide and tick count in custom or default form,
     * the ends only when set. For a 12-wide bar, 30-wide slide and 40-wide end the result is 40,
     * which lets every centered part in a vertical preview fit.
     */
    private int getMaximumWidth() 
    {
        int width = 0;
        int testWidth = 0;

        if(barImage == null) 
        {
            testWidth = defaultBarImage.getWidth(null);
        }
        else 
        {
            testWidth = barImage.getWidth(null);
        }

        if(testWidth > width) 
        {
            width = testWidth;
        }

        testWidth = 0;
        if(slideControlImage == null) 
        {
            testWidth = defaultSlideControlImage.getWidth(null);
        }
        else 
        {
            testWidth = slideControlImage.getWidth(null);
        }

        if(testWidth > width) 
        {
            width = testWidth;
        }

        testWidth = 0;
        if(tickImage == null) 
        {
            testWidth = defaultTickImage.getWidth(null);
        }
        else 
        {
            testWidth = tickImage.getWidth(null);
        }

        if(testWidth > width) 
        {
            width = testWidth;
        }

        testWidth = 0;
        if(maximumEndImage != null) 
        {
            testWidth = maximumEndImage.getWidth(null);
            if(testWidth > width) 
            {
                width = testWidth;
            }
        }

        testWidth = 0;
        if(minimumEndImage != null) 
        {
            testWidth = minimumEndImage.getWidth(null);
            if(testWidth > width) 
            {
                width = testWidth;
            }
        }

        return width;
    }

    /**
     * Adds only the bar and end widths, because the tick and slide images are drawn over the bar
     * and add no width. A 200-wide bar with two 15-wide ends gives 230.
     */
    private int getAdditiveWidth() 
    {

        int width = 0;

        if(barImage == null) 
        {
            width += defaultBarImage.getWidth(null);
        }
        else 
        {
            width += barImage.getWidth(null);
        }

        if(maximumEndImage != null) 
        {
            width += maximumEndImage.getWidth(null);
        }

        if(minimumEndImage != null) 
        {
            width += minimumEndImage.getWidth(null);
        }

        return width;
    }

    /**
     * Height counterpart of getMaximumWidth, used as the canvas height of horizontal previews.
     */
    private int getMaximumHeight() 
    {

        int height = 0;
        int testHeight = 0;

        if(barImage == null) 
        {
            testHeight = defaultBarImage.getHeight(null);
        }
        else 
        {
            testHeight = barImage.getHeight(null);
        }

        if(testHeight > height) 
        {
            height = testHeight;
        }

        testHeight = 0;
        if(slideControlImage == null) 
        {
            testHeight = defaultSlideControlImage.getHeight(null);
        }
        else 
        {
            testHeight = slideControlImage.getHeight(null);
        }

        if(testHeight > height) 
        {
            height = testHeight;
        }

        testHeight = 0;
        if(tickImage == null) 
        {
            testHeight = defaultTickImage.getHeight(null);
        }
        else 
        {
            testHeight = tickImage.getHeight(null);
        }

        if(testHeight > height) 
        {
            height = testHeight;
        }

        testHeight = 0;

        if(maximumEndImage != null) 
        {
            testHeight = maximumEndImage.getHeight(null);
            if(testHeight > height) 
            {
                height = testHeight;
            }
        }
        testHeight = 0;
        if(minimumEndImage != null) 
        {
            testHeight = minimumEndImage.getHeight(null);
            if(testHeight > height) 
            {
                height = testHeight;
            }
        }

        return height;
    }

    /**
     * Height counterpart of getAdditiveWidth, used as the canvas height of vertical previews.
     */
    private int getAdditiveHeight() 
    {

        int height = 0;

        if(barImage == null) 
        {
            height += defaultBarImage.getHeight(null);
        }
        else 
        {
            height += barImage.getHeight(null);
        }

        if(maximumEndImage != null) 
        {
            height += maximumEndImage.getHeight(null);
        }

        if(minimumEndImage != null) 
        {
            height += minimumEndImage.getHeight(null);
        }

        return height;
    }

    /**
     * Checks the microblock path and the property as plain text, then each of the five images by
     * file name through searchImage. The local expression hides the field of that name, so the
     * path searched comes from getMicroblockPath. Text hits are always reported as enabled.
     */
    @Override
    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction callback)
    {

        String expression = getMicroblockPath();
        if(expression != null && SearchUtils.isMatch(expression, forWhat, caseSensitive))
        {
            callback.foundAMatch(new ControlsSearchResult(this, expression,ControlsSearchResult.EXPRESSION_KEY), true);
        }

        String property = getProperty();
        if(property != null && SearchUtils.isMatch(property, forWhat, caseSensitive))
        {
            callback.foundAMatch(new ControlsSearchResult(this, property,ControlsSearchResult.PROPERTY_KEY), true);
        }

        searchImage(view, getBarImageName(), forWhat,
                ControlsSearchResult.SLIDER_BAR_KEY,
                caseSensitive, callback);

        searchImage(view, getSlideControlImageName(), forWhat,
                ControlsSearchResult.SLIDER_CONTROL_KEY,
                caseSensitive, callback);


        searchImage(view, getTickImageName(), forWhat,
                ControlsSearchResult.SLIDER_TICK_KEY,
                caseSensitive, callback);


        searchImage(view, getMinimumEndImageName(), forWhat,
                ControlsSearchResult.SLIDER_MIN_END_KEY,
                caseSensitive, callback);


        searchImage(view, getMaximumEndImageName(), forWhat,
                ControlsSearchResult.SLIDER_MAX_END_KEY,
                caseSensitive, callback);

    }

    /**
     * Maps the stored source path to its embedded resource id. A linked image is matched by its
     * absolute path and reported as enabled and replaceable. An embedded image is matched by the
     * original file name the director recorded and reported as neither. A name of zero length ends
     * the search for that image.
     */
    private void searchImage(View view, String source, String forWhat, String key, 
            boolean caseSensitive, SearchInteraction callback)
    {

        boolean isEnabled = false;
        ResourceDirector resourceDirector =((ResourceDependentView) view).getResourceDirector();
        String resourceId = resourceDirector.getEmbeddedResourcePath(source);
        //search image.
        boolean isEmbedded = resourceDirector.isResourceCurrentlyEmbedded(resourceId);
        String originalFileName;
        if(!isEmbedded)
        {
            originalFileName = CJVSerializer.convertLinkedCJVPathToAbsolutePath(source);
            isEnabled = true;
        }
        else
        {
            originalFileName = ((ResourceDependentView)view).getResourceDirector().getOriginalFileName(resourceId);
        }
        if(originalFileName.length() == 0)
        {
            return;
        }
        if(SearchUtils.isMatch(originalFileName, forWhat, caseSensitive))
        {
            callback.foundAMatch(new ControlsSearchResult(this, source, originalFileName,key,!isEmbedded), isEnabled);
        }
    }

    /**
     * A single search hit on this slider. The key serves both as the label text that displayValue
     * looks up and as the selector that decides which setter replace calls.
     */
    private class ControlsSearchResult implements SearchResult
    {

        public static final String EXPRESSION_KEY = "editor.microblock";
        public static final String PROPERTY_KEY = "editor.property";
        public static final String SLIDER_BAR_KEY = "editor.slider-bar";
        public static final String SLIDER_CONTROL_KEY = "editor.slider-control";
        public static final String SLIDER_TICK_KEY = "editor.slider-tick";
        public static final String SLIDER_MIN_END_KEY = "editor.slider-minimum-end";
        public static final String SLIDER_MAX_END_KEY = "editor.slider-maximum-end";

        private SliderControl control;
        private String value;
        private String displayValue = null;
        private String key;
        private boolean canBeReplaced = true;

        /**
         * Used for image hits: value is the stored source path, displayValue is the file name
         * shown, and canBeReplace is false for embedded resources.
         */
        public ControlsSearchResult(SliderControl control, String value, String displayValue, String key, boolean canBeReplace)
        {
            this.control = control;
            this.value = value;
            this.displayValue = displayValue;
            this.key = key;
            this.canBeReplaced = canBeReplace;
        }

        /**
         * Used for path and property hits; displayValue stays null so the value itself is shown,
         * and canBeReplaced keeps its true default.
         */
        public ControlsSearchResult(SliderControl control, String value, String key)
        {
            this.value = value;
            this.control = control;
            this.key = key;
        }

        @Override
        public List getControls()
        {
            // Always a one-element list holding the owning slider.
            return Arrays.asList(new Control[]{control});
        }

        @Override
        public String displayValue(LanguageInfo lookup)
        {

            // For a property hit on present_value, this builds the looked-up slider title, then (
            // 'the looked-up key text' ) = present_value.
            String showValue = (displayValue != null) ? displayValue : value;
            return lookup.getText(control.getTitleResourceKey()) + " ( '" + lookup.getText(key) + "' ) = " + showValue;
        }

        @Override
        public boolean replace(View view, String replaceWhat, String replaceWith, boolean caseSensitive)
        {
            // Embedded image hits refuse replacement and return false without changing the
            // control.
            if(!canBeReplaced)
            {
                return false;
            }

            // Replacement is applied to value, the stored source path, not to the file name shown
            // in displayValue.
            String newValue =  SearchUtils.replace(value, replaceWhat, replaceWith, caseSensitive);

            // Each key sends the new text to its own setter, and the image setters register the
            // file again through the view. Only a key outside these seven returns false.
            if(key.equals(EXPRESSION_KEY))
            {
                control.setMicroblockPath(newValue);
                return  true;
            }
            if(key.equals(PROPERTY_KEY))
            {
                control.setProperty(newValue);
                return  true;
            }
            if(key.equals(SLIDER_BAR_KEY))
            {
                control.setBarImageName(newValue,view);
                return  true;
            }
            if(key.equals(SLIDER_CONTROL_KEY))
            {
                control.setSlideControlImageName(newValue,view);
                return  true;
            }
            if(key.equals(SLIDER_TICK_KEY))
            {
                control.setTickImageName(newValue,view);
                return  true;
            }
            if(key.equals(SLIDER_MIN_END_KEY))
            {
                control.setMinimumEndImageName(newValue,view);
                return  true;
            }
            if(key.equals(SLIDER_MAX_END_KEY))
            {
                control.setMaximumEndImageName(newValue,view);
                return  true;
            }
            return false;
        }
    }

    /**
     * Every slider returns the same shared Traits instance.
     */
    @Override
    public Traits getTraits()
    {
        return allowableTraits;
    }
}
