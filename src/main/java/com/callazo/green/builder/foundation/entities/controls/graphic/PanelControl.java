/*
 * Draws a resizable panel preview from a three-by-three grid of images: four fixed-size corners,
 * four edges and a center that stretch to fill the control's bounds. Default images are loaded
 * once in the static initializer from a folder under the working directory, and the constructor
 * copies them into image tables that are static and so shared by every panel instance.
 * calculateSize turns the corner image sizes and the current bounds into row heights and column
 * widths, and renderPreview recomputes that layout before drawing, so bounds and image changes
 * take effect on the next render.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.MinimumSize;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.view.View;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ImageIcon;

public class PanelControl extends ControlAbstract implements MinimumSize, Sizable {
    private static String CURRENT_VERSION = "2.5.009";
    private static String MINIMUM_VERSION_REQUIRED = "2.5";
    /**
     * Starting size given to each new panel; being public, static and mutable, a change here
     * alters the size of panels created afterwards.
     */
    public static Dimension panelPreviewSize = new Dimension( 300, 200 );

    /**
     * Cached layout: index 0 and 2 hold the corner sizes, index 1 the stretched middle, always
     * three entries each.
     */
    private class Size {
        int[] columnWidths = new int[3];
        int[] rowHeights = new int[3];
    }

    private Size size;
    /**
     * Static, so an image set through setImageFile on one panel changes the grid for every panel.
     */
    private static File[][] imageFiles = new File[3][3];
    private static Image[][] images = new Image[3][3];
    private static File[][] DEFAULT_IMAGE_FILES = new File[3][3];
    private static Image[][] DEFAULT_IMAGES = new Image[3][3];

    private static Dimension minDimension = new Dimension();

    static {
        setDefaultImages();
        // Minimum size is the top corners' combined width by the left corners' combined height,
        // e.g. 8-pixel-wide, 6-pixel-tall corners give 16 by 12; the corner slots must hold images
        // here or the getWidth calls fail.
        minDimension = new Dimension( DEFAULT_IMAGES[0][0].getWidth( null ) + DEFAULT_IMAGES[0][DEFAULT_IMAGES[0].length - 1].getWidth( null ),
                DEFAULT_IMAGES[0][0].getHeight( null ) + DEFAULT_IMAGES[DEFAULT_IMAGES.length - 1][0].getHeight( null ) );
    }

    public int getRowHeight( int row ) {
        // Reads the layout cached by the last calculateSize call, from the constructor or
        // renderPreview; row must be 0 to 2.
        return size.rowHeights[row];
    }

    public int getColumnWidth( int column ) {
        return size.columnWidths[column];
    }

    public File getImageFile( int row, int column ) {
        return imageFiles[row][column];
    }

    public Dimension getMinimumSize() {
        return minDimension;
    }

    public void setMinimumSize( Dimension minimumSize ) {
        // Always throws, since the minimum size is derived from the corner images rather than set.
        throw new RuntimeException( "Intentionally unimplemented!" );
    }

    public boolean canBeResized() {
        return true;
    }


    public void setSize( Dimension size ) {
       // Changes only the boundary; the row and column sizes are not recalculated until the next
       // renderPreview.
       boundary.setSize( size );
    }

	@Override
	public void setBounds( Rectangle bounds ) {
       boundary.setBounds( bounds );
    }

	public void setCustomBounds( Rectangle newSize ) {
        setBounds( newSize );
    }

	@Override
	public boolean isSizable() {
		return true;
	}

	@Override
	public Sizable.Type getSizableType() {
		return Sizable.Type.All;
	}

    private static final Traits allowableTraits = new Traits( 1 );

    public Traits getTraits() {
        return allowableTraits;
    }

    /**
     * Returns the name of the control. This should not be a longer string.
     *
     * @return one of the set of internal control types.
     * @see com.callazo.green.builder.foundation.entities.Entity#getName()
     */
    public String getName() {
        return "panel";
    }

    /**
     * The icon to use for the control in the palette.
     *
     * @return the icon.
     * @see com.callazo.green.builder.foundation.entities.Entity#getIconForPalette()
     */
    public ImageIcon getIconForPalette() {
        return VbImage.PANEL.getIcon();
    }

    /**
     * The resource key for the title of this panel control.
     *
     * @return the key
     * @see com.callazo.green.builder.foundation.entities.Entity#getTitleResourceKey()
     */
    public String getTitleResourceKey() {
        return "hardcoded.components.panel";
    }

    /**
     * Create a panel control, setting defaults.
     */
    public PanelControl() {
        // Copies the contents of each default row into the shared image tables.
        for ( int row = 0; row < 3; row++ ) {
            // Overwrites the shared tables, so constructing a panel resets images set earlier on
            // any other panel back to the defaults.
            System.arraycopy( DEFAULT_IMAGE_FILES[row], 0, imageFiles[row], 0, 3 );
            System.arraycopy( DEFAULT_IMAGES[row], 0, images[row], 0, 3 );
        }
        version = new VersionHelper( CURRENT_VERSION, MINIMUM_VERSION_REQUIRED );
        //set initial size
        setSize( panelPreviewSize );
        // Must follow setSize, because calculateSize reads the boundary to size the middle row and
        // column.
        size = calculateSize();
    }

    /**
     * Search for instances of the <code>forWhat</code> string in this control.
     * <p/>
     * <p>Results should be handed to <code>interaction</code>, but only <code>interaction</code>
     * is permitted to change anything in this control. If we change something of
     * our own accord, the default content will always be used, ignoring the user's established content.
     *
     * @param view          The view to search.
     * @param forWhat       The string to search for.
     * @param caseSensitive true for a case sensitive search.
     * @param interaction   Communicates results of the search back to the user, and does any needed editing.
     */
    public void search( View view, String forWhat, boolean caseSensitive, SearchInteraction interaction ) {
    }

    /**
     * {@inheritDoc}
     */
    public void renderPreview( View view ) {

        if ( previewImage != null ) {
            previewImage.flush();
        }

        // Recomputed on every render so that bounds or images changed since the last call are
        // used.
        size = calculateSize();
        previewImage = new BufferedImage( getBounds().width, getBounds().height, BufferedImage.TYPE_INT_ARGB );
        Graphics graphics = previewImage.getGraphics();

        int currentX = 0;
        int currentY = 0;
        int currentWidth = 0;
        int currentHeight = 0;

        // Walks column by column, top to bottom, each cell starting where the previous one ended;
        // with widths {8,284,8} the columns start at x 0, 8 and 292.
        for ( int column = 0; column < 3; column++ ) {
            currentY = 0;
            currentWidth = size.columnWidths[column];
            for ( int row = 0; row < 3; row++ ) {
                Image image = images[row][column];
                currentHeight = size.rowHeights[row];
                if ( image != null ) {
                    // Scales the tile to its cell, so edge and center images stretch while corners
                    // keep their natural size.
                    graphics.drawImage( image, currentX, currentY, currentWidth, currentHeight, null );
                }
                // A null tile leaves its cell empty but still advances the position, keeping the
                // following cells aligned.
                currentY += currentHeight;
            }
            currentX += currentWidth;
        }
        graphics.dispose();
    }

    private Size calculateSize() {

        Size size = new Size();

        //  calculate image sizes
        for ( int column = 0; column < 3; column++ ) {
            for ( int row = 0; row < 3; row++ ) {
                // Only the four corners decide sizes; the middle row and column are derived from
                // the bounds below.
                if ( ( row == 1 ) || ( column == 1 ) ) {
                } else {
                    Image image = images[row][column];
                    // Takes the largest corner in each row and column, so mismatched corners such
                    // as heights 6 and 9 on the top row give a row height of 9.
                    if ( image.getHeight( null ) > size.rowHeights[row] ) {
                        size.rowHeights[row] = image.getHeight( null );
                    }
                    if ( image.getWidth( null ) > size.columnWidths[column] ) {
                        size.columnWidths[column] = image.getWidth( null );
                    }
                }
            }
        }

        //calculate center row and column stretch sizes
        size.rowHeights[1] = boundary.height - ( size.rowHeights[0] + size.rowHeights[2] );
        // For a 300 by 200 boundary with 8 by 6 corners this yields columns {8,284,8} and rows
        // {6,188,6}; nothing clamps the middle if the boundary is smaller than the corners.
        size.columnWidths[1] = boundary.width - ( size.columnWidths[0] + size.columnWidths[2] );

        // Refreshes the shared minimum size from the current corner images, which may differ from
        // the defaults after setImageFile.
        minDimension = new Dimension( images[0][0].getWidth( null ) +
                images[0][2].getWidth( null ), images[0][0].getHeight( null ) +
                images[2][0].getHeight( null ) );

        return size;
    }

    private static void setDefaultImages() {
        // Default panel images are looked up relative to the process working directory, so the
        // result depends on where the program is started.
        File directory = new File( System.getProperty( "user.dir" ) +
                File.separator + "webroot" + File.separator + "_common" +
                File.separator + "lvl5" + File.separator + "graphics" +
                File.separator + "viewbuilder-internal" + File.separator + "panels" +
                File.separator + "default-panel" );
        // With base name pnl and extension gif the files are named like pnl_top_left.gif.
        setDefaultImage( directory, "pnl", "gif" );
    }

    private static void setDefaultImage( File directory, String baseFileName, String extension ) {
        // Fills the grid row by row: top, middle, then bottom, with left, center and right columns
        // in each.
        File imageFile = getImageFileByConvention( directory, baseFileName, "_top_left", extension );
        setImageFile( 0, 0, imageFile, DEFAULT_IMAGES, DEFAULT_IMAGE_FILES );
        imageFile = getImageFileByConvention( directory, baseFileName, "_top", extension );
        setImageFile( 0, 1, imageFile, DEFAULT_IMAGES, DEFAULT_IMAGE_FILES );
        imageFile = getImageFileByConvention( directory, baseFileName, "_top_right", extension );
        setImageFile( 0, 2, imageFile, DEFAULT_IMAGES, DEFAULT_IMAGE_FILES );
        imageFile = getImageFileByConvention( directory, baseFileName, "_left", extension );
        setImageFile( 1, 0, imageFile, DEFAULT_IMAGES, DEFAULT_IMAGE_FILES );
        imageFile = getImageFileByConvention( directory, baseFileName, "_center", extension );
        setImageFile( 1, 1, imageFile, DEFAULT_IMAGES, DEFAULT_IMAGE_FILES );
        imageFile = getImageFileByConvention( directory, baseFileName, "_right", extension );
        setImageFile( 1, 2, imageFile, DEFAULT_IMAGES, DEFAULT_IMAGE_FILES );

        imageFile = getImageFileByConvention( directory, baseFileName, "_bottom_left", extension );
        setImageFile( 2, 0, imageFile, DEFAULT_IMAGES, DEFAULT_IMAGE_FILES );
        imageFile = getImageFileByConvention( directory, baseFileName, "_bottom", extension );
        setImageFile( 2, 1, imageFile, DEFAULT_IMAGES, DEFAULT_IMAGE_FILES );
        imageFile = getImageFileByConvention( directory, baseFileName, "_bottom_right", extension );
        setImageFile( 2, 2, imageFile, DEFAULT_IMAGES, DEFAULT_IMAGE_FILES );
    }

    private static void setImageFile( int row, int column, File file, Image[][] images, File[][] imageFiles ) {

        // Loads the image through ImageIcon and stores it with its file in the same row and
        // column, keeping the two tables in step.
        ImageIcon image = new ImageIcon( file.getAbsolutePath() );
        if ( image == null ) {
            return;
        }
        images[row][column] = image.getImage();
        imageFiles[row][column] = file;
    }

    public void setImageFile( int row, int column, File file ) {
        // Replaces one tile in the shared tables; a corner change also alters the column width,
        // row height and minimum size on the next render.
        setImageFile( row, column, file, images, imageFiles );
    }

    private static File getImageFileByConvention( File directory,
                                                  String baseFileName, String imageNameSuffix, String extension ) {
        // Builds directory, separator, base name, suffix, a dot and the extension into one path.
        return new File( directory.getAbsolutePath() + File.separator +
                baseFileName + imageNameSuffix + "." + extension );
    }
}
