package com.callazo.green.builder.foundation.undoredo;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Basic token class which we do not bound with any snapshot classes.
 */
public class UndoRedoTokenBasic implements UndoRedoToken
{
	/**
	 * Shared counter across all tokens; the index also names a token's file on disk, so indexes
	 * must be unique.
	 */
	private static long tokenCounter = 0;

	/**
	 * View this token belongs to.
	 */
	private View view;

	public Snapshot before;
	public Snapshot after;

	public View beforeView;
	public View afterView;

	public UndoRedoTokenBasic(Snapshot before, Snapshot after, View view, String descriptorKey)
	{
		this(before, after, view, descriptorKey, TYPE_NOT_APPLICABLE);
	}
	public UndoRedoTokenBasic(Snapshot before, Snapshot after, View view, String descriptorKey, int tokenType)
	{
		this.before = before;
		this.after = after;
		this.view = view;
		if (descriptorKey == null)
			descriptorKey = UNDEFINED_DESCRIPTOR_KEY;
		this.descriptorKey = descriptorKey;
		this.tokenType = tokenType;
		tokenIndex = tokenCounter++;
	}


	public Snapshot getBeforeSnapshot()
	{
		return before;
	}

	public Snapshot getAfterSnapshot()
	{
		return after;
	}

	public View getBeforeView()
	{
		return beforeView;
	}

	public View getAfterView()
	{
		return afterView;
	}

	/**
	 * Type of a token.
	 */
	protected int tokenType = TYPE_NOT_APPLICABLE;
	protected static final String TOKEN_TYPE = "token-type";
	protected static final String DESCRIPTOR_KEY = "descriptor-key";
	protected static final String TOKEN_STATE_FILE_NAME = "token.state";
	protected static final String TOKEN_STATE = "token-state";
	protected static final String VALUE = "value";

	protected static final String UNDEFINED_DESCRIPTOR_KEY = "event-descriptor.undefined-descriptor";
	protected String descriptorKey = null;

	public String toString()
	{ return descriptorKey; }


	protected long tokenIndex = 0;	// roughly contains numerical value from undo/redo token name

	public static final String FILE_EXTENSION = ".token";

	/**
	 * Swaps before and after and swaps add with delete, so the same object serves as the inverse
	 * token.
	 */
	protected UndoRedoToken flipToken()
	{
		if (tokenType == TYPE_ADD)
			tokenType = TYPE_DELETE;
		else if (tokenType == TYPE_DELETE)
			tokenType = TYPE_ADD;
		Snapshot backup = before;
		before = after;
		after = backup;
		return this;
	}

	/**
	 * Returns a type of a token. Use <i>TYPE_</i> valued for matching types.
	 *
	 * @return token type
	 */
	public int getTokenType()
	{ return tokenType; }


	/**
	 * This method saves undo/redo token into the disk.
	 * The written file is deleted when the application exits.
	 *
	 * @param dir     directory to use for storing tokens.
	 * @param oToken  token
	 * @return file object which is created, or null if writing failed
	 */
	public static File toDisk(File dir, UndoRedoToken oToken)
	{
		// The file is named by the token index, for example index 17 gives "17.token"; fromDisk
		// parses the index back from this name.
		File fullFilePath = new File(dir.getAbsolutePath(), String.valueOf(oToken.getTokenIndex()) + FILE_EXTENSION);
		fullFilePath.deleteOnExit();
		try
		{
			FileOutputStream fileOutStream = new FileOutputStream(fullFilePath);
			ZipOutputStream zipOutStream = new ZipOutputStream(fileOutStream);

			// Entries are prefixed "before" and "after"; fromDisk reads them back with the same
			// prefixes.
			oToken.getBeforeSnapshot().toDisk(zipOutStream, "before");
			if (oToken.getAfterSnapshot() != null)
				oToken.getAfterSnapshot().toDisk(zipOutStream, "after");

			XMLOutputter outputter = new XMLOutputter();
			Format xmlFormatter = outputter.getFormat();
			xmlFormatter.setIndent("   ");
			Element tokenStateRoot = new Element(TOKEN_STATE);

			Element tokenType = new Element(TOKEN_TYPE);
			tokenType.setAttribute(VALUE, Integer.toString(oToken.getTokenType()));

			Element descriptorKey = new Element(DESCRIPTOR_KEY);
			descriptorKey.setAttribute(VALUE, oToken.getDescriptorKey());

			tokenStateRoot.addContent(tokenType);
			tokenStateRoot.addContent(descriptorKey);

			String string = outputter.outputString(tokenStateRoot);
			zipOutStream.putNextEntry(new ZipEntry(TOKEN_STATE_FILE_NAME));
			zipOutStream.write(string.getBytes());
			zipOutStream.closeEntry();

			zipOutStream.close();
			fileOutStream.close();
			return fullFilePath;
		} catch (IOException ioe)
		{
			return null;
		}
	}

