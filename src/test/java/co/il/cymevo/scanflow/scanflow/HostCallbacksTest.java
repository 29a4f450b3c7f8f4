/*
 * Calls the scanner's host-facing parts directly, as the host would, and checks what lands in the
 * shared Answer. Most tests wrap a target in a ScannerChannelHandler and drive it through
 * onSuccess, onFailure or onReply. The last two check the commons plug-in's channel across the
 * activity's life and how ExecutorHolder builds its lock.
 */
package co.il.cymevo.scanflow.scanflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import app.executor.ExecutorHolder;

import co.il.cymevo.scanflow.scanflow.ChannelTestSupport.Answer;

import docscanner.ScanResultHandler;
import docscanner.ScannerDelegate;

import document.scanner.DocumentScannerLauncher;
import document.scanner.ScannerChannelHandler;

import invocation.ChannelCall;

import java.util.ArrayList;
import java.util.List;

import keyevent.KeyEventResponder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The parts that a host calls, each called as the host would. */
@RunWith(RobolectricTestRunner.class)
public class HostCallbacksTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts with a fresh Answer.
     */
    private final Answer answer = new Answer();

    @Test
    public void theDocumentScannerStartsForResult() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A real IntentSender, so the test can check that the very same one is started.
        IntentSender sender = PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE)
                .getIntentSender();
        ScannerChannelHandler onStart = new ScannerChannelHandler(0, new DocumentScannerLauncher(activity, answer));
        onStart.onSuccess(sender);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertSame(sender, request.intentSender);
        assertEquals(3548984, request.requestCode);
        // A successful start leaves the call unanswered.
        assertFalse(answer.done);

        // Makes the next start throw, so the launcher must turn the failure into an error answer.
        shadowOf(activity).setThrowIntentSenderException(true);
        onStart.onSuccess(sender);
        assertEquals("DocumentScanner", answer.code);
        assertEquals("Failed to start document scanner", answer.message);
    }

    @Test
    public void aStartFailureIsLoggedAndAnswered() {
        new ScannerChannelHandler(0, new ScannerDelegate("DocScanner", answer)).onFailure(new IllegalStateException("no camera"));
        assertEquals("DocScanner", answer.code);
        assertEquals("Unable to start document scanner", answer.message);
        // The failure is also logged under the delegate's tag, with the same text as the answer's
        // message.
        assertEquals("Unable to start document scanner", ShadowLog.getLogsForTag("DocScanner").get(0).msg);
    }

    @Test
    public void aScanResultAnswersTheCall() {
        Object result = new Object();
        new ScannerChannelHandler(1, new ScanResultHandler(answer)).onSuccess(result);
        assertSame(result, answer.value);
    }

    @Test
    public void aKeyEventReplyTellsTheResponderWhetherItWasHandled() throws Exception {
        List<Boolean> told = new ArrayList<>();
        KeyEventResponder responder = told::add;
        // Two handlers deep around the responder; the responder still receives each reply's
        // handled flag.
        ScannerChannelHandler onReply = new ScannerChannelHandler(0, new ScannerChannelHandler(0, responder));
        onReply.onReply(new JSONObject().put("handled", true));
        onReply.onReply(new JSONObject().put("handled", false));
        // A null reply and a reply without "handled" both count as not handled.
        onReply.onReply(null);
        onReply.onReply(new JSONObject());
        assertEquals(List.of(true, false, false, false), told);
    }

    @Test
    public void theCommonsPluginServesItsChannelUntilDetached() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ChannelCall call = new ChannelCall("getImageSize", null);
        // send returns true while a handler is registered for the channel; the plug-in answers not
        // implemented for getImageSize with null arguments.
        assertTrue(controller.get().messenger.send("google_mlkit_commons", call, answer));
        assertTrue(answer.notImplemented);

        // Destroying the activity detaches the plug-in, after which send finds no handler and
        // returns false.
        controller.destroy();
        assertFalse(controller.get().messenger.send("google_mlkit_commons", call, new Answer()));
    }

    @Test
    public void anExecutorHolderBuildsItsOwnLockOrWrapsOneThatDoes() {
        // ExecutorHolder(1) makes a plain Object as its lock, while ExecutorHolder(2) holds
        // another ExecutorHolder as its lock, which in turn has a plain Object.
        assertEquals(Object.class, new ExecutorHolder(1).lock.getClass());
        assertEquals(Object.class, ((ExecutorHolder) new ExecutorHolder(2).lock).lock.getClass());
    }
}
