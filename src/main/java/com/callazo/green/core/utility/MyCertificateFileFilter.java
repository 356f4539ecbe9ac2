package com.callazo.green.core.utility;

import java.io.File;
import java.io.FilenameFilter;

// custom filter for getting the root CA certificate files
class MyCertificateFileFilter implements FilenameFilter
{
   @Override
   public boolean accept(File dir, String filename)
   {
	   // Prefix match is case-sensitive and ignores the directory.
	   return filename.startsWith("controljrootca");
   }
}
