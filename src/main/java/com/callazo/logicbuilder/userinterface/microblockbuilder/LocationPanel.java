/*
 * Builds a Swing "Location" panel that edits an X and a Y offset. Four arrow buttons and two
 * spinners are created once in the constructor, so every other method can use them without null
 * checks. Each button steps one spinner by one through the spinner's own model, so button clicks,
 * typed edits and setValue all reach the listeners added through the add/remove methods. Only
 * mainPanel is handed out; callers read and write the offsets through the getters and setValue.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.BuilderButton;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.TableLayout;
import com.callazo.green.common.ui.languages.AddResourcePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

public class LocationPanel
{
	private JPanel mainPanel;
	private BuilderButton upButton;
	private BuilderButton downButton;
	private BuilderButton leftButton;
	private BuilderButton rightButton;
	private JSpinner xOffsetField;
	private JSpinner yOffsetField;

	public JPanel getMainPanel()
	{
		return mainPanel;
	}

	public LocationPanel(LanguageInfo languageInfo, int minValue, int maxValue)
	{
		setupUI(languageInfo, minValue, maxValue);
	}

	private void setupUI(LanguageInfo languageInfo, int minValue, int maxValue)
	{
		mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
		mainPanel.add(getDirectionalPanel(languageInfo));
		mainPanel.add(Box.createHorizontalStrut(20));
		mainPanel.add(getFieldPanel(minValue, maxValue));
		mainPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder("Location"),
				BorderFactory.createEmptyBorder(10, 10, 10, 10)));
		// Unbounded width with a fixed height cap lets an enclosing BoxLayout stretch the panel
		// sideways without making it taller.
		mainPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 145));
	}

	public void addYChangeListener(ChangeListener changeListener)
	{
		yOffsetField.addChangeListener(changeListener);
	}

	public void removeYChangeListener(ChangeListener changeListener)
	{
		yOffsetField.removeChangeListener(changeListener);
	}

	public void addXChangeListener(ChangeListener changeListener)
	{
		xOffsetField.addChangeListener(changeListener);
	}

	public void removeXChangeListener(ChangeListener changeListener)
	{
		xOffsetField.removeChangeListener(changeListener);
	}


	private Component getDirectionalPanel(LanguageInfo languageInfo)
	{
		// The four buttons fill a cross: up and down share second index 1, left and right share
		// first index 1, and cell (1, 1) stays empty.
		JPanel panel = new JPanel(new TableLayout(3, 3, 0, 0));
		panel.setAlignmentY(0.5f);
		upButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-up.png"))
		{
			public void actionPerformed(ActionEvent e)
			{
				moveUp();
			}
		});

		downButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-down.png"))
		{
			public void actionPerformed(ActionEvent e)
			{
				moveDown();
			}
		});

		leftButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-left.png"))
		{
			public void actionPerformed(ActionEvent e)
			{
				moveLeft();
			}
		});

		rightButton = new BuilderButton(new AbstractAction(null, languageInfo.getImageIcon("move-right.png"))
		{
			public void actionPerformed(ActionEvent e)
			{
				moveRight();
			}
		});

		panel.add(upButton, new TableLayout.Constraints(0, 1));
		panel.add(downButton, new TableLayout.Constraints(2, 1));
		panel.add(leftButton, new TableLayout.Constraints(1, 0));
		panel.add(rightButton, new TableLayout.Constraints(1, 2));
		return panel;
	}

	private Component getFieldPanel(int minValue, int maxValue)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setAlignmentY(0.5f);

		// Both spinners start at minValue with a step of 1; SpinnerNumberModel throws
		// IllegalArgumentException here if minValue is greater than maxValue.
		xOffsetField = new JSpinner(new SpinnerNumberModel(minValue, minValue, maxValue, 1));
		yOffsetField = new JSpinner(new SpinnerNumberModel(minValue, minValue, maxValue, 1));

		panel.add(AddResourcePanel.getComponentWithHeaderPanel(xOffsetField, "X Offset:"));
		panel.add(AddResourcePanel.getComponentWithHeaderPanel(yOffsetField, "Y Offset:"));

		final JPanel outterPanel = new JPanel(new BorderLayout());
		// WEST keeps the spinner column at its preferred width instead of stretching it across the
		// remaining space.
		outterPanel.add(panel, BorderLayout.WEST);
		return outterPanel;
	}

	/**
	 * Up lowers Y by one. At the minimum, getPreviousValue returns null and the model rejects null
	 * with IllegalArgumentException, so the click does nothing: with minValue 0 and Y at 0, Y
	 * stays 0.
	 */
	private void moveUp()
	{
        try
        {
		yOffsetField.setValue(yOffsetField.getPreviousValue());
        }
        catch (IllegalArgumentException ignore)
        {
        }
    }

	/**
	 * Down raises Y by one; at maxValue getNextValue is null and the ignored exception leaves Y
	 * unchanged.
	 */
	private void moveDown()
	{
        try
        {
		yOffsetField.setValue(yOffsetField.getNextValue());
		}
        catch (IllegalArgumentException ignore)
        {
        }
    }

	private void moveLeft()
	{
        try
        {
		xOffsetField.setValue(xOffsetField.getPreviousValue());
		}
        catch (IllegalArgumentException ignore)
        {
        }
    }

	private void moveRight()
	{
        try
        {
		xOffsetField.setValue(xOffsetField.getNextValue());
		}
        catch (IllegalArgumentException ignore)
        {
        }
    }

	/**
	 * X is set before Y, so X listeners run before Y listeners; a listener fires only when its
	 * value actually changes.
	 */
	public void setValue(int xOffset, int yOffset)
	{
		xOffsetField.setValue(xOffset);
		yOffsetField.setValue(yOffset);
	}

	public int getXValue()
	{
		// The models were built from int arguments, so the stored value is an Integer and the cast
		// holds.
		return (Integer) xOffsetField.getValue();
	}

	public int getYValue()
	{
		return (Integer) yOffsetField.getValue();
	}

	/**
	 * Covers the spinners and all four buttons, so a disabled panel accepts neither typed edits
	 * nor arrow clicks.
	 */
	public void setEnabled(boolean enable)
	{
		xOffsetField.setEnabled(enable);
		yOffsetField.setEnabled(enable);
		upButton.setEnabled(enable);
		downButton.setEnabled(enable);
		leftButton.setEnabled(enable);
		rightButton.setEnabled(enable);
	}
}
