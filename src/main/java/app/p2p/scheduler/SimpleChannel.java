/*
 * Wraps one WebRTC peer connection and its single data channel to the node named by channelName.
 * The constructor builds the connection from the config or from default STUN servers, and the
 * offering side also opens the data channel and starts an offer. Local offers, answers and ICE
 * candidates become JSON passed to the listener's onSignal, while the remote side's signals come
 * back through handleSignal. The volatile connected flag is set by ICE and data channel callbacks,
 * cleared by close and dispose, and gates incoming messages. Close and dispose work runs on one
 * cached thread pool shared by every instance.
 */
package app.p2p.scheduler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cdnbye.sdk.P2pConfig;
import com.orhanobut.logger.Logger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * 点对点的连接
 */
public class SimpleChannel implements SdpObserver, PeerConnection.Observer, DataChannel.Observer{

    // 连接的目标节点id
    private String channelName;

    /**
     * Empty constraints, reused for both createOffer and createAnswer.
     */
    private MediaConstraints mediaConstraints = new MediaConstraints();

    /**
     * Static, so all channels share one pool; dispose and close return at once and their task runs
     * on a pool thread.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Two public STUN servers, used only when the config supplies no WebRTC configuration.
     */
    private static final String[] iceServerUrls = {
            "stun:stun.l.google.com:19302",
            "stun:global.stun.twilio.com:3478?transport=udp",
    };

    /**
     * Filled only on the constructor's default path; stays null when the config gives its own
     * RTCConfiguration.
     */
    private List<PeerConnection.IceServer> iceServers;

    /**
     * 监听事件
     */
    private ChannelListener listener;

    /**
     * Set true on ICE CONNECTED or data channel OPEN, and false on ICE DISCONNECTED or FAILED and
     * by close and dispose; onMessage drops everything while it is false.
     */
    private volatile boolean connected;

    // peer connection 实例
    volatile PeerConnection peerConnection;

    // 是否已经创建好了datachannel
    volatile DataChannel dataChannel;

