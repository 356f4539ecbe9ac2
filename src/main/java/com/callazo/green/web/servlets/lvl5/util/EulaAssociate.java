/*
 * Builds client script that shows an add-on's licence text, read either from an entry inside the
 * add-on's jar or from a plain file under a directory. Both methods return an empty string for
 * developer products without opening anything. Otherwise the text is read line by line, each line
 * ends with '\n', and the result is passed through CJIO.js and wrapped in a parent.showEula('...')
 * call.
 */
package com.callazo.green.web.servlets.lvl5.util;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Utility class to provide functionality to get a
 * JScript EULA statement.
 *
 */

public class EulaAssociate{
    private File eulaParent = null;
    private String eulaFileName = "";

    public EulaAssociate(File addonFile, String eulaFileName){
        this.eulaParent = addonFile;
        this.eulaFileName = eulaFileName;
    }

    public String getAddonEulaText() throws IOException {
        if(CJProduct.isDeveloper()){
            return "";
        }
        try (JarFile jar = new JarFile(eulaParent))
        {
            Enumeration<JarEntry> en = jar.entries();
            JarEntry ent;
            while (en.hasMoreElements()) {
                ent = en.nextElement();
                // Entry names are matched ignoring case and the first match wins; read failures
                // propagate as IOException.
                if (ent.getName().equalsIgnoreCase(eulaFileName)) {
                    try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(jar.getInputStream(ent)))) {
                        StringBuffer buff = new StringBuffer();

                        String s;
                        while ( (s = bufferedReader.readLine()) != null) {
                            buff.append(s).append('\n');
                        }

                        return "parent.showEula('" + CJIO.js(buff.toString()) + "');";
                    }
                }
            }
        }
        // Reached only when no jar entry matches, so the page gets an alert instead of the
        // licence.
        return "alert('Installation failed. license agreement missing')";
    }

    public String getSystemAddonEulaText() throws IOException {
        if (!CJProduct.isDeveloper()) {
            // Here eulaParent is used as a directory and the name as a file inside it; a missing
            // file surfaces as an IOException.
            File fullFile = new File(eulaParent, eulaFileName);
            try ( FileReader fileReader = new FileReader(fullFile); BufferedReader bufferedReader = new BufferedReader(fileReader);) {

                StringBuffer buff = new StringBuffer();

                String s;
                while ((s = bufferedReader.readLine()) != null) {
                    buff.append(s).append('\n');
                }

                return "parent.showEula('" + CJIO.js(buff.toString()) + "');";
            }
        }
        return "";
    }
}
