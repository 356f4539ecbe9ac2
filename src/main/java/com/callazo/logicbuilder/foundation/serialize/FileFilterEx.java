/*
 * Matches files by extension and pairs each set of extensions with a localized description and the
 * FileSerializer that handles those files. getMatchingFileFilter walks a list of filters and
 * returns the first one that accepts a file, so the order of the list decides which serializer is
 * chosen when extensions overlap. Equality compares the serializer by identity, the description
 * key, and the extension sets ignoring order and case.
 */
package com.callazo.logicbuilder.foundation.serialize;

import com.callazo.green.common.foundation.languages.InternationalizedText;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.Utility;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * A file filter that accepts files by extension and knows the FileSerializer that handles them.
 */
public class FileFilterEx{
  private String[] extensions;
  private InternationalizedText descriptionResourceKey;
  private FileSerializer fileSerializer;

  /**
   * Varargs form; when no extensions are given, the filter accepts no regular file.
   */
  public FileFilterEx(InternationalizedText descriptionResourceKey,FileSerializer fileSerializer,String... extensions){
    this.extensions=extensions;
    this.descriptionResourceKey=descriptionResourceKey;
    this.fileSerializer=fileSerializer;
  }

  public FileFilterEx(String extension,InternationalizedText descriptionResourceKey,FileSerializer fileSerializer){
    this.fileSerializer=fileSerializer;
    this.extensions=new String[]{extension};
    this.descriptionResourceKey=descriptionResourceKey;
  }

  public String[] getExtensions(){
    return extensions;
  }

  public InternationalizedText getDescriptionResourceKey(){
    return descriptionResourceKey;
  }

  public String getDescription(LanguageInfo languageInfo){
    return descriptionResourceKey.getText(languageInfo);
  }

  public FileSerializer getFileSerializer(){
    return fileSerializer;
  }

  /**
   * Directories skip extension matching and are accepted only when the caller asks for it; for a
   * regular file, a match on any one extension is enough.
   */
  public boolean isAcceptedFile(File file,boolean acceptAllDirectories){
    if(file.isDirectory()){
      return acceptAllDirectories;
    }
    String filename=file.getName();
    boolean match=false;
    for(int i=0;i<extensions.length;i++){
      String extension=extensions[i];
      if(Utility.hasExtension(filename,extension)){
        match=true;
      }
    }
    return match;
  }

  public boolean equals(Object obj){
    if(!(obj instanceof FileFilterEx)){
      return false;
    }
    FileFilterEx hbFileFilter=(FileFilterEx)obj;

    if(fileSerializer!=hbFileFilter.fileSerializer){
      return false;
    }

    if(!descriptionResourceKey.equals(hbFileFilter.descriptionResourceKey)){
      return false;
    }

    // Equal lengths, plus each extension of this filter being found in the other, make the sets
    // match; for example {xml, ZIP} equals {zip, xml}.
    if(extensions.length!=hbFileFilter.extensions.length){
      return false;
    }

    boolean same=true;
    for(int i=0;i<extensions.length && same;i++){
      String extension=extensions[i];
      same=containsExtension(extension,hbFileFilter.extensions);
    }
    return same;
  }

  private static boolean containsExtension(String lookForThis,String[] fileFilterExStrings){
    boolean matchFound=false;
    for(int i=0;i<fileFilterExStrings.length && !matchFound;i++){
      String hbFileFilterExString=fileFilterExStrings[i];
      if(hbFileFilterExString.equalsIgnoreCase(lookForThis)){
        matchFound=true;
      }
    }
    return matchFound;
  }

  public static FileFilterEx getMatchingFileFilter(File file,List<FileFilterEx> fileFilterList){
    FileFilterEx matchingFileFilter=null;
    Iterator<FileFilterEx> fileFilterExIter=fileFilterList.iterator();
    while(fileFilterExIter.hasNext() && matchingFileFilter==null){
      matchingFileFilter=fileFilterExIter.next();
      // Passing false means a directory is never accepted, so for a directory the result is null.
      if(!matchingFileFilter.isAcceptedFile(file,false)){
        matchingFileFilter=null;
      }
    }
    return matchingFileFilter;
  }
}
