/*
 * Decides whether a zipped touch file being read counts as valid: the constructor inspects the
 * archive once to set whether signatures matter, and isValid then either accepts it outright or
 * requires the inherited validity flag and no failed signatures.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builderutils.foundation.serialize.BasicSignedZipStreamInputterInteraction;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataOutputter;
import com.callazo.green.common.ZippedFile;

import java.io.IOException;
import java.util.zip.ZipEntry;

public class TouchViewInputterInteraction extends BasicSignedZipStreamInputterInteraction {

   /**
    * The constructor always overwrites this, so the initial true never reaches isValid.
    */
   private boolean checkSignatures = true;
   
   public TouchViewInputterInteraction( ZippedFile touchFile ) throws IOException {
      checkSignatures = shouldCheckSignatures(touchFile);
   }
      
   @Override
   public boolean isValid() 
   {
      // Files that need no check pass outright; otherwise one failed signature makes the file
      // invalid.
      if(checkSignatures)
         return super.isValid && getFailedSignatures().isEmpty();
      else
         return true;
   }

   // Files with an encrypted source entry or with signatures are signature-checked; an unencrypted
   // save is written unsigned
   private boolean shouldCheckSignatures( ZippedFile touchFile ) throws IOException {
      
      ZipEntry encryptedSourceEntry = touchFile.getEntry( "source.json_t" );
      ZipEntry encryptedBuilderSourceEntry = touchFile.getEntry( "builderSource.json_t" );
      // Any one of the three entries being present is enough to require checking.
      return encryptedSourceEntry != null || encryptedBuilderSourceEntry != null
            || touchFile.getEntry( SignedZipStreamDataOutputter.SIGNATURES ) != null;
   }

}
