/*
 * Describes the smaller keypad display model: a 16-column by 2-row character grid of 12 by 23
 * pixel cells, plus its background images, pixel locations, limits and a fixed set of seven
 * on-screen buttons. The constructor fills the button list once, and callers then read everything
 * through the getters. getButtons hands out the same button objects inside a fresh array on each
 * call. Images and geometry are static or final values shared by every instance, so the only
 * per-instance state is the button list and each button's pressed state.
 */
package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.common.VbImage;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;

public class Bacview1Display implements BacviewDisplayConstants
{
    /**
     * Static, so every instance and every caller of getCellSize receives this same Dimension
     * object.
     */
    private static final Dimension cellSize    = new Dimension(12, 23);

    public Dimension    getCellSize()       {   return cellSize;        }
    /**
     * The 16 by 2 grid gives 32 character cells, and rowCount matches PORTAL_VIEW_LINE_COUNT
     * below.
     */
    public int          columnCount()       {   return 16;              }
    public int          rowCount()          {   return 2;               }
    public int          getGridWidth()      {   return 2;               }

    public Bacview1Display()
    {
        // Field initializers run before this body, so the buttons list declared further down
        // already exists when initButtons adds to it.
        initButtons();
    }
    
    /**
     * Builds a brand-new display instead of duplicating fields, so the copy gets freshly created
     * buttons, all released, whatever state this one is in.
     */
    public BacviewDisplayConstants copy()
    {
        return new Bacview1Display();
    }

    private void initButtons()
    {
        // HOME, CANCEL and ENTER sit in one column at x 130, 60 pixels apart (y 211, 271, 331).
        // The order of the add calls is the order getButtons returns.
        BacviewButton
            button = new BacviewButton("HOME",
                                        VbImage.BACVIEW_PRESSED_BUTTON.getImage(),
                                        VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(),
                                        new Point(130, 211));
        buttons.add(button);

        button = new BacviewButton("CANCEL",
                                    VbImage.BACVIEW_PRESSED_BUTTON.getImage(),
                                    VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(),
                                    new Point(130, 271));
        buttons.add(button);

        button = new BacviewButton("ENTER", VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(130, 331));
        buttons.add(button);

        // The four direction keys form a cross around (280, 275): UP and DOWN share x 280, and
        // LEFT and RIGHT share y 275.
        button = new BacviewButton(BacviewConstants.DIRECTION.UP, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(280, 235));
        buttons.add(button);
        button = new BacviewButton(BacviewConstants.DIRECTION.DOWN, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(280, 313));
        buttons.add(button);
        button = new BacviewButton(BacviewConstants.DIRECTION.LEFT, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(241, 275));
        buttons.add(button);
        button = new BacviewButton(BacviewConstants.DIRECTION.RIGHT, VbImage.BACVIEW_PRESSED_BUTTON.getImage(), VbImage.BACVIEW_NOT_PRESSED_BUTTON.getImage(), new Point(318, 275));
        buttons.add(button);
    }

    private ArrayList<BacviewButton> buttons = new ArrayList<BacviewButton>();
    public BacviewButton[] getButtons()
    {
        // Sizing the array to the list lets toArray fill and return it directly. The array is new
        // on every call but holds this display's own button objects, so pressing one through it
        // changes this display's state.
        BacviewButton[] buttonArray = new BacviewButton[buttons.size()];
        return buttons.toArray(buttonArray);
    }

    /**
     * Fetched once when the class initializes and shared by every instance.
     */
    private static final Image  TOP_BACKGROUND_IMAGE              = VbImage.BACVIEW_1_MODULE_TOP_SHORT.getImage();
    private static final Image  BOTTOM_BACKGROUND_IMAGE           = VbImage.BACVIEW_1_MODULE_BOTTOM_SHORT.getImage();
    private static final Image  DISPLAY_LINE_BACKGROUND_IMAGE     = VbImage.BACVIEW_1_MODULE_LINE_SHORT.getImage();

    /**
     * An instance field, unlike the other geometry, but every instance holds the same 224 by 50
     * value, and getSize returns this object itself.
     */
    public final Dimension      SIZE                                                = new Dimension(224, 50);
    private static final Point  AUTHORING_AREA_LOCATION                                     = new Point(120, 103);
    private static final Point  SYSTEM_SCREEN_MESSAGE_LOCATION                              = new Point(55, 83);

    public static final int     PORTAL_VIEW_LINE_COUNT                              = 2;
    public static final int     ALLOWED_HEADER_AND_FOOTER_COUNT                     = 1;
    public static final int     VIEW_TYPE                                           = 1;
    public static final String  TITLE_RESOURCE_KEY                                  = "document-definition.bacview1";
    public static final String  TOOL_TIP_RESOURCE_KEY                               = "";

    public Image        getBackgroundImageTop()             {   return TOP_BACKGROUND_IMAGE;            }
    public Image        getBackgroundImageDisplayLine()     {   return DISPLAY_LINE_BACKGROUND_IMAGE;   }
    public Image        getBackgroundImageBottom()          {   return BOTTOM_BACKGROUND_IMAGE;         }
    public Dimension    getSize()                           {   return SIZE;                            }
    public Point        getAuthoringAreaLocation()          {   return AUTHORING_AREA_LOCATION;         }
    public Point        getSystemScreenMessageLocation()    {   return SYSTEM_SCREEN_MESSAGE_LOCATION;  }
    public int          getPortalViewLineCount()            {   return PORTAL_VIEW_LINE_COUNT;          }
    public int          getType()                           {   return VIEW_TYPE;                       }
    public int          getAllowedHeaderAndFooterCount()    {   return ALLOWED_HEADER_AND_FOOTER_COUNT; }

    public String getSaveFileExtension() { return "bacview"; }

    /**
     * Static, so resources can be looked up without building a display or its buttons. Each call
     * returns a new anonymous object that only reports the constants above.
     */
    public static DisplayResources getResources()
    {
        return new DisplayResources()
        {
            public String getTitleResourceKey()     {   return TITLE_RESOURCE_KEY;              }
            public VbImage getVbImage()             {   return VbImage.IMAGE_BACVIEW_1_VIEW;    }
            public String getToolTipResourceKey()   {   return TOOL_TIP_RESOURCE_KEY;           }
        };
    }
    /**
     * Instance route to the same static data, for callers that hold a display object.
     */
    public DisplayResources getDisplayResources()
    {
        return getResources();
    }
}
