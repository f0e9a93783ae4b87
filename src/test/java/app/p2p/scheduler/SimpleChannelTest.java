/*
 * Exercises SimpleChannel end to end through P2pExample. connect wires two channels together, and
 * each Peer queues its listener events for next() to read in order. The tests cover the open
 * events and JSON and binary messages in both directions, closing versus disposing one end, and
 * the error paths for a candidate that arrives too early and for an ICE failure.
 */
package app.p2p.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.cdnbye.sdk.P2pConfig;
import com.orhanobut.logger.LogAdapter;
import com.orhanobut.logger.Logger;

import example.P2pExample;
import example.P2pExample.Peer;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

/** Job 11: two SimpleChannels connected through the signals their listeners pass. */
@RunWith(RobolectricTestRunner.class)
public class SimpleChannelTest {

    @Test
    public void bothEndsOpenAndCarryJsonAndBinaryBothWays() throws Exception {
        // candidati con "type" vuoto: presi come candidate
        Peer[] peers = P2pExample.connect(true);
        assertEquals("open a", peers[0].next());
        assertEquals("open b", peers[1].next());
        // Each direction sends a JSON object and three bytes tagged with the sender index, so a
        // message delivered to the wrong side fails the comparison. For example, from 1 yields
        // {"da":1} and {1,2,1}.
        for (int from = 0; from < 2; from++) {
            Peer sender = peers[from];
            Peer receiver = peers[1 - from];
            assertTrue(sender.channel.sendJsonMessage(JSONObject.parseObject("{\"da\":" + from + "}")));
            assertEquals(from, ((JSONObject) receiver.next()).getIntValue("da"));
            assertTrue(sender.channel.sendBinaryMessage(ByteBuffer.wrap(new byte[] {1, 2, (byte) from})));
            assertEquals(ByteBuffer.wrap(new byte[] {1, 2, (byte) from}), receiver.next());
        }
        // un testo che non è JSON viene scartato, il canale resta in uso
        peers[1].channel.onMessage(new DataChannel.Buffer(ByteBuffer.wrap("non json".getBytes()), false));
        assertTrue(peers[0].channel.sendJsonMessage(JSONObject.parseObject("{\"ancora\":1}")));
        assertEquals(1, ((JSONObject) peers[1].next()).getIntValue("ancora"));
    }

    @Test
    public void closingOrDisposingEndsTheChannel() throws Exception {
        Peer[] peers = P2pExample.connect(false);
        peers[0].next();
        peers[1].next();
        // Closing peer 0 shows up only as "closed b" on the remote side. A 300 ms poll on peer 0's
        // own queue confirms that no local event follows.
        peers[0].channel.close();
        assertEquals("closed b", peers[1].next());
        assertNull(peers[0].events.poll(300, TimeUnit.MILLISECONDS));

        peers = P2pExample.connect(false);
        peers[0].next();
        peers[1].next();
        // After dispose, peer 0 sends once and must then see "closed a". The disposed side emits
        // nothing, and its peerConnection field has been cleared.
        peers[1].channel.dispose();
        peers[0].channel.sendJsonMessage(JSONObject.parseObject("{\"dopo\":true}"));
        assertEquals("closed a", peers[0].next());
        assertNull(peers[1].events.poll(300, TimeUnit.MILLISECONDS));
        assertNull(peers[1].channel.peerConnection);
    }

    @Test
    public void earlyCandidateIsDroppedAndIceFailureIsReported() throws Exception {
        List<String> logged = new CopyOnWriteArrayList<>();
        Logger.addLogAdapter(new LogAdapter() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return true;
            }

            @Override
            public void log(int priority, String tag, String message) {
                logged.add(message);
            }
        });
        Peer peer = new Peer(false);
        SimpleChannel channel = new SimpleChannel("c", false, new P2pConfig(null), peer);
        // The candidate reaches a channel that has received no offer or answer. Adding it fails,
        // and the failure is logged rather than thrown; the adapter accepts every priority so that
        // this message is captured.
        channel.handleSignal(JSONObject.parseObject("{\"candidate\":{\"candidate\":\"candidate:1\",\"sdpMid\":\"0\"}}"));
        assertTrue(logged.contains("addIceCandidate error"));

        channel.onIceConnectionChange(PeerConnection.IceConnectionState.FAILED);
        // Other events may be queued before the failure report, so all but "failed c" are removed
        // before reading.
        peer.events.removeIf(event -> !"failed c".equals(event));
        assertEquals("failed c", peer.next());
        Logger.clearLogAdapters();
    }
}
