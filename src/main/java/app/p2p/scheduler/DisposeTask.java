/*
 * Releases a SimpleChannel's WebRTC objects by first nulling the channel's fields and then tearing
 * down the detached objects. A second run therefore finds null and does nothing. The data channel
 * is unregistered, closed and disposed, while the peer connection is only disposed.
 */
package app.p2p.scheduler;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

/**
 * Chiude e libera il data channel e la peer connection di un SimpleChannel.
 */
class DisposeTask implements Runnable {
    private final SimpleChannel channel;

    DisposeTask(SimpleChannel channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        DataChannel dataChannel = channel.dataChannel;
        channel.dataChannel = null;
        if (dataChannel != null) {
            dataChannel.unregisterObserver();
            dataChannel.close();
            dataChannel.dispose();
        }
        PeerConnection peerConnection = channel.peerConnection;
        channel.peerConnection = null;
        if (peerConnection != null) {
            peerConnection.dispose();
        }
    }
}
