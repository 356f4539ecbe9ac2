package com.callazo.green.builder.foundation.undoredo;

import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.common.CJFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipFile;

/**
 * Stack of undo or redo tokens, newest at index 0. Entries from index realTokenCount onward are
 * TokenPlaceHolder objects whose tokens live in zip files on disk.
 */
public class TokenCollector
{
	// this object is wrapper over tokens collection.
	// this object controls how much token we can hold in memory, and how much into a disk.
	// once more than 45 tokens are held in memory, the oldest ones are stored on the disk;
	// once fewer than 25 are held in memory, tokens are taken back from the disk.
	// tokens are moved to and from the disk in blocks of up to 10, each token
	// in its own zip file.

	// note that we store tokens in stack fashion, newest ones are at 0 location.

// collection API

	private ArrayList<TokenDescriptor> tokenCollection = new ArrayList<>();

	public void clear()
	{
		tokenCollection.clear();
		// Keeps the in-memory count in step with the emptied list; files of any placeholders are
		// not deleted here.
		realTokenCount = 0;
	}

	public boolean isEmpty()
	{
		return tokenCollection.isEmpty();
	}

	public int size()
	{
		return tokenCollection.size();
	}

	public Object[] toArray()
	{
		return tokenCollection.toArray();
	}

	public Iterator toIterator()
	{
		return tokenCollection.iterator();
	}

// custom code

	private int realTokenCount = 0;
	private static final int IO_BLOCK_COUNT = 10;
	private static final int TOKENS_INMEMORY_FLOOR = 25;
	private static final int TOKENS_INMEMORY_CEILING = 45;

	public static int getIOBlockCountForTesting()
	{
		return IO_BLOCK_COUNT;
	}

	public static int getTokensInMemoryCeilingForTesting()
	{
		return TOKENS_INMEMORY_CEILING;
	}

	public static final int UNDO_TYPE = 0;
	public static final int REDO_TYPE = 1;

	private int type = UNDO_TYPE;

// undo/redo directory for storing tokens on the disk
	private static final String REDO_TEMP_DIR = "redo";
	private static final String UNDO_TEMP_DIR = "undo";
	private static final String UNDO_REDO_TEMP_DIR = File.separator + "undoredo";
	private static File dir = null;
	private File undoRedoDirectorsDir = null;

	public File getUndoRedoDirectorsDir() {
		return undoRedoDirectorsDir;
	}

	public TokenCollector(View view, TokenActuator tokenActuator, int type)
	{
		this.view = view;
		this.tokenActuator = tokenActuator;
		this.type = type;
	}

	public void add(UndoRedoToken newAddition)
	{
		// note we force to add new array always at position 0
		tokenCollection.add(0, newAddition);
		realTokenCount++;

		// For example, the 46th in-memory token triggers moving up to 10 of the oldest in-memory
		// tokens to disk.
		if (realTokenCount > TOKENS_INMEMORY_CEILING)
			putAwayTokens();
	}

	public Object remove()
	{
		// if there not enough real tokens in the array, then we need to take back
		// some tokens back from the disk

		Object returnThis = tokenCollection.remove(0);
		realTokenCount--;

		// Tokens are read back only when in-memory count drops below 25 and placeholders exist
		// past the in-memory part.
		if (realTokenCount < TOKENS_INMEMORY_FLOOR)	// below the in-memory floor?
			if (realTokenCount < tokenCollection.size())
				bringBackTokens();
		return returnThis;
	}

