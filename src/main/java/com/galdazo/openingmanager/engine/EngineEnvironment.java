/*
 * Supplies the Stockfish binary path inside the app's native library directory, and the processor
 * count used as the engine's thread count.
 */
package com.galdazo.openingmanager.engine;

import com.galdazo.openingmanager.App;

public class EngineEnvironment {
    public static String getEnginePath() {
        return App.appContext.getApplicationInfo().nativeLibraryDir + "/libstockfish.so";
    }

    public static int getCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }
}
