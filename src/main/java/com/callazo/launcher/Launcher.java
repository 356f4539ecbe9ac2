/*
 * Holds the settings for starting a Java program: main class or jar, classpath, VM and program
 * arguments, executable name, and dock name and icon. The newProcess flag chooses between two ways
 * to start it. With a new process, assembleProcessArgs builds a command line and Runtime.exec
 * starts it; launchAndWait then waits and reports whether the exit code was 90. Without a new
 * process, the main class is loaded through a URLClassLoader over the classpath and invoked in
 * this JVM, and its Boolean result becomes the return value. The VM comes from altjava.properties
 * when that file gives one, otherwise from java.home.
 */
package com.callazo.launcher;

import com.callazo.Bootstrap;
import com.callazo.launcher.classpath.PathToUrlResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * This is class allows for setting up the command line to launch a new
 * process.
 * 
 */
public class Launcher {
	/**
	 * A substring match on os.name, so the test holds whatever the case of the first letter.
	 */
	public final static boolean IS_RUNNING_ON_WINDOWS = System.getProperty("os.name").indexOf("indows") >= 0;
	public static final String ALTERNATE_JAVA_WINDOWS_PATH_PROPERTY = "alternate.java.windows.path";
	public static final String ALTERNATE_JAVA_LINUX_PATH_PROPERTY = "alternate.java.linux.path";
	/**
	 * Read from the working directory. Its two keys give a Java home for each platform.
	 */
	public static final String ALTERNATE_JAVA_FILE = "altjava.properties";
	private String name;
	private String mainClass;
	private List<String> classPath = new ArrayList<>();
	private String jarPath;
	private List<String> arguments = new ArrayList<>();
	private String processName;
	private List<String> vmArgs = new ArrayList<>();
	private Configuration configuration;
	/**
	 * The last classpath argfile written by generateArgFile, kept for getArgFile.
	 */
	private File argFile;
	private String dockName;
	private String dockIconPath;
	/**
	 * Package-private and true by default. When false, launch runs the program inside this JVM and
	 * launchProcess throws.
	 */
	boolean newProcess = true;

	public boolean launch() throws LaunchException {
		return launch(false);
	}
	public boolean launchAndWait() throws LaunchException {
		return launch(true);
	}

	/**
	 * Without waiting, the child is left running and false is returned. With waiting, the child's
	 * output and error are collected into one buffer and echoed to the trace log when that is
	 * open, and only exit code 90 yields true.
	 */
	private boolean launch(boolean wait) throws LaunchException {
		if (isLaunchNewProcess()) {
			try {
				final Process process = launchProcess();
				if (!wait) {
					return false;
				}

				final StringBuffer output = new StringBuffer();
				final Bootstrap.StringMessage buf = new Bootstrap.StringMessage(output);
				final PrintWriter processLog = Bootstrap.bootLog == null ? null : new PrintWriter(Bootstrap.bootLog);

				LaunchedProcess launchedProcess = new LaunchedProcess(process, processLog, buf, buf);

				launchedProcess.waitFor();

				int exitValue = process.exitValue();
				Bootstrap.log("exitValue="+exitValue);
				return Bootstrap.EXIT_APPLIED_UPDATE == exitValue;
			}
			catch (IllegalThreadStateException e) {
				// process is running asynchronously, so will return in any case.
				Bootstrap.log("exitValue failed - process has not exited!");
				return false;
			}
			catch (InterruptedException e) {
				Bootstrap.log("process.waitFor failed: "+e.getMessage());
				return false;
			}
		}

		return launchMain();
	}

	public LaunchedProcess launchProcess(MessageBuffer outputMessageBuffer, MessageBuffer errorMessageBuffer) throws LaunchException {
		return launchProcess(null, outputMessageBuffer, errorMessageBuffer);
	}

	/**
	 * Unlike launch, this returns as soon as the child has started, wrapped so the caller decides
	 * how to consume its streams and when to wait.
	 */
	public LaunchedProcess launchProcess(PrintWriter log, MessageBuffer outputMessageBuffer, MessageBuffer errorMessageBuffer) throws LaunchException {
		if (isLaunchNewProcess()) {
			Process process = launchProcess();
			return new LaunchedProcess(process, log, outputMessageBuffer, errorMessageBuffer);
		}
		else {
			throw new LaunchException("Can't launch a new process for " + getName() + ' ' + getClass() + " new_process = false");
		}
	}

