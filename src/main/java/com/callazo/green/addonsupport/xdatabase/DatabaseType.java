/*
 * The kinds of database that connection settings can name.
 */
package com.callazo.green.addonsupport.xdatabase;

public enum DatabaseType
{
    PostgreSQL, MySQL, Oracle, SQLServer, SQLServerWithSSL, Derby
}
