/*
 * Compiles Java source files with the platform compiler into an output directory, then packages
 * that directory as a zip (in memory or on disk) or scans it for compiled classes. Diagnostics and
 * exceptions go back through a CompilerInteraction callback, and error-kind diagnostics make
 * compile return false. The output directory is shared state: compile creates a temporary one if
 * none was given, and the zip, listing and search methods read whatever it holds, so they are
 * meant to run after compile or after the directory constructor. Interface and constructor checks
 * define class bytes in a fresh loader for each check.
 */
package com.callazo.green.common.foundation;

import com.callazo.green.builderutils.foundation.serialize.DataOutputter;
import com.callazo.green.builderutils.foundation.serialize.ZipStreamDataOutputter;
import com.callazo.green.common.CJFileUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.security.CodeSource;
import java.security.SecureClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipOutputStream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class ProgrammaticCompiler
{
	/**
	 * Null until set by the constructor or by the first compile; later compiles keep reusing the
	 * same directory.
	 */
	private File outputDirectory;

	public static final String CLASS_EXTENSION = ".class";

	/**
	 * Receives failures: reportError for an exception thrown during compile, reportCompileErrors
	 * for the compiler's diagnostics.
	 */
	public interface CompilerInteraction
	{
		void reportError(String errorText);

		/**
		 * fatalError is true when at least one entry is an error-kind diagnostic; the list may
		 * also hold warnings and notes.
		 */
		void reportCompileErrors(List<ErrorInfo> errors, boolean fatalError);
	}

	/**
	 * Inner (non-static) class, so each instance needs an enclosing ProgrammaticCompiler;
	 * handleErrors creates them.
	 */
	public class ErrorInfo
	{
		public String errorMessage;
		public boolean isFatal;

		public ErrorInfo(String errorMessage, boolean fatal)
		{
			this.errorMessage = errorMessage;
			isFatal = fatal;
		}

		public String toString()
		{
			return errorMessage;
		}
	}

	public ProgrammaticCompiler()
	{
	}

	public ProgrammaticCompiler(File outputDirectory)
	{
		this.outputDirectory = outputDirectory;
	}

	public boolean compile(File singleFileToCompile, CompilerInteraction compilerInteraction)
	{
		List<File> filesToCompile = new ArrayList<File>();
		filesToCompile.add(singleFileToCompile);

		return compile(filesToCompile, compilerInteraction);
	}

	/**
	 * Returns true when compilation produced no error-kind diagnostics, even if warnings were
	 * reported. Returns false after passing any thrown exception to reportError.
	 */
	public boolean compile(List<File> filesToCompile, CompilerInteraction compilerInteraction)
	{
		try
		{
			// Creating the directory lazily lets compile work after the no-argument constructor.
			if  ( outputDirectory == null ) outputDirectory = CJFileUtils.createTempDirectory("compiler-temp-output");

			if  ( ! outputDirectory.exists() )
				 outputDirectory.mkdirs();

			// Returns null on a runtime without the compiler tool; the resulting
			// NullPointerException lands in the catch below and is reported.
			JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

			StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);
			DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();

			// Diagnostics are collected rather than printed, so handleErrors can classify them
			// after the call.
			JavaCompiler.CompilationTask compilationTask = compiler.getTask(null, fileManager, diagnostics, generateCompilerOptionsList(), null, fileManager.getJavaFileObjectsFromFiles(filesToCompile));
			// The Boolean result is not used; success is judged from the collected diagnostics
			// instead.
			compilationTask.call();

			boolean hasFatalError = handleErrors(diagnostics, compilerInteraction);

			fileManager.close();

			return !hasFatalError;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			compilerInteraction.reportError("Unexpected error: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Only -d is passed; no other compiler options are set.
	 */
	private List<String> generateCompilerOptionsList()
	{
		List<String> compilerOptions = new ArrayList<String>();
		compilerOptions.add("-d");	// Tell the compiler to generate its output into the selected directory (rather than next to the source code).
		compilerOptions.add(outputDirectory.getAbsolutePath());

		return compilerOptions;
	}

	/**
	 * Turns every diagnostic, whatever its kind, into an ErrorInfo and calls back only when there
	 * is at least one. Example: one WARNING and one ERROR give a two-entry list with fatalError
	 * true; two WARNINGs give fatalError false, and compile returns true.
	 */
	private boolean handleErrors(DiagnosticCollector<JavaFileObject> diagnostics, CompilerInteraction compilerInteraction)
	{
		List<ErrorInfo> errors = new ArrayList<ErrorInfo>();


		boolean hasFatalError = false;

		for (Diagnostic diagnostic : diagnostics.getDiagnostics())
		{
			// Only Kind.ERROR counts as fatal; MANDATORY_WARNING, WARNING, NOTE and OTHER do not.
			boolean isFatalError = (diagnostic.getKind() == Diagnostic.Kind.ERROR);

			if  ( isFatalError ) hasFatalError = true;

			errors.add(new ErrorInfo(diagnostic.toString(), isFatalError));
		}

		if  ( ! errors.isEmpty() )
			compilerInteraction.reportCompileErrors(errors, hasFatalError);

		return hasFatalError;
	}

	public File getOutputDirectory()
	{
		return outputDirectory;
	}

	/**
	 * The field still points at the deleted directory, so a later compile recreates it through
	 * mkdirs.
	 */
	public void deleteOutputDirectory()
	{
		if  ( outputDirectory != null ) CJFileUtils.deleteDirectory(outputDirectory);
	}

	////////////////////////////////////////////////////////////////
	// ZIP FILE CREATION
	////////////////////////////////////////////////////////////////

	public byte[] generateZipByteArrayOfCompiledFiles()
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream);
		ZipStreamDataOutputter dataOutputter = new ZipStreamDataOutputter(zipOutputStream);

		addFiles(dataOutputter);

		try
		{
			dataOutputter.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Closing the ZipOutputStream writes the zip's central directory, so it must happen before
		// toByteArray is read.
		IOUtils.closeQuietly(zipOutputStream);
		IOUtils.closeQuietly(byteArrayOutputStream);

		// ByteArrayOutputStream keeps its contents after close, so toByteArray still returns the
		// full zip.
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Returns false only when an IOException reaches here, such as failing to open the
	 * destination. Per-file failures inside addFiles are printed and skipped, so the zip can lack
	 * entries while this still returns true.
	 */
	public boolean generateZipFileOfCompiledFiles(File destinationZip)
	{
		try
		{
			FileOutputStream fileOutputStream = new FileOutputStream(destinationZip);
			ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
			ZipStreamDataOutputter dataOutputter = new ZipStreamDataOutputter(zipOutputStream);

			addFiles(dataOutputter);

			dataOutputter.close();

			IOUtils.closeQuietly(zipOutputStream);
			IOUtils.closeQuietly(fileOutputStream);

			return true;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The empty starting prefix gives entry names a leading slash. Example:
	 * outputDirectory/com/x/A.class gives prefix "/com", then "/com/x", then the entry
	 * "/com/x/A.class".
	 */
	private void addFiles(DataOutputter dataOutputter)
	{
		addFilesToDataOutputter(dataOutputter, outputDirectory, "");
	}

	private void addFilesToDataOutputter(DataOutputter dataOutputter, File directory, String directoryPrefix)
	{
		// listFiles returns null when the path is not a directory or cannot be read.
		File[] files = directory.listFiles();

		if  ( files == null ) return;

		for (int index = 0; index < files.length; index++)
		{
			File file = files[index];

			// Hidden files and hidden directories, with their whole subtrees, are left out.
			if  ( ! file.isHidden() )
			{
				if  ( file.isDirectory() )
				{
					addFilesToDataOutputter(dataOutputter, file, directoryPrefix + "/" + file.getName());
				}
				else
				{
					addSingleFileToDataOutputter(dataOutputter, file, directoryPrefix);
				}
			}
		}
	}

	/**
	 * A file that cannot be read or written is logged and skipped, so one bad file does not stop
	 * the rest.
	 */
	private void addSingleFileToDataOutputter(DataOutputter dataOutputter, File file, String directoryPrefix)
	{
		try
		{
			byte[] buffer = getFileData(file);

			if  ( buffer == null )
			{
				System.out.println("Failed to read file: " + file.getAbsolutePath());
			}
			else
			{
				dataOutputter.writeEntry(directoryPrefix + "/" + file.getName(), buffer);
			}
		}
		catch (Exception e)
		{
			System.out.println("Failed to add file: " + file.getAbsolutePath());
			e.printStackTrace();
		}
	}

	/**
	 * Sizes the buffer from file.length() and reads the file in one call; returns null on I/O
	 * failure. In doesImplementInterface and hasNoArgumentConstructor a null leads to a caught
	 * exception and a false result.
	 */
	public static byte[] getFileData(File file)
	{
		try
		{
			byte buffer[] = new byte[(int)file.length()];
			FileInputStream fileInputStream = new FileInputStream(file);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);

			bufferedInputStream.read( buffer );
			bufferedInputStream.close();

			fileInputStream.close();

			return buffer;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	////////////////////////////////////////////////////////////////
	// INTERFACE CHECKING
	////////////////////////////////////////////////////////////////

	static public class StreamClassLoader extends SecureClassLoader
	{
		/**
		 * With a null name, defineClass takes the name from the bytes; a name that does not match
		 * the bytes throws NoClassDefFoundError.
		 */
		public Class getClass(String name, byte code[]) throws Exception
		{
			return defineClass(name, code, 0, code.length, (CodeSource)null);
		}
	}

	/**
	 * A new loader per call lets the same bytes be checked again without a duplicate-definition
	 * error. Any Throwable, such as a superclass or interface the parent loader cannot resolve,
	 * yields false.
	 */
	public static boolean doesImplementInterface(byte[] classData, Class soughtInterface)
	{
		try
		{
			StreamClassLoader loader = new StreamClassLoader();
			Class clazz = loader.getClass(null, classData);	// The class is only defined so it can be inspected; none of its code is run.

			return doesImplementInterface(clazz, soughtInterface);
		}
		catch(Throwable e)
		{
			System.out.println("Failed to load class: " + e.getMessage());
		}

		return false;
	}

	/**
	 * Only interfaces declared directly on this class count; ones inherited from a superclass or
	 * from another interface give false.
	 */
	public static boolean doesImplementInterface(Class classInQuestion, Class soughtInterface)
	{
		Class[] interfaces = classInQuestion.getInterfaces();

		return doesContainInterface(interfaces, soughtInterface);
	}

	private static boolean doesContainInterface(Class[] interfaces, Class soughtInterface)
	{
		for (int index = 0; index < interfaces.length; index++)
		{
			Class anInterface = interfaces[index];

			// Class equality is identity, so the sought interface must be the same Class object
			// that the candidate's loader resolved.
			if  ( soughtInterface.equals(anInterface) )
				return true;
		}

		return false;
	}

	public List<ClassInfo> getAllCompiledClassFiles()
	{
		return getAllCompiledClassFiles(outputDirectory);
	}

	/**
	 * A null directory gives an empty list.
	 */
	public static List<ClassInfo> getAllCompiledClassFiles(File directory)
	{
		List<ClassInfo> compiledClassFiles = new ArrayList<ClassInfo>();

		if ( directory != null )
		{
			buildListOfAllCompiledClassFiles(directory, compiledClassFiles, directory);
		}

		return compiledClassFiles;
	}

	/**
	 * topMostDirectory stays fixed through the recursion, so every name is derived relative to the
	 * same root.
	 */
	private static void buildListOfAllCompiledClassFiles(File parentDirectory, List<ClassInfo> compiledClassFiles, File topMostDirectory)
	{
		File[] files = parentDirectory.listFiles();

		if  ( files == null ) return;	// Not a readable directory so just exit out.

		for ( int index = 0; index < files.length; index++ )
		{
			File file = files[index];

			if  ( ! file.isHidden() )
			{
				if  ( file.isDirectory() )
				{
					buildListOfAllCompiledClassFiles(file, compiledClassFiles, topMostDirectory);
				}
				else
				{
					// This suffix check ignores case, but determineFullClassPath's check does not,
					// so "A.CLASS" is listed with a null fullClassPath.
					if  ( file.getName().toLowerCase().endsWith(CLASS_EXTENSION) )
					{
						String fullClassPath = determineFullClassPath(file, topMostDirectory);
						String fileName = FilenameUtils.removeExtension(file.getName());

						compiledClassFiles.add(new ClassInfo(fullClassPath, fileName, file));
					}
				}
			}
		}
	}

	/**
	 * Example: root /out and file /out/com/x/A.class give "/com/x/A", then "com/x/A" once the
	 * separator is stripped, then "com.x.A". Returns null when the path does not end in ".class"
	 * or does not start with the root path.
	 */
	private static String determineFullClassPath(File classFile, File topMostDirectory)
	{
		String classFilePath = classFile.getAbsolutePath();
		String topMostDirectoryPath = topMostDirectory.getAbsolutePath();

		if  ( classFilePath.endsWith(CLASS_EXTENSION) && classFilePath.startsWith(topMostDirectoryPath) )
		{
			String relativeClassPath = classFilePath.substring(topMostDirectoryPath.length(), classFilePath.length() - CLASS_EXTENSION.length());

			// Strip the leading separator, if any
			if  ( relativeClassPath.startsWith(File.separator) ) relativeClassPath = relativeClassPath.substring(File.separator.length());

			String fullClassPath = relativeClassPath.replace(File.separatorChar, '.');

			return fullClassPath;
		}

		return null;
	}

	public static class ClassInfo
	{
		public String fullClassPath;	// Fully qualified class name, e.g. "com.example.MyProvider"
		public String simpleClassName;	// Class name without the package, e.g. "MyProvider"
		public File classFile;

		public ClassInfo(String fullClassPath, String simpleClassName, File classFile)
		{
			this.fullClassPath = fullClassPath;
			this.simpleClassName = simpleClassName;
			this.classFile = classFile;
		}

		/**
		 * Leaves both names null, so toString then prints "null - " followed by the path.
		 */
		public ClassInfo(File classFile)
		{
			this.classFile = classFile;
		}

		public String toString()
		{
			return fullClassPath + " - " + classFile.getAbsolutePath();
		}
	}

	public List<ClassInfo> findClassesThatImplement(Class soughtInterface)
	{
		return findClassesThatImplement(outputDirectory, soughtInterface);
	}

	/**
	 * Reads and defines each class file separately; files that fail to read or define are left out
	 * rather than reported.
	 */
	public static List<ClassInfo> findClassesThatImplement(File startingDirectory, Class soughtInterface)
	{
		List<ClassInfo> resultingClassInfoList = new ArrayList<ClassInfo>();

		List<ClassInfo> allClassFiles = getAllCompiledClassFiles(startingDirectory);

		for (ClassInfo classInfo : allClassFiles)
		{
			File classFile = classInfo.classFile;

			byte[] data = getFileData(classFile);

			if  ( doesImplementInterface(data, soughtInterface) ) resultingClassInfoList.add(classInfo);
		}

		return resultingClassInfoList;
	}

	/**
	 * getConstructors lists only public constructors, so a class whose no-argument constructor is
	 * not public gives false. Any failure is printed and also gives false.
	 */
	public boolean hasNoArgumentConstructor(ClassInfo classInfo)
	{
		StreamClassLoader streamClassLoader = new StreamClassLoader();

		try
		{
			byte[] data = getFileData(classInfo.classFile);

			Class loadedClass = streamClassLoader.getClass(classInfo.fullClassPath, data);

			Constructor[] constructors = loadedClass.getConstructors();

			if  ( constructors == null ) return false;

			for (int index=0; index<constructors.length; index++)
			{
				Constructor constructor = constructors[index];

				Class[] parameters = constructor.getParameterTypes();

				if  ( parameters == null || parameters.length == 0 )
					return true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}
}
