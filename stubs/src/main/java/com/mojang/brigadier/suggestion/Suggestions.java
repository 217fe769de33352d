// Stand-in for Brigadier's Suggestions: the completions offered for the text from a start position.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final int start;
    private final List<String> list;

    public Suggestions(int start, List<String> list) {
        this.start = start;
        this.list = List.copyOf(list);
    }

    /** Where in the input the suggested texts would replace the text up to the end. */
    public int getStart() {
        return start;
    }

    /**
     * Brigadier lists Suggestion objects, not strings.
     */
    public List<String> getList() {
        return list;
    }
}
