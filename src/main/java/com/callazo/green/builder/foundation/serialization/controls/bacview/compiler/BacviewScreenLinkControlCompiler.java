package com.callazo.green.builder.foundation.serialization.controls.bacview.compiler;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.AnchorObject;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.BacviewCompiler;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.InputButtonObject;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.ParseObject;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.ScreenLink;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.ScreenLinkHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Compiles a screen link control into one parse object: an input button when the linked screen is
 * a system screen, otherwise an anchor. The screen data is always the single placeholder byte.
 */
public class BacviewScreenLinkControlCompiler
        implements BacviewControlCompiler
{
    /**
     * Prefix on anchor names, hrefs and labels so a link can be told apart from plain text.
     */
    private static String ARROW = "~";

    public Class getCompilerClass()
    {
        return BacviewScreenLinkControl.class;
    }

    /**
     * The parse object is written with metaDataSize as its base, and its next-object offset is
     * header size plus metaDataSize plus its own size, so it assumes it lands right after the
     * metadata already laid out.
     */
    public CompiledControlData compile(Control control, int metaDataSize, int screenDataSize, ScreenLinkHandler screenLinkHandler)
    {
        //Set up the streams
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(outputStream);


        //Get the control
        BacviewScreenLinkControl screenLinkControl;

        // A wrong control type becomes an unchecked RuntimeException carrying the original cast
        // failure.
        try
        {
            screenLinkControl = (BacviewScreenLinkControl)control;
        }
        catch (ClassCastException exception)
        {
            throw new RuntimeException("A Control Compiler was passed an incompatible control!\n" + exception);
        }

        //If we have a screen linked to compile and we have a system screen we want to write a menu control so the user can navigate to the screen
        if(screenLinkControl.getScreenLinked() != null &&  screenLinkControl.getScreenLinked().isSystemScreen())
        {
            InputButtonObject inputButton = new InputButtonObject();
            inputButton.setName(screenLinkControl.getTextualValue());
            inputButton.setSoftkey(screenLinkControl.getFunctionKey().intValue());
            inputButton.setButtonSubType(screenLinkControl.getScreenLinked().getCompilerScreenType());
            inputButton.setAccessLevel(screenLinkControl.getScreenLinked().getPasswordLevel());

            ParseObject buttonObject = new ParseObject(CompilerConstants.INPUT, screenDataSize, inputButton);

            // Computed before write so the written object already holds the offset of whatever
            // follows it.
            buttonObject.setNextParseObjectOffset(BacviewCompiler.HEADER_DATA_SIZE + metaDataSize + buttonObject.getSize());
            buttonObject.write(output, metaDataSize);

        }
        else
        {
             //Create anchor object for rendering the screen link
            AnchorObject anchor = new AnchorObject();

            // A previous-screen link takes priority even when a linked screen is also set, and
            // gets no fixup entry.
            if(screenLinkControl.isPrevScreenLink())
            {
                anchor.setName("#Prev");
                anchor.setHref("#Prev");
                // -1 marks a relative back link rather than an offset into screen data.
                anchor.setHrefOffset(-1);
            }
            else if(screenLinkControl.getScreenLinked() != null)
            {
                anchor.setName(ARROW + screenLinkControl.getScreenLinked().getName());

                //Set the href equal to the name of the screen linked but with the arrow in front so we know it's a link
                anchor.setHref(ARROW + screenLinkControl.getScreenLinked().getName());
                // The anchor carries the linked screen's password level.
                anchor.setAccess(screenLinkControl.getScreenLinked().getPasswordLevel());

                //The href offset points to screen data that isn't known yet, so it starts at 0
                anchor.setHrefOffset(0);

                //Add this screen link to the screen link handler's list of screen links so that it knows to fix the href
                //offset later, once the final layout is known
                screenLinkHandler.addToScreenLinkFixupList(new ScreenLink(screenLinkControl.getScreenLinked(), metaDataSize + 10 + 12));
            }

            //Set the label to be the text we want to display for our link
            anchor.setLabel(ARROW + screenLinkControl.getLinkText());

            //Softkey
            anchor.setSoftkey(screenLinkControl.getFunctionKey().intValue());

            // With neither a previous link nor a linked screen, the anchor has only a label and
            // softkey and no href.
            ParseObject anchorObject = new ParseObject(CompilerConstants.A, screenDataSize, anchor);

            anchorObject.setNextParseObjectOffset(BacviewCompiler.HEADER_DATA_SIZE + metaDataSize + anchorObject.getSize());
            anchorObject.write(output, metaDataSize);
        }

        // Unlike the time control, screen link data goes in the metadata slot and the screen data
        // is only the placeholder byte.
        return new CompiledControlData(CompilerConstants.PLACEHOLDER, outputStream.toByteArray());
    }
}
