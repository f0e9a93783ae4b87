// Stand-in for WebRTC for Android, whose native library can't run here. Peer connections live in this
// process and find each other through the descriptions they exchange: a description names its peer
// ("o=- ID"), a candidate too ("candidate:ID"), and one from an unknown peer connects nothing. Once a
// connection has both descriptions and a candidate from its peer, ICE goes CONNECTED at both ends and
// their data channels OPEN. Every callback runs on one signalling thread, as WebRTC's do.
package org.webrtc;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Unlike WebRTC, this stub never reports a signalling-state change, makes no use of
 * RTCConfiguration or its ICE servers, and reads neither MediaConstraints nor DataChannel.Init.
 */
public class PeerConnection {

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final String url;

        private IceServer(String url) {
            this.url = url;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;

            private Builder(String url) {
                this.url = url;
            }

            public IceServer createIceServer() {
                return new IceServer(url);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    static final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "signaling_thread");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicLong ids = new AtomicLong(System.nanoTime());
    private static final Map<String, PeerConnection> peers = new ConcurrentHashMap<>();

    private final String id = Long.toString(ids.incrementAndGet());
    private final Observer observer;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private PeerConnection remotePeer;
    private DataChannel dataChannel;
    private boolean candidateReceived;
    private boolean connected;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
        peers.put(id, this);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        dataChannel = new DataChannel(label);
        return dataChannel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        createDescription(SessionDescription.Type.OFFER, sdpObserver);
    }

    /**
     * Succeeds even when no remote offer has been set, where WebRTC reports onCreateFailure.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        createDescription(SessionDescription.Type.ANSWER, sdpObserver);
    }

    private void createDescription(SessionDescription.Type type, SdpObserver sdpObserver) {
        signaling.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(type,
                "v=0\r\no=- " + id + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n")));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        signaling.execute(() -> {
            localDescription = description;
            sdpObserver.onSetSuccess();
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            // Always one fixed host candidate whatever the network, where WebRTC gathers
            // candidates from local interfaces and ICE servers.
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + id + " 1 udp 2122260223 127.0.0.1 9 typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            tryConnect();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        String[] origin = description.description.split("o=- ", 2);
        PeerConnection peer = origin.length < 2 ? null : peers.get(origin[1].split(" ", 2)[0]);
        // Stored before the peer is checked, so it stays set after onSetFailure, unlike WebRTC,
        // which keeps the previous remote description when setting fails.
        remoteDescription = description;
        signaling.execute(() -> {
            if (peer == null || peer == this) {
                sdpObserver.onSetFailure("Unknown peer");
                return;
            }
            remotePeer = peer;
            sdpObserver.onSetSuccess();
            tryConnect();
        });
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        String peerId = candidate.sdp.startsWith("candidate:") ? candidate.sdp.substring(10).split(" ", 2)[0] : "";
        if (remoteDescription == null || !remoteDescription.description.contains("o=- " + peerId + " ")) return false;
        signaling.execute(() -> {
            candidateReceived = true;
            tryConnect();
        });
        return true;
    }

    /** Runs on the signalling thread. */
    private void tryConnect() {
        PeerConnection peer = remotePeer;
        if (connected || closed || peer == null || peer.remotePeer != this || localDescription == null
                || peer.localDescription == null || !(candidateReceived || peer.candidateReceived)) {
            return;
        }
        connected = peer.connected = true;
        DataChannel offered = dataChannel != null ? dataChannel : peer.dataChannel;
        if (offered != null) {
            PeerConnection answering = offered == dataChannel ? peer : this;
            DataChannel received = new DataChannel(offered.label);
            offered.remote = received;
            received.remote = offered;
            answering.dataChannel = received;
            answering.observer.onDataChannel(received);
        }
        for (PeerConnection end : new PeerConnection[] {this, peer}) {
            end.observer.onIceConnectionChange(IceConnectionState.CHECKING);
            end.observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
        if (offered != null) {
            offered.setState(DataChannel.State.OPEN);
            offered.remote.setState(DataChannel.State.OPEN);
        }
    }

    public void close() {
        signaling.execute(() -> {
            if (closed) return;
            closed = true;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            PeerConnection peer = remotePeer;
            // The peer is closed here at once, whereas in WebRTC the other end learns of a close
            // only through its transport; WebRTC also closes this end's own data channel, which
            // this stub leaves untouched.
            if (connected && peer != null && !peer.closed) {
                peer.closed = true;
                if (peer.dataChannel != null) peer.dataChannel.setState(DataChannel.State.CLOSED);
                peer.observer.onIceConnectionChange(IceConnectionState.CLOSED);
            }
        });
    }

    public void dispose() {
        close();
        peers.remove(id);
    }
}
