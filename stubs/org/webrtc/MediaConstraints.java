// Stand-in for WebRTC's MediaConstraints (see PeerConnection): this in-process stand-in reads none.
package org.webrtc;

public class MediaConstraints {
}
