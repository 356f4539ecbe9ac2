/*
 * Collects render requests, starts the rendering services, runs the requests on a RequestsRunner
 * thread and then zips the files they produced into one archive. The expected order is
 * startServices (or the two-argument constructor), then addRequest calls, then generateFiles, then
 * bundle. The request list is handed to the runner by reference, so the two share it live. Each
 * blocking method calls its background variant and then waits on the thread that variant started.
 */
package com.callazo.salamander.renderer;

import com.callazo.salamander.common.ZipUtility;
import com.callazo.salamander.renderer.requests.BaseRequest;
import com.callazo.salamander.renderer.requests.RequestsRunner;
import com.callazo.salamander.renderer.services.Service;
import com.callazo.salamander.renderer.services.ServiceResult;
import com.callazo.salamander.renderer.services.StartupServices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

public class RendererService
{
	private StartupServices startupServices;
	private RequestsRunner requestsRunner;
	/**
	 * A synchronized Vector; the runner copies it before iterating, while callers may still add or
	 * remove requests.
	 */
	private List<BaseRequest> requests;
	/**
	 * Zero means no batch id yet; addRequest then stamps it with the current time in milliseconds,
	 * and clearAllRequests sets it back to zero.
	 */
	private long id;

	public RendererService()
	{
		requests = new Vector<BaseRequest>();
		id = 0;
	}

	public RendererService(StartupServices startupServices)
	{
		this.requests = new Vector<BaseRequest>();
		id = 0;
		this.startupServices = startupServices;
	}

	protected StartupServices getStartupServices()
	{
		return startupServices;
	}

	public void startServices(RendererPreferences preferences, RendererObserver observer)
	{
		startServicesInBackground(preferences, observer);
		// Blocks until the startup thread finishes, passing this class name as the waiter's name.
		startupServices.waitTillComplete(this.getClass().toString());
	}

	public void startServicesInBackground(RendererPreferences preferences, RendererObserver observer)
	{
		startupServices = new StartupServices(preferences, observer);
		startupServices.start();
	}

	public void generateFiles(RendererObserver observer)
	{
		generateFilesInBackground(observer);
		// Relies on the runner created just above; this wait only has a runner to wait on because
		// that call comes first.
		requestsRunner.waitTillComplete(this.getClass().toString());
	}

	public void generateFilesInBackground(RendererObserver observer)
	{
		// startupServices stays null unless a start method or the second constructor ran first;
		// the runner then prints an error and relies only on the static startup flag.
		requestsRunner = new RequestsRunner(requests, startupServices, observer);
		requestsRunner.start();
	}

	public void bundle(File zipFile, RendererObserver observer)
	{
		List<File> filesToZip = new Vector<File>();
		File fileToZip = null;

		Iterator<BaseRequest> it = requests.iterator();

		while (it.hasNext())
		{
			BaseRequest baseRequest = it.next();

			RendererResult result = baseRequest.getResult();

			// Requests with no result or with a failed result are left out without a report; only
			// successful outputs are checked on disk.
			if (result != null)
				if (result.wasSuccessful())
				{
					fileToZip = result.getActualDestinationFile();

					// A successful result whose file is gone is reported to the observer as a
					// BUNDLE error and skipped, so the zip holds the remaining files.
					if (fileToZip.exists())
						filesToZip.add(fileToZip);
					else
					{
						String errorMessage = "Unable to bundle all files. Some files are missing";
						Exception exception = new Exception("Missing file " + fileToZip.getAbsolutePath());
						observer.serviceError(Service.Type.BUNDLE, new ServiceResult(Service.Type.BUNDLE, errorMessage, exception));
					}
				}
		}

		try
		{
			FileOutputStream zipFileOut = new FileOutputStream(zipFile);
			ZipOutputStream zipOutputStream = new ZipOutputStream(zipFileOut);
			FileInputStream fileIn;
			String entryName;

			Iterator<File> iter = filesToZip.iterator();
			while (iter.hasNext())
			{
				File file = iter.next();

				try
				{
					fileIn = new FileInputStream(file);
					entryName = getEntryName(zipFile.getAbsolutePath(), file.getAbsolutePath());
					ZipUtility.createZip(zipOutputStream, fileIn, entryName);
					// Each source file is deleted once it is written into the zip, so a second
					// call to bundle reports those files as missing.
					file.delete();
				} catch (FileNotFoundException e)
				{
					String errorMessage = "Unable to bundle all files. Some files are missing";
					Exception exception = new Exception("Missing file " + file.getAbsolutePath());
					observer.serviceError(Service.Type.BUNDLE, new ServiceResult(Service.Type.BUNDLE, errorMessage, exception));
				}
			}//end while

			// The zip stream is closed before the underlying file stream, so the zip's closing
			// records are written to the file first.
			zipOutputStream.close();
			zipFileOut.close();
		} catch (IOException e)
		{
			String errorMessage = "Failed to create the zip stream";
			observer.serviceError(Service.Type.BUNDLE, new ServiceResult(Service.Type.BUNDLE, errorMessage, e));
		}
	}

	/**
	 * Makes the entry path relative to the zip's folder, compared case-insensitively. Example: zip
	 * /tmp/out/a.zip and file /tmp/out/sub/x.pdf give folder /tmp/out; the match lets the code
	 * drop its 8 characters plus the separator, which leaves sub/x.pdf. With no match the full
	 * path is used.
	 */
	private String getEntryName(String zipFile, String fileToZip)
	{
		String entryName = fileToZip;

		int lastFileSeparator = zipFile.lastIndexOf(File.separator);
		if (lastFileSeparator != -1)
		{
			String tempFolder = zipFile.toLowerCase().substring(0, lastFileSeparator);
			int folderIndex = fileToZip.toLowerCase().indexOf(tempFolder);

			if (folderIndex > -1)
				entryName = fileToZip.substring(tempFolder.length() + 1, fileToZip.length());
		}

		return entryName;
	}

	public synchronized void addRequest(BaseRequest request)
	{
		// Only the first request of a batch sets the id; later adds keep it.
		if (id == 0)
			id = createId();
		requests.add(request);
	}

	public synchronized void addRequests(long id, List<BaseRequest> requests)
	{
		// Overwrites any existing batch id with the caller's, and appends to the list rather than
		// replacing it.
		this.id = id;
		this.requests.addAll(requests);
	}

	private long createId()
	{
		return Calendar.getInstance().getTimeInMillis();
	}

	public synchronized void removeRequest(BaseRequest request)
	{
		requests.remove(request);
	}

	public synchronized void clearAllRequests()
	{
		id = 0;
		requests.clear();
	}

	public synchronized List<BaseRequest> getRequests()
	{
		// Returns the live list, not a copy, so changes made through it reach a runner that has
		// not yet copied it.
		return requests;
	}

	public void shutdown()
	{
		// Needs startupServices to be set by a start method or the second constructor; reset below
		// has the same need.
		startupServices.shutdown();
	}

	public void reset()
	{
		startupServices.reset();
	}

}//end RendererService