	private void bringBackTokens()
	{
		buildUndoRedoDirectory();
		for (int ioBlockCounter = 0; ioBlockCounter < IO_BLOCK_COUNT; ioBlockCounter++)
		{
			// The in-memory region is read as indices 0 to realTokenCount-1, so the next
			// placeholder sits at index realTokenCount.
			if (realTokenCount > tokenCollection.size())
				return;		// we fully synced
			Object object = tokenCollection.get(realTokenCount);
			if (object instanceof TokenPlaceHolder)
			{
				TokenPlaceHolder tokenPlaceHolder = (TokenPlaceHolder) object;
				try (ZipFile tokenFile = new ZipFile(tokenPlaceHolder.getFile())) {
					UndoRedoToken token = UndoRedoTokenBasic.fromDisk(tokenFile, view, tokenActuator);
					if (token != null)
						tokenCollection.set(realTokenCount, token);
					tokenPlaceHolder.getFile().delete();
					// An IOException skips this increment, so the same placeholder is tried again
					// on the next loop pass.
					realTokenCount++;
				} catch (IOException e) {
					// do nothing with this exception
				}
			}
		}
	}

	private void putAwayTokens()
	{
		buildUndoRedoDirectory();
		for (int ioBlockCounter = 0; ioBlockCounter < IO_BLOCK_COUNT; ioBlockCounter++)
		{
			if (tokenCollection.size() < realTokenCount)
				return;		// we fully synced
			// The oldest in-memory token is at realTokenCount-1, just before the first
			// placeholder.
			Object object = tokenCollection.get(realTokenCount-1);
			if (object instanceof UndoRedoToken)
			{
				UndoRedoToken token = (UndoRedoToken) object;
				File tokenFile = UndoRedoTokenBasic.toDisk(undoRedoDirectorsDir, token);
				TokenPlaceHolder tokenPlaceHolder = new TokenPlaceHolder(token, tokenFile);
				// The placeholder keeps only the descriptor key so the list can still be shown
				// while the token is on disk.
				tokenCollection.set(realTokenCount-1, tokenPlaceHolder);
				realTokenCount--;
			}
		}
	}

	private View view;
	private TokenActuator tokenActuator;

	private void buildUndoRedoDirectory()
	{
		if (undoRedoDirectorsDir == null)
		{
			try
			{
				// A throwaway temp file is created only to find the system temp directory through
				// its parent.
				File tempFile = File.createTempFile("undoredo", "x");
				tempFile.deleteOnExit();
				// One directory per view name holds an undo or a redo subdirectory, chosen by the
				// collector type.
				dir = CJFileUtils.createTempDirectory(tempFile.getParentFile(),
								UNDO_REDO_TEMP_DIR + "-" + view.getName());
				dir.deleteOnExit();

				String typeDir = TokenCollector.UNDO_TEMP_DIR;
				if (type == TokenCollector.REDO_TYPE)
					typeDir = TokenCollector.REDO_TEMP_DIR;
				undoRedoDirectorsDir = new File(dir, typeDir);
				undoRedoDirectorsDir.mkdir();
				undoRedoDirectorsDir.deleteOnExit();
			}
			catch (IOException e)
			{
				throw new RuntimeException("Undo/redo will be unavailable--temporary directory failed to create!");
			}
		}
	}

	/**
	 * Deletes a directory tree depth first; a directory must be empty before File.delete can
	 * remove it.
	 */
	public static void cleanUp(File thisDir)
	{
		if (thisDir != null && thisDir.exists())
		{
			File[] files = thisDir.listFiles();
			for (File file : files)
				if (file.isDirectory() && file.list().length > 0)
					cleanUp(file);
				else
					file.delete();
			thisDir.delete();
		}
	}
	/**
	 * Removes the directory created most recently by any collector, since dir is static and
	 * shared.
	 */
	static void cleanUp()
	{
		cleanUp(dir);
	}

	/**
	 * Represents a saved token on the disk.
	 */
	public class TokenPlaceHolder implements TokenDescriptor
	{
		private String descriptorKey;
		private File file;

		public TokenPlaceHolder(TokenDescriptor tokenDescriptor, File tokenFile)
		{
			descriptorKey = tokenDescriptor.getDescriptorKey();
			file = tokenFile;
		}

		public String getDescriptorKey()
		{
			return descriptorKey;
		}

		public String toString()
		{
			return descriptorKey;
		}

		public File getFile()
		{
			return file;
		}
	}
}
