package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.event.EventPointCache;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This process dumps out the contents of the system-wide point cache.
 */
public class Pointcachedump extends CoreBuiltinBase
{
	/**
	 * Trace channel for this command; nothing in this class writes to it.
	 */
	private static final CJTrace trace = new CJTrace(Pointcachedump.class);
	/**
	 * Static descriptor returned by getProcInfo; the static block fills it once when the class
	 * loads.
	 */
	public static final CoreProcInfo info = new CoreProcInfo();
	static
	{
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
		info.description = "dumps out contents of system-wide event point cache.";
		info.usage =  "pointcachedump [filename]\r\n";
	}

	public static CoreProcInfo getProcInfo()
	{
		return info;
	}
                                                                       
	/**
	 * Writes the point cache to a .text file in the system directory. Returns 0 on success or when
	 * the user declines to overwrite, and 2 on any other CJException.
	 */
	@Override
	public int builtinMain()
	{
		// Use a file name of pointcachedump.text by default
		String filename = nextStringArg(null);
		CoreNode currentNode = super.getCurrentNode();
		CoreDataSession cs = currentNode.getSession();
		if (filename == null)
		{
			filename = "pointcachedump.text";
		}

        // The dump file is created and checked before the stream opens, so a rejected path, a
        // read-only file or a refused overwrite stops before anything is truncated.
        try
        {
            createDumpFile(filename, cs);
            FileOutputStream fos = createOutputStream(filename, cs);

            // Get hold of point cache instance and dump out cache contents
            EventPointCache cache = EventPointCache.getInstance();
            // Each key is the dbid of a node; its list holds EventPointCache.PointData entries for
            // the points mapped to it.
            Map<Long, List> pointMap = cache.DEBUG_ONLY_DO_NOT_USE_getEqPointMap();
            if (pointMap.isEmpty())
            {
                processError(cs, "Point cache is empty.",fos);
            } else
            {
                processCache(cs, fos, pointMap);
            }

            // Only reached when every write succeeded; if a CJException is thrown earlier, the
            // stream is not closed here.
            closeStream(cs, fos);
        } catch (CJException e)
        {
            // an empty message without a cause means the user declined to overwrite: a standard termination
            if ( "".equalsIgnoreCase(e.getMessage())  && e.getCause() == null) return 0;
            else {return 2;}
        } finally
        {
            if (cs != null)
            {
                cs = null;
            }
        }

        return 0;
	}

    /**
     * Logs the message with code 1002 and also writes it to the dump file, so an empty cache still
     * leaves a readable file.
     */
    private void processError(CoreDataSession cs, String msg, FileOutputStream fos, Exception ex) throws CJException
    {
        if (ex!=null){
            cs.logError(1002,msg,ex);
        }else{
            cs.logError(1002,msg);
        }
        msg += "\r\n";
        try
        {
            fos.write(msg.getBytes());
        } catch (IOException e)
        {
            cs.logError(0,"cannot create dump file",e);
            // A failed write becomes a CJException with message "io", which builtinMain turns into
            // exit code 2.
            throw new CJException("io",e);
        }
    }

    private void processError(CoreDataSession cs, String msg, FileOutputStream fos) throws CJException
    {
        processError(cs, msg, fos, null);
    }

    /*
   * prior to creating a any file we verify that the user has not supplied a
   * path.  We do not want to allow any wild file system writes.  We also verify the
   * extension. This is done prior to checking for existence, prior to
   * overwriting, prior to anything. We also check to see if files exists and can be overwritten.
   * If they can't be overwritten we inform the user and bail.
   */
  private void createDumpFile(String filename, CoreDataSession cs) throws CJException
  {
    // The name is resolved against the system directory; the check on the next line rejects names
    // that leave it or lack the .text extension.
    File dumpFile= new File(Core.getSystemDirectory(),filename);
    assertDescendencyAndExtension(Core.getSystemDirectory(), ".text", dumpFile); // the file must be within the system directory
    if(dumpFile.exists())
      {
        if(!dumpFile.canWrite())
          {
            stdout.println("File exists but is read-only.  Cannot create listener.");
            throw new CJException("read-only");
          }
        stdout.println("This file already exists.  Do you want to overwrite it?");
        // The empty message marks a refusal to overwrite, which builtinMain treats as a normal end
        // with code 0.
        if(!getYesNo()){ throw new CJException("");}
      }
    else // it doesn't exist
      {
        try // if we can't write the file we bail out
          {
            // The return value is ignored, so a file created between the exists check and this
            // call is still written later.
            dumpFile.createNewFile();
          }
        catch(IOException e)
          {
            cs.logError(0,"cannot create dump file",e);
            throw new CJException("io",e);
          }
      }
  }

