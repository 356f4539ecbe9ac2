/*
 * Grants support privileges for the logged-in user's session only, after a one-time-password
 * challenge, and withdraws them with "off". The command needs an open database and a logged-in
 * user. It reads the user's current support flag once and uses that value both for "off" and for
 * the grant path. Granting builds a CoreOTP.DatabaseHelper with "susupport" as its argument. It
 * takes the answer from "response <code>" or from a stdin prompt, validates it, then sets the flag
 * and schedules a timeout that the user object owns. "global" is refused with exit code 127.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.main.CoreOTP;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.security.NoSuchAlgorithmException;

public class Susupport extends CoreCommandBase
{
   public static final CoreProcInfo info = new CoreProcInfo();
   static {
      info.userType = CoreProcInfo.USERTYPE_NORMAL;
      info.helpType = CoreProcInfo.HELPTYPE_HIDDEN;
      info.description = "Allows a user to login to the system and enable/disable support privileges "
                         + "for the current user/browser session.";
      info.usage = "susupport [on | off | response <code>]";
   }

   public static final CoreProcInfo getProcInfo() {
      return info;
   }

   public boolean isSupport()
   {
      return getUser().getIsSupportEnabledFlag();
   }

   public void setSupport(boolean flag)
      throws CJInvalidSessionException
   {
      getUser().setIsSupportEnabledFlag(flag);
   }

   /**
    * Both the timeout and its cancellation are delegated to the user object, unlike sudev's single
    * static timer.
    */
   public void scheduleTimeout()
   {
      getUser().scheduleSupportTimeout();
   }

   public void unscheduleTimeout()
   {
      getUser().unscheduleSupportTimeout();
   }

   public int commandMain()
   {
      if (!CoreDatabaseServer.isDatabaseAvailable())
      {
         stdout.println("Susupport can only be run when a database is open");
         return 2;
      }
      if (getUser() == null)
      {
         stdout.println("Susupport can only be run when logged into the shell");
         return 2;
      }
      String arg = nextStringArg("");
      // Read after the null-user check above, since isSupport calls getUser() directly.
      boolean currentState = isSupport();

      try
      {
         if (arg.equals("off")) {
            if (!currentState) {
               stdout.println("License not set to susupport.  Nothing to do.");
               return 0;
            }
            setSupport(false);
            stdout.println("Susupport is unset");
            unscheduleTimeout();
            return 0;
         }
         
         // Checked after "off", so only granting is affected; there is no product-wide support
         // flag.
         if (arg.equals("global"))
         {
            stdout.println("Susupport does not have a global setting. Susupport access denied.");
            return 127;
         }

         if (currentState)
         {
            stdout.println("License already set to susupport. Command ignored.");
            return 0;
         }

         CoreOTP.DatabaseHelper dbHelper = null;
         try
         {
            dbHelper = new CoreOTP.DatabaseHelper("susupport");
            // This initial value is overwritten in both branches below.
            String response = "(eof)";
            if (arg.equals("response"))
                response = nextStringArg("");
            else
            {
                stdout.print("Enter passphrase for challenge key " + dbHelper.getChallenge() + ": ");
                response = stdin.readLine();
            }
            
            // "(eof)" counts as no answer: the command returns 0 without setting the flag.
            if (!response.equals("(eof)"))
            {
                if (!dbHelper.validateResponse(response))
                {
                    stdout.println("Invalid response entered. Susupport access denied.");
                    return 127;
                }

                stdout.println("Product license set to susupport.  Don't forget to issue \"susupport off\" when done.");
                setSupport(true);
                // The timeout is scheduled only after the flag has been set successfully.
                scheduleTimeout();
            }
            return 0;
         }
         catch (CoreDatabaseException | NoSuchAlgorithmException e)
         {
            showException( e );
         }
         finally
         {
            // The helper is closed on success, on an invalid response and when an exception is
            // thrown.
            if (dbHelper != null)
               dbHelper.close();
         }
      }
      catch (CJInvalidSessionException e)
      {
         showException( e );
      }

      // Reached only after an exception has been shown.
      return 2;
   }
}
