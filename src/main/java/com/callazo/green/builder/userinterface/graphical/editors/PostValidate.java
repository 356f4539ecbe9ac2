package com.callazo.green.builder.userinterface.graphical.editors;

/**
 * Defines requirements that go beyond simple input checking.  For instance,
 * checking for uniqueness within a document against a possibly changing field, will not be possible with a simple
 * real time checking scheme.  For this a second pass after the change has been committed is needed that lets us to verify
 * uniqueness and if necessary revert the change from within the same field (validator) or other associated fields (validator)
 * that committed un-allowed changes within the existing document.
 */

public interface PostValidate extends Validate {
	/**
	 * Called after a change is committed, for checks such as uniqueness that need the whole
	 * document.
	 */
	public boolean isValidPost(String text);
	/**
	 * Lets a validator undo or clean up what it committed once the post check fails.
	 */
	public void postRemove();
}
