/*
 * Builds a non-modal debugging dialog for the node/image association UI, placed next to a given
 * image panel. The Auto button runs an AutoAssociation on a background SwingWorker while a
 * one-second Swing Timer keeps repainting the image panel; when the worker finishes, the timer
 * stops and everything is repainted. A scale spinner and a show-original-points checkbox act
 * directly on the image panel, casting the supplied Component to ImagePanel, so the panel passed
 * in must be one. The dialog only exists after go() has been called.
 */
package com.callazo.green.builder.userinterface.graphical.association;

import com.callazo.green.builder.foundation.LengthyOperationProgressUpdate;
import com.callazo.green.builder.foundation.ProgressUpdate;
import com.callazo.green.builder.foundation.association.auto.AutoAssociation;
import com.callazo.green.builder.foundation.entities.traits.style.Style;
import com.callazo.green.builder.userinterface.graphical.association.interaction.SwingAutoAssociationInteractionPrompt;
import com.callazo.green.common.SwingWorker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;

public class Debugger implements ProgressUpdate
{
	private JDialog dialog;
	private NodeImageAssociationUI ui;
	private Component imagePanel = null;
	private JDialog parent;
	private JLabel debugAutoLabel = new JLabel();
	/**
	 * Passed as the ignored colors to every auto run, as packed ARGB ints from getRGB.
	 */
	private int[] ignoredColors = {Color.black.getRGB(), new Color(168, 144, 116).getRGB(), new Color(168, 168, 168).getRGB()};
	private AutoAssociation auto = null;
	/**
	 * The same Point instance goes to every interaction prompt, so the prompt and this debugger
	 * share it across runs.
	 */
	private Point highlightPoint = new Point();
	private javax.swing.JCheckBox HTMLDebug;
	private JCheckBox showOriginalPointsCheckBox = new JCheckBox("Show Original Points");

	/**
	 * Constructor.
	 * 
	 * @param ui the association UI
	 * @param imagePanel the debugger's image panel
	 * @param parent the debugger's parent
	 */
	public Debugger(NodeImageAssociationUI ui, Component imagePanel, JDialog parent) {
		this.ui = ui;
		this.imagePanel = imagePanel;
		this.parent = parent;
	}

	/**
	 * Launch the debugger.
	 */
	public void go() {
		setupUI();
		dialog.setSize(500, 500);
		dialog.setLocationRelativeTo(imagePanel);
		// The window's own close control does nothing, so the dialog is disposed only through the
		// Close button.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.setVisible(true);
	}

	/**
	 * Sets up the UI.
	 */
	private void setupUI() {
		// The false flag makes the dialog non-modal, so the parent stays usable while the debugger
		// is open.
		dialog = new JDialog(parent, false);
		JPanel mainPanel = new JPanel(new BorderLayout());
		JPanel panel = new JPanel();

		dialog.getContentPane().add(mainPanel);
		mainPanel.add(panel, BorderLayout.CENTER);
		mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);

		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		panel.add(getAutoPanel());

		addSeparator(panel);

		addSeparator(panel);
		panel.add(getScalePanel());

		addSeparator(panel);
		panel.add(getShowOriginalPointsPanel());

		panel.add(Box.createVerticalGlue());
	}

	private void addSeparator(JPanel panel) {
		panel.add(Box.createVerticalStrut(5));
		panel.add(new JSeparator(SwingConstants.HORIZONTAL));
		panel.add(Box.createVerticalStrut(5));
	}

	private JPanel getButtonPanel() {
		JPanel panel = new JPanel();

		JButton closeButton = new JButton(new AbstractAction("Close") {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});

		panel.add(Box.createHorizontalGlue());
		panel.add(closeButton);
		panel.add(Box.createHorizontalGlue());

		return panel;
	}

	private JPanel getAutoPanel() {
		JPanel panel = new JPanel();

		final JButton autoButton = new JButton();

		panel.add(autoButton);
		panel.add(debugAutoLabel);
		panel.add(Box.createHorizontalGlue());

		debugAutoLabel.setText("(X, X)");
		// A fixed preferred size keeps the row layout steady whatever text the label holds.
		debugAutoLabel.setPreferredSize(new Dimension(60, 20));
		autoButton.setAction(new AbstractAction("Auto") {
			public void actionPerformed(ActionEvent e) {
				auto();
			}
		});

		return panel;
	}

	private void auto() {
		// Each press builds a fresh AutoAssociation and replaces the field, so only the latest run
		// is referenced.
		auto = new AutoAssociation();
		final SwingAutoAssociationInteractionPrompt prompt = new SwingAutoAssociationInteractionPrompt(dialog, imagePanel, -1, highlightPoint);
		// Fires every 1000 ms on the event thread, so the image panel shows progress while the run
		// works off that thread.
		final Timer timer = new Timer(1000, new ActionListener()
		{
			public void actionPerformed(ActionEvent e) {
				imagePanel.repaint();
			}
		});

		final ProgressUpdate progressUpdate = this;		
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				timer.start();

				Style viewsStyle = ui.getViewDirector().getActiveView().getViewsDefaultStyle();
                // Progress from the run is wrapped and routed back to this object's update method.
                auto.start(ui.getOverlord(), ui.getOverlord().getSelectionOverlord(), ignoredColors, prompt, new LengthyOperationProgressUpdate(progressUpdate), viewsStyle);

				return null;
			}

			// Runs after construct returns: it stops the repaint timer, then refreshes all UI
			// components and the image panel once more.
			public void finished() {
				timer.stop();
				ui.repaintAllComponents();
				imagePanel.repaint();
			}
		};
		worker.start();
	}

	public void update(LengthyOperationProgressUpdate progress)  {
	}

	public boolean isVisible() {
		// Before go() has built the dialog, the debugger counts as not visible.
		if (dialog == null) return false;
		return dialog.isVisible();
	}

	private JPanel getScalePanel() {
		// Starts at the panel's current scale, with a range of 0.25 to 4.0 in steps of 0.25, so
		// 1.0 steps up to 1.25. SpinnerNumberModel rejects a starting value outside that range
		// with IllegalArgumentException.
		final JSpinner spinner = new JSpinner(new SpinnerNumberModel(((ImagePanel)imagePanel).getScaleFactor(), 0.25, 4.0, 0.25));
		JButton scaleButton = new JButton("Go");

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		panel.add(new JLabel("Scale"));
		panel.add(spinner);
		panel.add(scaleButton);
		scaleButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The cast holds because the model was built from double arguments, so its values
				// are Doubles. The new scale is applied only when Go is pressed, not on each
				// spinner change.
				Double value = (Double)spinner.getValue();
				((ImagePanel)imagePanel).setScaleFactor(value);
			}
		});

		return panel;
	}


	private JPanel getShowOriginalPointsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(showOriginalPointsCheckBox);


		// The checkbox state is pushed to the panel on each toggle and repainted at once.
		showOriginalPointsCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				((ImagePanel)imagePanel).showOriginalPoints(showOriginalPointsCheckBox.isSelected());
				imagePanel.repaint();
			}
		});


		return panel;
	}
}
