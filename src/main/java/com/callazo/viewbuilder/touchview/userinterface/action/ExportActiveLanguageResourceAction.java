/*
 * Writes the active language of a touch view to one language map file in a folder the user picks.
 * Each call configures the caller's file chooser for single directory selection. If the user
 * approves, the view's unused language resources are cleaned up, the active language map is
 * extracted as text, and that text is written as UTF-8 to a file whose name the writer derives
 * from the language. A modal dialog then reports either success or the system's error message.
 * Views that are not TouchViewAdapter instances are ignored.
 */
package com.callazo.viewbuilder.touchview.userinterface.action;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.serialization.LanguageMapWriter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

public class ExportActiveLanguageResourceAction {
  private BuilderUI builderUI;
  private LanguageInfo languageInfo;
  /**
   * Supplied by the caller; its filters and selection mode are overwritten on every export.
   */
  private JFileChooser fileChooser;

  public ExportActiveLanguageResourceAction(LanguageInfo languageInfo, BuilderUI builderUI, JFileChooser fileChooser) {
    this.languageInfo = languageInfo;
    this.builderUI = builderUI;
    this.fileChooser = fileChooser;
  }

  public void actionPerformed(View activeView) {
    if(activeView instanceof TouchViewAdapter) {
      TouchView touchView = ((TouchViewAdapter) activeView).getTouchView();

      // Filters and mode are reset on each call because the chooser comes from outside and may be
      // configured differently.
      fileChooser.setMultiSelectionEnabled(false);
      fileChooser.resetChoosableFileFilters();
      fileChooser.setFileFilter(directoriesOnlyFileFilter);
      fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

      // The button text is localised; builderUI.getParent() owns the chooser, and the message
      // dialogs later cast it to JFrame, so it must be one.
      int buttonClicked = fileChooser.showDialog(builderUI.getParent(), languageInfo.getText("touchview.export-active-language.button.title"));

      if(buttonClicked == JFileChooser.APPROVE_OPTION) {
        File parentDirectoryFile = fileChooser.getSelectedFile();

        SupportedLanguage activeLanguage = touchView.getActiveLanguage();
        LanguageMapWriter languageMapWriter = new LanguageMapWriter(null);
        List<String> values = new ArrayList<>();

        // Cleanup runs first, so extraction sees the view with unused language resources already
        // removed.
        touchView.cleanUpUnusedLanguageResources();
        String activeLanguageMapString = languageMapWriter.extractLanguageMap(touchView, activeLanguage, values);
        String mapFileName = languageMapWriter.createLanguageMapName(activeLanguage, false);

        // The file path is the chosen folder joined to the writer's map name with the platform
        // separator.
        File newMapFile = new File(parentDirectoryFile.getPath()+ File.separator +mapFileName);
        try {
          // createNewFile returns false without error when the file already exists; the
          // FileOutputStream that follows truncates and overwrites it in either case.
          newMapFile.createNewFile();
          FileOutputStream fileOutputStream = new FileOutputStream(newMapFile);
          // Encoded as UTF-8, so the file's bytes do not depend on the platform's default charset.
          fileOutputStream.write(activeLanguageMapString.getBytes("UTF8"));
          fileOutputStream.close();
          showExportedFileMessage(newMapFile);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
          showErrorExportingFileMessage(newMapFile, e.getMessage());
        } catch (UnsupportedEncodingException usee) {
          usee.printStackTrace();
        } catch (IOException ioe) {
          ioe.printStackTrace();
          showErrorExportingFileMessage(newMapFile, ioe.getMessage());
        }
      }
    }
  }

  private void showExportedFileMessage(File exportedLanguageResourceFile) {
    ImportExportLanguageResourceDialogFactory importExportLanguageResourceDialogFactory = new ImportExportLanguageResourceDialogFactory();
    JDialog messageDialog = importExportLanguageResourceDialogFactory.getExportSuccessfulDialog((JFrame) builderUI.getParent(),
            languageInfo, exportedLanguageResourceFile);
    messageDialog.setVisible(true);

  }

  private void showErrorExportingFileMessage(File exportedLanguageResourceFile, String systemErrorMessage) {
    ImportExportLanguageResourceDialogFactory importExportLanguageResourceDialogFactory = new ImportExportLanguageResourceDialogFactory();
    JDialog messageDialog = importExportLanguageResourceDialogFactory.getErrorExportingDialog((JFrame) builderUI.getParent(),
            languageInfo, exportedLanguageResourceFile, systemErrorMessage);
    messageDialog.setVisible(true);
  }

  /**
   * Used together with DIRECTORIES_ONLY mode so the chooser lists only folders; its description is
   * fixed English text rather than a localised string.
   */
  private class DirectoriesOnlyFileFilter extends FileFilter {
    public DirectoriesOnlyFileFilter() {
    }

    @Override
    public boolean accept(File file) {
      return file.isDirectory();
    }

    @Override
    public String getDescription() {
      return "Directories Only";
    }
  }

  /**
   * Field initialisers run during construction, before actionPerformed can be called, so the
   * filter is set by the time it reaches the chooser.
   */
  private DirectoriesOnlyFileFilter directoriesOnlyFileFilter = new DirectoriesOnlyFileFilter();

}
