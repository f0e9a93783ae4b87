// Stand-in for the P2P SDK's configuration, which is not served on Maven Central: it holds only the
// WebRTC configuration that SimpleChannel reads; null means SimpleChannel's default STUN servers.
package com.cdnbye.sdk;

import org.webrtc.PeerConnection;

public class P2pConfig {
    private final PeerConnection.RTCConfiguration webRTCConfig;

    public P2pConfig(PeerConnection.RTCConfiguration webRTCConfig) {
        this.webRTCConfig = webRTCConfig;
    }

    public PeerConnection.RTCConfiguration getWebRTCConfig() {
        return webRTCConfig;
    }
}
