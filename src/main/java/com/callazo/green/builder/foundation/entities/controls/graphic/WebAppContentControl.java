/*
 * Defines a resizable web app content control that stores a content name and path, a location
 * choice with an alternate location, and an ordered list of name/value parameters. renderPreview
 * paints the preview by hand: it fills an image the size of the boundary with a fixed colour, and
 * paintLabel centres the localized control name on it, with the content name on a second line when
 * one is set. The localized name is a static field that only initResources fills, so initResources
 * must run before a preview is painted. getParameters returns a deep copy while setParameters
 * keeps the given object, and search reports nothing.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Definition of the WebApp Content Control
 *
 */
public class WebAppContentControl extends ControlAbstract implements Sizable
{
    public WebAppContentControl()
    {
        // Sets the versions, then gives the boundary its default size of 200 by 200.
        version = new VersionHelper( CURRENT_VERSION, MINIMUM_VERSION_REQUIRED );
        initialize();
    }

    private void initialize()
    {
        boundary.setSize(new Dimension(DEFAULT_SIZE,DEFAULT_SIZE));
    }

    private static String CURRENT_VERSION = "16.0";
    private static String MINIMUM_VERSION_REQUIRED = "16.0";
    public static final int DEFAULT_SIZE = 200;


    /**
     * Fixed fill colour used for every preview of this control.
     */
    private Color backgroundColor =new Color(0x6D,0xF7,0xE4) ;

    private static final String ControlNameResourceKey = "webapp-control";

    /**
     * Static, so all instances share one localized name, and each initResources call replaces it.
     */
    private static String  ControlName;

    /**
     * Returns a fixed identifier that differs from the title resource key.
     */
    public String getName()
    {
        return "addon-include";
    }

    public ImageIcon getIconForPalette()
    {
        return VbImage.WEBAPP_CONTENT.getIcon();
    }

    public String getTitleResourceKey()
    {
        return ControlNameResourceKey;
    }

    /**
     * Looks up ControlNameResourceKey in the given language and stores the text for paintLabel.
     */
    public static void initResources(LanguageInfo languageInfo )
    {
        ControlName = languageInfo.getText(ControlNameResourceKey);
    }


    private String webAppContentName  = "";
    public String getWebAppContentName(){return webAppContentName;};
    public void setWebAppContentName(String name)
    {
        webAppContentName = name;
    }

    private String contentPath  = "";
    public  String getContentPath(){return contentPath;}
    public  void setContentPath(String contentPath)
    {
        this.contentPath = contentPath;
    }

    public enum WebAppLocation
    {
        Attached,
        Alternate;

        /**
         * An instance method, so it is called on a constant, but that constant does not affect the
         * result. Matching is exact and case-sensitive: "Alternate" returns Alternate, while
         * "alternate", an unknown name or null falls back to Attached.
         */
        public WebAppLocation getWebAppLocation(String webAppLocationName)
        {
            WebAppLocation[] webAppLocations = WebAppLocation.values();
            for (WebAppLocation webAppLocation : webAppLocations)
            {
                if (webAppLocation.name().equals(webAppLocationName))
                {
                    return webAppLocation;
                }
            }
            return Attached;
        }
    }

    private WebAppLocation webAppLocation  = WebAppLocation.Attached;

    public WebAppLocation getWebAppLocation(){return webAppLocation;}
    public void setWebAppLocation(WebAppLocation webAppLocation)
    {
        this.webAppLocation=webAppLocation;
    }

    private String alternateLocation  = "";
    public  String getAlternateLocation(){return alternateLocation;}
    public  void setAlternateLocation(String  alternateLocation)
    {
        this.alternateLocation = alternateLocation;
    }

    private Parameters parameters = new Parameters();
    /**
     * Returns a deep copy so callers can edit the pairs without changing this control;
     * setParameters, by contrast, keeps the caller's own object.
     */
    public  Parameters getParameters(){return parameters.copy();}
    public  void setParameters(Parameters parameters)
    {
        this.parameters = parameters;
    }


    @Override
    public void setBounds( Rectangle bounds )
    {
        // Copies the argument into the existing boundary rectangle rather than storing it.
        boundary.setBounds( bounds );
    }

    /**
     * Must override ControlAbstract's method. Let Controls changes Size.
     */
    @Override
    public void setCustomBounds( Rectangle newSize )
    {
        setBounds( newSize );
    }

    public boolean isSizable()
    {
        return true;
    }

    public Type getSizableType()
    {
        return Sizable.Type.All;
    }


    /**
     * One static Traits instance shared by all web app content controls.
     */
    private static final Traits allowableTraits = new Traits( Traits.IMAGE_ASSOCIATION_TRAIT_ID );

    public void renderPreview( View view )
    {
        // Releases the previous image's resources before it is replaced.
        if ( previewImage != null )
        {
            previewImage.flush();
        }

        // Sized to the boundary; a zero or negative width or height makes the BufferedImage
        // constructor throw IllegalArgumentException.
        previewImage = new BufferedImage( boundary.width, boundary.height, BufferedImage.TYPE_INT_ARGB );

        Graphics2D graphics = (Graphics2D) previewImage.getGraphics();
        graphics.setColor( backgroundColor );
        graphics.fillRect( 0, 0, boundary.width, boundary.height);

        

        // Drawn after the fill so the text lies on top; dispose then frees the graphics context.
        paintLabel(graphics);
        graphics.dispose();   
    }

