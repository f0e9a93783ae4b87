/*
 * Lazily builds one PeerConnectionFactory with default builder settings on the first getInstance
 * call. Because getInstance is synchronized, concurrent first callers still share one holder, and
 * every caller gets the same factory.
 */
package app.p2p.scheduler;

import org.webrtc.PeerConnectionFactory;

/**
 * L'unica PeerConnectionFactory del processo, creata al primo uso.
 */
public class PeerConnectionHolder {
    private static PeerConnectionHolder instance;
    private final PeerConnectionFactory factory;

    private PeerConnectionHolder() {
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }

    public static synchronized PeerConnectionHolder getInstance() {
        if (instance == null) {
            instance = new PeerConnectionHolder();
        }
        return instance;
    }

    public PeerConnectionFactory getFactory() {
        return factory;
    }
}
