/*
 * Opens a data session with flags 13, has ServerSettings download localization settings into it,
 * prints the elapsed milliseconds to standard output, and commits. Any exception is ignored, and
 * the session is closed whenever it was opened.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.data.CoreDataSession;

public class DownloadLocalizationSettings extends AbstractCommand
{
   public void execute()
   {
      CoreDataSession session = null;
      try
      {
         long startTime = System.currentTimeMillis();

         session = CoreDataSession.open(13);

         ServerSettings serverSettings = new ServerSettings();
         serverSettings.downloadLocalizationSettings(session);

         System.out.println("DownloadLocalizationSettings took " + (System.currentTimeMillis() - startTime) + " ms");

         session.commit();
      }
      catch(Exception e)
      {
         // failures are ignored
      }
      finally
      {
         if(session != null)
         {
            session.close();
         }
      }
   }
}
