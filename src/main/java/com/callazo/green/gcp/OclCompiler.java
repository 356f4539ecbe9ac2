package com.callazo.green.gcp;

import com.callazo.green.common.ZippedFile;
import com.callazo.green.xeikon.Xeikon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.ListIterator;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * A class to invoke the ocl compiler.
 * <p>It is the caller's responsibility to ensure that the input source code is
 * human-readable ASCII. That is, the file contains only bytes with hex values
 * greater than 0x20 and 0x0a, 0x0d, 0x09.  For example, you could use the
 * import/export facility to transform any Control Program to an XML file, edit
 * the file, and then paste the file into the Control Program to change it.
 * <p>To compile a Control Program, send the (edited?) XML file
 * through the cleansing filter that replaces any character with a hex value
 * less than 0x20 with a space, and is not 0x0a, 0x0d or 0x09.
 * Or, if the sending program doesn't cleanse the text, you must do so prior to
 * invoking control. In either case, the character cleansed OCL
 * text must be UTF-8 encoded when sent to the compiler.
 * Things will go haywire if any other encoding is used.
 */
public class OclCompiler
{
    private OclCompiler()
    {
    } // this class is non-instantiable

    /**
     * Compiles the given text into an OclCompilerResults.
     *
     * @param oclText the utf8-encoded text to compile
     * @return a legitimate OclCompilerResults instance
     * @throws OclCompilerException if syntax errors occur.
     */
    public static OclCompilerResults compile(String oclText) throws OclCompilerException
    {
        // Each call builds a fresh OclCompilerWorker, so no compiler state carries over from one
        // compile to the next.
        OclCompilerWorker worker = new OclCompilerWorker();
        return worker.compile(oclText);
    }


