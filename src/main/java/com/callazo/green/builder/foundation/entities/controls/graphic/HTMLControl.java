/*
 * A resizable builder control that holds raw markup text, a list of attached resources and an
 * optional preview picture, and draws a preview of its bounds. The preview picture and each
 * resource are registered with the view's ResourceDirector, and the stored file is replaced by the
 * path the director returns. renderPreview reads the picture loaded by setPreviewImage, so the
 * picture must be set before rendering for it to appear. Without a picture the preview shows a
 * centered "HTML Control" label.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.VersionHelper;
import com.callazo.green.builder.foundation.entities.ResourceDirector;
import com.callazo.green.builder.foundation.entities.Sizable;
import com.callazo.green.builder.foundation.entities.Traits;
import com.callazo.green.builder.foundation.entities.controls.ControlAbstract;
import com.callazo.green.builder.foundation.search.SearchInteraction;
import com.callazo.green.builder.foundation.view.ResourceDependentView;
import com.callazo.green.builder.foundation.view.View;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

public class HTMLControl extends ControlAbstract implements Sizable {
    private static String CURRENT_VERSION = "2.5.009";
    private static String MINIMUM_VERSION_REQUIRED = "2.5"; // Minimum version required by this release of the vb token
    public static final int DEFAULT_SIZE = 200;

    private Image htmlPreviewImage = null;
    private File previewImageFile;
    
    public File getPreviewImage() {
        return previewImageFile;
    }

    /**
     * Registers the file as a resource and loads its image. If either addResource or
     * getImageResource returns null, both fields end up null, so a file is kept only together with
     * a loaded image. The view must be a ResourceDependentView whenever the file is non-null, or
     * the cast throws.
     */
    public void setPreviewImage(File previewImageFile, View view) {
        this.previewImageFile = previewImageFile;
        htmlPreviewImage = null;
        if (previewImageFile != null) {
            ResourceDirector resourceDirector = ((ResourceDependentView) view).getResourceDirector();
            String defaultImageResource = resourceDirector.addResource(previewImageFile.getPath(), previewImageFile.getName(), false);
            if (defaultImageResource != null) {
                this.previewImageFile = new File(defaultImageResource);
                htmlPreviewImage = resourceDirector.getImageResource(defaultImageResource);
            }
        } else {
            htmlPreviewImage = null;
        }
        // This also clears a file that was registered but whose image could not be loaded.
        if(htmlPreviewImage == null) {
            this.previewImageFile = null;
        }
    }

    /**
     * Returns an empty string rather than null, which setPreviewImageName treats as clearing the
     * picture, so a value can be read and written back unchanged.
     */
    public String getPreviewImageName() {
        if (previewImageFile != null) {
            return getPreviewImage().getPath();
        }
        return "";
    }

    public void setPreviewImageName(String previewImageName, View view) {
        if (previewImageName != null && previewImageName.length() > 0) {
            setPreviewImage(new File(previewImageName), view);
        } else {
            setPreviewImage(null, view);
        }
    }

//RAW Markup HTML Control START    
    private String markupText = "";
  
    public String getMarkupText() {
  		return markupText;
  	}

  	public void setMarkupText(String markupText) {
  		this.markupText = markupText;
  	}