	/**
	 * Exceptions from loading the class, looking up the method, invoking it or casting a
	 * non-Boolean result are all wrapped in LaunchException.
	 */
	private boolean launchMain() throws LaunchException {
		try {
			// The loader stays open after main returns, since threads started by the launched
			// class keep loading classes and resources through it.
			URLClassLoader loader = createUrlClassLoader();
			// Set on the current thread so that code in the launched program that uses the context
			// class loader sees the classpath.
			Thread.currentThread().setContextClassLoader(loader);
			Class<?> launcherClass = loader.loadClass(mainClass);
			Method executeMainMethod = getMainMethod(launcherClass);
			Boolean returnCode = (Boolean) execute(launcherClass, executeMainMethod, getArgumentsAsArray());
			// A void main makes invoke return null, which counts as false. Only a method that
			// returns Boolean.TRUE can ask for a restart.
			return returnCode != null && returnCode;
		}
		catch (Exception e) {
			throw new LaunchException("Failed to invoke class " + mainClass, e);
		}
	}

	@NotNull
	private URLClassLoader createUrlClassLoader() throws LaunchException {
		List<String> classPaths = getClassPath();
		URL[] urls = new PathToUrlResolver().resolveToAbsoluteUrls(classPaths);
		// The parent is the loader of Launcher, so lookups are delegated to it before the new URLs
		// are searched.
		return new URLClassLoader(urls, Launcher.class.getClassLoader());
	}

	/**
	 * A public executeMain(String[]) takes precedence and main(String[]) is the fallback. If
	 * neither exists, the second NoSuchMethodException propagates.
	 */
	private static Method getMainMethod(Class<?> launcherClass) throws NoSuchMethodException {
		try {
			return launcherClass.getMethod("executeMain", String[].class);
		}
		catch (NoSuchMethodException e) {
			return launcherClass.getMethod("main", String[].class);
		}
	}

	/**
	 * An instance method is called on a new object made with the no-argument constructor. The
	 * array is wrapped in Object[] so that it is passed as one argument rather than spread out as
	 * varargs.
	 */
	private static Object execute(Class<?> launcherClass, Method executeMethod, String[] args) throws Exception {
		Object instance = null;
		if (!Modifier.isStatic(executeMethod.getModifiers())) {
			instance = launcherClass.newInstance();
		}
		return executeMethod.invoke(instance, new Object[]{args});
	}

	private Process launchProcess() throws LaunchException {
		try {
			List<String> processArgs = assembleProcessArgs();
			String[] execArgs = processArgs.toArray(new String[processArgs.size()]);
			Bootstrap.log("launchProcess args="+ Arrays.toString(execArgs));
			return Runtime.getRuntime().exec(execArgs);
		}
		catch (IOException e) {
			throw new LaunchException("Failed to launch " + mainClass, e);
		}
	}

	/**
	 * Tries the configured executable name first and falls back to the platform default if that
	 * file cannot be executed. For example, processName java11 under /opt/jdk gives
	 * /opt/jdk/bin/java11, and then /opt/jdk/bin/java if the first cannot be executed.
	 */
	protected String getVmPath(){
		String vmPath = internalGetVmPath(false);
		if(!new File(vmPath).canExecute()){
			vmPath = internalGetVmPath(true);
		}
		return vmPath;
	}
	private String internalGetVmPath(boolean useDefaultProcessName){
		return loadRuntimeJava() + File.separatorChar + "bin" + File.separatorChar + determineProcessName(useDefaultProcessName);
	}

	protected List<String> assembleProcessArgs() throws LaunchException {
		if (jarPath == null) {
			if (getMainClass() == null) {
				throw new LaunchException("No main class specified");
			}
			if (getClassPath().isEmpty()) {
				throw new LaunchException("No classpath specified");
			}
		}
		String vmPath = getVmPath();

		List<String> fullCmdLine = new ArrayList<>();
		fullCmdLine.add(vmPath);
		fullCmdLine.addAll(vmArgs);
		if (configuration != null) {
			fullCmdLine.addAll(configuration.getEnabledVMArgs());
		}

		// The two dock options are added together, and both depend only on whether a dock name is
		// set.
		if (getDockName() != null) {
			fullCmdLine.add("-Xdock:name=" + getDockName());
			fullCmdLine.add("-Xdock:icon=" + getDockIconPath());
		}

		if (jarPath == null) {
			if (!classPath.isEmpty()) {
				File generatedArgFile = generateArgFile(classPath);
				fullCmdLine.add('@' + generatedArgFile.getAbsolutePath());
			}
			fullCmdLine.add(mainClass);
		}
		else {
			fullCmdLine.add("-jar");
			fullCmdLine.add(jarPath);
		}
		fullCmdLine.addAll(arguments);
		return fullCmdLine;
	}
	public boolean isLaunchNewProcess() {
		return newProcess;
	}
	public void setLaunchNewProcess(boolean newProcess) {
		this.newProcess = newProcess;
	}
	public Configuration getConfiguration() {
		return configuration;
	}
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getJarPath() {
		return jarPath;
	}
	public void setMainJar(String jarPath) {
		this.jarPath = jarPath;
	}
	public String getMainClass() {
		return mainClass;
	}
	public void setMainClass(String mainClass) {
		this.mainClass = mainClass;
	}
	public List<String> getClassPath() {
		return classPath;
	}
	public void setClassPath(List<String> classPath) {
		this.classPath = classPath;
	}