  private FileOutputStream createOutputStream(String filename, CoreDataSession cs) throws CJException
    {
        FileOutputStream fos = null;
        try
        {
            // Opening the stream truncates any existing file; the overwrite question has already
            // been asked at this point.
            fos = new FileOutputStream(new File(Core.getSystemDirectory(), filename));
        } catch (FileNotFoundException e)
        {
            cs.logError(0,"cannot create dump file stream",e);
            throw new CJException("io",e);
        }

        return fos;
    }

    private void processCache(CoreDataSession cs, FileOutputStream fos, Map<Long, List> pointMap) throws CJException
    {
        Set<Long> keys = pointMap.keySet();
        StringBuffer buff = new StringBuffer();
        try
        {
            // Each call returns the last buffer it built, so a failure message can show the text
            // of the last line written.
            for (Long key : keys)
            {
                buff = processKey(cs, fos, pointMap, buff, key);
            }
        } catch (IOException e)
        {
            cs.logError(0,"Cannot write message to file: "
                    + buff.toString(), e);
            throw new CJException("io",e);
        }
    }

    private StringBuffer processKey(CoreDataSession cs, FileOutputStream fos, Map<Long, List> pointMap, StringBuffer buff, Long key) throws IOException
    {
        try
        {
            // A missing node is logged and written as a "not found" line, and the dump moves on to
            // the next key.
            CoreNode keyNode = cs.getNode(key);
            buff = new StringBuffer("Points mapped to node ").append(key.toString()).append(" (");
            buff.append(keyNode.getPath()).append(")\r\n");
            fos.write(buff.toString().getBytes());

            // Get points for this node - stored as a list in map
            List<EventPointCache.PointData> values = pointMap.get(key);
            // The raw list is used as PointData without a check, so an element of another type
            // makes the loop throw ClassCastException.
            buff = processPoints(cs, fos, buff, key, values);
        } catch (CoreNotFoundException e)
        {
            String msg = "Node for dbid " + key.toString() + " not found";
            cs.logError(1002,msg,e);
            msg += "\r\n";
            fos.write(msg.getBytes());
        }
        return  buff;
    }

    private StringBuffer processPoints(CoreDataSession cs, FileOutputStream fos, StringBuffer buff, Long key, List<EventPointCache.PointData> values) throws IOException
    {
        // A missing point node only adds a "not found" line for that point, and the loop continues
        // with the rest.
        for (EventPointCache.PointData pointData : values)
        {
            try
            {
                CoreNode pointNode = cs.getNode(pointData.dbidObject);
                buff = new StringBuffer("     Point Node ").append(pointData.dbidObject).append(" (");
                buff.append(pointNode.getPath()).append(")\r\n");
                fos.write(buff.toString().getBytes());
            } catch (CoreNotFoundException e)
            {
                String msg = "     Point node for dbid " + pointData.dbidObject + " not found";
                cs.logError(1002,msg,e);
                msg += "\r\n";
                fos.write(msg.getBytes());
            }
        }

        return  buff;
    }

    private void closeStream(CoreDataSession cs, FileOutputStream fos) throws CJException
    {
        //close output stream
        try
        {
            fos.close();
        } catch (IOException e)
        {
            cs.logError(0,"Cannot close file",e);
            throw new CJException("io",e);
        }
    }


}