//RAW Markup HTML Control FINISH

     private ArrayList listResources = new ArrayList(); 
     
    public List getListResources() {
    	return listResources;
    }

    /**
     * The copy is taken before clear so that passing the list returned by getListResources (the
     * same object) does not leave it empty.
     */
    public void setListResources(List listResources) {
    	ArrayList copy = new ArrayList(listResources);
    	this.listResources.clear();
    	this.listResources.addAll(copy);
    }
    
    /**
     * One file attached to the control, marked as bundled with the app or not, plus a free-form
     * type that defaults to "file".
     */
    public static class Resource {
      private File resourceFile;
        
      // indicates if bundled with current app
      private boolean bundled = true;
      
      public boolean isBundled() {
      	return bundled;
      }
      
      private String resourceType = "file"; 
      
	   public String getResourceType() {
		return resourceType;
	   }
	
	   public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	   }
      
      /**
       * The name is resolved through the view's ResourceDirector before the bundled flag and type
       * are stored.
       */
      public Resource(String resourceFileName, boolean isBundled, String resourceType, View view) {
			setResourceName(resourceFileName, view);
			this.bundled = isBundled;
			this.resourceType = resourceType;
			}            
            
      /**
       * Equality compares only the files, ignoring the bundled flag and type, and two resources
       * without a file are equal.
       */
      public boolean equals(Object compareObject) {
              if (compareObject instanceof Resource) {
            	  Resource compareResource = (Resource) compareObject;
                  if (getResourceFile() == null ? compareResource.getResourceFile() == null
                          : getResourceFile().equals(compareResource.getResourceFile())) {
                      return true;
                  }
              }
              return false;
          }       
      
      public File getResourceFile() {
          return resourceFile;
      }

      /**
       * Unlike setPreviewImage, the original file is kept when the director returns null.
       */
      public void setResourceFile(File resourceFile, View view) {
        this.resourceFile = resourceFile;
        if (resourceFile != null) {
            ResourceDirector resourceDirector = ((ResourceDependentView) view).getResourceDirector();
            String resourceFileResource = resourceDirector.addResource(resourceFile.getPath(), resourceFile.getName(), false);
            if (resourceFileResource != null) {
                this.resourceFile = new File(resourceFileResource);
            }
        }
      }

      public String getResourceName() {
          if (resourceFile != null) {
              return resourceFile.getPath();
          }
          return "";
      }

      public void setResourceName(String resourceName, View view) {
          if (resourceName != null && resourceName.length() > 0) {
              setResourceFile(new File(resourceName), view);
          } else {
              setResourceFile(null, view);
          }
      }    
      
      /**
       * Bundled resources show only the file name and external ones the full path, for example
       * "a/b.css" gives "b.css" when bundled.
       */
      public String toString() {
          if (resourceFile != null) {
        	  if (bundled) {
                  return resourceFile.getName();
        	  }
        	  else {
                  return resourceFile.getPath();
        	  }
          } else {
              return "<Resource not valid>";
          }
      }
    } // end class Resource
    
    public String getName() {
        return "raw-markup";
    }

    public ImageIcon getIconForPalette() {
        return VbImage.HTML.getIcon();
    }

    public String getTitleResourceKey() {
        return "hardcoded.components.html";
    }    

    /**
     * Only the bounds change here; the preview is redrawn only when renderPreview is called.
     */
    public void setSize(Dimension size) {
    	boundary.setSize(size);
	}
    
    public void setBounds(Rectangle bounds) {
    	boundary.setBounds(bounds);
	}

    public void setCustomBounds(Rectangle newSize) {
    	setBounds(newSize);
	}

    public boolean isSizable() {
        return true;
    }

    public Type getSizableType() {
        return Type.All;
    }

    /**
     * One Traits instance is shared by all HTML controls.
     */
    private static final Traits allowableTraits = new Traits(Traits.IMAGE_ASSOCIATION_TRAIT_ID);

    /**
     * The version must be set before defaults so every new control starts at 200 by 200.
     */
    public HTMLControl() {
        version = new VersionHelper(CURRENT_VERSION, MINIMUM_VERSION_REQUIRED);
        initializeDefaults();
    }

    private void initializeDefaults() {
    	boundary.width = DEFAULT_SIZE;
    	boundary.height = DEFAULT_SIZE;
    }

    /**
     * Frees the previous preview before allocating a new ARGB image of the current bounds, so each
     * call reflects the latest size and picture.
     */
    public void renderPreview(View view) {
        if (previewImage != null) {
            previewImage.flush();
        }
        previewImage = new BufferedImage(boundary.width, boundary.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) previewImage.getGraphics();
        g2d.setColor(Color.black);
        g2d.drawRect(0, 0, boundary.width, boundary.height);
        g2d.setColor(Color.white);
        g2d.fillRect(0, 0, boundary.width, boundary.height);
        g2d.setColor(Color.black);
        
        if(previewImageFile != null)
        {
        	drawPreviewFromFile(g2d);        	
        } else {
            // The label starts 35 pixels left of center; at the default 200 by 200 it is drawn at
            // (65, 100).
            g2d.drawString("HTML Control", boundary.width / 2 - 35, boundary.height / 2);
        }
        g2d.dispose();
    }
    
    /**
     * Centers the loaded picture in the bounds. For a 200 by 200 control and a 100 by 50 picture,
     * x = 50 and y = 75. A picture larger than the bounds gets negative offsets, so it is cropped
     * evenly on both sides.
     */
    private void drawPreviewFromFile(Graphics2D g2d) {
        if (htmlPreviewImage != null) {
            int x = 0, y = 0;
            int width = 0, height = 0;
            width = htmlPreviewImage.getWidth(null);
            height = htmlPreviewImage.getHeight(null);
            // Image returns -1 while its size is not yet known, so the picture is then drawn at
            // the origin instead of being centered.
            if (width == -1 || height == -1) {
                g2d.drawImage(htmlPreviewImage, x, y, null);
            } else {
                x = (boundary.width - width) / 2;
                y = (boundary.height - height) / 2;
                g2d.drawImage(htmlPreviewImage, x, y, null);
            }
        } else {
            // Replaces the whole preview with a missing-file image, discarding what was already
            // drawn through g2d.
            previewImage = ImageControl.generateMissingFileImage(previewImageFile.getPath());
        }
    }

    public void search(View view, String forWhat, boolean caseSensitive, SearchInteraction interaction) {
    }    
    
    public Traits getTraits() {
        return allowableTraits;
    }
}
