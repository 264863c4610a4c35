package net.minecraft;

/** Stand-in for Minecraft's ServerAddress: host and port, 25565 when none is given. */
public record class_639(String host, int port) {
    /**
     * A port that is not a number throws here, unlike Minecraft, which returns an invalid address
     * instead.
     */
    public static class_639 method_2950(String address) {
        int colon = address.lastIndexOf(':');
        return colon < 0 ? new class_639(address, 25565)
                : new class_639(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
    }

    @Override
    public String toString() { return host + ":" + port; }
}
