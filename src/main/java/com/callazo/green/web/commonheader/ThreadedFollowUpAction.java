package com.callazo.green.web.commonheader;

/*

A follow up action that does its work in a separate thread.

Override the immediate method to run anything that must happen before the thread is started. Return the
javascript to show the user, or null if there is nothing to show.

Override the threaded method with any work that takes time and can live on its own to complete.

Override the done method to do any cleanup when the thread task is complete.
*/

abstract public class ThreadedFollowUpAction implements FollowUpAction{


	Thread thread;

	public ThreadedFollowUpAction(){
		// The thread is made once per action, so execute can run only once; a second start throws
		// IllegalThreadStateException.
		thread = new Thread() {
		    public void run() {
		        try {
					threaded();
		        } finally {
		           // done runs on the worker thread even when threaded throws.
		           done();
		        }
		    }
		};
	}


		/*
			Method to be executed in a separate thread
         */
	abstract protected void threaded();

		/*
			Method to be executed immediately.  The value returned should be a string that represents a javascript of the message
			that you want the user to know while the thread is active.
         */
		protected String immediate(){ return null;}

	/**
	 * immediate runs on the caller's thread before the worker starts, so its setup is visible to
	 * threaded.
	 */
	final public String execute(){
		String value = immediate();
		thread.start();
		return value;
	}


	/*
		Method invoked when the thread task is complete. Override if you need it or ignore.
	 */
	public void done(){return;}
}
