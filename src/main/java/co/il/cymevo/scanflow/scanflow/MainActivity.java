package co.il.cymevo.scanflow.scanflow;

import android.app.Activity;
import android.os.Bundle;

import app.executor.WorkerThreadFactory;
import app.valvono.DocumentScanner;
import app.valvono.ModelAssetLoader;
import app.valvono.QuadDetector;

import document.scanner.ScannerChannelHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import messaging.CallChannel;
import messaging.ChannelMessenger;

import mlkit.commons.MlkitCommonsPlugin;

import plugin.PluginBinding;

/**
 * The app's start. It holds the engine's messenger, serves the scanner channel through a
 * ScannerChannelHandler, carries the app's plug-ins, and runs the channel's work on its executor.
 */
public class MainActivity extends Activity {
    public static final String CHANNEL = "co.il.cymevo.scanflow/scanner";

    public final ChannelMessenger messenger = new ChannelMessenger();
    // One worker, so the lazily built DocumentScanner is never used by two jobs at once.
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new WorkerThreadFactory());
    private final MlkitCommonsPlugin commonsPlugin = new MlkitCommonsPlugin();
    private DocumentScanner documentScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new CallChannel(messenger, CHANNEL).setCallHandler(new ScannerChannelHandler(1, this));
        commonsPlugin.onAttachedToEngine(new PluginBinding(messenger));
    }

    /**
     * Built on first use from the app's models: the corner model serves as main and fallback
     * model, and the segmentation encoder and decoder go to the QuadDetector. Only the executor's
     * one worker calls it.
     */
    public final DocumentScanner documentScanner() {
        if (documentScanner == null) {
            ModelAssetLoader cornerModel = new ModelAssetLoader(this, 2);
            documentScanner = new DocumentScanner(cornerModel.loadModel(), cornerModel,
                    new QuadDetector(new ModelAssetLoader(this, 0), new ModelAssetLoader(this, 1)));
        }
        return documentScanner;
    }

    @Override
    protected void onDestroy() {
        commonsPlugin.onDetachedFromEngine(new PluginBinding(messenger));
        // Closed on the worker, after the jobs still queued there that may use it.
        executor.execute(() -> {
            if (documentScanner != null) {
                documentScanner.close();
            }
        });
        executor.shutdown();
        super.onDestroy();
    }
}
