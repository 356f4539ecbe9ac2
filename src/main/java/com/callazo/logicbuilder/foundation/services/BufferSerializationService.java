package com.callazo.logicbuilder.foundation.services;

import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.serialize.BufferSerializer;
import com.callazo.logicbuilder.foundation.serialize.FormatLord;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativeformat.NativeSerializer;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;
import com.callazo.logicbuilder.foundation.serialize.xeikonformat.XeikonSerializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The <code>BufferSerializationService</code> holds the supported buffer serializers and
 * looks them up by class.  It also provides helpers for writing and reading buffers to and
 * from files for debugging.
 */
public class BufferSerializationService {

  private List<BufferSerializer> bufferSerializers = new ArrayList<>();

  /**
   * Creates the service with the serializers supported by the given format lord.
   *
   * @param formatLord the <code>FormatLord</code>.
   */
  public BufferSerializationService(FormatLord formatLord) {
    // The list is filled once here and never changed afterwards.
    addSupportedSerializers(formatLord);
  }

  private void addSupportedSerializers(FormatLord formatLord) {
    // List order sets lookup order; each class is expected once.
    bufferSerializers.add(formatLord.getSerializer(NativeSerializer.class));
    bufferSerializers.add(formatLord.getSerializer(NativeCompiledSerializer.class));
    bufferSerializers.add(formatLord.getSerializer(XeikonSerializer.class));
    bufferSerializers.add(formatLord.getSerializer(CompiledSerializer.class));
    bufferSerializers.add(formatLord.getSerializer(SymbolSerializer.class));
  }

  /**
   * Goes through supported serialization formats to find the
   * one specified.  If not found, <code>null</code> is returned.
   */
  public <T> T getSerializerForClass(Class<T> format) {

    BufferSerializer bufferSerializer = null;

    // Loop stops at the first serializer whose class is exactly format; subclasses do not match.
    for (Iterator it = bufferSerializers.iterator(); it.hasNext() && bufferSerializer == null; ) {

      bufferSerializer = (BufferSerializer) it.next();
      // Class equality, not instanceof, so only the exact class returns.
      if (!bufferSerializer.getClass().equals(format)) bufferSerializer = null;
    }

    // Unchecked cast is sound because a match's class equals format.
    return (T) bufferSerializer;
  }

  private File getTemporaryDebugBufferFile() {
    return new File(Foundation.RESOURCES_DIRECTORY, "debug/buffer.zip");
  }

  public static void writeOutBufferToFileForDebugPurposes(byte[] buffer, File file) {

    try (FileOutputStream outStream = new FileOutputStream(file)) {

      outStream.write(buffer);
    }
    catch (Exception e) {
      // Debug helper: failures are printed and not rethrown.
      e.printStackTrace();
    }
  }

  //os debugging method for reading in compressed file
  public static byte[] readBufferForDebuggingPurposes(File file) {

    try (FileInputStream inStream = new FileInputStream(file)) {

      //os easy bootstrap for byte buffer
      ByteArrayOutputStream outStream = new ByteArrayOutputStream((int) file.length());

      //os buffer for reading
      byte[] buffer = new byte[1000];

      //os prime the pump
      int bytesRead = 0;
      // read returns -1 at end of stream, which also ends the loop.
      bytesRead = inStream.read(buffer);

      //os now read 'til we get nothing
      while (bytesRead > 0) {

        //os write out what we read
        outStream.write(buffer, 0, bytesRead);

        //read more
        bytesRead = inStream.read(buffer);
      }

      //os good, build byte array from output stream and return
      return outStream.toByteArray();

    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // Returned only after an exception; callers must handle null.
    return null;
  }
}
