// Stand-in for WebRTC's PeerConnectionFactory (see PeerConnection): it makes in-process peer connections.
package org.webrtc;

public class PeerConnectionFactory {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}
