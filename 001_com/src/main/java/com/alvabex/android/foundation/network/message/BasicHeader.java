/*
 * getElements splits the value twice with split, first at commas and then each part at semicolons,
 * and turns every piece into a name and value with nameValue; the first piece of a part becomes
 * the element and the rest its parameters. For example "text/html; charset=\"utf-8\", max-age=60"
 * gives element text/html with parameter charset=utf-8, then element max-age with value 60.
 */
package com.alvabex.android.foundation.network.message;

import com.alvabex.android.foundation.network.Header;
import com.alvabex.android.foundation.network.HeaderElement;
import com.alvabex.android.foundation.network.HeaderParam;

import java.util.ArrayList;
import java.util.List;

/**
 * A header with a fixed name and value. Elements are split at commas and parameters at
 * semicolons, but not inside double quotes; "a=b" gives name a and value b, a bare "a" gives a
 * null value, quotes around a value are removed, and elements with neither name nor value are
 * skipped.
 */
public class BasicHeader implements Header {
    private final String name;
    private final String value;

    public BasicHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public HeaderElement[] getElements() {
        List<HeaderElement> elements = new ArrayList<>();
        if (value != null) {
            for (String part : split(value, ',')) {
                List<String> items = split(part, ';');
                String[] first = nameValue(items.get(0));
                // An empty part, as in "a, ,b" or after a trailing comma, is dropped, but only
                // when it has no parameters, so ";x" still gives an element with an empty name.
                if (first[0].isEmpty() && first[1] == null && items.size() == 1) {
                    continue;
                }
                HeaderParam[] params = new HeaderParam[items.size() - 1];
                for (int i = 1; i < items.size(); i++) {
                    String[] param = nameValue(items.get(i));
                    params[i - 1] = new HeaderParam(param[0], param[1]);
                }
                elements.add(new HeaderElement(first[0], first[1], params));
            }
        }
        return elements.toArray(new HeaderElement[0]);
    }

    /**
     * Each double quote flips the quoted state, so an unmatched quote keeps the rest of the text
     * in one part. The last substring is always added, so at least one part comes back and
     * items.get(0) cannot fail; empty text gives one empty part.
     */
    private static List<String> split(String text, char separator) {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    private static String[] nameValue(String text) {
        // Only the first "=" splits, so "a=b=c" gives name a and value "b=c".
        int eq = text.indexOf('=');
        if (eq < 0) {
            return new String[]{text.trim(), null};
        }
        String v = text.substring(eq + 1).trim();
        // Quotes are stripped only when both ends have one; a lone "\"" is kept, since its length
        // is 1.
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
            v = v.substring(1, v.length() - 1);
        }
        return new String[]{text.substring(0, eq).trim(), v};
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
