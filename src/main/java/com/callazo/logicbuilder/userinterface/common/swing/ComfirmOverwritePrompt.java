/*
 * Asks the user whether to overwrite an existing file when saving and returns an OverwriteState.
 * The static entry point skips the dialog when overwriting is forced. Otherwise it builds a prompt
 * on the event dispatch thread with invokeAndWait; the prompt's go method lays out the message and
 * three buttons, shows the application-modal dialog and returns the result once the dialog closes.
 * Each button, and the Escape key, goes through close, which records the choice and disposes the
 * dialog.
 */
package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.logicbuilder.foundation.services.FileSerializationService.SerializeOutUnknownInteraction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ComfirmOverwritePrompt
{
    private JDialog dialog;
    /**
     * Starts as Cancel, so closing the dialog through its window frame, which triggers none of the
     * actions, reports Cancel.
     */
    private SerializeOutUnknownInteraction.OverwriteState result = SerializeOutUnknownInteraction.OverwriteState.Cancel;

    public static SerializeOutUnknownInteraction.OverwriteState shouldOverwriteWhenSerializingOut(final BlockingParent blockingParent, final File file, final LanguageInfo languageInfo, boolean alwaysOverwrite)
    {
        // A holder object, because the anonymous Runnable cannot assign to a local variable; it
        // also starts as Cancel.
        final ReturnCode returnCode = new ReturnCode(SerializeOutUnknownInteraction.OverwriteState.Cancel);

        // no prompt when overwriting is forced
        if (alwaysOverwrite)
           return SerializeOutUnknownInteraction.OverwriteState.Overwrite;

        // invokeAndWait blocks until the prompt has closed; when called from the event dispatch
        // thread it throws an Error, which the catch below prints before Cancel is returned.
        try
        {
            SwingUtilities.invokeAndWait(
            new Runnable()
            {
                @Override
                public void run()
                {
                    final ComfirmOverwritePrompt confirmOverwritePrompt = new ComfirmOverwritePrompt(blockingParent);
                    returnCode.returnCode = confirmOverwritePrompt.go(file, languageInfo);
                }
            });
        }
        catch (Throwable e)
        {
            // Any failure, including interruption, falls through to the initial Cancel.
            e.printStackTrace();
        }
        return returnCode.returnCode;
    }

    private static class ReturnCode
    {
        SerializeOutUnknownInteraction.OverwriteState returnCode;
        public ReturnCode(SerializeOutUnknownInteraction.OverwriteState returnCode)
        {
            this.returnCode = returnCode;
        }
    }

    public ComfirmOverwritePrompt(BlockingParent blockingParent)
    {
        // APPLICATION_MODAL makes setVisible in go block until the dialog is disposed or hidden.
        dialog = new JDialog(blockingParent.getWindow(), Dialog.ModalityType.APPLICATION_MODAL);
    }

    /**
     * Call once per instance on the event dispatch thread; a second call would add another copy of
     * the content to the same dialog.
     */
    public SerializeOutUnknownInteraction.OverwriteState go(File file, LanguageInfo languageInfo)
    {
        setupUI(file, languageInfo);
        dialog.setVisible(true);
        return result;
    }


    private void setupUI(File file, LanguageInfo languageInfo)
    {
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(createInstructionsPanel(file, languageInfo), BorderLayout.NORTH);
        mainPanel.add(createOptionsPanel(languageInfo), BorderLayout.SOUTH);
        dialog.getContentPane().add(mainPanel);

        dialog.setSize(500, 500);
        dialog.pack();

        // Centers the dialog over the owner window passed to the constructor.
        dialog.setLocationRelativeTo(dialog.getParent());

        // Escape anywhere in the dialog window cancels, the same as the Cancel button.
        dialog.getRootPane().registerKeyboardAction(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent actionEvent)
                {
                    close(SerializeOutUnknownInteraction.OverwriteState.Cancel);
                }
            },
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    }




    private Component createInstructionsPanel(File file, LanguageInfo languageInfo)
    {
        String instructionsP1 = languageInfo.getText("The_file_0_already_exists_Over");

        String[] arguments = new String[]{file.getAbsolutePath()};
        // The localized text's {0} is filled with the absolute path, so a relative name such as
        // out.prg appears resolved against the working directory; the cast passes the array as the
        // varargs array rather than as a single argument.
        String inst1 = MessageFormat.format(instructionsP1, (Object[]) arguments);


        MultilineLabel instructions = new MultilineLabel(inst1);
        instructions.setFont(languageInfo.getFont());

        return instructions;
    }

    private JPanel createOptionsPanel(LanguageInfo languageInfo)
    {
        // Button mapping: Overwrite gives Overwrite, Select_Another_File gives DoNotOverwrite, and
        // Cancel_Save gives Cancel.
        Action overwriteFile = new AbstractAction(languageInfo.getText("Overwrite"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                close(SerializeOutUnknownInteraction.OverwriteState.Overwrite);
            }
        };

        JButton overwrite = new JButton(overwriteFile);

        Action cancelSave = new AbstractAction(languageInfo.getText("Cancel_Save"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                close(SerializeOutUnknownInteraction.OverwriteState.Cancel);
            }
        };

        JButton cancel = new JButton(cancelSave);

        Action selectNewFile = new AbstractAction(languageInfo.getText("Select_Another_File"))
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                close(SerializeOutUnknownInteraction.OverwriteState.DoNotOverwrite);
            }
        };


        JButton chooseNew = new JButton(selectNewFile);

        cancel.setFont(languageInfo.getFont());
        overwrite.setFont(languageInfo.getFont());
        chooseNew.setFont(languageInfo.getFont());

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        // Glue at both ends centers the row, the 30-pixel rigid areas keep at least that margin on
        // each side, and 5-pixel struts separate the three buttons.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(Box.createRigidArea(new Dimension(30, 2)));

        buttonPanel.add(overwrite);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(chooseNew);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(cancel);
        buttonPanel.add(Box.createRigidArea(new Dimension(30, 2)));
        buttonPanel.add(Box.createHorizontalGlue());

        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        return buttonPanel;
    }

    private void close(SerializeOutUnknownInteraction.OverwriteState result)
    {
        // The result is set before dispose, because dispose ends the modal wait in go, which then
        // returns this field.
        this.result = result;
        dialog.dispose();
    }
}
