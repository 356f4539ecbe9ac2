/*
 * A user session that gathers errors for display instead of reporting them elsewhere. Every log,
 * notify and critical-error overload records its message the same way, through addError. addError
 * formats the text, hands it to the error manager's user-error list and pings the one registered
 * observer. getErrors and clearErrors pull the error manager's user errors into a local list, and
 * saveErrors writes the detail text of that list to a file, one message per line.
 */
package com.callazo.green.config.foundation;

import com.callazo.green.core.data.Operator;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class ConfigUserSession extends UserSession
{
	
	public interface ErrorObserver
	{
		
		void newErrorGenerated();
		
		void errorsCleared();
		
	}
	
	/**
	 * Local list of ErrorManager.ErrorMessage objects; each copyErrorManagerMessages call appends
	 * everything the error manager currently returns to it.
	 */
	private List errorVector = new ArrayList();
	/**
	 * Only one observer is kept; addErrorObserver replaces any earlier one, and null turns
	 * notifications off.
	 */
	private ErrorObserver errorObserver = null;
	
	public ConfigUserSession( Operator oper )
	{
		super( oper, "jedi", true );
	}
	
	
	public void setNewOperator( Operator oper )
	{
		// The close event fires before any field changes, so listeners still see the outgoing
		// operator; the activate event fires only after the new state is in place.
		fireSessionClosed();
		
		operator = oper;
		// Only the root operator gives a non-interactive session; every other operator is treated
		// as interactive.
		isInteractive = ( operator != Operator.getRootOperator() );
		creationTime = System.currentTimeMillis();
		
		fireSessionActivated();
	}


	
	@Override
	public void handleUserNotification(ErrorManager em, ErrorManager.ErrorMessage errorMessage)
	{
		// Unlike addError, this path adds the message without notifying the error observer.
		getErrorManager().addUserError(errorMessage);		
	}
        
        
        public void logCriticalError(int errornum, String detailText, boolean shouldNotifyUser)
        {
            addError(errornum, detailText, null);
        }

        
        public void logCriticalError(int errornum, String detailText, boolean shouldNotifyUser, Object[] errorArguments)
        {
            addError(errornum, detailText, errorArguments);
        }

        
        public void logError(int errornum, String detailText, boolean shouldNotifyUser)
        {
            addError(errornum, detailText, null);
        }

        
        public void logError(int errornum, String detailText, boolean shouldNotifyUser, Object[] errorArguments)
        {
            addError(errornum, detailText, errorArguments);
        }

        
        public void logInfo(int errornum, String detailText, boolean shouldNotifyUser)
        {
            addError(errornum, detailText, null);
        }

        
        public void logInfo(int errornum, String detailText, boolean shouldNotifyUser, Object[] errorArguments)
        {
            addError(errornum, detailText, errorArguments);
        }

        
        public void notifyUserOfError(int errornum, String detailText)
        {
            addError(errornum, detailText, null);
        }

        
        public void notifyUserOfError(int errornum, String detailText, Object[] errorArguments)
        {
            addError(errornum, detailText, errorArguments);
        }

        
        public void notifyUser(int errornum, String detailText)
        {
            addError(errornum, detailText, null);
        }

        
        public void notifyUser(int errornum, String detailText, Object[] errorArguments)
        {
            addError(errornum, detailText, errorArguments);
        }
        
        
        private void addError(int errorNumber, String errorText, Object[] errorArguments)
        {
            // For example, errorNumber 42 gives the heading "Error number: 42".
            String message = "Error number: " + String.valueOf(errorNumber);
            
            // With detailText "Port {0} busy" and arguments {"7"}, this gives "Port 7 busy". With
            // null arguments, placeholders stay as written. Single quotes are still consumed as
            // MessageFormat quoting.
            errorText = MessageFormat.format(errorText, errorArguments);

            ErrorManager.ErrorMessage errorMessage = new ErrorManager.ErrorMessage(message, errorText, false);
            
            // Add this error message to the error manager
            getErrorManager().addUserError(errorMessage);

            if ( errorObserver != null )
            	errorObserver.newErrorGenerated();
        }
        
        
        public List getErrors()
        {
        	copyErrorManagerMessages();
        	return ( errorVector );
        }

        
        protected void copyErrorManagerMessages()
        {
        	// The cast requires getUserErrors to return an ArrayList; any other List type throws
        	// ClassCastException.
        	ArrayList errorList = (ArrayList)getErrorManager().getUserErrors();
        	for ( ListIterator listIterator = errorList.listIterator(); listIterator.hasNext(); )
        	{
        		ErrorManager.ErrorMessage errorMessage = (ErrorManager.ErrorMessage)listIterator.next();
        		internalAddMessage( errorMessage );
        	}
        }

        
        protected void internalAddMessage( ErrorManager.ErrorMessage errorMessage )
        {
        	errorVector.add( errorMessage );
        }

        
        public void markErrorsRead()
        {
            if ( errorObserver != null )
            	errorObserver.errorsCleared();
        }

        
        public void addErrorObserver( ErrorObserver errorObserver )
        {
        	this.errorObserver = errorObserver;
        }
    
        
        public void clearErrors()
        {
        	copyErrorManagerMessages();
        	// The copy step runs first, so messages pending in the error manager are drained into
        	// the list and then discarded with it.
        	errorVector.clear();
        	
        	markErrorsRead();
        }


        public void saveErrors( String fileName )
        {
        	// getErrors refreshes the local list before writing, so the file holds whatever that
        	// copy step produced.
        	List errors = getErrors();
        	
        	PrintWriter printWriter = getPrintWriter( fileName );
        	
        	for ( int i = 0; i < errors.size(); i++ )
        	{
        		ErrorManager.ErrorMessage errorMessage = (ErrorManager.ErrorMessage)errors.get( i );
        		// Only detailText is written; the "Error number" heading built in addError is not
        		// saved.
        		printWriter.println( errorMessage.detailText );
        	}
        	
        	printWriter.flush();
        	printWriter.close();
        }

        
        // Returns null if the file cannot be opened
        protected PrintWriter getPrintWriter( String fileName )
        {
        	File file = new File( fileName );
        	PrintWriter printWriter = null;
       	
        	FileOutputStream outputStream;
			try
			{
				// FileOutputStream creates the file, or truncates an existing one.
				outputStream = new FileOutputStream( file );
				printWriter = new PrintWriter( outputStream );
			}
			catch ( IOException e )
			{
			}
			
			
        	return ( printWriter );
        }

        
}
