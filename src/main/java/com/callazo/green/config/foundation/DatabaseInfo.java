/*
 * A mutable holder of the settings needed to set up a system database: system identity,
 * administrator credentials, database login, an optional import file, starting numbers for
 * networks and device instances, and a DBInfo.Set. Server, port and instance are kept once per
 * database type, in arrays indexed by the DBType ordinal. Only setSystemName and setDatabaseType
 * check their input and report whether anything changed; every other setter assigns
 * unconditionally.
 */
package com.callazo.green.config.foundation;

import com.callazo.green.core.database.DBInfo;

/**
 * DatabaseInfo
 *
 * Holds information necessary for creating a database.
 */
public class DatabaseInfo
{
    private String systemName = null;
    private String systemDirectoryName = null;
    private String administratorPassword = null;
    private String administratorUserName = null;
    private boolean isDefaultSystem = false;

    private String databaseType = null;

    /**
     * Each array has one slot per DBType constant, so a value set for one type never affects
     * another. Slots stay null until set.
     */
    private String[] server              = new String[DBInfo.Set.DBType.values().length];
    private String[] port              	 = new String[DBInfo.Set.DBType.values().length];
    private String[] instance            = new String[DBInfo.Set.DBType.values().length];
    
    private String dbLogin = null;
    private String dbPassword = null;
    
    /**
     * The import flag and importFile are set independently; nothing here requires a file when the
     * flag is true.
     */
    private boolean isImportingDatabase = false;
    private String importFile = null;
    
    /**
     * These numbers are stored as raw strings; no parsing or range check happens in this class.
     */
    private String startingNetworkNumber = null;
    private String startingBaseDeviceInstanceNumber = null;
    private String serverDeviceInstanceNumber = null;
    
    /**
     * Held apart from the per-type arrays; nothing here keeps it in sync with them.
     */
    private DBInfo.Set dbInfoSet;
    
    
	public String getSystemName()
	{
		return ( systemName );
	}
	
	
	public String getSystemDirectoryName()
	{
		return ( systemDirectoryName );
	}
	
	
	public String getAdministratorPassword()
	{
		return ( administratorPassword );
	}
	
	
	public String getAdministratorUserName()
	{
		return ( administratorUserName );
	}
	
	
	public boolean getIsDefaultSystem()
	{
		return ( isDefaultSystem );
	}
	
	
	public String getDatabaseType()
	{
		return ( databaseType );
	}

	
	/**
	 * The type selects its slot by ordinal, so a null type throws NullPointerException here and in
	 * the other per-type accessors.
	 */
	public String getServer(DBInfo.Set.DBType type)
	{
		return ( server[type.ordinal()] );
	}

	
	public String getPort(DBInfo.Set.DBType type)
	{
		return ( port[type.ordinal()] );
	}

	
	public String getInstance(DBInfo.Set.DBType type)
	{
		return ( instance[type.ordinal()] );
	}

	
	public String getDbLogin()
	{
		return ( dbLogin );
	}
	
	
	public String getDbPassword()
	{
		return ( dbPassword );
	}
	
	
	public boolean getIsImportingDatabase()
	{
		return ( isImportingDatabase );
	}
	
	
	public String getImportFile()
	{
		return ( importFile );
	}
	
	
	public String getStartingNetworkNumber()
	{
		return ( startingNetworkNumber );
	}
	
	
	public String getStartingBaseDeviceInstanceNumber()
	{
		return ( startingBaseDeviceInstanceNumber );
	}
	
	
	public String getServerDeviceInstanceNumber()
	{
		return ( serverDeviceInstanceNumber );
	}

	
	public DBInfo.Set getDbInfoSet() {
		return dbInfoSet;
	}
	
	public void setDbInfoSet(DBInfo.Set dbInfoSet) {
		this.dbInfoSet = dbInfoSet;
	}
	
	
	/**
	 * Returns true only for a real change. With systemName "A": passing null returns false and
	 * keeps "A", passing "A" returns false, and passing "B" stores "B" and returns true. Null
	 * therefore can never clear the name.
	 */
	public boolean setSystemName( String newSystemName )
	{
		if ( newSystemName == null )
			return ( false );
		
		if ( newSystemName.equals( systemName ) )
			return ( false );
		
		systemName = newSystemName;
		
		return ( true );
	}

	
	/**
	 * Unlike setSystemName, this setter accepts null and unchanged values without reporting
	 * anything.
	 */
	public void setSystemDirectoryName( String newSystemDiretory )
	{
		systemDirectoryName = newSystemDiretory;
	}
	
	
	public void setAdministratorPassword( String password )
	{
		administratorPassword = password;
	}
	
	
	public void setAdministratorUserName( String administratorUserName )
	{
		this.administratorUserName = administratorUserName;
	}
	
	
	public void setIsDefaultSystem( boolean value )
	{
		isDefaultSystem = value;
	}
	
	
	/**
	 * This follows the same rules as setSystemName: null or an equal value leaves databaseType
	 * untouched and returns false.
	 */
	public boolean setDatabaseType( String newDatabaseType )
	{
		if ( newDatabaseType == null )
			return ( false );
		
		if ( newDatabaseType.equals( databaseType ) )
			return ( false );
		
		databaseType = newDatabaseType;
		return ( true );
	}
	

	/**
	 * Only the slot for the given type is replaced, and null is accepted as a value.
	 */
	public void setServer(DBInfo.Set.DBType type, String server)
	{
		this.server[type.ordinal()] = server;
	}


	public void setPort(DBInfo.Set.DBType type, String port)
	{
		this.port[type.ordinal()] = port;
	}

	
	public void setInstance(DBInfo.Set.DBType type, String instance)
	{
		this.instance[type.ordinal()] = instance;
	}
	
	
	public void setDbLogin(String dbLogin)
	{
		this.dbLogin = dbLogin;
	}
	
	
	public void setDbPassword(String dbPassword)
	{
		this.dbPassword = dbPassword;
	}
	
	
	public void setIsImportingDatabase(boolean isImporting)
	{
		isImportingDatabase = isImporting;
	}
	
	
	public void setImportFile(String file)
	{
		importFile = file;
	}
	
	
	public void setStartingNetworkNumber( String startingNetworkNumber )
	{
		this.startingNetworkNumber = startingNetworkNumber;
	}
	
	
	public void setStartingBaseDeviceInstanceNumber( String startingDeviceInstanceNumber )
	{
		this.startingBaseDeviceInstanceNumber = startingDeviceInstanceNumber;
	}
	
	
	/**
	 * The server instance number is stored as given, with no link to the starting base instance
	 * number.
	 */
	public void setServerDeviceInstanceNumber( String serverDeviceId )
	{
		this.serverDeviceInstanceNumber = serverDeviceId;
	}
	
	
}