	/**
	 * Creates token from a zip file.
	 *
	 * @param zipFile    file to load a token from
	 * @param view       view this token's belongs to
	 * @param tokenActuator token actuator
	 * @return token
	 */
	public static UndoRedoToken fromDisk(ZipFile zipFile, View view, TokenActuator tokenActuator)
	{
		Snapshot beforeSnapshot = tokenActuator.getSnapshot(view,zipFile, "before");
		Snapshot afterSnapshot = tokenActuator.getSnapshot(view, zipFile, "after");

		UndoRedoTokenBasic token = (UndoRedoTokenBasic) tokenActuator.actuate(beforeSnapshot, afterSnapshot, view,
				new EntityModificationHint(), false, null);
		File aFile	= new File(zipFile.getName());
		// Restores the index from the file name, so the token keeps its original identity after
		// reloading.
		token.setTokenIndex(Long.valueOf(aFile.getName().substring(0, aFile.getName().indexOf(FILE_EXTENSION))));

        // we read token state from a file. We use SaxBuilder for this.
        SAXBuilder builder = new SAXBuilder();
        Document document = null;
        ZipEntry entry = zipFile.getEntry(TOKEN_STATE_FILE_NAME);
        try(InputStream stream = zipFile.getInputStream(entry)) {
            // the token state never contains a DOCTYPE, so external entities are refused
            builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = builder.build(stream);
        } catch (JDOMException | IOException e)
        {
            // do nothing with this exception at the moment, we basically ignoring it.
        }
        // If the state entry is missing or unreadable, the token keeps the type and key given by
        // the actuator.
        if (document != null)
        {
			Element root = document.getRootElement();
			Element tokenTypeElement = root.getChild(TOKEN_TYPE);
			if (tokenTypeElement != null)
                token.tokenType = Integer.parseInt(tokenTypeElement.getAttributeValue(VALUE));
			Element descriptorKeyElement = root.getChild(DESCRIPTOR_KEY);
			if (descriptorKeyElement != null)
                token.descriptorKey = descriptorKeyElement.getAttributeValue(VALUE);
        }

		return token;
	}

	public long getTokenIndex()
	{ return tokenIndex; }

	/**
	 * Sets the token index of this token. It is used while we recover undo/redo tokens from a disk.
	 *
	 * @param timestamp  new token index.
	 */
	public void setTokenIndex(long timestamp)
	{ tokenIndex = timestamp; }

	private static class TokenFileFilter implements FileFilter
	{
		public boolean accept(File file)
		{
			return file.getAbsolutePath().endsWith(FILE_EXTENSION);
		}
	}

	public static FileFilter TOKEN_FILE_FILTER = new TokenFileFilter();
	
	public String getDescriptorKey()
	{
		return descriptorKey;
	}


	public UndoRedoToken restore(ViewLibrarian viewLibrarian, ViewDirector viewDirector, TokenActuator tokenActuator)
	{
		// A token with no after snapshot gets one of the current view state, so it can later be
		// flipped and replayed.
		if (after == null)
			takeRedoSnapshot(tokenActuator);
		beforeView = before.buildSnapshotView(viewLibrarian, view);
		afterView = after.buildSnapshotView(viewLibrarian, view);
		view.recover(this);
		viewDirector.notifyViewModified(view);
		// These views are set only while view.recover runs and are cleared afterwards.
		beforeView = null;
		afterView = null;
		return flipToken();
	}

	private void takeRedoSnapshot(TokenActuator tokenActuator)
	{
		after = tokenActuator.takeSnapshot(view, view.getControls());
	}
}
