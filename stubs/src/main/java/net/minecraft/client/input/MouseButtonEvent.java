// Stand-in for Minecraft's MouseButtonEvent (net.minecraft.client.input): a mouse button pressed or released at a
// point of the screen (GUI coordinates). Written from the project's calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {

    public int button() {
        return buttonInfo.button();
    }
}
