package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.entities.controls.bacview.Bacview2ScreenLinkControl;
import com.callazo.green.builder.foundation.entities.controls.bacview.BacviewScreenLinkControl;
import com.callazo.green.builder.foundation.serialization.views.bacview.compiler.CompilerConstants;

/**
 * The DST Screen content & attributes creator.
 */
public class DSTScreenContent extends ScreenContentAbstract {
	/**
	 * Constructor.
	 * @param view			The parent BacviewView to contain this screen.
	 */
	public DSTScreenContent(BacviewView view) {
        // The view is stored but never read within this class.
        this.view = view;

        // Types other than 1 and 2 leave the content and the line counts at their inherited
        // values.
        if (view.getBacviewType() == 2) {
            content = BACVIEW2_CONTENT;
            // For Bacview 2 the two header rows are the DST start and amount line and the column
            // titles, and the footer is the Prev link row.
            headerLineCount = 2;
            footerLineCount = 1;
        } else if (view.getBacviewType() == 1) {
            content = BACVIEW1_CONTENT;
            // For Bacview 1 there is one header row and no footer, even though the last content
            // row holds the Prev link.
            headerLineCount = 1;
            footerLineCount = 0;
        }

        screenName = "DST";
    }

	/**
	 * Returns true always because this screen is a system screen and cannot be deleted by the user.
	 */
	@Override
	public boolean isSystemScreen() {		return true;					}

	/**
	 * Returns false because the name of this screen cannot be changed by the user.
	 */
	@Override
	public boolean isNameEditable() {		return false;					}

	/**
	 * Returns false because this screen cannot be deleted by the user.
	 */
	@Override
	public boolean isScreenDeletable() {	return false;					}

    /**
	 * Returns false because this screen's password level cannot be changed by the user.
	 */
	@Override
	public boolean isPasswordLevelEditable() {	return false;					}

	/**
	 * Returns false because this screen cannot be assigned a Hot Key.
	 * @return false
	 */
    @Override
    public boolean isHotkeyEditable() {		return false;					}

	/**
	 * Returns a constant from the CompilerConstants class that represents this type of screen.
	 * @return a constant from the CompilerConstants class that represents this type of screen.
	 */
    @Override
    public int getCompilerScreenType() {
        // This shares the CLOCKSET compiler type with the Clockset screen.
        return CompilerConstants.CLOCKSET;
    }

	/**
	 * Class constants
	 */

	private static final BacviewRow[] BACVIEW2_CONTENT = {
		new BacviewRow (new Object[] {"DST  Start Time:[02]: 00   Amount: 060  "}),
        new BacviewRow (new Object[] {" Entry# " + " Beg (mm-dd-yy)" + " End (mm-dd-yy)  " }),
		new BacviewRow (new Object[] {"    0    Apr  06" + "  2003" + "  Oct  26" + "  2003   " }),
		new BacviewRow (new Object[] {"    1    Apr  04" + "  2004" + "  Oct  31" + "  2004   "}),
		new BacviewRow (new Object[] {"    2    Apr  03" + "  2005" + "  Oct  30" + "  2005   "}),
        new BacviewRow (new Object[] {"    3    Apr  02" + "  2006" + "  Oct  29" + "  2006   "}),
        new BacviewRow (new Object[] {"    4    Apr  01" + "  2007" + "  Oct  28" + "  2007   "}),
        new BacviewRow (new Object[] {"    5    Apr  06" + "  2008" + "  Oct  26" + "  2008   "}),
        new BacviewRow (new Object[] {"    6    Apr  05" + "  2009" + "  Oct  25" + "  2009   "}),
        new BacviewRow (new Object[] {"    7    Apr  04" + "  2010" + "  Oct  31" + "  2010   "}),
        new BacviewRow (new Object[] {"    8    Apr  03" + "  2011" + "  Oct  30" + "  2011   "}),
        new BacviewRow (new Object[] {"    9    Apr  01" + "  2012" + "  Oct  28" + "  2012   "}),
        new BacviewRow (new Object[] {" ",
            new Bacview2ScreenLinkControl( "","Prev",null,true, BacviewConstants.FUNCTION_KEY.KEY_1)
		})
	};

	/**
	 * Each year takes two rows, B for begin and E for end, so ten years plus three header lines
	 * and the link row give 24 rows.
	 */
	private static final BacviewRow[] BACVIEW1_CONTENT =  {
		new BacviewRow (new Object[] {"DST (mmm dd yy) " }),
		new BacviewRow (new Object[] {"Start:[02]: 00  "}),
		new BacviewRow (new Object[] {"Amount: 060     "}),
		new BacviewRow (new Object[] {"B  Apr  06  03  "}),
		new BacviewRow (new Object[] {"E  Oct  26  03  "}),
		new BacviewRow (new Object[] {"B  Apr  04  04  "}),
		new BacviewRow (new Object[] {"E  Oct  31  04  "}),
		new BacviewRow (new Object[] {"B  Apr  03  05  "}),
		new BacviewRow (new Object[] {"E  Oct  30  05  "}),
		new BacviewRow (new Object[] {"B  Apr  02  06  "}),
		new BacviewRow (new Object[] {"E  Oct  29  06  "}),
		new BacviewRow (new Object[] {"B  Apr  01  07  "}),
		new BacviewRow (new Object[] {"E  Oct  28  07  "}),
		new BacviewRow (new Object[] {"B  Apr  06  08  "}),
		new BacviewRow (new Object[] {"E  Oct  26  08  "}),
		new BacviewRow (new Object[] {"B  Apr  05  09  "}),
		new BacviewRow (new Object[] {"E  Oct  25  09  "}),
		new BacviewRow (new Object[] {"B  Apr  04  10  "}),
		new BacviewRow (new Object[] {"E  Oct  31  10  "}),
		new BacviewRow (new Object[] {"B  Apr  03  11  "}),
		new BacviewRow (new Object[] {"E  Oct  30  11  "}),
		new BacviewRow (new Object[] {"B  Apr  01  12  "}),
		new BacviewRow (new Object[] {"E  Oct  28  12  "}),
		new BacviewRow (new Object[] {"    ",
			new BacviewScreenLinkControl("","Prev",null,true)
		})
	};

	private BacviewView view = null;
}
