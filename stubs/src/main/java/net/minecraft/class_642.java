package net.minecraft;

/** Stand-in for Minecraft's ServerInfo: name, address and resource-pack policy. */
public final class class_642 {
    public final String field_3752;
    public final String field_3761;
    private class_643 policy = class_643.PROMPT;

    /**
     * The type is ignored in this stub, while Minecraft's ServerInfo stores it.
     */
    public class_642(String name, String address, class_8678 type) {
        this.field_3752 = name;
        this.field_3761 = address;
    }

    public class_643 method_2990() { return policy; }

    public void method_2995(class_643 policy) { this.policy = policy; }

    public enum class_8678 { field_45611 }

    public enum class_643 {
        field_3768, PROMPT;

        @Override
        public String toString() { return this == field_3768 ? "ENABLED" : name(); }
    }
}
