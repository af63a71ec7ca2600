/*
 * Exercises MessageEngineImpl end to end: engines built on the same Robolectric context publish
 * and subscribe, and their results arrive as tasks completed on the main looper. Each test drives
 * the looper by hand, with idle for queued work and idleFor to move the clock past put timeouts,
 * so task state is checked only after idling. Failures surface as ApiException status codes read
 * through failureCode. Pending-intent gets are checked through the broadcasts Robolectric
 * recorded.
 */
package com.huawei.hms.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.nearby.message.Message;
import com.huawei.hms.nearby.message.MessageEngine;
import com.huawei.hms.nearby.message.MessageHandler;
import com.huawei.hms.nearby.message.MessageOption;
import com.huawei.hms.nearby.message.MessagePicker;
import com.huawei.hms.nearby.message.PutOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Two message engines of one app talk through the hosting-service stand-in behind doWrite. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The phone has Bluetooth on unless a test turns it off. */
    @Before
    public void bluetoothOn() {
        // Bluetooth is on by default because with it off a put completes with null and is not
        // kept, as putWhileBluetoothOff shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private MessageEngine engine() {
        // A fresh engine with default options on each call.
        return new MessageEngineImpl(context, new MessageOption.Builder().build());
    }

    private static void idle() {
        // Runs only work already queued, without moving the clock, so delayed timeouts stay
        // pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Message msg(String text, String type) {
        return new Message(text.getBytes(), type);
    }

    private static List<String> texts(List<Message> found) {
        List<String> out = new ArrayList<>();
        for (Message m : found) {
            out.add(new String(m.getContent()));
        }
        return out;
    }

    /**
     * Asserts that the task has failed and unwraps the code; any exception other than ApiException
     * would make the cast throw.
     */
    private static int failureCode(Task<?> task) {
        assertTrue(task.isComplete());
        assertFalse(task.isSuccessful());
        return ((ApiException) task.getException()).getStatusCode();
    }

    /** A's puts reach B's get through its picker, kept ones and later ones, until B ungets. */
    @Test
    public void putReachesAnotherEnginesGetUntilUnget() {
        MessageEngine a = engine();
        MessageEngine b = engine();
        List<Message> found = new ArrayList<>();
        // The same handler reference is later passed to unget, which is how that get is named.
        MessageHandler handler = found::add;
        // Sixty-second lifetimes keep these messages alive for the whole test, and no timeout
        // callback is given.
        Task<Void> put1 = a.put(msg("one", "weather"), new PutOption(60, null));
        Task<Void> put2 = a.put(msg("two", "news"), new PutOption(60, null));
        idle();
        assertTrue(put1.isSuccessful() && put2.isSuccessful());

        // B filters on weather only: the kept message one matches and two does not.
        Task<Void> get = b.get(handler, new MessagePicker(Collections.singletonList("weather")));
        idle();
        assertTrue(get.isSuccessful());
        assertEquals(Collections.singletonList("one"), texts(found));

        // Puts after the get reach it directly, again only the weather one.
        a.put(msg("three", "weather"), new PutOption(60, null));
        a.put(msg("four", "news"), new PutOption(60, null));
        idle();
        assertEquals(Arrays.asList("one", "three"), texts(found));

        Task<Void> unget = b.unget(handler);
        idle();
        assertTrue(unget.isSuccessful());
        // After unget, five is no longer delivered.
        a.put(msg("five", "weather"), new PutOption(60, null));
        idle();
        assertEquals(Arrays.asList("one", "three"), texts(found));

        // The same handler again names no live get: the stand-in's error code fails the task.
        Task<Void> again = b.unget(handler);
        idle();
        assertEquals(8070, failureCode(again));
    }

    /** Pending-intent get, engine trigger and cancel; a second cancel finds no triggered engine. */
    @Test
    public void pendingIntentGetTriggerAndCancel() {
        MessageEngine a = engine();
        PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent("found"),
                PendingIntent.FLAG_IMMUTABLE);
        // None of the three tasks is checked until the looper has run.
        Task<Void> pending = a.get(intent);
        Task<Void> trigger = a.trigger();
        Task<Void> cancel = a.cancel();
        idle();
        assertTrue(pending.isSuccessful() && trigger.isSuccessful() && cancel.isSuccessful());

        Task<Void> again = a.cancel();
        idle();
        assertEquals(8070, failureCode(again));
    }

    /** B's pending-intent get is sent each of A's messages, kept and later ones; A's own get none. */
    @Test
    public void pendingIntentGetIsSentOtherEnginesMessages() {
        MessageEngine a = engine();
        MessageEngine b = engine();
        // Put before any get, so delivery covers messages already kept as well as later ones.
        a.put(msg("kept", "pi.type"), new PutOption(60, null));
        idle();
        // Distinct request codes keep the two PendingIntents separate; FLAG_MUTABLE lets the
        // sender fill in the message extras.
        a.get(PendingIntent.getBroadcast(context, 1, new Intent("pi.a"), PendingIntent.FLAG_MUTABLE));
        b.get(PendingIntent.getBroadcast(context, 2, new Intent("pi.b"), PendingIntent.FLAG_MUTABLE));
        idle();
        a.put(msg("later", "pi.type"), new PutOption(60, null));
        idle();
        List<String> sent = new ArrayList<>();
        // Scans every broadcast the app sent and keeps only those whose type extra is the test's
        // type, as action, content and namespace.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("pi.type".equals(intent.getStringExtra("type"))) {
                sent.add(intent.getAction() + " " + new String(intent.getByteArrayExtra("content")) + " "
                        + intent.getStringExtra("namespace"));
            }
        }
        String ns = context.getPackageName();
        // Only pi.b appears: A's own get receives none of A's messages, and the namespace is the
        // app's package name.
        assertEquals(Arrays.asList("pi.b kept " + ns, "pi.b later " + ns), sent);
    }

    /** Bluetooth off: the stand-in answers 8061, which completes the put with null, and keeps nothing. */
    @Test
    public void putWhileBluetoothOffCompletesWithNullAndIsNotKept() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MessageEngine a = engine();
        List<String> timeouts = new ArrayList<>();
        // A one-second timeout that the two-second idleFor below would fire if it had been armed.
        Task<Void> put = a.put(msg("dark", "bt.off"), new PutOption(1, () -> timeouts.add("t")));
        idle();
        assertTrue(put.isSuccessful());
        assertNull(put.getResult());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        List<Message> found = new ArrayList<>();
        engine().get(found::add, new MessagePicker(Collections.singletonList("bt.off")));
        // Moves the clock two seconds, past the one-second timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(found.isEmpty());
        assertTrue(timeouts.isEmpty()); // no timeout is armed for a put that ended in 8061
    }

    /** A put's timeout tells its callback once; the service no longer hands the message out. */
    @Test
    public void putTimesOut() {
        MessageEngine a = engine();
        List<String> timeouts = new ArrayList<>();
        // Five-second lifetime: no callback after four seconds, and exactly one after six.
        a.put(msg("brief", "to.type"), new PutOption(5, () -> timeouts.add("t")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(timeouts.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, timeouts.size());

        List<Message> found = new ArrayList<>();
        // A new get after expiry must find nothing of this type.
        engine().get(found::add, new MessagePicker(Collections.singletonList("to.type")));
        idle();
        assertTrue(found.isEmpty());
    }
}
