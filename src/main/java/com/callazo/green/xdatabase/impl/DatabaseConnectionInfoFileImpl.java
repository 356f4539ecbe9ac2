package com.callazo.green.xdatabase.impl;

import com.callazo.green.addonsupport.xdatabase.DatabaseConnectionInfo;
import com.callazo.green.addonsupport.xdatabase.DatabaseType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.policy.PolicyUtils;
import com.callazo.green.xdatabase.DatabaseConnectionInfoFile;
import com.callazo.green.xdatabase.DatabaseEnvironment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseConnectionInfoFileImpl implements DatabaseConnectionInfoFile {

    private final DatabaseEnvironment env;
    private final File infoFile;

    public DatabaseConnectionInfoFileImpl(DatabaseEnvironment env, File infoFile) {
        this.env = env;
        this.infoFile = infoFile;
    }

    /* Public API methods */

    @Override
    public @NotNull File getFile() {
        return infoFile;
    }

    /* Helper methods */
    private static @Nullable String encryptPassword(@Nullable String password) {
        if (password == null)
            return null;
        return PolicyUtils.AESencrypt(password, PolicyUtils.KeyType.XDATABASE);
    }

    private static @Nullable String decryptPassword(@Nullable String password) {
        try {
            return PolicyUtils.AESdecrypt(password, PolicyUtils.KeyType.XDATABASE);
        } catch (CJDataValueException e){
            throw new CJRuntimeException("Cannot decrypt the password."
                    + "  Try re-entering it in the connection settings setup.");
        }
    }

    private static @NotNull Properties convertToProperties(@NotNull DatabaseConnectionInfo info, boolean skipPasswordEncryption) {
        Properties props = new Properties();
        props.setProperty("type", info.getType().toString());
        if (info.getHost() != null){
            props.setProperty("host", info.getHost());
        }
        props.setProperty("port", String.valueOf(info.getPort()));
        if (info.getInstance() != null){
            props.setProperty("instance", info.getInstance());
        }
        if (info.getUser() != null){
            props.setProperty("user", info.getUser());
        }
        String passwd = skipPasswordEncryption ? info.getPasswd() : encryptPassword(info.getPasswd());
        if (passwd != null){
            props.setProperty("passwd", passwd);
        }
        return props;
    }

    private static void populateFromProperties(@NotNull Properties props, DatabaseConnectionInfo info, boolean skipPasswordDecryption){
        info.setType(DatabaseType.valueOf(props.getProperty("type")));
        info.setHost(props.getProperty("host"));
        info.setPort(Integer.parseInt(props.getProperty("port")));
        info.setInstance(props.getProperty("instance"));
        info.setUser(props.getProperty("user"));
        info.setPasswd(skipPasswordDecryption ? props.getProperty("passwd") : decryptPassword(props.getProperty("passwd")));
    }

    private static void writeProperties(@NotNull File file, @NotNull Properties properties) throws IOException {

        file.getParentFile().mkdirs();

        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            properties.store(out, "DO NOT EDIT -- system generated file");
        } catch (IOException ex) {
            String msg = "Error writing property file (" + file.getAbsolutePath() + "): ";
            throw new IOException(msg + ex.getMessage(), ex);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    private static @NotNull Properties readProperties(@NotNull File file) throws IOException{
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            Properties props = new Properties();
            props.load(in);
            return props;
        } catch (IOException ex) {
            String msg = "Error reading property file (" + file.getAbsolutePath() + "): ";
            throw new IOException(msg + ex.getMessage(), ex);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    @Override
    public void save(@NotNull DatabaseConnectionInfo info, boolean skipPasswordEncryption) throws IOException {
        Properties props = convertToProperties(info, skipPasswordEncryption);
        writeProperties(infoFile, props);
    }

    @Override
    public @NotNull DatabaseConnectionInfo read(boolean skipPasswordDecryption) throws IOException {
        Properties props = readProperties(infoFile);
        DatabaseConnectionInfo info = new DatabaseConnectionInfoImpl(env);
        populateFromProperties(props, info, skipPasswordDecryption);
        return info;
    }
}
