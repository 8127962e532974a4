// Stand-in for Mojang's Brigadier (com.mojang.brigadier): a cursor over one command line, read word by word.
// Written from the project's calls.
package com.mojang.brigadier;

public class StringReader {

    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    /** Reads up to the next space (or the end) and leaves the cursor on that space. */
    public String readWord() {
        int start = cursor;
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    /** Reads everything left, spaces included. */
    public String readToEnd() {
        String rest = string.substring(cursor);
        cursor = string.length();
        return rest;
    }
}
