package com.callazo.green.builder.userinterface.debug.actions;

import com.callazo.green.builder.userinterface.debug.MemoryDialog;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

/**
 * The action for displaying memory usage
 */
public class DisplayMemoryUsageAction extends InternationalizedAbstractAction
{
    /**
     * The memory dialog
     */
    private MemoryDialog memorydialog;

    /**
     * Create the action used to display current memory usage of the jvm
     *
     * @param languageInfo used to translate menu options
     */
    public DisplayMemoryUsageAction( LanguageInfo languageInfo )
    {
        super( languageInfo, "display-memory-usage", "resources/toolbar/empty.gif", "display-memory-usage-mnemonic",
                "display-memory-usage-tooltip", null );
    }

    /**
     * @inheritDoc
     */
    public void actionPerformed( ActionEvent e )
    {
        // The first call creates the dialog, which shows itself from its constructor; later calls
        // re-show the same one.
        if( memorydialog == null )
        {
            memorydialog = new MemoryDialog();
        }
        else
        {
            // Once the dialog has been closed its timer stays stopped, so a re-shown dialog keeps
            // its last figures.
            memorydialog.setVisible( true );
        }
    }
}
