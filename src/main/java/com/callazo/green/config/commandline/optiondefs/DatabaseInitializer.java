/*
 * Runs PostgreSQL administration statements over JDBC with one admin login: reading the server
 * version, creating a login role, creating a database owned by a role, and granting one role to
 * another. Each method opens its own connection, issues a single statement and closes everything
 * through try-with-resources, so calls share nothing but the fixed URL and credentials. Role and
 * database creation turn failures into CJException unless the message says the object already
 * exists, so those two calls can be repeated against a server that is already set up.
 */
package com.callazo.green.config.commandline.optiondefs;

import com.callazo.green.common.CJException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseInitializer  {

    final String url;
    final String user;
    final String password;
    final String pgPort = "5432";

    public DatabaseInitializer(String pgHost, String adminUser, String adminPassword) {
        this.url  = "jdbc:postgresql://" + pgHost +":"+ pgPort + "/";
        this.user     = adminUser;
        this.password = adminPassword;
    }

    /**
     * Returns the first column of the first row from SELECT VERSION(), or null if the query yields
     * no row; any SQLException is rethrown as CJException carrying the driver message.
     */
    public String getPgSqlVersion() throws CJException {
        try (Connection con = DriverManager.getConnection(this.url, this.user, this.password)) {
            try (Statement st = con.createStatement()) {
                try ( ResultSet rs = st.executeQuery("SELECT VERSION()")) {
                    if (rs.next()) {
                        final String pgVersion = rs.getString(1);
                        System.out.println("Postgres db version = " + pgVersion);
                        return pgVersion;
                    }
                }
            }
        } catch (SQLException ex) {
            throw new CJException(ex.getMessage(), ex);
        }

        return null;
    }

    /**
     * Runs GRANT roleUser TO dbaUser; a SQLException is only printed and never thrown, and the
     * method returns null whether the grant succeeded or not.
     */
    public String grantRoleToDba(String roleUser, String dbaUser) throws CJException {

        try  (Connection con = DriverManager.getConnection(this.url, this.user, this.password)) {
            try (Statement st = con.createStatement()) {
                final String sql = "GRANT " +roleUser+ " TO " +dbaUser;

                System.out.println(sql);
                boolean rv = st.execute(sql);
            }

        } catch (SQLException ex) {
            System.out.println(ex.getMessage());
        }
        return null;
    }

    /**
     * Creates the database with CONNECTION LIMIT -1, meaning no limit; an error whose message
     * contains "already exists" only prints a warning, while any other error becomes CJException.
     */
    public void createPgSqlDb(String owner, String databaseName) throws CJException {

        try (Connection con = DriverManager.getConnection(this.url, this.user, this.password)) {
            try (  Statement st = con.createStatement()) {

                String sql;

                sql = "CREATE DATABASE " +databaseName+ " WITH OWNER = " +owner+ " CONNECTION LIMIT = -1";
                System.out.println(sql);
                boolean rv2 = st.execute(sql);
            }
        } catch (SQLException ex) {
            if(ex.getMessage().contains("already exists")) {
                System.out.println("WARNING: Database [" + databaseName + "] already exists.");
            }
            else
            {
                throw new CJException(ex.getMessage(), ex);
            }
        }
    }

    public void createPgRole(String role, String rolePassword) throws CJException {

        try (Connection con = DriverManager.getConnection(this.url, this.user, this.password)) {
            try (  Statement st = con.createStatement()) {
                // Double single quotes so the password stays inside the SQL string literal
                final String quotedPassword = rolePassword == null ? null : rolePassword.replace("'", "''");
                final String sql = "CREATE ROLE " +role+  " LOGIN ENCRYPTED PASSWORD '" + quotedPassword + "' NOSUPERUSER INHERIT NOCREATEDB NOCREATEROLE NOREPLICATION CONNECTION LIMIT 100 VALID UNTIL '2040-12-31 00:00:00'";
                // Logs the statement with the password masked, so the clear text never reaches
                // standard output.
                System.out.println("CREATE ROLE " +role+  " LOGIN ENCRYPTED PASSWORD '???????' NOSUPERUSER INHERIT NOCREATEDB NOCREATEROLE NOREPLICATION CONNECTION LIMIT 100 VALID UNTIL '2040-12-31 00:00:00'");
                boolean rv = st.execute(sql);
            }

        } catch (SQLException ex) {
            if(ex.getMessage().contains("already exists")) {
                System.out.println("WARNING: Role/user [" + role + "] already exists.");
            }
            else {
                throw new CJException(ex.getMessage(), ex);
            }
        }

    }

}
