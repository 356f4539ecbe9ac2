/*
 * Lists the download task kinds, each with its own single-bit flag and a letter, so a set of tasks
 * fits in one int mask.
 */
package com.callazo.green.core.download;

public enum Task
{
	DO_NOTHING       (0x00, '?'),
	DO_SCHEDULES     (0x01, 'S'), //1
	DO_PARAMETERS    (0x02, 'P'), //2
	DO_MEMORY        (0x04, 'M'), //3
	DO_BBMD          (0x08, 'B'), //4
	DO_UPLOAD        (0x10, 'U'), //5
	DO_VERSION       (0x20, 'V'), //6
	DO_FILES		 (0x40, 'F'), //7
	DO_INSTALL       (0x80, 'I')  //8
	;
	private int taskBit;
	private char taskChar;
	Task(int taskBit, char c)
	{
		this.taskBit = taskBit;
		this.taskChar = c;
	}
	public int getTaskBit()
	{
		return taskBit;
	}
	public char getTaskChar()
	{
		return taskChar;
	}
	/**
	 * Example: DO_PARAMETERS (0x02) against mask 0x06 gives 0x02 & 0x06 = 0x02, so the result is
	 * true.
	 */
	public boolean isSet(int taskBits)
	{
		return (taskBit & taskBits) != 0;
	}

}
