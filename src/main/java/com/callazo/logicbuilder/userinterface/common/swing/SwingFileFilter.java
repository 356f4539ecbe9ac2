/*
 * Adapts the program's FileFilterEx entries to Swing's FileFilter so a JFileChooser can show them,
 * and reads back which serializer the user picked. addFileFilters replaces the chooser's filters
 * with one wrapper per entry, keeping the accept-all filter, and then selects a filter by
 * serializer class. The static getters map the chooser's current filter back to its serializer, or
 * to null for any filter that is not a wrapper. equals compares wrapped entries, and that
 * comparison decides which filters count as wanted during removal.
 */
package com.callazo.logicbuilder.userinterface.common.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class SwingFileFilter extends javax.swing.filechooser.FileFilter {

	private LanguageInfo languageInfo;
	private FileFilterEx fileFilterEx;

	public SwingFileFilter(LanguageInfo languageInfo, FileFilterEx fileFilterEx) {
		this.languageInfo = languageInfo;
		this.fileFilterEx = fileFilterEx;
	}

	public FileSerializer getSerializer() {
		return fileFilterEx.getFileSerializer();
	}

	/**
	 * Delegates to the wrapped entry with the flag set to true, so the chooser's listing follows
	 * the entry's own matching rules.
	 */
	public boolean accept(File f) {
		return fileFilterEx.isAcceptedFile(f, true);
	}

	public String getDescription() {
		return fileFilterEx.getDescription(languageInfo);
	}

	/**
	 * Ends with the chooser holding only the accept-all filter and filters equal to the given
	 * entries, with one of them selected. The suggested class is compared by identity against each
	 * entry's serializer class, and it may be null. For entries A (serializer X) and B (serializer
	 * Y), a suggestion of Y selects B; a suggestion of null or an unmatched class falls back to X,
	 * from the first entry.
	 */
	public static void addFileFilters(JFileChooser chooser, LanguageInfo languageInfo, List<FileFilterEx> fileFilters, Class suggestedSelectedSerialzierClass) {
		// no filters, get out
		if (fileFilters.size() == 0) {
			return;
		}

		Class truelySelectedSerialzierClass = null;
		SwingFileFilter swingFileFilter;
		SwingFileFilter firstFilter = null;
		FileFilterEx fileFilterEx;
		Iterator<FileFilterEx> iterator = fileFilters.iterator();
		List addedFilters = new ArrayList();
		while (iterator.hasNext()) {
			fileFilterEx = iterator.next();
			swingFileFilter = new SwingFileFilter(languageInfo, fileFilterEx);
			chooser.addChoosableFileFilter(swingFileFilter);
			addedFilters.add(swingFileFilter);
			if (firstFilter == null) {
				firstFilter = swingFileFilter;
			}
			if (suggestedSelectedSerialzierClass == fileFilterEx.getFileSerializer().getClass()) {
				truelySelectedSerialzierClass = suggestedSelectedSerialzierClass;
			}
		}
		// Runs after the adds so that filters left over from an earlier call on the same chooser
		// are dropped, unless they equal one of the new wrappers.
		removeUnwantedFileFilers(chooser, addedFilters);

		// see if a truely selected serializer is selected, if not, let's pick the first one from the
		// fileFilters
		if (truelySelectedSerialzierClass == null) {
			fileFilterEx = fileFilters.get(0);
			truelySelectedSerialzierClass = fileFilterEx.getFileSerializer().getClass();
		}
		setFileFilter(chooser, truelySelectedSerialzierClass);
	}

	private static void removeUnwantedFileFilers(JFileChooser chooser, List wantedFilters) {
		FileFilter[] choosableFileFilters = chooser.getChoosableFileFilters();
		for (FileFilter fileFilter : choosableFileFilters) {
			// The accept-all filter is never removed, so users can still see every file.
			if (fileFilter != chooser.getAcceptAllFileFilter()) {
				if (!wantedFilters.contains(fileFilter)) {
					chooser.removeChoosableFileFilter(fileFilter);
				}
			}
		}
	}

	/**
	 * Selects the first choosable wrapper whose serializer class equals the given one and stops
	 * there; if none matches, the chooser's current filter stays unchanged.
	 */
	private static void setFileFilter(JFileChooser chooser, Class selectedSerialzierClass) {
		if (selectedSerialzierClass == null) {
			return;
		}

		FileFilter[] choosableFileFilters = chooser.getChoosableFileFilters();
		FileFilter fileFilter;
		SwingFileFilter swingFileFilter;
		for (int i = 0; i < choosableFileFilters.length; i++) {
			fileFilter = choosableFileFilters[i];
			if (fileFilter instanceof SwingFileFilter) {
				swingFileFilter = (SwingFileFilter) fileFilter;
				if (swingFileFilter.getSerializer().getClass().equals(selectedSerialzierClass)) {
					chooser.setFileFilter(swingFileFilter);
					return;
				}
			}
		}
	}

	public static FileSerializer getSelectedFileFilterSerializer(JFileChooser chooser) {
		FileFilter fileFilter = chooser.getFileFilter();
		// The accept-all filter, or any filter that is not a wrapper, gives null, which the class
		// getter below passes on.
		if (fileFilter instanceof SwingFileFilter) {
			return ((SwingFileFilter) fileFilter).getSerializer();
		}
		return null;
	}

	public static Class getSelectedFileFilterSerializerClass(JFileChooser chooser) {
		FileSerializer fileSerializer = getSelectedFileFilterSerializer(chooser);
		if (fileSerializer == null) {
			return null;
		}
		return fileSerializer.getClass();
	}

	/**
	 * Two wrappers are equal when their FileFilterEx entries are equal, whatever their
	 * LanguageInfo, which lets removeUnwantedFileFilers keep filters built in an earlier call.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof SwingFileFilter)) {
			return false;
		}
		SwingFileFilter otherFilter = (SwingFileFilter) obj;
		return otherFilter.fileFilterEx.equals(fileFilterEx);
	}

}
