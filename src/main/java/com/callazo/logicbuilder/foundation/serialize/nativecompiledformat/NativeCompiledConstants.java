/*
 * Fixed names and paths for the native compiled archive format, plus the SerializerInfo that
 * NativeCompiledSerializer is built with. Source-side files sit under the "source/" prefix, while
 * the compiled directories are returned as empty strings. Zip entry names use forward slashes on
 * every platform.
 */
package com.callazo.logicbuilder.foundation.serialize.nativecompiledformat;

import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.FileSerializer;
import com.callazo.logicbuilder.foundation.serialize.SerializerFormat;

import java.util.ArrayList;
import java.util.List;

public class NativeCompiledConstants
{
  public static final String EQUIPMENT_PREFIX = "equipment/"; // prefix in the zip file. Note: forward slashes even on windows since zip files assume that.
  public static final String EQUIPMENT_FILE_NAME = "equipment";
  public static final String PREFIX = "source/"; // for top-level files in the zip file
  public static final String SOURCE_EXTENSION = ".equipment";
  /**
   * The three paths below are built from PREFIX, so they all land under "source/" in the archive.
   */
  public static final String INFO_FILE_PATH = PREFIX + "info.xml";
  public static final String INTERNAL_SOURCE_FILE_PATH = PREFIX + "source.xml";
  public static final String PREVIEW_IMAGE_PATH = PREFIX + "preview.png";
  public static final String SUPERVISION_PARAMETER_SUFFIX = "_parameters.xml";
  public static final String SUPERVISION_STATUS_SUFFIX = "_status.xml";

  /**
   * A shared stateless instance that supplies both the native and the compiled directory layouts.
   */
  public static final NativeCompiledSerializer.SerializerInfo SERIALIZER_INFO =

          new NativeCompiledSerializer.SerializerInfo()
          {
            public String getName()
            {
              return "Native Compiled";
            }

            public String getInfoXMLEntryPath()
            {
              return INFO_FILE_PATH;
            }

            public String getCompiledResourceDirectory()
            {
              // Empty, unlike getSourceDirectory, which returns PREFIX.
              return "";
            }

            public String getSourceDirectory()
            {
              return PREFIX;
            }

            public String getCompiledEntriesDirectory()
            {
              return "";
            }


            public List<FileFilterEx> getFileFilters(FileSerializer fileSerializer, Foundation.ApplicationContext applicationContext)
            {
              ArrayList<FileFilterEx> fileFilters = new ArrayList<FileFilterEx>();

              // A single filter that offers SOURCE_EXTENSION together with ".logic" and
              // ".logicsource".
              fileFilters.add(SerializerFormat.getAppropriateFileFilter(fileSerializer, ("control-program-file-description"), SOURCE_EXTENSION, ".logic", ".logicsource"));
              return fileFilters;
            }

            public String getRootElementReferenceName(String baseEntryName)
            {
              // Returns the entry name unchanged, so the root element reference matches the base
              // entry name.
              return baseEntryName;
            }

            public boolean isInEikonCompatibiltyMode()
            {
              // True here, although InternalCompiledSerializer overrides its own
              // isInEikonCompatibiltyMode to return false for the compiled step.
              return true;
            }

            public boolean shouldWriteOutLogicPageURL()
            {
              return true;
            }

            @Override
            public String getEquipmentName(String baseFileName) {
              // Returns the name unchanged; writeOutControlProgramInternal uses this result as the
              // compiled file base name.
              return baseFileName;
            }

          };

}
