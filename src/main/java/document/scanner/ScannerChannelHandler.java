/*
 * One handler class plays several callback roles; the role comes from kind and target and from
 * which interface method is called. onSuccess uses kind to choose between launching the scanner
 * and forwarding a result. onCall treats target as the main activity. It validates each named
 * method's arguments and either replies with an error at once or queues a runnable on the
 * activity's executor, handing it the callback to answer later. onReply and onFailure cast target
 * directly, without checking kind, to the key-event chain and the scanner delegate.
 */
package document.scanner;

import keyevent.KeyEventResponder;

import scan.EnhanceDocumentRunnable;
import scan.ScanCallback;

import messaging.CallHandler;
import messaging.ReplyHandler;

import android.util.Log;

import app.valvono.CornerDetectRunnable;
import app.valvono.CropDocumentRunnable;
import app.valvono.ThumbnailRunnable;

import co.il.cymevo.scanflow.scanflow.MainActivity;

import docscanner.ScanResultHandler;
import docscanner.ScannerDelegate;

import invocation.ChannelCall;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import listeners.FailureListener;
import listeners.SuccessListener;

import org.json.JSONException;
import org.json.JSONObject;

import tasks.DetectCornersRunnable;

/**
 * Only onSuccess reads kind, so a wrongly built instance fails at the casts with
 * ClassCastException.
 */
public final class ScannerChannelHandler implements SuccessListener, FailureListener, ReplyHandler, CallHandler {
    /**
     * Zero selects the launcher path in onSuccess; every other value selects result forwarding.
     */
    public final int kind;
    /**
     * The runtime type must match the callback that will fire: a launcher or result handler for
     * onSuccess, MainActivity for onCall, another handler for onReply, a ScannerDelegate for
     * onFailure.
     */
    public final Object target;

    public ScannerChannelHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onSuccess(Object obj) {
        // kind 0 launches the scanner, any other kind forwards the result
        switch (kind) {
            case 0:
                ((DocumentScannerLauncher) target).invoke(obj);
                return;
            default:
                ((ScanResultHandler) target).handleResult(obj);
        }
    }

