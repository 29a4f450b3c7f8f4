package app.valvono;

import co.il.cymevo.scanflow.scanflow.MainActivity;

import java.io.InputStream;

import kotlin.io.ByteStreamsKt;

public final class ModelAssetLoader {
    public final int model;
    public final MainActivity activity;

    public ModelAssetLoader(MainActivity activity, int model) {
        this.model = model;
        this.activity = activity;
    }

    public final byte[] loadModel() {
        String assetPath;
        // Model 0 selects the encoder, 1 the decoder, and any other value the aligner model.
        switch (model) {
            case 0:
                assetPath = "models/mobile_sam_encoder.onnx";
                break;
            case 1:
                assetPath = "models/mobile_sam_decoder.onnx";
                break;
            default:
                assetPath = "models/docaligner_fastvit_t8.onnx";
                break;
        }
        // The stream is closed as soon as readBytes returns, so it is read only inside that call.
        try (InputStream stream = activity.getAssets().open(assetPath)) {
            return ByteStreamsKt.readBytes(stream);
        } catch (Throwable e) {
            // Any failure, including IOException from a missing asset, reaches the caller
            // unchanged and unwrapped.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions unchanged, as loadModel() declares none
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