    private void paintLabel(Graphics2D graphics)
    {
        graphics.setColor( Color.BLACK );
        FontMetrics fontMetrics = graphics.getFontMetrics();
        Dimension  labelDimensions;

        // A null or empty content name both count as no name, which gives a one-line label.
        boolean hasWebAppContentName = webAppContentName != null && webAppContentName.isEmpty() == false;
        Dimension controlNameDimensions = fontMetrics.getStringBounds( ControlName, graphics ).getBounds().getSize();

        labelDimensions = controlNameDimensions;
        Dimension webAooContentNameDimensions = controlNameDimensions;


        if (hasWebAppContentName)
        {

            webAooContentNameDimensions = fontMetrics.getStringBounds( webAppContentName, graphics ).getBounds().getSize();
            int width  = labelDimensions.width>webAooContentNameDimensions.width?labelDimensions.width:webAooContentNameDimensions.width;
            int height = labelDimensions.height+webAooContentNameDimensions.height;
            labelDimensions = new Dimension(width,height);
        }

        LineMetrics controlNameLineMetrics =  fontMetrics.getLineMetrics( ControlName, graphics );

        // Centres the control name horizontally by its own width.
        int x = new Double( (getWidth() - controlNameDimensions.getWidth()) / 2.0 ).intValue();
        // The top of the label block is half the spare height, and leading plus ascent move from
        // that top down to the text baseline. For a control 200 high and a block 32 high, the top
        // is at 84 and the baseline lies below it.
        int y = new Double( (getHeight() - labelDimensions.getHeight()) / 2.0 + controlNameLineMetrics.getLeading() + controlNameLineMetrics.getAscent() ).intValue();

        graphics.drawString( ControlName, x,y );

        if (hasWebAppContentName)
        {
            x = new Double( (getWidth() - webAooContentNameDimensions.getWidth()) / 2.0).intValue();
            // The second baseline lies one control-name height below the first and reuses the
            // control name's leading and ascent; x centres the content name by its own width.
            y = new Double( (getHeight() - labelDimensions.getHeight()) / 2.0 + controlNameDimensions.getHeight()+ controlNameLineMetrics.getLeading() + controlNameLineMetrics.getAscent() ).intValue();

            graphics.drawString( webAppContentName, x, y );
        }
    }

    /**
     * Searches no properties, so this control never reports a match.
     */
    public void search( View view, String forWhat, boolean caseSensitive, SearchInteraction interaction )
    {
    }

    /**
     * Can be overwritten if control
     * don't support Traits, will return null. Otherwise return an Traits instance.
     *
     * @return Traits data
     */
    public Traits getTraits()
    {
        return allowableTraits;
    }


    /**
     * Ordered list of name/value pairs; the order matters to isEqual and to access by index.
     */
    public static class Parameters
    {


        public static class  NameValuePair
        {
            private  String name;
            private  String value;


            public NameValuePair(String name, String value)
            {
                this.name = name;
                this.value = value;
            }

            public NameValuePair()
            {
                this("", "");
            }

            public String getName()
            {
                return name;
            }

            public void setName(String name)
            {
                this.name = name;
            }

            public String getValue()
            {
                return value;
            }

            public void setValue(String value)
            {
                this.value = value;
            }

            /**
             * Compares name and value with equals, so both must be non-null on this side.
             */
            private boolean isEqual(NameValuePair nameValuePair )
            {
               return this.getName().equals(nameValuePair.getName())&&this.getValue().equals(nameValuePair.getValue());

            }
        }


        /**
         * Copies each pair into a new list, so the result shares no NameValuePair objects with
         * this one; the immutable strings are shared.
         */
        public Parameters copy()
        {
            Parameters newParameters = new Parameters();
            for (NameValuePair nameValuePair : nameValuePairList)
            {
                newParameters.nameValuePairList.add(new NameValuePair(nameValuePair.getName(),nameValuePair.getValue()));
            }
            return newParameters;
        }

        /**
         * Equal only when the counts match and the pairs match position by position, so the same
         * pairs in a different order are not equal.
         */
        public boolean isEqual(Parameters parameters)
        {
            if(getParametersCount()==parameters.getParametersCount())
            {
                for(int index = 0; index<getParametersCount();index++)
                {
                    NameValuePair myNameValuePair =getNameValuePair(index);
                    NameValuePair theirNameValuePair = parameters.getNameValuePair(index);
                    if(!myNameValuePair.isEqual(theirNameValuePair))
                    {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }

        public NameValuePair getNameValuePair (int index)
        {
            // An index at or past the count returns null; a negative index goes to List.get, which
            // throws IndexOutOfBoundsException.
            if(index<getParametersCount())
            {
                return nameValuePairList.get(index);
            }
            return null;
        }

        private List<NameValuePair> nameValuePairList = new ArrayList<>();
        /**
         * Returns the live list, so edits made through it change these parameters directly.
         */
        public List<NameValuePair> getNameValuePairs()
        {
            return nameValuePairList;
        }
        public int getParametersCount()
        {
            return nameValuePairList.size();
        }

        /**
         * Keeps the given list itself, so later changes to that list show up here.
         */
        public void setNameValuePairs(List<NameValuePair> nameValuePairs)
        {
            nameValuePairList = nameValuePairs;
        }

        public void add(NameValuePair nameValuePair)
        {
            nameValuePairList.add(nameValuePair);
        }

        /**
         * Follows the List.add index rules: an index equal to the count appends, and later pairs
         * shift up by one.
         */
        public void insert(int index,NameValuePair nameValuePair)
        {
            nameValuePairList.add(index,nameValuePair);
        }

        public void remove(int index)
        {
            nameValuePairList.remove(index);
        }
    }
}
