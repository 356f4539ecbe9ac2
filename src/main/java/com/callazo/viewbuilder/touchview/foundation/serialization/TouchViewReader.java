/*
 * Opens a signed TouchView archive and rebuilds a TouchViewAdapter from its entries. The info.xml
 * header is read first, and its view type together with the file extension picks the transformer
 * method that turns the JSON source into an adapter. Images, language maps, header fields,
 * translations, theme, revision history and the permissions marker are then loaded into that
 * adapter in a fixed order. The file and the named-view flag are set before the adapter is
 * returned. Entries with a _t suffix are decrypted, and plain entries are used as they are.
 */
package com.callazo.viewbuilder.touchview.foundation.serialization;

import com.callazo.green.builderutils.foundation.serialize.SecureSignedZipStreamDataInputter;
import com.callazo.green.builderutils.foundation.serialize.SignedZipStreamDataInputter;
import com.callazo.green.common.FileType;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.ByteEncryptor;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewInfoReaderWriterFactory;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.ZipUtilityFactory;
import com.callazo.viewbuilder.touchview.foundation.serialization.transformer.TouchViewTransformer;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Figures out and reads the proper set of inputters from the TouchView file 
 * and returns a fully initialized TouchViewAdapter.  The TouchViewAdapter also contains
 * some other useful methods for displaying information about the current TouchView.
 *
 *
 */
@Component
@Lazy(true)
public class TouchViewReader {
	
	private final TouchViewTransformer touchViewTransformer;
	private final LanguageMapReader languageMapReader;
	private final TranslationFilesReader translationFilesReader;
	private final TouchViewThemeReader themeReaderReader;
	private final ImageReader imageReader;
	private final ByteEncryptor encryptor;
	private final ZipUtilityFactory zipUtilityFactory;
	private final RevisionHistoryReader revisionHistoryReader;
	/**
	 * This reader is made by the factory rather than injected. It keeps the SerializedViewInfo
	 * filled by its last read call, and read() consults that info after reading the header.
	 */
	private final TouchViewInfoReader touchViewInfoReader;
	private final TouchViewPermissionsReader permissionsReader;
	
	/**
	 * The qualifier selects the touchViewFileTransformer bean for the transformer parameter.
	 */
	@Autowired
	public TouchViewReader(@Qualifier("touchViewFileTransformer") TouchViewTransformer touchViewTransformer,
						   LanguageMapReader languageMapReader, ImageReader imageReader, 
						   ByteEncryptor encryptor, ZipUtilityFactory zipUtilityFactory, TouchViewInfoReaderWriterFactory factory, TouchViewPermissionsReader permissionsReader, RevisionHistoryReader revisionHistoryReader, TranslationFilesReader translationFilesReader, TouchViewThemeReader themeReaderReader) {
		
		this.touchViewTransformer = touchViewTransformer;
		this.languageMapReader = languageMapReader;
		this.translationFilesReader = translationFilesReader;
		this.themeReaderReader = themeReaderReader;
		this.imageReader = imageReader;
		this.encryptor = encryptor;
		this.zipUtilityFactory = zipUtilityFactory;
		this.revisionHistoryReader = revisionHistoryReader;
		this.touchViewInfoReader = factory.createTouchViewInfoReader();
		this.permissionsReader = permissionsReader;
		
	}
	