    /**
     * Command-line argument handling. You really should be invoking the compile
     * method. Usage:
     * <p><ul><li><code>OclCompiler [--debug] --testdir &lt;dir&gt; </code></li>
     */
    public static void main(String[] args)
    {
        // argsIndex moves past the optional --debug flag, so the mode switch is read from args[0]
        // or args[1].
        int argsIndex = 0;
        boolean wantsDebug = false;
        if (args.length == 0
                || args[argsIndex].equals("--help")
                || args[argsIndex].equals("/?")
                || args[argsIndex].equals("-?")
                || args[argsIndex].equals("-h"))
            usageExit();
        // After --debug is consumed, running with only "--debug" leaves args[1] out of range; that
        // ArrayIndexOutOfBoundsException is caught below and printed, not turned into the usage
        // text.
        if (args[argsIndex].equals("--debug"))
        {
            argsIndex++;
            wantsDebug = true;
        }
        try
        {
            if (args[argsIndex].equals("--testdir"))
            {
                // --testdir needs the flag plus one directory, so at least two arguments must
                // remain from argsIndex.
                if ((args.length - argsIndex) < 2)
                    usageExit();
                doSelfTestDir(args[argsIndex + 1], wantsDebug);
            }
            else if (args[argsIndex].equals("--testfile"))
            {
                // --testfile needs the flag, a directory and a file name, so at least three
                // arguments must remain.
                if ((args.length - argsIndex) < 3)
                    usageExit();
                doSelfTestFile(args[argsIndex + 1], args[argsIndex + 2], wantsDebug);
            }
            else
            {
                usageExit();
            }
        }
        catch (Exception e)
        {
            // Failures are printed and main returns normally; only usageExit sets a nonzero exit
            // status (3).
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    } // end main method

    // usageExit method ***********************************************
    private static void usageExit()
    {
        System.out.println("Usage: OclCompiler [--debug] --testdir  <inputdir> ");
        System.out.println("or:    OclCompiler [--debug] --testfile <inputdir> <filename> ");
        System.out.println("Options:  ");
        System.out.println("       --debug  produces debug data");
        System.out.println("File names must end in .equipment");
        System.exit(3);
    } // end usageExit


    // *******************
    // self-test methods
    // *******************

    /**
     * Self-test all files in the given directory. This directory must contain
     * .equipment files with .eiw and .xml files (all with the same base name).
     *
     * @param inputDirName input files directory
     * @return true if all tests passed, false if any of them failed
     */
    private static boolean doSelfTestDir(String inputDirName, boolean wantsDebug)
            throws Exception
    {
        // A file that fails clears success for good, but the loop goes on so every .equipment file
        // is still tested and reported.
        boolean success = true;
        File inputDir = new File(inputDirName);
        if (!inputDir.isDirectory())
            throw new Exception(inputDirName + " is not a directory");
        String[] fileNames = inputDir.list();
        for (int i = 0; i < fileNames.length; i++)
        {
            // The extension check ignores case, so ".EQUIPMENT" also matches here.
            if (fileNames[i].toLowerCase().endsWith(".equipment"))
            {
                if (!doSelfTestFile(inputDirName, fileNames[i], wantsDebug))
                    success = false;
            }
        }
        if (wantsDebug)
            System.out.println("******");
        if (success)
            System.out.println("All Passed.");
        else
            System.out.println("There were Failures.");

        return success;
    }

    /**
     * Self-test the given file in the given directory. This file is
     * assumed to have the extension .equipment and have .eiw and .xml
     * files (with the same base name) in it also.
     */
    private static boolean doSelfTestFile(String inputDirName, String fileName,
                                          boolean wantsDebug)
            throws Exception
    {
        // success starts false and is set true only after an OCL block compares equal. A file with
        // no M$OCL.SYM blocks therefore counts as a failure.
        boolean success = false;
        System.out.println("Self test with " + fileName
                + " in " + inputDirName);
        ZippedFile zipfile = null;
        InputStream istream = null;
        OutputStream ostream = null;

        File inputDir = new File(inputDirName);
        if (!inputDir.isDirectory())
            throw new OclCompilerException(inputDirName + " is not a directory");
        // The base name is everything before the last dot. It is used to find the .xml and .eiw
        // entries of the same name inside the zipped .equipment file.
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex == -1)
            throw new Exception("input file missing extension: must be *.equipment");

        String base = fileName.substring(0, dotIndex);
        try
        {
            zipfile = new ZippedFile(inputDirName + File.separator + fileName);
            istream = zipfile.getInputStream(base + ".xml");
            org.jdom.Element gcpRoot = (new SAXBuilder().build(istream).getRootElement());
            // getChildByAttribute returns null when nothing matches. A missing entry then shows up
            // as a NullPointerException, which the catch below turns into a failed test.
            org.jdom.Element gcpBlocks = getChildByAttribute(gcpRoot, "reference-name", "blocks");

            // Reassigning istream without closing the .xml stream first means only the last stream
            // assigned is closed in the finally block.
            istream = zipfile.getInputStream(base + ".eiw");
            File temp = File.createTempFile("ocl", "xml"); // create it with defaults
            ostream = new FileOutputStream(temp);
            Xeikon xeikon = new Xeikon();
            // The binary .eiw is converted to XML in a temp file and then read back, so it can be
            // parsed with the same SAXBuilder as the .xml file.
            xeikon.convertBinaryToXML(istream, ostream);
            istream = new FileInputStream(temp);
            org.jdom.Element eiwRoot = (new SAXBuilder().build(istream).getRootElement());
            org.jdom.Element eiwBlocks = eiwRoot.getChild("Objects");
            for (Iterator eiwIterator = eiwBlocks.getChildren("MBICON").iterator();
                 eiwIterator.hasNext();)
            {
                org.jdom.Element eiwBlock = (org.jdom.Element) eiwIterator.next();
                if (eiwBlock.getChild("SymbolName").getText().equals("M$OCL.SYM"))
                {
                    org.jdom.Element keywords = eiwBlock.getChild("Keywords");
                    String oclText = getChildByAttribute(keywords, "name", "OCLTEXT").getText();
                    String refName = getChildByAttribute(keywords, "name", "REFNAME").getText();
                    org.jdom.Element gcpBlock = getChildByAttribute(gcpBlocks, "reference-name", refName);
                    org.jdom.Element xdata = getChildByAttribute(gcpBlock, "reference-name", "xdata");
                    String hex = xdata.getAttributeValue("value");
                    // Two hex digits make one byte. For example, "0aff" gives a 2-byte array
                    // {0x0a, 0xff}. An odd-length string silently drops its last digit.
                    byte[] originalXData = new byte[hex.length() / 2];
                    try
                    {
                        for (int i = 0; i < originalXData.length; i++)
                            originalXData[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new Exception("malformed XML - bad hex in xdata");
                    }
                    OclCompilerResults results = OclCompiler.compile(oclText);
                    byte[] newXData = results.getXdata();
                    if (wantsDebug)
                    {
                        System.out.println("Compiling OCL " + refName);
                        System.out.println(OclDecompiler.resultsToString(results));
                        System.out.println(OclDecompiler.xdataToString(originalXData));
                    }
                    // Masking with 0xff compares the bytes as unsigned values. Only the first
                    // newXData.length bytes are compared: extra original bytes are not checked,
                    // and a shorter original array throws, which the catch below counts as a
                    // failure.
                    for (int index = 0; index < newXData.length; index++)
                    {
                        if ((newXData[index] & 0xff) != (originalXData[index] & 0xff))
                            throw new OclCompilerException("Different at index " + index
                                    + ", newXData=" + newXData[index]
                                    + " shouldBeResults=" + originalXData[index]);
                    }
                    if (wantsDebug)
                        System.out.println("Same");
                    // success becomes true as soon as one block matches; a later mismatch throws
                    // and the catch sets it false again.
                    success = true;
                }
            }
        }
        catch (Exception e)
        {
            // a failure in any block fails the whole file, even if earlier blocks matched
            success = false;
            if (wantsDebug)
            {
                e.printStackTrace();
            }
        }
        finally
        {
            // Close errors are ignored, so a failed close never hides the test result.
            if (istream != null)
            {
                try
                {
                    istream.close();
                }
                catch (IOException e)
                {
                }
            }
            if (ostream != null)
            {
                try
                {
                    ostream.close();
                }
                catch (IOException e)
                {
                }
            }
            if (zipfile != null)
            {
                try
                {
                    zipfile.close();
                }
                catch (IOException e)
                {
                }
            }
        }  // end finally
        return success;
    } // end doSelfTestFile method

    private static org.jdom.Element getChildByAttribute(org.jdom.Element parent, String attributeName, String attributeValue)
    {
        // Only direct children are searched, and the first child whose attribute equals the value
        // wins.
        for (ListIterator children = parent.getChildren().listIterator(); children.hasNext();)
        {
            org.jdom.Element child = (org.jdom.Element) children.next();
            String val = child.getAttributeValue(attributeName);
            if (val != null && val.equals(attributeValue))
                return child;
        }
        return null;
    }
}