    @Override
    public void onCall(ChannelCall call, ScanCallback callback) {
        // The cast runs before any argument check, so a wrong target fails even for unknown
        // methods.
        MainActivity activity = (MainActivity) target;
        Intrinsics.checkNotNullParameter(call, "call");
        String methodName = call.method;
        // A null method name skips the switch and gets notImplemented below.
        if (methodName != null) {
            switch (methodName) {
                case "createThumbnail": {
                    String inputPath = (String) call.argument("inputPath");
                    String outputPath = (String) call.argument("outputPath");
                    Number widthArg = (Number) call.argument("width");
                    // A missing width defaults to 320; fractions are truncated, so 320.9 becomes
                    // 320.
                    int width = widthArg != null ? widthArg.intValue() : 320;
                    // isBlank also rejects whitespace-only paths such as a single space.
                    if (inputPath == null || StringsKt.isBlank(inputPath) || outputPath == null || StringsKt.isBlank(outputPath)) {
                        callback.error("invalid_args", "inputPath and outputPath are required", null);
                        return;
                    }
                    // The call returns at once; the runnable owns the callback and must reply to
                    // it from the executor.
                    activity.executor.execute(new ThumbnailRunnable(inputPath, outputPath, width, activity, callback));
                    return;
                }
                case "cornersFromMask": {
                    byte[] mask = (byte[]) call.argument("mask");
                    Number maskWidthArg = (Number) call.argument("maskWidth");
                    // Missing sizes default to 0, so any absent dimension fails the check below.
                    int maskWidth = maskWidthArg != null ? maskWidthArg.intValue() : 0;
                    Number maskHeightArg = (Number) call.argument("maskHeight");
                    int maskHeight = maskHeightArg != null ? maskHeightArg.intValue() : 0;
                    Number origWidthArg = (Number) call.argument("origWidth");
                    int origW = origWidthArg != null ? origWidthArg.intValue() : 0;
                    Number origHeightArg = (Number) call.argument("origHeight");
                    int origH = origHeightArg != null ? origHeightArg.intValue() : 0;
                    // Each dimension must be at least 8; a maskWidth of 7 is rejected. The mask's
                    // length is not compared with maskWidth times maskHeight.
                    if (mask == null || maskWidth < 8 || maskHeight < 8 || origW < 8 || origH < 8) {
                        callback.error("invalid_args", "mask and sizes are required", null);
                        return;
                    }
                    activity.executor.execute(new CornerDetectRunnable(
                            mask,
                            maskWidth,
                            maskHeight,
                            origW,
                            origH,
                            activity,
                            callback));
                    return;
                }
                case "detectDocumentCorners":
                    // This case has no braces, so this variable's scope is the whole switch block.
                    String detectInputPath = (String) call.argument("inputPath");
                    if (detectInputPath == null || StringsKt.isBlank(detectInputPath)) {
                        callback.error("invalid_args", "inputPath is required", null);
                        return;
                    } else {
                        activity.executor.execute(new DetectCornersRunnable(activity, detectInputPath, callback, 1));
                        return;
                    }
                case "cropDocument": {
                    String inputPath = (String) call.argument("inputPath");
                    String outputPath = (String) call.argument("outputPath");
                    List cornersArg = (List) call.argument("corners");
                    List corners;
                    // An absent corners argument becomes an empty list, which then fails the size
                    // check.
                    List emptyList = CollectionsKt.emptyList();
                    if (cornersArg != null) {
                        corners = new ArrayList();
                        // keep only numeric entries, as doubles
                        for (Object item : cornersArg) {
                            Double value = null;
                            if (item instanceof Number) {
                                Number num = (Number) item;
                                value = num != null ? num.doubleValue() : null;
                            }
                            if (value != null) {
                                corners.add(value);
                            }
                        }
                    } else {
                        corners = emptyList;
                    }
                    Number brightnessArg = (Number) call.argument("brightness");
                    // Brightness, contrast and rotation each default to 0.0 when absent.
                    double brightness = brightnessArg != null ? brightnessArg.doubleValue() : 0.0;
                    Number contrastArg = (Number) call.argument("contrast");
                    double contrast = contrastArg != null ? contrastArg.doubleValue() : 0.0;
                    Number rotationArg = (Number) call.argument("rotationDegrees");
                    double degrees = rotationArg != null ? rotationArg.doubleValue() : 0.0;
                    String mode = (String) call.argument("mode");
                    String defaultMode = "originalColor";
                    // Only a null mode is replaced; any other string is passed on unchecked.
                    if (mode == null) {
                        mode = defaultMode;
                    }
                    if (inputPath == null
                            || StringsKt.isBlank(inputPath)
                            || outputPath == null
                            || StringsKt.isBlank(outputPath)
                            || corners.size() < 8) {
                        callback.error("invalid_args", "inputPath, outputPath and corners are required", null);
                        return;
                    } else {
                        activity.executor.execute(new CropDocumentRunnable(
                                inputPath,
                                outputPath,
                                corners,
                                brightness,
                                contrast,
                                degrees,
                                mode,
                                activity,
                                callback));
                        return;
                    }
                }
                case "enhanceDocument": {
                    String inputPath = (String) call.argument("inputPath");
                    String outputPath = (String) call.argument("outputPath");
                    if (inputPath == null || StringsKt.isBlank(inputPath) || outputPath == null || StringsKt.isBlank(outputPath)) {
                        callback.error("invalid_args", "inputPath and outputPath are required", null);
                        return;
                    }
                    activity.executor.execute(new EnhanceDocumentRunnable(inputPath, outputPath, activity, callback));
                    return;
                }
            }
        }
        // Every matched case returns earlier, so only a null or unrecognised method name reaches
        // here.
        callback.notImplemented();
    }

    @Override
    public void onReply(Object obj) {
        // Here target is another handler whose own target must be a KeyEventResponder.
        ScannerChannelHandler handler = (ScannerChannelHandler) target;
        // False is reported when the reply is null or the "handled" key is missing or not a
        // boolean.
        boolean handledState = false;
        if (obj != null) {
            try {
                // A reply that is not a JSONObject throws ClassCastException, which this catch
                // does not cover.
                handledState = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        // report whether the key event was handled
        ((KeyEventResponder) handler.target).onHandled(handledState);
    }

    @Override
    public void onFailure(Exception exc) {
        // The delegate supplies the log tag; the same message and exception are then handed to its
        // error reporting.
        ScannerDelegate delegate = (ScannerDelegate) target;
        Log.e(delegate.tag, "Unable to start document scanner", exc);
        delegate.reportError("Unable to start document scanner", exc);
    }
}
