package app.p2p.scheduler;

/**
 * Chiude il data channel e la peer connection di un SimpleChannel, senza liberarli.
 */
class CloseTask implements Runnable {
    private final SimpleChannel channel;

    CloseTask(SimpleChannel channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        if (channel.dataChannel != null) {
            channel.dataChannel.close();
        }
        if (channel.peerConnection != null) {
            channel.peerConnection.close();
        }
    }
}
