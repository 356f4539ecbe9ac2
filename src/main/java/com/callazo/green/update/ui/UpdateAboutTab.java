/*
 * Supplies an about-dialog tab listing the updates already applied, shown only when the update
 * manager reports any. getComponent builds a read-only text area with placeholder text and starts
 * a SwingWorker, which fills a fresh PlainDocument through loadUpdateDetails off the event thread
 * and swaps it into the text area in done(). The report lists patches and drivers newest first
 * with descriptions and notes, then language packs, then graphics libraries and help updates with
 * their versions. A group's header is written only when the group has entries.
 */
package com.callazo.green.update.ui;

import com.callazo.green.common.CJAboutDialog;
import com.callazo.green.update.UpdateManager;
import com.callazo.green.update.UpdateType;
import com.callazo.green.update.entries.DescriptionBasedUpdateInfo;
import com.callazo.green.update.entries.LangPackUpdateInfo;
import com.callazo.green.update.entries.UpdateInfo;
import com.callazo.green.update.entries.UpdateInfoCollection;
import com.callazo.green.update.entries.VersionBasedUpdateInfo;

import java.awt.Component;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class UpdateAboutTab implements CJAboutDialog.Tab {

	private UpdateManager updateManager;

    public UpdateAboutTab(UpdateManager updateManager){
        this.updateManager = updateManager;
    }

    public boolean shouldShow(){
        return updateManager.haveAnyUpdatesBeenApplied();
    }
	
	public String getTitle() {
    	return "Update Info";
	}

	public Component getComponent() {
		JPanel updateDetailsPanel = new JPanel();
		updateDetailsPanel.setLayout(new BoxLayout(updateDetailsPanel, BoxLayout.X_AXIS));
		updateDetailsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		updateDetailsPanel.setVisible(false);
		
		JTextArea detailInfoTextArea = new JTextArea();
		detailInfoTextArea.setLineWrap(true);
		detailInfoTextArea.setWrapStyleWord(true);
		detailInfoTextArea.setEditable(false);
		// Using the panel's background and the label font makes the text area look like plain
		// label text.
		detailInfoTextArea.setBackground(updateDetailsPanel.getBackground());
		detailInfoTextArea.setFont(UIManager.getFont("Label.font"));
		
		JScrollPane detailInfoSP = new JScrollPane(detailInfoTextArea);
		
		
		updateDetailsPanel.add(detailInfoSP);

		detailInfoTextArea.setText("Loading information...");
		
		// The panel is returned at once while the worker loads the details, so building the dialog
		// does not wait on the update manager.
		new LoadUpdateSwingWorker(detailInfoTextArea).execute();

		return updateDetailsPanel;
	}

	
	private class LoadUpdateSwingWorker extends SwingWorker<Document, Void> {
		private JTextArea textArea;
		
		private LoadUpdateSwingWorker(JTextArea textArea) {
			this.textArea = textArea;
		}
		
		/**
		 * Runs off the event thread and fills a new document that no component shows yet, so no
		 * displayed text changes until done() swaps it in.
		 */
		protected Document doInBackground() throws Exception {
			Document doc = new PlainDocument();
			loadUpdateDetails(doc);
			return doc;			
		}
		
		protected void done() {
			try {
				// If get() throws, the text area keeps its "Loading information..." text.
				Document newDoc = get();
				textArea.setDocument(newDoc);
			} catch (Exception e) {
				// keep the loading text
			}
		}
	}
	
	/**
	 * Platform line separator used for every line break in the report.
	 */
	final String lineSep = System.getProperty("line.separator");
	
	private void loadUpdateDetails(Document doc) {
		try {
			// Clears any earlier text; a new document from the worker is already empty, so nothing
			// is removed there.
			doc.remove(0, doc.getLength());
		} catch (BadLocationException e) {
		}
		
		try {
			if (updateManager == null || !updateManager.haveAnyUpdatesBeenApplied()) {
				doc.insertString(doc.getLength(), "No update information available.", null);
                return;
			}

			// All report text is buffered here and inserted in one step at the end, so a failure
			// partway through leaves only the error message, not a partial report.
			StringWriter sw = new StringWriter();
			
			UpdateInfoCollection col = updateManager.getUpdateInfo();
			UpdateType[] updateTypes;
			String[] updateKeys;
			
			updateTypes = new UpdateType[]{UpdateType.Patch, UpdateType.Drivers};
			updateKeys = new String[]{"Patches", "Drivers"};
			for (int i = 0; i < updateTypes.length; i++) {
				List<UpdateInfo> updates = col.getSortedUpdateInfoOfType(updateTypes[i]);
				
				// Display the most recent ones at the top of the list
				Collections.reverse(updates);

				Iterator it = updates.iterator();
				
				// The header is decided by whether the iterator has any element, so an empty group
				// writes nothing.
				writeSubHeader(it.hasNext(), sw, updateKeys[i]);
				
				while (it.hasNext()) {
					// Each Patch or Drivers entry is cast to DescriptionBasedUpdateInfo; a
					// ClassCastException is caught below and becomes the error message.
					DescriptionBasedUpdateInfo ui = (DescriptionBasedUpdateInfo)it.next();
					sw.write("Update \""); sw.write(ui.getDescription()); sw.write("\""); sw.write(lineSep);
					sw.write("    Applied at "); sw.write(ui.getDateApplied()); sw.write(lineSep);
					sw.write("Notes:"); sw.write(lineSep);
					String notesText = ui.getNotes();					
					// Notes that are null or the literal text "null" in any letter case are shown
					// as "No notes available.".
					if (notesText == null || "null".equalsIgnoreCase(notesText))
						notesText = "No notes available.";
					sw.write(notesText);
					addSpacer(sw);
				}
			}

			updateTypes = new UpdateType[]{UpdateType.LangPack};
			updateKeys = new String[]{"Language Packs"};
			for (int i = 0; i < updateTypes.length; i++) {
				// Language packs are listed in the collection's own order, not sorted or reversed.
				Iterator it = col.getUpdateInfoOfType(updateTypes[i]).iterator();
				
				writeSubHeader(it.hasNext(), sw, updateKeys[i]);
				
				while (it.hasNext()) {
					LangPackUpdateInfo ui = (LangPackUpdateInfo)it.next();
					sw.write("Version: \""); sw.write(ui.getVersion()); sw.write("\""); sw.write(lineSep);
					sw.write("Language \""); sw.write(ui.getLangPackLanguage()); sw.write("\""); sw.write(lineSep);
					// No line break follows the date; addSpacer's two separators end the line and
					// leave one blank line before the next entry.
					sw.write("    Applied at "); sw.write(ui.getDateApplied());
					addSpacer(sw);
				}
			}

			updateTypes = new UpdateType[]{UpdateType.Image, UpdateType.Help};
			updateKeys = new String[]{"Graphics Libraries", "Help Updates"};
			for (int i = 0; i < updateTypes.length; i++) {
				Iterator it = col.getUpdateInfoOfType(updateTypes[i]).iterator();
				
				writeSubHeader(it.hasNext(), sw, updateKeys[i]);
				while (it.hasNext()) {
					VersionBasedUpdateInfo ui = (VersionBasedUpdateInfo)it.next();
					sw.write("Version \"");	sw.write(ui.getVersion()); sw.write("\"");	sw.write(lineSep);
					sw.write("    Applied at "); sw.write(ui.getDateApplied());
					addSpacer(sw);
				}
			}

			doc.insertString(doc.getLength(), sw.toString(), null);
		} catch (Exception e) {
			try {
				// Appended after whatever the document already holds, with the exception message
				// added after the fixed text.
				doc.insertString(doc.getLength(), "Error reading update information.  " + e.getMessage(), null);
			} catch (BadLocationException e1) {
			}
		}
	}
	
	private void writeSubHeader(boolean hasContent, StringWriter sw, String text) {
		if (hasContent) {
			sw.write("---------- "); sw.write(text); sw.write(lineSep);
		}
	}
	
	private void addSpacer(StringWriter sw) {
		// Two separators end the current line and add one blank line between entries.
		sw.write(lineSep); sw.write(lineSep);
	}

}