    /**
     * ifcreateoffer picks the role: true makes this side the offerer, which creates the data
     * channel itself; false waits for an offer through handleSignal and receives the channel in
     * onDataChannel.
     */
    public SimpleChannel(String name, boolean ifcreateoffer, P2pConfig config, ChannelListener listener) {
        this.channelName = name;
        PeerConnection.RTCConfiguration webrtcConfig;
        if (config.getWebRTCConfig() != null) {
            webrtcConfig = config.getWebRTCConfig();
        } else {
            iceServers = new ArrayList<>();
            for (String url : iceServerUrls) {
                PeerConnection.IceServer server = PeerConnection.IceServer.builder(url).createIceServer();
                iceServers.add(server);
            }
            webrtcConfig = new PeerConnection.RTCConfiguration(iceServers);
        }
        // This object is passed as the observer, so the PeerConnection callbacks in this class
        // come from this connection.
        peerConnection = PeerConnectionHolder.getInstance().getFactory().createPeerConnection(webrtcConfig, this);
        this.listener = listener;

        if (ifcreateoffer && peerConnection != null) {

            // 主动连接节点 为自己的dc创建名字
            Logger.i(channelName + " create offer");
            // Not pre-negotiated, so the answering side learns of the channel through
            // onDataChannel; delivery is ordered with up to 30 retransmissions per message.
            DataChannel.Init dcInit = new DataChannel.Init();
            dcInit.negotiated = false;
            dcInit.ordered = true;
            dcInit.maxRetransmits = 30;
            dataChannel = peerConnection.createDataChannel(channelName, dcInit);
            dataChannel.registerObserver(this);
            // The offer comes back through onCreateSuccess, which forwards it as a signal.
            peerConnection.createOffer(this, mediaConstraints);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void onCreateSuccess(final SessionDescription sessionDescription) {
        Logger.d("create sdp success", sessionDescription.description);
        try {
            // Shared by offer and answer: the description becomes {"type", "sdp"} JSON, read back
            // by handleSignal on the remote side with the same keys. With no listener it returns
            // before setLocalDescription, so the description is never applied.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", sessionDescription.type.canonicalForm());
            jsonObject.put("sdp", sessionDescription.description);
            if (listener == null) {
                Logger.e("listener is null");
                return;
            }
            listener.onSignal(jsonObject);
            // The local description is set only after the signal has been handed to the listener.
            peerConnection.setLocalDescription(this, sessionDescription);
        } catch (JSONException e) {
            Logger.e("onCreateSuccess error:", e.getMessage());
        }
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {

    }

    @Override
    public void onSetFailure(String error) {
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {

    }

    /**
     * ice 连接状态改变的事件
     * @param newState
     */
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {

        Logger.d("onIceConnectionChange : " + newState.name());
        if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
            // webrtc 文档里说 Disconnected 状态应该是short-lived，比如network switch，ice会等一会儿输出Failed或者连回来
            connected = false;
            Logger.d(channelName + " IceConnectionState.DISCONNECTED");
        } else if (newState == PeerConnection.IceConnectionState.FAILED) {
            // failed 状态下需要触发彻底关闭连接
            connected = false;
            Logger.d(channelName + " IceConnectionState.FAILED");
            if (listener != null) {
                listener.onConnectionFailed(channelName);
            }
        }
        else if (newState == PeerConnection.IceConnectionState.CONNECTED) {
            connected = true;
        } else if (newState == PeerConnection.IceConnectionState.CLOSED) {
            Logger.d(channelName + " IceConnectionState.CLOSED");
            // Closure is reported only while still marked connected; after DISCONNECTED, FAILED,
            // close or dispose the flag is false and onClosed is not called.
            if (connected && listener != null) {
                listener.onClosed(channelName);
            }

        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean connected) {

    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {

    }

    @Override
    public void onIceCandidate(final IceCandidate iceCandidate) {
        try {
            // Produces {"candidate": {sdpMLineIndex, sdpMid, candidate}} with no type key, which
            // handleSignal treats as a candidate because a missing type defaults to one.
            JSONObject content = new JSONObject();
            JSONObject candidate = new JSONObject();
            candidate.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            candidate.put("sdpMid", iceCandidate.sdpMid);
            candidate.put("candidate", iceCandidate.sdp);
            content.put("candidate", candidate);
            if (listener == null) {
                Logger.e("listener is null");
                return;
            }
            listener.onSignal(content);

        } catch (JSONException e) {
            Logger.e("onIceCandidate error:", e.getMessage());
        }
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] iceCandidates) {
    }

    @Override
    public void onDataChannel(final DataChannel dataChannel) {
        // Runs on the answering side when the offerer's channel arrives; registering routes its
        // state changes and messages to onStateChange and onMessage.
        this.dataChannel = dataChannel;
        this.dataChannel.registerObserver(this);
    }

    @Override
    public void onRenegotiationNeeded() {

    }

    /**
     * 状态改变
     * OPEN，CLOSING，CLOSED ，CONNECTING
     */
    @Override
    public void onStateChange() {
        // Both ICE CONNECTED and data channel OPEN set connected, but only OPEN notifies the
        // listener, through onOpen; CLOSED only logs.
        if (dataChannel != null) {
            Logger.d("onDataChannel onStateChange:" + dataChannel.state());
            switch (dataChannel.state()) {
                case CLOSED:
                    Logger.i("DataChannel 关闭 " + channelName);
                    break;
                case CLOSING:
                    break;
                case CONNECTING:
                    break;
                case OPEN:
                    connected = true;
                    if (listener != null) {
                        listener.onOpen(channelName);
                    }
                    Logger.i("DataChannel 通道打开 " + channelName);
                    break;
            }
        }
    }

    @Override
    public void onBufferedAmountChange(long l) {

    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // Messages that arrive while connected is false are dropped, including any before ICE
        // reports CONNECTED or the channel opens.
        if (!connected) {
            return;
        }
        ByteBuffer data = buffer.data;
        // Copies the remaining bytes into a new array, so the listener's buffer is independent of
        // the incoming one; get advances the original buffer's position.
        final byte[] bytes = new byte[data.remaining()];
        data.get(bytes);

        if (buffer.binary) {

                if (listener != null) {
                    final ByteBuffer copiedBuffer = ByteBuffer.wrap(bytes);
                    listener.onBinaryMessage(copiedBuffer);
                }
        } else {
            // Text is decoded with the platform default charset, the same one sendJsonMessage
            // encodes with.
            // A text that is not JSON is logged and dropped.
            JSONObject msg;
            try {
                msg = JSON.parseObject(new String(bytes));
            } catch (JSONException e) {
                Logger.e("onMessage error:", e.getMessage());
                return;
            }

            if (listener != null) {
                listener.onJsonMessage(msg);
            }
        }
    }

    public void dispose() {
        Logger.d("dispose simplechannel " + channelName);
        // Cleared before the task is queued, so onMessage stops delivering at once; close follows
        // the same order with a CloseTask.
        connected = false;
        executor.execute(new DisposeTask(this));
    }

    public void close() {
        connected = false;
        Logger.i("close simplechannel " + channelName );
        executor.execute(new CloseTask(this));
    }

    public boolean sendJsonMessage(JSONObject msg) {
        // Encodes with the platform default charset, matching the decoding in onMessage, and sends
        // a text frame. Returns false when there is no data channel yet or send fails; nothing is
        // queued for retry.
        String text = msg.toJSONString();
        DataChannel.Buffer buffer = new DataChannel.Buffer(ByteBuffer.wrap(text.getBytes()), false);
        if (dataChannel == null) {
            Logger.e("sendJsonMessage err: dataChannel is null");
            return false;
        }
        boolean result = dataChannel.send(buffer);
        if (!result) {
            Logger.e("sendJsonMessage err");
        }
        return result;
    }

    public boolean sendBinaryMessage(ByteBuffer buffer) {

        DataChannel.Buffer binaryBuffer = new DataChannel.Buffer(buffer, true);
        // Returns false when no data channel exists yet, for example on the answering side before
        // onDataChannel has run.
        if (dataChannel == null) {
            Logger.e("sendBinaryMessage err:dataChannel is null");
            return false;
        }
        boolean result = dataChannel.send(binaryBuffer);
        if (!result) {
            Logger.e("sendJsonMessage err");
        }
        return result;
    }

    public void handleSignal(JSONObject msg) {

        // A missing or blank type is taken as an ICE candidate, matching what onIceCandidate
        // sends; any other unknown type matches no case and is ignored.
        String signalType = msg.getString("type");
        if (signalType == null || "".equals(signalType.trim()))
            signalType = "candidate";
        switch (signalType) {
            case "offer":
                try {
                    String type = msg.getString("type");
                    String sdp = msg.getString("sdp");
                    // fromCanonicalForm reverses the canonicalForm used in onCreateSuccess.
                    // setRemoteDescription and createAnswer both report to this observer, and the
                    // answer then goes out through onCreateSuccess.
                    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
                    peerConnection.setRemoteDescription(this, sessionDescription);
                    // 此时datachannel也会创建
                    peerConnection.createAnswer(this, mediaConstraints);

                } catch (JSONException e) {
                    Logger.e("onReceiveOffer error:", e.getMessage());
                }
                break;
            case "answer":
                try {
                    String type = msg.getString("type");
                    String sdp = msg.getString("sdp");
                    SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp);
                    // Completes the offerer's handshake; nothing is sent back from this side.
                    peerConnection.setRemoteDescription(this, sessionDescription);
                } catch (Exception e) {
                    Logger.e("onReceiveAnswer error:", e.getMessage());
                }
                break;
            case "candidate":
                try {
                    JSONObject candidate = msg.getJSONObject("candidate");
                    String candidateStr = candidate.getString("candidate");
                    // getIntValue gives 0 when sdpMLineIndex is absent.
                    int sdpMLineIndex = candidate.getIntValue("sdpMLineIndex");
                    String sdpMid = candidate.getString("sdpMid");

                    // Candidates that arrive before any remote description is set are logged and
                    // dropped, not buffered, so they must follow the offer or answer.
                    if (peerConnection.getRemoteDescription() != null) {
                        IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, candidateStr);
                        peerConnection.addIceCandidate(iceCandidate);
                    } else {
                        Logger.e("addIceCandidate error");
                    }
                } catch (Exception e) {
                    Logger.e("onReceiveCandidate error:", e.getMessage());
                }
                break;
        }
    }


}
