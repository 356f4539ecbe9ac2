/*
 * Lets the user pick one or more binary program files and writes an XML rendering next to each
 * one. The file chooser is built lazily on the first invocation and kept in a field, so its
 * filter, multi-selection setting and last-visited folder carry over to later invocations. Each
 * selected file is converted by a fresh Xeikon instance, which writes to the same absolute path
 * with ".xml" appended.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions.debug;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.xeikon.Xeikon;
import com.callazo.logicbuilder.userinterface.common.swing.FileChooserAssistant;
import com.callazo.logicbuilder.userinterface.graphical.FileTypeConstants;
import com.callazo.logicbuilder.userinterface.graphical.LogicBuilderFileChooser;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Given a binary .eiw file, it creates an associated .eiw.xml file 
 * which is an XML representation of the Eikon program in the binary file.
 */
public class ConvertToXeikonAction extends InternationalizedAbstractAction {

    /**
     * Null until the first actionPerformed call creates it; reused by every call after that.
     */
    private JFileChooser chooser;

    private Component parent;

    private LanguageInfo languageInfo;

    private FileChooserAssistant fileChooserAssistant;

    public ConvertToXeikonAction(Component parent, LanguageInfo languageInfo,
            FileChooserAssistant fileChooserAssistant) {
        super(languageInfo, "convert-to-xeikon");
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.fileChooserAssistant = fileChooserAssistant;
    }

    public void actionPerformed(ActionEvent e) {
        if (chooser == null) {
            chooser = new LogicBuilderFileChooser(FileTypeConstants.Eikon, languageInfo, fileChooserAssistant);
            // Looked up once, when the chooser is built, and captured by the filter's
            // getDescription.
            String description = languageInfo.getText("file-filter-eikon-file-description");
            chooser.addChoosableFileFilter(new FileFilter() {
                public boolean accept(File f) {
                    // Directories must pass the filter so the user can still navigate into them.
                    if (f.isDirectory())
                        return true;
                    else {
                        String name = f.getName();
                        return name.endsWith(".eiw") || name.endsWith(".sym");
                    }
                }

                public String getDescription() {
                    return description;
                }

            });
            chooser.setMultiSelectionEnabled(true);
        }
        // Cancelling or closing the dialog ends the action without converting anything.
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
            return;
        File[] files = chooser.getSelectedFiles();
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            Xeikon x = new Xeikon();
            try {
                // For example, C:\work\pump.eiw is written to C:\work\pump.eiw.xml.
                x.convertBinaryToXML(f.getAbsolutePath(), f.getAbsolutePath() + ".xml");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
