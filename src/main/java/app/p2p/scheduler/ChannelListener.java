package app.p2p.scheduler;

import com.alibaba.fastjson.JSONObject;

import java.nio.ByteBuffer;

/**
 * Eventi di un SimpleChannel.
 */
public interface ChannelListener {

    // segnale (offer, answer o candidate) da inoltrare all'altro nodo
    void onSignal(JSONObject signal);

    void onOpen(String channelName);

    void onClosed(String channelName);

    void onConnectionFailed(String channelName);

    void onJsonMessage(JSONObject msg);

    void onBinaryMessage(ByteBuffer buffer);
}