	private String loadRuntimeJava(){
		String customJavaHome = loadCustomJava();
		return customJavaHome != null ? customJavaHome : System.getProperty("java.home");
	}
	/**
	 * A missing or unreadable file, or a key that is missing for this platform, gives null, and
	 * loadRuntimeJava then uses java.home.
	 */
	private String loadCustomJava(){
		File customJavaProperties = new File(ALTERNATE_JAVA_FILE);
		Properties prop = new Properties();
		try(FileInputStream fileInputStream = new FileInputStream(customJavaProperties)) {
			prop.load(fileInputStream);
			if(IS_RUNNING_ON_WINDOWS){
				return prop.getProperty(ALTERNATE_JAVA_WINDOWS_PATH_PROPERTY);
			}else{
				return prop.getProperty(ALTERNATE_JAVA_LINUX_PATH_PROPERTY);
			}
		}
		catch (Exception ignored) {
		}
		return null;

	}

	private File generateArgFile(List<String> classPath) throws LaunchException {
		try {
			Path filePath = Files.createTempFile("argfile", "");
			Bootstrap.log("Creating argFile="+filePath);
			argFile = filePath.toFile();
			argFile.deleteOnExit();
			try (OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(argFile.toPath()), StandardCharsets.UTF_8)) {
				writer.write("-classpath");
				writer.write(System.lineSeparator());
				for (String path : classPath) {
					path = path.replace(" ", "\" \"");
					writer.write(path);
					writer.write(File.pathSeparator);
				}
			}
		}
		catch (IOException e) {
			throw new LaunchException("Failed to create argfile for classpath: " + e.getMessage());
		}
		return argFile;
	}
	public List<String> getArguments() {
		return arguments;
	}

	public String[] getArgumentsAsArray(){
		return arguments.toArray(new String[getArguments().size()]);
	}
	public void setArguments(List<String> arguments) {
		this.arguments = arguments;
	}
	public void addArgument(String argument) {
		arguments.add(argument);
	}
	/**
	 * Appends to the current list, so Bootstrap's arguments follow any set earlier; the list must
	 * accept additions.
	 */
	public void addArguments(String ... arguments) {
		this.arguments.addAll(Arrays.asList(arguments));
	}
	public String getProcessName() {
		return processName;
	}
	public void setProcessName(String processName) {
		this.processName = processName;
	}

	/**
	 * Resolves the executable name and stores it back into processName. On Windows, a custom name
	 * gets .exe added, so java becomes java.exe, and the default is javaw.exe; elsewhere the name
	 * is kept and the default is java. A call with useDefault true therefore replaces the custom
	 * name for every later call.
	 */
	public String determineProcessName(boolean useDefault){
		if (IS_RUNNING_ON_WINDOWS) {
			if (!useDefault && processName != null) {
				if (!processName.endsWith(".exe")) {
					processName = processName + ".exe";
				}
			} else {
				processName = "javaw.exe";
			}
		} else {
			if (useDefault || processName == null) {
				processName = "java";
			}
		}
		return processName;
	}
	public List<String> getVmArgs() {
		return vmArgs;
	}
	public void setVmArgs(List<String> vmArgs) {
		this.vmArgs = vmArgs;
	}
	public void addVmArg(String vmArg) {
		// A null value adds nothing, so an unset value leaves the VM arguments unchanged.
		if (vmArg != null) {
			vmArgs.add(vmArg);
		}
	}

	public String getDockName() {
		return dockName;
	}

	public void setDockName(String dockName) {
		this.dockName = dockName;
	}

	public String getDockIconPath() {
		return dockIconPath;
	}

	public void setDockIconPath(String dockIconPath) {
		this.dockIconPath = dockIconPath;
	}

	protected File getArgFile() {
		return argFile;
	}
}
