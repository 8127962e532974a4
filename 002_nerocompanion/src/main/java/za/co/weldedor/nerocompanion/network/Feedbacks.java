package za.co.weldedor.nerocompanion.network;

import net.minecraft.network.chat.Component;

import za.co.weldedor.nerocompanion.network.payload.Payloads;

/**
 * Rebuilds a server-sent {@link Payloads.Feedback} into a line the recipient's own client renders.
 */
public final class Feedbacks {
    private Feedbacks() {
    }

    /**
     * A translatable built from the feedback's key and arguments. Arguments prefixed with
     * {@code @} are nested translation keys; all others are literal text.
     */
    public static Component component(Payloads.Feedback feedback) {
        Object[] args = new Object[feedback.args().size()];
        for (int i = 0; i < args.length; i++) {
            String arg = feedback.args().get(i);
            // "@key" becomes a nested translatable with the "@" stripped, so it renders in the
            // recipient's language; no literal argument can start with "@".
            args[i] = arg.startsWith("@")
                    ? Component.translatable(arg.substring(1))
                    : Component.literal(arg);
        }
        return Component.translatable(feedback.key(), args);
    }
}
