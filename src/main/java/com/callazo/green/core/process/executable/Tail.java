/*
 * Prints the last lines of a file, or of stdin when the name is "-", with 20 lines by default.
 * Both sources go through dumpLastLines, which pulls lines from a Supplier and keeps only the
 * newest num. Reading a file requires developer status or functional privilege 250; stdin needs
 * neither. For a file, reading starts num*512 bytes before the end, so only lines inside that span
 * can be printed.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.function.Supplier;

public class Tail extends CoreCommandBase
{
   public static final CoreProcInfo info = new CoreProcInfo();
   static
   {
      info.userType = CoreProcInfo.USERTYPE_NORMAL;
      info.helpType = CoreProcInfo.HELPTYPE_INTRINSIC;
      info.description = "Read last few lines of a file to stdout. Use '-' for stdin/pipes\r\n" +
            "  usage: tail filename [num_lines]";
   }

   public static final CoreProcInfo getProcInfo()
   {
      return info;
   }

   public int commandMain()
   {
      String fileName = nextStringArg(null);
      if (fileName == null)
         return usageError();

      int num = nextIntArg(20);

      try
      {
         if (fileName.equals("-"))
         {
            dumpLastLines(num, () -> stdin.readLine());
         }
         else
         {
            // A denied request prints to stderr but still returns 0.
            if ((!CoreProduct.isDeveloper(getUser())) && (!getOperator().hasFunctionalPrivilege(250)))
            {
               stderr.println("permission denied");
               return 0;
            }

            RandomAccessFile inFile = new RandomAccessFile( getRelativeFile(fileName), "r" );

            long fileLen = inFile.length();
            // For example, num 20 seeks to 10,240 bytes before the end; a file shorter than that
            // is read from its start.
            long seekPos = fileLen - (num * 512L);
            if (seekPos > 0)
               inFile.seek(seekPos);

            dumpLastLines(num, () -> {
               try
               {
                  return inFile.readLine();
               }
               catch (IOException e)
               {
                  // An I/O error while reading is treated as end of input, so the lines collected
                  // so far are still printed.
                  return null;
               }
            });
            inFile.close();
         }
      }
      catch (FileNotFoundException ex)
      {
         stderr.println( "file not found" );
         return 2;
      }
      catch (IOException ex)
      {
         stderr.println( "file I/O problem: " + ex );
         return 2;
      }
      return 0;
   }

   private void dumpLastLines(int num, Supplier<String> lineReader) throws IOException
   {
      LinkedList<String> lines = new LinkedList<>();
      while (true) {
         String line = lineReader.get();
         // Either a null or the "(eof)" string ends input, which covers both the file reader and
         // stdin.
         if (line == null || "(eof)".equals(line)) {
            break;
         }
         // Sliding window: once num lines are held, the oldest is dropped, e.g. num 3 over lines a
         // through e leaves c, d, e.
         if (lines.size() == num)
         {
            lines.removeFirst();
         }
         lines.addLast(line);
      }
      for (String line : lines)
      {
          stdout.println(line);
      }
   }
}
