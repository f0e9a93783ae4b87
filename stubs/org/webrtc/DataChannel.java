// Stand-in for WebRTC's DataChannel (see PeerConnection): a channel joined in-process to the channel of
// the same label at the other peer; a message sent here reaches the other end's observer as a copy.
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Each send copies the message and hands the copy to the peer channel's observer on the signalling
 * thread; unlike WebRTC, this stub never calls onBufferedAmountChange.
 */
public class DataChannel {

    public static class Init {
        public boolean ordered = true;
        public int maxRetransmits = -1;
        public boolean negotiated = false;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    volatile DataChannel remote;

    DataChannel(String label) {
        this.label = label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public State state() {
        return state;
    }

    public boolean send(Buffer buffer) {
        DataChannel other = remote;
        if (state != State.OPEN || other == null) return false;
        ByteBuffer data = buffer.data.duplicate();
        byte[] copy = new byte[data.remaining()];
        data.get(copy);
        PeerConnection.signaling.execute(() -> {
            Observer target = other.observer;
            if (other.state == State.OPEN && target != null) {
                target.onMessage(new Buffer(ByteBuffer.wrap(copy), buffer.binary));
            }
        });
        return true;
    }

    public void close() {
        DataChannel other = remote;
        // Both ends jump straight to CLOSED here, whereas WebRTC's channel passes through CLOSING
        // first.
        PeerConnection.signaling.execute(() -> {
            setState(State.CLOSED);
            if (other != null) other.setState(State.CLOSED);
        });
    }

    public void dispose() {
        observer = null;
        remote = null;
    }

    /** Runs on the signalling thread. */
    void setState(State newState) {
        if (state == newState) return;
        state = newState;
        Observer target = observer;
        if (target != null) target.onStateChange();
    }
}
