/*
 * Models a BACview time field whose text comes from a BacviewTimeFormat, looked up in the format
 * map by its string key. The no-argument constructor uses the key HH:MM:SS AM. Both the preview
 * and the textual value are the format's toString, and the preview is cut short while an error
 * length is set. Rendering delegates to BacviewView and sizes the boundary to the drawn image. The
 * error state is an int where -1 means none.
 */
package com.callazo.green.builder.foundation.entities.controls.bacview;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.entities.controls.DefaultStyleable;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.serialization.controls.bacview.compiler.BacviewTimeFormat;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;

import java.awt.Rectangle;

import javax.swing.ImageIcon;

public class BacviewTimeControl extends ControlAbstract implements TextBasedControl, DefaultStyleable, BacviewControl
{

    private static String CURRENT_VERSION = "2.5.009";
    private static String MINIMUM_VERSION_REQUIRED = "2.5";


    /**
     * Null if the constructor's key is not in the format map; getPreviewText and getTextualValue
     * then throw NullPointerException.
     */
    private BacviewTimeFormat timeFormat;

    public BacviewTimeFormat getBacviewTimeFormat()
    {
        return timeFormat;
    }

    public void setBacviewTimeFormat(BacviewTimeFormat timeFormat)
    {
        this.timeFormat = timeFormat;
    }

    public String getPreviewText()
    {
        // For an 11-character format text and a limit of 5, only the first five characters remain;
        // text shorter than the limit is returned whole.
        String finalPreviewText = getBacviewTimeFormat().toString();
        if ( this.inError() )
        {
            if ( finalPreviewText.length() >= this.inErrorPreviewLength ) 
                finalPreviewText = finalPreviewText.substring(0, this.inErrorPreviewLength);
        }
        return finalPreviewText;
    }

    public String getTextualValue()
    {
        return getBacviewTimeFormat().toString();
    }

    @Override
    public String getName()
    {
        return "time";
    }

    @Override
    public ImageIcon getIconForPalette()
    {
        return VbImage.TIME_CONTROL.getIcon();
    }

    @Override
    public String getTitleResourceKey()
    {
        return "controls.time";
    }

    @Override
    public Style getDefaultStyle(final Style baseStyle)
    {
        return baseStyle;
    }

    /*
     * Restrict the traits that can be applied to the control
     */
    private static final Traits allowableTraits = Traits.DEFAULT_EMPTY_TRAITS;

    /*
     * Constructors
     */
    public BacviewTimeControl()
    {
        version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
        initializeDefaults();
    }

    /**
     * Skips initializeDefaults; timeStringFormat must be a key of the format map.
     */
    public BacviewTimeControl(String expression, String timeStringFormat)
    {
        version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
        this.expression = expression;
        this.timeFormat = BacviewTimeFormat.getFormatMap().get(timeStringFormat);
    }

    private void initializeDefaults()
    {
        this.expression = "";
        // Default format key used by the no-argument constructor.
        this.timeFormat = BacviewTimeFormat.getFormatMap().get("HH:MM:SS AM");

    }

    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction)
    {
    }

    @Override
    public Traits getTraits()
    {
        return allowableTraits;
    }

    @Override
    public void renderPreview(View view)
    {
        // The cast requires a BacviewView; any other View raises ClassCastException.
        previewImage = ((BacviewView)view).renderControlPreview(this);
        boundary.width = previewImage.getWidth(null);
        boundary.height = previewImage.getHeight(null);
    }

    @Override
    public BacviewTimeControl copy()
    {
        BacviewTimeControl copy = new BacviewTimeControl();
        copy.expression = expression;
        // The format object is shared between the two controls, not duplicated.
        copy.timeFormat = timeFormat;
        copy.boundary.setSize(boundary.width, boundary.height);
        copy.id = id;
        // Gives the copy an independent Rectangle matching this control's boundary, replacing the
        // one resized just above.
        copy.boundary = new Rectangle(boundary);
        copy.setInError(inErrorPreviewLength);
        return copy;
    }

    /*
     * Always returns false
     */
    public boolean isFocusable(boolean editableOnly)
    {
        return false;
    }

    /**
     * -1 means no error; 0 or more sets both the error flag and the preview cut length.
     */
    private int inErrorPreviewLength = -1;
    public void setInError(int previewLength)
    {
        inErrorPreviewLength = previewLength;
    }

    public boolean inError()
    {
        return inErrorPreviewLength > -1;
    }

    public void resetError()
    {
        setInError(-1);
    }

    public int getInError() {
        return inErrorPreviewLength;
    }
}
