// Stand-in for WebRTC's SdpObserver (see PeerConnection), in the signatures of WebRTC for Android.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
