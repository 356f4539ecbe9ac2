package com.callazo.green.common.dluux.utilities;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * This class extends JLabel to provide multiline labelling functionality.
 * This is accomplished by the runtime parse of \n's to html <BR> tags.
 * Text input with embedded \n's is passed to the super as text between <HTML></HTML> tags.
 */

public class MultilineLabel extends JLabel
{
    /**
     *  Default Constructor
     */
    public MultilineLabel() { super(); }

    /**
     *  Constructs a MultilineLabel
     *  @param text The text to display
     */
    public MultilineLabel( String text ) { super( text ); }

    /**
     *  Sets the text of the label in black
     *  @param text The text to display
     */
    public void setText( String text )
    {
        // Every plain setText, including calls made from JLabel's own constructor, goes through
        // the HTML wrapping below.
        setText( text, true );
    }

    /**
     * Sets the text of the label
     * @param text The text to display
     * @param blackText Indicates whether to set the text to black or not
     */
    public void setText( String text, boolean blackText )
    {
        String formattedText = "";
        String beginHTMLTag  = "<HTML>";
        String closeHTMLTag  = "</HTML>";
        String newLine       = "\n";
        // A null text throws here, so the no-argument constructor path that passes null depends on
        // JLabel's handling before this override.
        int    index         = text.indexOf( newLine );
        StringBuffer textBuf = new StringBuffer( text );

        while( index > -1 )
        {
            // Each pass replaces the first remaining "\n" with "<BR>"; for example "a\nb\nc"
            // becomes "a<BR>b<BR>c" after two passes.
            text  = textBuf.replace( index, index + newLine.length(), "<BR>" ).toString();
            index = text.indexOf( newLine );
        }

        // Get the font of the label so that it can be applied to the text
        Font  font = new JLabel().getFont();
        int size   = font.getSize();
        String fontName = font.getFontName();
        String color = "";

        // If black text is desired, include that in the style string
        if( blackText )
        {
            color="; color: black";
        }

        // Add the style information
        String beginStyleTag = "<DIV STYLE=\"font: bold " + size + "pt " + fontName + color + "\">";
        String endStyleTag   = "</DIV>";

        formattedText = beginHTMLTag + beginStyleTag + text + endStyleTag + closeHTMLTag;
        super.setText( formattedText );
    }

}
