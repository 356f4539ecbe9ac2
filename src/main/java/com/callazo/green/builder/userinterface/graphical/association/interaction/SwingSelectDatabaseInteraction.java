/*
 * Lets the user pick a database extract file with a Swing file chooser that starts in the active
 * view's system directory. FileChooserAssistant initializes the chooser, and the chosen file is
 * passed back to it as the last visited location. A cancelled dialog yields null.
 */
package com.callazo.green.builder.userinterface.graphical.association.interaction;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.association.interaction.SelectDatabaseInteraction;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class SwingSelectDatabaseInteraction implements SelectDatabaseInteraction
    {
    private Component parent;
    private LanguageInfo lookup;
    private ViewDirector viewDirector;
    private FileChooserAssistant fileChooserAssistant;

    public SwingSelectDatabaseInteraction(Component parent, LanguageInfo lookup,
                                          ViewDirector viewDirector, FileChooserAssistant fileChooserAssistant)
        {
        this.parent = parent;
        this.lookup = lookup;
        this.viewDirector = viewDirector;
        this.fileChooserAssistant = fileChooserAssistant;
        }

    public File getFile()
        {
        // The chooser starts in the active view's system directory, and only then does the
        // assistant initialize it for this class.
        JFileChooser chooser = new JFileChooser(viewDirector.getActiveView().getSystemDirectory());
        chooser.addChoosableFileFilter(new DatabaseFileFilter());
        fileChooserAssistant.initializeFileChooser(chooser, SwingSelectDatabaseInteraction.class);

        // Any result other than approve, such as cancel or an error, returns null without updating
        // the last visited location.
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
            return null;

        File file = chooser.getSelectedFile();
        fileChooserAssistant.setLastVisitedDirectory(file, SwingSelectDatabaseInteraction.class);
        return file;
        }


    /**
     * A non-static inner class, because its description is read from the enclosing lookup when the
     * filter is built.
     */
    private class DatabaseFileFilter extends FileFilter
       {
       private String name;

       public DatabaseFileFilter()
            {
            name = lookup.getText("view-builder-export-file-name");
            }

       public boolean accept(File f)
          {
          // Directories always pass, so the user can browse into them.
          if (f.isDirectory())
             return true;

          String name = f.getName();
          // The check is case-sensitive: a file must begin with the extract prefix and end in
          // lowercase .xml, so a name ending in .XML is hidden.
          return name.startsWith("viewbuilder_database_extract") && name.endsWith(".xml");
          }

       public String getDescription()
          {
          return name;
          }
       }
    }
