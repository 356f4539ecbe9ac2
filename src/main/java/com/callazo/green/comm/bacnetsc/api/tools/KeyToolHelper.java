/*
 * Drives the JDK keytool command to create keystores, list them, export certificates, produce and
 * sign CSRs, and import certificates. Each method builds an argument array from KeystoreInfo
 * fields. Every method then goes through the private execute, which prepends the keytool path,
 * starts the process, and collects stdout and stderr. A non-zero exit code is turned into a
 * KeyToolException.
 */
package com.callazo.green.comm.bacnetsc.api.tools;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Runs the JDK keytool program as a separate process; store passwords are passed through an
 * environment variable of that process.
 */
public class KeyToolHelper
{
	/**
	 * Named after -storepass:env in each command, so keytool reads the store password from this
	 * variable.
	 */
	private static final String STOREPASS_ENV = "KEYTOOL_STOREPASS";

	/**
	 * Lists the keystore.
	 *
	 * @param info Represents the information about the keystore.
	 */
	public static String list(KeystoreInfo info) throws KeyToolException
	{
		String[] command = {
			"-list",
			"-v",
			"-keystore", info.getFileWithPath(),
			"-storepass:env", STOREPASS_ENV
		};

		// Returns keytool's verbose listing as text; no -storetype is passed here, so keytool
		// falls back to its default store type.
		return execute(command, info.getKsPassword());
	}

	public static void generateKeyStoreIfNecessary(KeystoreInfo info) throws KeyToolException
	{
		Path testPath = Paths.get(info.getFileWithPath());
		// An existing file is left untouched, whatever it contains.
		if (Files.exists(testPath)) return;
		try
		{
			// A path without a parent directory gives null here and needs none created.
			if (testPath.getParent() != null) Files.createDirectories(testPath.getParent());
		}
		catch (IOException e)
		{
			// Only the message is kept, and the IOException is not chained as a cause.
			throw new KeyToolException(e.getMessage());
		}
		generateKeyStoreAndPair(info);
	}

	/**
	 * Generates a self-signed key/certificate pair and stores it in the key store described by info.
	 */
	private static void generateKeyStoreAndPair(KeystoreInfo info) throws KeyToolException
	{
		// Always creates a 256-bit EC key pair, whatever algorithm info names; validity is given
		// in days.
		String[] command = {
			"-genkeypair",
			"-keystore", info.getFileWithPath(),
			"-storetype", info.getType(),
			"-storepass:env", STOREPASS_ENV,
			"-alias", info.getAlias(),
			"-keyalg", "EC",
			"-keysize", "256",
			"-dname", info.getDname(),
			"-validity", info.getValidDays()
		};
		execute(command, info.getKsPassword());
	}

	public static void exportCert(KeystoreInfo info, Path certFile) throws KeyToolException
	{
		String[] command = {

			"-exportcert",
			"-keystore", info.getFileWithPath(),
			"-storetype", info.getType(),
			"-storepass:env", STOREPASS_ENV,
			"-alias", info.getAlias(),
			"-rfc",
			"-file", certFile.toString()
		};

		execute(command, info.getKsPassword());
	}

	public static String generateCSR(KeystoreInfo info) throws KeyToolException
	{
		// Without -file, keytool writes the request to stdout, which execute returns.
		String[] command = {
			"-certreq",
			"-alias", info.getAlias(),
			"-keystore", info.getFileWithPath(),
			"-storetype", info.getType(),
			"-storepass:env", STOREPASS_ENV,
		};

		return execute(command, info.getKsPassword());
	}

	public static void generateCSRToFile(KeystoreInfo info, Path csrPath) throws KeyToolException
	{
		String[] command = {
			"-certreq",
			"-alias", info.getAlias(),
			"-keystore", info.getFileWithPath(),
			"-storetype", info.getType(),
			"-storepass:env", STOREPASS_ENV,
			"-file",csrPath.toString()
		};

		execute(command, info.getKsPassword());
	}

	public static void signCert(KeystoreInfo rootInfo, Path csrPath, Path certPath) throws KeyToolException
	{
		// Signs the CSR with the key under rootInfo's alias; c= marks each extension critical,
		// limiting the issued certificate to signing and key encipherment for TLS server and
		// client authentication.
		String[] command = {
			"-gencert",
			"-keystore", rootInfo.getFileWithPath(),
			"-storetype",rootInfo.getType(),
			"-storepass:env", STOREPASS_ENV,
			"-alias", rootInfo.getAlias(),
			"-infile",csrPath.toString(),
			"-ext", "KU:c=digitalSignature,keyEncipherment",
			"-ext", "EKU:c=serverAuth,clientAuth",
			"-rfc",
			"-validity",rootInfo.getValidDays(),
			"-outfile",certPath.toString()
		};

		execute(command, rootInfo.getKsPassword());
	}

	public static void importCert(KeystoreInfo info, String alias, Path pemsource) throws KeyToolException
	{
		// -noprompt stops keytool from asking for confirmation, since no input is supplied to the
		// process.
		String[] command = {
			"-importcert",
			"-alias",alias,
			"-keystore",info.getFileWithPath(),
			"-storetype",info.getType(),
			"-storepass:env", STOREPASS_ENV,
			"-file",pemsource.toString(),
			"-noprompt"
		};

		execute(command, info.getKsPassword());
	}


	/**
	 *
	 * @param keyToolArgs for the keytool command - must not include a leading "keytool"
	 * @return output from the keytool stdout
	 * @throws KeyToolException if command returned non zero exit code.
	 */
	public static String execute(String[] keyToolArgs) throws KeyToolException
	{
		// No password variable is set, so the arguments must carry any store password themselves.
		return execute(keyToolArgs, null);
	}

	private static String execute(String[] keyToolArgs, String storePass) throws KeyToolException
	{
		String javaHome = System.getProperty("java.home");
		// Uses the keytool of the running Java installation rather than one found on the PATH.
		String  keytool = javaHome + "/bin/keytool";
		final String csrOutput;
		final String errorOutput;
		final int result;
		final String[] command = new String[keyToolArgs.length + 1];
		command[0] = keytool;
		System.arraycopy(keyToolArgs,0,command,1,keyToolArgs.length);
		try
		{
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			// The variable is set only when a password is given; otherwise the child inherits this
			// process's environment unchanged.
			if (storePass != null) processBuilder.environment().put(STOREPASS_ENV, storePass);
			Process process  = processBuilder.start();
			csrOutput = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			errorOutput = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
			result = process.waitFor();
		}
		catch (Exception e)
		{
			// A failure to start, read or wait, including interruption, becomes a KeyToolException
			// with the original exception as its cause.
			throw new KeyToolException(e.getMessage(), e);
		}
		// keytool's error text is preferred, and when stderr is blank the stdout text becomes the
		// message instead.
		if ( result != 0 ) throw new KeyToolException(errorOutput.isBlank() ? csrOutput : errorOutput);
		else return csrOutput;
	}
}
