/*
 * Spring configuration that exposes the xdatabase implementations as beans. IFunc and
 * XDatabaseUtility are singletons. The other beans are prototypes, so each lookup yields a new
 * instance. xdatabase() binds a new XDatabase to an environment for the add-on returned by
 * AddOnInfoInternal.getAddOnInfoInternal(), while databaseEnvironmentFor takes the add-on
 * explicitly. The nested environment class delegates to the add-on info for its diagnostic name,
 * its data directory and the registration of connections as auto-closables.
 */
package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.AddOnInfoInternal;
import com.callazo.green.xdatabase.DatabaseEnvironment;
import com.callazo.green.xdatabase.XDatabaseUtility;
import com.callazo.green.xdatabase.impl.DatabaseConnectionInfoImpl;
import com.callazo.green.xdatabase.impl.DatabaseImpl;
import com.callazo.green.xdatabase.impl.XDatabaseImpl;
import com.callazo.green.xdatabase.impl.XDatabaseUtilityImpl;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * Spring configuration class for the xdatabase package.
 */
@Configuration
public class XDatabaseConfig {

/* Beans */
    @Bean
    @Scope("prototype")
    public DatabaseConnectionInfo databaseConnectionInfo(DatabaseEnvironment env){
        return new DatabaseConnectionInfoImpl(env);
    }

    @Bean
    @Scope("prototype")
    public DatabaseSchema databaseSchema(@NotNull String name, int version){
        // This is a prototype bean with constructor arguments, so the caller must supply the name
        // and version when requesting it.
        return new DatabaseImpl(name, version);
    }

    @Bean
    @Scope("singleton")
    public IFunc iFunc(){
        return new IFuncImpl();
    }

    @Bean
    @Scope("prototype")
    public XDatabase xdatabase() {
        // The add-on info is fetched each time an instance is created, so every XDatabase gets its
        // own environment object.
        return new XDatabaseImpl(new DatabaseEnvironmentImpl(AddOnInfoInternal.getAddOnInfoInternal()));
    }

    @Bean
    @Scope("singleton")
    public XDatabaseUtility xdatabaseUtility(){
        return new XDatabaseUtilityImpl();
    }

/* Internal API methods */
    @Bean
    @Scope("prototype")
    public DatabaseEnvironment databaseEnvironmentFor(AddOnInfoInternal addOnInfoInternal){
        return new DatabaseEnvironmentImpl(addOnInfoInternal);
    }

/* Implementation classes */

    /**
     * The AddOn-specific DatabaseEnvironment.
     */
    private static final class DatabaseEnvironmentImpl extends DatabaseEnvironment {
        /**
         * The add-on whose data directory and auto-closable registry back this environment.
         */
        private final AddOnInfoInternal addOnInfo;

        public DatabaseEnvironmentImpl(@NotNull AddOnInfoInternal addOnInfo) {
            this.addOnInfo = addOnInfo;
        }

        @NotNull
        @Override
        public String getNameForDiagnostics() {
            return addOnInfo.getNameForDiagnostics();
        }


        @NotNull
        @Override
        public File getDatabaseLocation() {
            // Resolves to a "database" subdirectory of the add-on's data location, for example
            // <dataLocation>/database. The directory is not created here.
            return new File(addOnInfo.getDataLocation(),"database");
        }

        @Override
        public void registerDatabaseConnection(@NotNull DatabaseConnection conn) {
            // The connection becomes one of the add-on's auto-closables.
            // unregisterDatabaseConnection removes it again.
            addOnInfo.registerAutoClosable(conn);
        }

        @Override
        public void unregisterDatabaseConnection(@NotNull DatabaseConnection conn) {
            addOnInfo.unregisterAutoClosable(conn);
        }

    }
}
