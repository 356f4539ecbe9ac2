/*
 * Wraps a program specification text and reports it empty when its length is zero.
 */
package com.callazo.salamander.foundation.project;

public class ProgramSpec  extends Instance{
	private String programSpecText = "";

	public ProgramSpec( String text ) {
		super();
		this.programSpecText = text;
	}

	public boolean isEmpty(){
		return programSpecText.length() == 0;
	}

	public String getProgramSpecText() {
		return programSpecText;
	}
}
