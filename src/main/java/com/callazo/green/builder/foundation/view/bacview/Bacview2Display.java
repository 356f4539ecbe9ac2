/*
 * Describes the larger keypad display model: a 40-column by 4-row character grid of 12 by 23 pixel
 * cells, plus its background images, pixel locations, limits and a fixed layout of 22 on-screen
 * buttons. The constructor fills the button list once, and callers afterwards read the layout and
 * constants through the getters. getButtons returns this display's own button objects in a fresh
 * array on each call. Everything except the button list and its pressed states is static and
 * shared between instances, and copy yields an independent instance with all buttons released.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.common.VbImage;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;

public class Bacview2Display implements BacviewDisplayConstants
{
    /**
     * Same cell as the smaller display. With 40 columns and 4 rows, the grid spans 40 × 12 = 480
     * pixels across and 4 × 23 = 92 pixels down.
     */
    private static final Dimension cellSize    = new Dimension(12, 23);

    public Dimension    getCellSize()       {   return cellSize;        }
    public int          columnCount()       {   return 40;              }
    public int          rowCount()          {   return 4;               }
    public int          getGridWidth()      {   return 2;               }

    public Bacview2Display()
    {
        // Field initializers, including the buttons list declared below, run before this body, so
        // initButtons has a list to add to.
        initButtons();
    }
    
    public BacviewDisplayConstants copy()
    {
        // Creates a new display rather than copying fields, so none of this instance's pressed
        // states carry over.
        return new Bacview2Display();
    }

    private void initButtons()
    {
        // Four function keys run along y 249 at x 218, 358, 499 and 641, about 140 pixels apart.
        // The order of the add calls here fixes the order of the array from getButtons.
        BacviewButton
            button = new BacviewButton(BacviewConstants.FUNCTION_KEY.KEY_1,VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(218, 249));
        buttons.add(button);
        button = new BacviewButton(BacviewConstants.FUNCTION_KEY.KEY_2, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(358, 249));
        buttons.add(button);
        button = new BacviewButton(BacviewConstants.FUNCTION_KEY.KEY_3, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(499, 249));
        buttons.add(button);
        button = new BacviewButton(BacviewConstants.FUNCTION_KEY.KEY_4, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(641, 249));
        buttons.add(button);


        // Direction cross centred near (695, 368): UP and DOWN share x 695 at y 328 and 406, and
        // LEFT and RIGHT share y 368 at x 656 and 733.
        button = new BacviewButton(BacviewConstants.DIRECTION.UP, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(695, 328));
        buttons.add(button);
        button = new BacviewButton(BacviewConstants.DIRECTION.DOWN, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(695, 406));
        buttons.add(button);
        button = new BacviewButton(BacviewConstants.DIRECTION.LEFT, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(656, 368));
        buttons.add(button);
        button = new BacviewButton(BacviewConstants.DIRECTION.RIGHT, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(733, 368));
        buttons.add(button);

        // Keypad top row at y 344 holds hot keys 1 to 5, then MUTE and FN, stepping 59 pixels from
        // x 142 to x 496.
        button = new BacviewButton(BacviewConstants.HOT_KEY.KEY_1, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(142, 344));
        buttons.add(button);
        button = new BacviewButton(BacviewConstants.HOT_KEY.KEY_2, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(201, 344));
        buttons.add(button);
        button = new BacviewButton(BacviewConstants.HOT_KEY.KEY_3, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(260, 344));
        buttons.add(button);
        button = new BacviewButton(BacviewConstants.HOT_KEY.KEY_4, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(319, 344));
        buttons.add(button);
        button = new BacviewButton(BacviewConstants.HOT_KEY.KEY_5, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(378, 344));
        buttons.add(button);
        button = new BacviewButton("MUTE", VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(437, 344));
        buttons.add(button);
        button = new BacviewButton("FN", VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(496, 344));
        buttons.add(button);

        // The bottom row at y 404 reuses the same seven x positions for hot keys 6 to 9 and 0,
        // then PERIOD and ENTER, so each key sits 60 pixels below its partner above.
        button = new BacviewButton(BacviewConstants.HOT_KEY.KEY_6, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(142, 404));
        buttons.add(button);
        button = new BacviewButton(BacviewConstants.HOT_KEY.KEY_7, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(201, 404));
        buttons.add(button);
        button = new BacviewButton(BacviewConstants.HOT_KEY.KEY_8, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(260, 404));
        buttons.add(button);
        button = new BacviewButton(BacviewConstants.HOT_KEY.KEY_9, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(319, 404));
        buttons.add(button);
        button = new BacviewButton(BacviewConstants.HOT_KEY.KEY_0, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(378, 404));
        buttons.add(button);
        button = new BacviewButton("PERIOD", VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(437, 404));
        buttons.add(button);
        button = new BacviewButton("ENTER", VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(496, 404));
        buttons.add(button);
    }

    private ArrayList<BacviewButton> buttons = new ArrayList<BacviewButton>();
    public BacviewButton[] getButtons()
    {
        // The array is sized to the list so toArray fills it in place. The array is new on every
        // call, but its elements are the live buttons.
        BacviewButton[] buttonArray = new BacviewButton[buttons.size()];
        return buttons.toArray(buttonArray);
    }

    /**
     * A different image set from the two-row display's, fetched once at class initialization and
     * shared by all instances.
     */
    private static final Image  TOP_BACKGROUND_IMAGE                = VbImage.BACVIEW_MODULE_TOP_SHORT.getImage();
    private static final Image  BOTTOM_BACKGROUND_IMAGE             = VbImage.BACVIEW_MODULE_BOTTOM_SHORT.getImage();
    private static final Image  DISPLAY_LINE_BACKGROUND_IMAGE       = VbImage.BACVIEW_MODULE_LINE_SHORT.getImage();

    /**
     * Static here, so one Dimension is shared by every instance and returned as-is by getSize.
     */
    public static final Dimension      SIZE                         = new Dimension(560, 100);
    private static final Point  AUTHORING_AREA_LOCATION             = new Point(164, 103);
    private static final Point  SYSTEM_SCREEN_MESSAGE_LOCATION      = new Point(285, 83);

    /**
     * Private, unlike the two-row display's, so other code reads these limits only through the
     * getters below. The line count equals rowCount.
     */
    private static final int    PORTAL_VIEW_LINE_COUNT              = 4;
    private static final int    ALLOWED_HEADER_AND_FOOTER_COUNT     = 3;
    /**
     * getType reports this value, 2 here against 1 in the two-row display, which lets callers tell
     * the two kinds apart.
     */
    public static final int     VIEW_TYPE                           = 2;
    public static final String  TITLE_RESOURCE_KEY                  = "document-definition.bacview2";

    public static final String  TOOL_TIP_RESOURCE_KEY               = "";

    public Image        getBackgroundImageTop()             {   return TOP_BACKGROUND_IMAGE;            }
    public Image        getBackgroundImageDisplayLine()     {   return DISPLAY_LINE_BACKGROUND_IMAGE;   }
    public Image        getBackgroundImageBottom()          {   return BOTTOM_BACKGROUND_IMAGE;         }
    public Dimension    getSize()                           {   return SIZE;                            }
    public Point        getAuthoringAreaLocation()          {   return AUTHORING_AREA_LOCATION;         }
    public Point        getSystemScreenMessageLocation()    {   return SYSTEM_SCREEN_MESSAGE_LOCATION;  }
    public int          getPortalViewLineCount()            {   return PORTAL_VIEW_LINE_COUNT;          }
    public int          getType()                           {   return VIEW_TYPE;                       }
    public int          getAllowedHeaderAndFooterCount()    {   return ALLOWED_HEADER_AND_FOOTER_COUNT; }

    public String getSaveFileExtension()
    {
        return "bacview";
    }

    /**
     * Static, so the title key, view image and tooltip key can be read without constructing a
     * display. Each call creates a new anonymous object backed by the constants above.
     */
    public static DisplayResources getResources()
    {
        return new DisplayResources()
        {
            public String getTitleResourceKey()     {   return TITLE_RESOURCE_KEY;              }
            public VbImage getVbImage()             {   return VbImage.IMAGE_BACVIEW_2_VIEW;    }
            public String getToolTipResourceKey()   {   return TOOL_TIP_RESOURCE_KEY;           }
        };
    }
    /**
     * Gives callers that hold an instance the same resources as the static lookup.
     */
    public DisplayResources getDisplayResources()
    {
        return getResources();
    }
}
