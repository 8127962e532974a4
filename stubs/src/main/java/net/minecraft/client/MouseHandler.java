// Stand-in for Minecraft's MouseHandler (net.minecraft.client): the mouse over the open screen, in GUI coordinates.
// Where it is decides what screens show as hovered each frame; presses and releases go to the open
// screen at that point. Button numbers are whatever the run presses. Written from the project's calls (and for
// runs that act as the player).
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public class MouseHandler {

    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void moveTo(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }

    /** Presses {@code button} where the mouse is; returns whether the screen took it. */
    public boolean press(int button) {
        Screen screen = minecraft.gui.screen();
        // Always reports a single click here; the game's handler flags a quick second press as a
        // double click.
        return screen != null && screen.mouseClicked(event(button), false);
    }

    public boolean release(int button) {
        Screen screen = minecraft.gui.screen();
        return screen != null && screen.mouseReleased(event(button));
    }

    /** Moves to ({@code x}, {@code y}) and presses and releases {@code button} there. */
    public boolean click(double x, double y, int button) {
        moveTo(x, y);
        boolean taken = press(button);
        release(button);
        return taken;
    }

    private MouseButtonEvent event(int button) {
        return new MouseButtonEvent(xpos, ypos, new MouseButtonInfo(button, 0));
    }
}
