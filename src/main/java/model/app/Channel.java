package model.app;

/**
 * Channel from a source actor to a destination actor; it registers itself on both actors
 */
public class Channel {
    private final Actor srcActor;
    private final Actor dstActor;
    private final Port chanDstPort;
    private final int initialTokens;
    private int token;

    public Channel(Actor srcActor, Actor dstActor, Port chanDstPort, int initialTokens) {
        this.srcActor = srcActor;
        this.dstActor = dstActor;
        this.chanDstPort = chanDstPort;
        this.initialTokens = initialTokens;
        this.token = initialTokens;
        srcActor.getDstChannels().add(this);
        dstActor.getSrcChannels().add(this);
    }

    public Actor getSrcActor() {
        return srcActor;
    }

    public Actor getDstActor() {
        return dstActor;
    }

    public Port getChanDstPort() {
        return chanDstPort;
    }

    /**
     * Sets the token count back to the initial tokens.
     */
    public void initToken() {
        token = initialTokens;
    }

    public int getToken() {
        return token;
    }
}
