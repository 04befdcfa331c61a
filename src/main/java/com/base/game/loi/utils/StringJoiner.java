/*
 * Builds a single string by appending values with a separator between them; each join returns this
 * so calls can be chained, and toString gives the result.
 */
package com.base.game.loi.utils;

import java.util.List;
import java.util.Map;

/**
 * Joins strings with a separator; a map's entries are joined as key, kvSeparator, value.
 */
public class StringJoiner {
    private final String separator;
    private final StringBuilder builder = new StringBuilder();

    public StringJoiner(String separator) {
        this.separator = separator;
    }

    public StringJoiner join(String value) {
        // Whether a separator is added depends on what the buffer holds, so after an empty first
        // value the next one gets no separator: join("") then join("a") gives "a".
        if (builder.length() > 0) {
            builder.append(separator);
        }
        builder.append(value);
        return this;
    }

    public StringJoiner joins(List<String> values) {
        for (String value : values) {
            join(value);
        }
        return this;
    }

    public StringJoiner joins(String kvSeparator, Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            join(entry.getKey() + kvSeparator + entry.getValue());
        }
        return this;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
