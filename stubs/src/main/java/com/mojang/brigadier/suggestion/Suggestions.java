// Stand-in for Mojang's Brigadier (com.mojang.brigadier.suggestion): the texts proposed for the word being typed.
// Written from the project's calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {

    private final List<String> texts;

    public Suggestions(List<String> texts) {
        this.texts = List.copyOf(texts);
    }

    public List<String> getList() {
        return texts;
    }
}
