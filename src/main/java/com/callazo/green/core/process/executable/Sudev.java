/*
 * Grants developer mode after a one-time-password challenge, either for the current user session
 * or for the whole product, and withdraws it with "off". The command needs an open database, and
 * it works globally when "global" is given or no user is logged in. To grant, it refuses when
 * developer mode is already set, then opens a CoreOTP.DatabaseHelper. It takes the answer from
 * "response <code>" or from a stdin prompt that shows the challenge. A valid answer sets the flag
 * and schedules the shared timeoutDeveloperEvent, which later clears the global flag. Exit codes:
 * 0 for success or nothing to do, 127 for a bad response, and 2 for no database or a reported
 * exception.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.main.CoreOTP;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.security.NoSuchAlgorithmException;

public class Sudev extends CoreCommandBase
{
   public static final CoreProcInfo info = new CoreProcInfo();
   static {
      info.userType = CoreProcInfo.USERTYPE_NORMAL;
      info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
      info.userPriv = 105;
      info.description = "Allows a user to login to the system and enable/disable developer priviliges "
                         + "- locally for the current user/browser session or globally for the entire system.";
      info.usage = "sudev [global] [on | off | response <code>]";
   }

   public static final CoreProcInfo getProcInfo() {
      return info;
   }

   /**
    * With global true this reads the product-wide flag; otherwise it reads the current user's
    * session flag.
    */
   public boolean isDeveloper(boolean global)
   {
      if (global)
         return CJProduct.isDeveloper();
      else
         return getUser().getIsDeveloperEnabledFlag();
   }
   
   /**
    * Mirrors isDeveloper: global writes the product-wide flag, otherwise the current user's
    * session flag.
    */
   public void setDeveloper( boolean global, boolean enable )
      throws CJInvalidSessionException
   {
      if (global)
         CJProduct.setDeveloper(enable);
      else
         getUser().setIsDeveloper(enable);
   }

   /**
    * A single static timer is shared by every invocation; when it fires it clears only the global
    * product flag and leaves session flags alone.
    */
   private static final TimedEvent timeoutDeveloperEvent = new TimedEvent()
   {
      public void run()
      {
         CJProduct.setDeveloper(false);
      }
      
      public String getName() {
         return "Expire Developer Mode";
      }
   };

   public int commandMain()
   {
      if (!CoreDatabaseServer.isDatabaseAvailable())
      {
         stdout.println("Sudev can only be run when a database is open");
         return 2;
      }
      // An empty-string default lets the equals checks below run without null tests.
      String arg = nextStringArg("");
      boolean global = false;
      if (arg.equals("global"))
      {
         global = true;
         arg = nextStringArg("");
      }
      else if (getUser() == null)
         global = true;

      try
      {
         if (arg.equals("off")) {
            boolean sessionDevSet = isDeveloper(false);
            boolean globalDevSet  = isDeveloper(true);
            if (!sessionDevSet && !globalDevSet) {
               stdout.println("License not set to developer.  Nothing to do.");
               return 0;
            }
            // When this flag is set, "off" changes nothing and reports that the license cannot be
            // turned off.
            if (CJProduct.isDeveloperIgnoreOverride()) {
               stdout.println("Product license is a real developer license, cannot turn it off.");
               return 0;
            }
            String msg = "";
            if (sessionDevSet) {
               setDeveloper(false, false);
               msg += "User session developer license unset. ";
            }
            // The global flag is cleared only when global mode was chosen; otherwise the message
            // says it is still set.
            if (globalDevSet && global) {
               setDeveloper(global, false);
               msg += "Global product developer license unset. ";
            }
            else if (globalDevSet) {
               msg += "Developer license still set for global. ";
            }
            // The timer is cancelled on every "off" that gets this far, including one that cleared
            // only the session flag.
            timeoutDeveloperEvent.unschedule();
            stdout.println(msg);
            return 0;
         }

         // For a global request both calls read the global flag; for a session request either flag
         // makes the grant a no-op.
         if (isDeveloper(true) || isDeveloper(global))
         {
            stdout.println("License already set to developer. Command ignored.");
            return 0;
         }

         CoreOTP.DatabaseHelper dbHelper = null;
         try
         {
            dbHelper = new CoreOTP.DatabaseHelper();
            String response;
            if (arg.equals("response"))
                response = nextStringArg("");
            else
            {
                stdout.print("Enter passphrase for challenge key " + dbHelper.getChallenge() + ": ");
                response = stdin.readLine();
            }
            
            // "(eof)" is taken as no answer: the command then returns 0 and changes nothing.
            if (!response.equals("(eof)"))
            {
                if (!dbHelper.validateResponse(response))
                {
                    stdout.println("Invalid response entered. Developer access denied.");
                    return 127;
                }

                if (global)
                    stdout.println("Product license set to developer.  Don't forget to issue \"sudev global off\" when done.");
                else
                    stdout.println("User session license set to developer.  Don't forget to issue \"sudev off\" when done.");
                setDeveloper(global, true);
                // Delay of 8*60*60 = 28,800. The timer clears only the global flag, so a session
                // grant stays until "sudev off".
                timeoutDeveloperEvent.schedule(8*60*60);
            }
            return 0;
         }
         catch (CoreDatabaseException | NoSuchAlgorithmException e)
         {
            showException( e );
         }
         finally
         {
            // The helper is closed on every path out of the inner try, whether validation passed,
            // failed or threw.
            if (dbHelper != null)
               dbHelper.close();
         }
      }
      catch (CJInvalidSessionException e)
      {
         showException( e );
      }

      // Reached only after one of the exceptions above has been shown.
      return 2;
   }
}