	public TouchViewAdapter read( File touchViewFile ) 
	{
		
	   // try-with-resources closes the zip inputter on every exit path, including exceptions
	   // thrown by the readers below.
	   try(SecureSignedZipStreamDataInputter dataInputter = zipUtilityFactory.createSecureSignedZipStreamDataInputter(touchViewFile))
	   {
       // This must come first: the header's view type decides the transformer below, and
       // setTouchViewInfo later copies the header fields into the view.
       touchViewInfoReader.read(dataInputter);
         TouchViewAdapter adapter = null;
         String appropriateSourceFileName = getAppropriateJSONSourceFileName(dataInputter);
         
         // For non-custom views the extension decides between the equipment and system adapters. A
         // CUSTOM_TOUCH view type goes to the custom adapter under either extension.
         if (touchViewFile.getName().endsWith(FileType.TOUCHVIEW.extension()))
         {
            SerializedViewInfo serializedViewInfo = touchViewInfoReader.getSerializedViewInfo();
            if (serializedViewInfo.internalViewType == SerializedViewInfo.ViewType.CUSTOM_TOUCH)
               adapter = touchViewTransformer.intoCustomTouchViewAdapter( convertZipSourceFileToString(dataInputter, appropriateSourceFileName) );
            else
               adapter = touchViewTransformer.intoEquipmentTouchViewAdapter( convertZipSourceFileToString(dataInputter, appropriateSourceFileName) );
            
         }
         else if (touchViewFile.getName().endsWith(FileType.SYSTEMTOUCHVIEW.extension()))
         {
            SerializedViewInfo serializedViewInfo = touchViewInfoReader.getSerializedViewInfo();
            if (serializedViewInfo.internalViewType == SerializedViewInfo.ViewType.CUSTOM_TOUCH)
               adapter = touchViewTransformer.intoCustomTouchViewAdapter( convertZipSourceFileToString(dataInputter, appropriateSourceFileName) );
            else
               adapter =  touchViewTransformer.intoSystemTouchViewAdapter( convertZipSourceFileToString(dataInputter, appropriateSourceFileName) );
            
      }
         
	      // These readers work on the adapter's TouchView, so they can only run after a
	      // transformer has produced the adapter.
	      imageReader.read(adapter.getTouchView(), dataInputter );
	      adapter.initializeViewScreens();
	      languageMapReader.read(adapter.getTouchView(), dataInputter );
	      touchViewInfoReader.setTouchViewInfo(adapter.getTouchView());
	      translationFilesReader.read(adapter.getTouchView(), dataInputter);
	      themeReaderReader.read(adapter.getTouchView(), dataInputter);
	      // revisions.json is looked up as revisions.json_t first, the same way as the source
	      // file, and is then decrypted or used as is.
	      revisionHistoryReader.read( convertZipSourceFileToString(dataInputter, "revisions.json"), adapter );
	      adapter.setPermissionsMarker(permissionsReader.read(dataInputter));
	      adapter.setFile( touchViewFile );
	      adapter.setNamedView( Boolean.TRUE );
	      return adapter;
	   }
	}
	
   /**
    * Returns only the base name; convertZipSourceFileToString adds the _t suffix. For example,
    * entries that include builderSource.json_t give builderSource.json, and an archive with
    * neither builderSource variant gives source.json.
    */
   private String getAppropriateJSONSourceFileName(SecureSignedZipStreamDataInputter dataInputter) 
   {
      List<String> entryNames = dataInputter.getEntryNames();
      //Track down our source.json file.  
      //Depending on whether the file is signed or unsigned or encrypted
      //that it could have one of several names.
      if( entryNames.contains("builderSource.json_t") 
            || entryNames.contains("builderSource.json") )
      {
         return "builderSource.json";
      }
      return "source.json";
   }

	private String convertZipSourceFileToString( SignedZipStreamDataInputter dataInputter, String sourceFileName) throws TouchViewIOException {
      
      // Prefer the encrypted entry; fall back to the plain one
      Boolean decrypt = Boolean.TRUE;
      // The entry with the _t suffix is treated as encrypted. When getBytes returns null for it,
      // the plain entry is read instead and no decryption happens.
      byte[] sourceBytes = dataInputter.getBytes(sourceFileName + "_t");
      if (sourceBytes == null)
      {
         sourceBytes = dataInputter.getBytes(sourceFileName);
         decrypt = Boolean.FALSE;
      }
      String jsonText = new String(readZipSourceEntryBytes(sourceBytes, decrypt));
      
      return jsonText;
	}

	private byte[] readZipSourceEntryBytes(byte[] sourceBytes, Boolean decrypt) {
		// The Boolean is unboxed here, so decrypt must not be null; its only caller passes TRUE or
		// FALSE.
		if (decrypt) { return encryptor.decrypt(sourceBytes); }
		return sourceBytes;
	}
}
