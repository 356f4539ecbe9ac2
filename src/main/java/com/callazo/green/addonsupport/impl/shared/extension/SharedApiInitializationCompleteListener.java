/*
 * Flags the shared API as started when the extension loader reports that initialization is
 * complete. The no-argument constructor targets the shared singleton, and the other constructor
 * takes any instance.
 */
package com.callazo.green.addonsupport.impl.shared.extension;

import com.callazo.green.addonsupport.impl.shared.SharedApiImpl;
import com.callazo.green.extensionsupport.impl.loader.initialization.InitializationCompleteListener;

public class SharedApiInitializationCompleteListener implements InitializationCompleteListener {

    private SharedApiImpl sharedApiSingleton;

    public SharedApiInitializationCompleteListener(SharedApiImpl sharedApi) {
        this.sharedApiSingleton = sharedApi;
    }

    public SharedApiInitializationCompleteListener() {
        this(SharedApiImpl.singleton());
    }

    @Override
    public void initializationComplete() {
        sharedApiSingleton.setStarted(true);
    }

}
