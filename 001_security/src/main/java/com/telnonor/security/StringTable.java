/*
 * Holds a fixed list of seventeen strings, each built from a byte array and placed at indexes 0 to
 * 16, filled once when the class loads. getEntries returns a read-only view, so callers can look
 * entries up by index but cannot change them.
 */
package com.telnonor.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fixed table of strings that are looked up by index.
 */
final class StringTable {
    private static final List<String> entries;

    static {
        // Each add names its index explicitly, which puts every entry at its stated position.
        List<String> list = new ArrayList<>();
        list.add(0, new String(new byte[]{}));
        list.add(1, new String(new byte[]{}));
        list.add(2, new String(new byte[]{}));
        list.add(3, new String(new byte[]{}));
        list.add(4, new String(new byte[]{}));
        list.add(5, new String(new byte[]{}));
        list.add(6, new String(new byte[]{}));
        list.add(7, new String(new byte[]{}));
        list.add(8, new String(new byte[]{}));
        list.add(9, new String(new byte[]{}));
        list.add(10, new String(new byte[]{}));
        list.add(11, new String(new byte[]{}));
        list.add(12, new String(new byte[]{}));
        list.add(13, new String(new byte[]{}));
        list.add(14, new String(new byte[]{}));
        list.add(15, new String(new byte[]{}));
        list.add(16, new String(new byte[]{}));
        entries = list;
    }

    public static List<String> getEntries() {
        // A new unmodifiable wrapper is created on each call; set or add on it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(entries);
    }
}
