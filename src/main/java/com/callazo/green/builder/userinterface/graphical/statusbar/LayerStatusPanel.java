/*
 * Shows the active layer of the active view in the status bar as a row holding a layer icon, a
 * conditional icon, a padlock icon and the layer name. As a ViewLayerObserver it reacts to
 * activeLayerChanged by reading the view's active layer and showing or hiding the icons to match,
 * while clear hides every part and empties the text. After construction all parts stay visible
 * until one of those calls is made.
 */
package com.callazo.green.builder.userinterface.graphical.statusbar;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.view.LayeredView;
import com.callazo.green.builder.foundation.view.layer.Layer;
import com.callazo.green.builder.foundation.view.layer.ViewLayerObserver;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel containing a label that provides status information about the active layers for the
 * active view.
 *
 */
@SuppressWarnings("serial")
public class LayerStatusPanel extends JPanel implements ViewLayerObserver {


    private static final VbImage layerLockedImage = VbImage.PADLOCK_LOCKED_BLUE_11;
    private static final VbImage layerConditionalImage = VbImage.ICON_CONDITIONAL_MED;
    private static final VbImage layerImage = VbImage.LAYER_INDICATOR;

    private final JLabel label;
    private final JLabel layerIcon;
    private final JLabel conditionalIcon;
    private final JLabel lockedIcon;
    
    public LayerStatusPanel() {
    	label = new JLabel();
    	layerIcon = new JLabel(new ImageIcon(layerImage.getImage()));
    	conditionalIcon = new JLabel(new ImageIcon(layerConditionalImage.getImage()));
    	lockedIcon = new JLabel(new ImageIcon(layerLockedImage.getImage()));
    	
    	setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    	add(layerIcon);
    	// One-space labels give fixed gaps between the icons; no spacer sits between the padlock
    	// and the name.
    	add(spacer());
    	add(conditionalIcon);
    	add(spacer());
    	add(lockedIcon);
    	add(label);
	}

    private JLabel spacer()
    {
    	return new JLabel(" ");
    }
    public void activeLayerChanged(LayeredView view) {
        // The view's active layer must not be null, because updateStatus calls methods on it.
        updateStatus(view.getActiveLayer());
    }

    public void clear() {
        label.setText("");
        layerIcon.setVisible(false);
        label.setVisible(false);
        conditionalIcon.setVisible(false);
        lockedIcon.setVisible(false);
    	
    }

    private void updateStatus(Layer layer) {
    	label.setText(formatLayerName(layer));
        layerIcon.setVisible(true);
        label.setVisible(true);
        // The conditional and padlock icons follow the layer's flags, so a plain unlocked layer
        // shows only the layer icon and its name.
        conditionalIcon.setVisible(layer.hasCondition());
        lockedIcon.setVisible(layer.isLocked());
    }


    private String formatLayerName(Layer layer) {
        // A locked name gets a leading space to set it apart from the padlock icon just before the
        // label; for example, a locked layer named Base is shown as " Base".
        return layer.isLocked() ? " " + layer.getName() : layer.getName();
    }
}
