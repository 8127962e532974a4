/*
 * Immutable record pairing a mouse button code with its modifier value, for input handling.
 */
package za.co.weldedor.nerocompanion.client.input.compat;

public record MouseButtonInfo(int button, int modifiers) {}
