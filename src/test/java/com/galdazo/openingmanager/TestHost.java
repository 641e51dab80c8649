package com.galdazo.openingmanager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdazo.openingmanager.explorer.ExplorerClient;
import com.galdazo.openingmanager.network.ApiClient;

import java.util.function.BooleanSupplier;

import replacement.BackendServer;
import replacement.ExplorerServer;

/** The host's part in tests: lets the main looper and the app's background tasks run. */
public final class TestHost {
    private TestHost() {
    }

    /** Runs the main looper and waits (up to ten seconds) until the condition holds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Installing the app's part for its engine: gives the app a native library directory and links
     * Debian's stockfish there as libstockfish.so, where EngineEnvironment.getEnginePath() looks.
     */
    public static void placeEngine() {
        try {
            android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
            java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("lib");
            app.getApplicationInfo().nativeLibraryDir = dir.toString();
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.nativeLibraryDir = dir.toString();
            java.nio.file.Files.createSymbolicLink(dir.resolve("libstockfish.so"), java.nio.file.Paths.get("/usr/games/stockfish"));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the backend replacement on 127.0.0.1 and points ApiClient at it (before its clients are built). */
    public static BackendServer startBackend() {
        BackendServer backend = BackendServer.start();
        ApiClient.baseUrl = backend.url();
        return backend;
    }

    /** Starts the explorer replacement on 127.0.0.1 and points ExplorerClient at it (before its client is built). */
    public static ExplorerServer startExplorer() {
        ExplorerServer explorer = ExplorerServer.start();
        ExplorerClient.baseUrl = explorer.url();
        return explorer;
    }

    /** Whether the view, or a view inside it, shows a text containing the given one. */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
