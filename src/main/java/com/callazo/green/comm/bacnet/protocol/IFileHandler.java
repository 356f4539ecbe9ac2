package com.callazo.green.comm.bacnet.protocol;

/**
 * Reads and writes the data of BACnet File objects by instance number.
 */
public interface IFileHandler {
	/**
	 * Returns the chunk found at the given position of the file.
	 */
	AtomicReadFileResult readFile(int instance, int position) throws BACnetException;
	/**
	 * Write a chunk of binary data to the file.
	 * @param instance the instance number of the file
	 * @param data the data to write
	 * @return the start position of the chunk that was written. Can be used for the next chunk (in case of segmentation)
	 * @throws BACnetException when the file can't be written.
	 */
	int writeFile(int instance, byte[] data) throws BACnetException;
}
