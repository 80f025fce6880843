package model.app;

/**
 * Port of a channel, with the number of tokens one run moves through it
 */
public class Port {
    private final Integer portRate;

    public Port(int portRate) {
        this.portRate = portRate;
    }

    public Integer getPortRate() {
        return portRate;
    }
}
