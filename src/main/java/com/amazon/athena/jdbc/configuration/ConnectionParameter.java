/*
 * Typed connection parameter with a name, an optional alias and a converter from its raw string
 * value, built through a fluent builder.
 */
package com.amazon.athena.jdbc.configuration;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public final class ConnectionParameter<T> {
    private String name;
    private String alias;
    /**
     * The default converter passes the raw string through unchanged.
     */
    @SuppressWarnings("unchecked")
    private Function<String, T> converter = value -> (T) value;

    private ConnectionParameter() {
    }

    public static <T> Builder<T> builder() {
        return new Builder<>();
    }

    public String name() {
        return name;
    }

    public String alias() {
        return alias;
    }

    /**
     * Lookup is by this very instance, since equals is not overridden; the converter runs on each
     * call, so "abc" for an Integer parameter throws NumberFormatException.
     */
    public Optional<T> findValue(Map<ConnectionParameter<?>, String> parameters) {
        return Optional.ofNullable(parameters.get(this)).map(converter);
    }

    public static final class Builder<T> {
        private final ConnectionParameter<T> parameter = new ConnectionParameter<>();

        public Builder<T> name(String name) {
            parameter.name = name;
            return this;
        }

        public Builder<T> alias(String alias) {
            parameter.alias = alias;
            return this;
        }

        public Builder<T> converter(Function<String, T> converter) {
            parameter.converter = converter;
            return this;
        }

        /**
         * Returns the instance the builder filled, not a copy.
         */
        public ConnectionParameter<T> build() {
            return parameter;
        }
    }
}
