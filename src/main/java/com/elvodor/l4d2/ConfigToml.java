package com.elvodor.l4d2;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and changes single keys of the runtime's TOML config (GameImporter.configFile), line by
 * line, so every other line, comments included, stays as it is. Values are TOML value text as
 * written: true, 2, "x" with its quotes.
 */
final class ConfigToml {
    private ConfigToml() {}

    /** The value text of the key's line in any table, or null when it is not set. */
    static String get(Context ctx, String key) {
        try {
            for (String line : lines(ctx)) {
                String v = valueOf(line, key);
                if (v != null) return v;
            }
        } catch (IOException ignored) {
            // an unreadable config counts as an empty one
        }
        return null;
    }

    static int getInt(Context ctx, String key, int def) {
        String v = get(ctx, key);
        try {
            return v == null ? def : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Replaces the key's value, or adds it as a top-level key before the first [table]. */
    static void set(Context ctx, String key, String value) throws IOException {
        List<String> lines = lines(ctx);
        int table = lines.size();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (valueOf(line, key) != null) {
                lines.set(i, line.substring(0, line.indexOf('=') + 1) + " " + value);
                save(ctx, lines);
                return;
            }
            if (table == lines.size() && line.trim().startsWith("[")) table = i;
        }
        lines.add(table, key + " = " + value);
        save(ctx, lines);
    }

    static void remove(Context ctx, String key) throws IOException {
        List<String> lines = lines(ctx);
        if (lines.removeIf(line -> valueOf(line, key) != null)) save(ctx, lines);
    }

    private static List<String> lines(Context ctx) throws IOException {
        String text = GameImporter.readConfig(ctx);
        return text.isEmpty() ? new ArrayList<>()
                : new ArrayList<>(Arrays.asList(text.split("\r?\n")));
    }

    private static void save(Context ctx, List<String> lines) throws IOException {
        GameImporter.writeConfig(ctx, String.join("\n", lines) + "\n");
    }

    /** The value on a "key = value" line for this key, without a trailing comment; else null. */
    private static String valueOf(String line, String key) {
        int eq = line.indexOf('=');
        if (eq < 0 || !line.substring(0, eq).trim().equals(key)) return null;
        String v = line.substring(eq + 1);
        // A '#' outside a quoted string starts the comment.
        char quote = 0;
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
            } else if (ch == '#') {
                v = v.substring(0, i);
                break;
            }
        }
        return v.trim();
    }
}
