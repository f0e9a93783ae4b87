/*
 * Connects two WebRTC SimpleChannel peers in one process: each peer's onSignal hands the signal
 * straight to the other peer's channel. It then exchanges one JSON and one binary message and
 * closes. connect links the two Peer objects and builds b's channel before a's. Each peer's ready
 * latch opens only after its own channel exists, so a signal that arrives early waits instead of
 * meeting a null channel. Whatever a channel reports (open, closed, failed, messages) goes into
 * that peer's queue, which run reads with next in the order it expects. Logger output goes through
 * AndroidLogStrategy to Log, which ShadowLog prints to stdout.
 */
package example;

import android.util.Log;

import app.logging.AndroidLogStrategy;
import app.p2p.scheduler.ChannelListener;
import app.p2p.scheduler.SimpleChannel;

import com.alibaba.fastjson.JSONObject;
import com.cdnbye.sdk.P2pConfig;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Two peers in this process connect their SimpleChannels by passing each other's signals, send a
 * message each way, and log through Logger with AndroidLogStrategy. Run as: mvn -q test -Dtest=P2pExample
 */
@RunWith(RobolectricTestRunner.class)
public class P2pExample {

    /** A peer: passes its channel's signals to the other peer and keeps what its channel tells it. */
    public static class Peer implements ChannelListener {
        /**
         * This queue is unbounded. Channel callbacks fill it, and the test thread drains it
         * through next.
         */
        public final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        /**
         * The field is written on the test thread in connect and read by whichever thread delivers
         * the other peer's signals, hence volatile.
         */
        public volatile SimpleChannel channel;
        /**
         * Counted down once, right after channel is set. The other peer's onSignal blocks on it
         * until then.
         */
        private final CountDownLatch ready = new CountDownLatch(1);
        private final boolean blankType;
        private Peer other;

        public Peer(boolean blankType) {
            this.blankType = blankType;
        }

        /**
         * Waits up to 5 seconds and returns null on timeout, so an event that never comes shows as
         * null in the log.
         */
        public Object next() throws InterruptedException {
            return events.poll(5, TimeUnit.SECONDS);
        }

        @Override
        public void onSignal(JSONObject signal) {
            // Only signals with a candidate key are changed, and their type becomes a single
            // space. The same object is then passed on, so the change is made in place.
            if (blankType && signal.containsKey("candidate")) signal.put("type", " ");
            try {
                other.ready.await();
            } catch (InterruptedException e) {
                // If the thread is interrupted while waiting, the signal is dropped and never
                // reaches the other channel.
                return;
            }
            other.channel.handleSignal(signal);
        }

        @Override
        public void onOpen(String channelName) {
            events.add("open " + channelName);
        }

        @Override
        public void onClosed(String channelName) {
            events.add("closed " + channelName);
        }

        @Override
        public void onConnectionFailed(String channelName) {
            events.add("failed " + channelName);
        }

        @Override
        public void onJsonMessage(JSONObject msg) {
            events.add(msg);
        }

        @Override
        public void onBinaryMessage(ByteBuffer buffer) {
            events.add(buffer);
        }
    }

    /** Peer "a" offers, peer "b" answers; blankType sends candidates with a blank "type". */
    public static Peer[] connect(boolean blankType) {
        Peer a = new Peer(blankType);
        Peer b = new Peer(blankType);
        a.other = b;
        b.other = a;
        b.channel = new SimpleChannel("b", false, new P2pConfig(null), b);
        b.ready.countDown();
        a.channel = new SimpleChannel("a", true, new P2pConfig(null), a);
        a.ready.countDown();
        return new Peer[] {a, b};
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Logger.addLogAdapter(new AndroidLogAdapter(PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false).methodCount(0).logStrategy(new AndroidLogStrategy(Log.INFO)).tag("P2P").build()));
        // With false, signals pass to the other channel unchanged.
        Peer[] peers = connect(false);
        // Each peer's first event should report its channel open; null means nothing arrived
        // within 5 seconds.
        Logger.i("a: " + peers[0].next() + ", b: " + peers[1].next());
        peers[0].channel.sendJsonMessage(JSONObject.parseObject("{\"ciao\":\"da a\"}"));
        peers[1].channel.sendBinaryMessage(ByteBuffer.wrap("ciao da b".getBytes(StandardCharsets.UTF_8)));
        Logger.i("b riceve " + peers[1].next());
        // The cast assumes a's next event is b's ByteBuffer; any other event, or null after a
        // timeout, makes this line throw.
        Logger.i("a riceve " + StandardCharsets.UTF_8.decode((ByteBuffer) peers[0].next()));
        peers[0].channel.close();
        // After a closes, this reads what b reports next, or null if nothing comes within 5
        // seconds.
        Logger.i("b: " + peers[1].next());
    }
}
