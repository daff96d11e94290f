/* Stand-in for the host node API (no registry serves it): XContentParser over a Jackson JsonParser. */
package io.skylite.common.xcontent.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import io.skylite.core.xcontent.NamedXContentRegistry;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapts a Jackson parser to XContentParser, turning both integer and float tokens into
 * VALUE_NUMBER and any unlisted token into VALUE_EMBEDDED_OBJECT. The numeric and boolean getters
 * parse a string token's text, so "5" reads as 5 and any string other than "true" (ignoring case)
 * reads as false. map() returns the same insertion-ordered result as mapOrdered(), which first
 * steps past a leading field name, and a null registry becomes the empty one.
 */
public class JsonXContentParser implements XContentParser {
    private final NamedXContentRegistry registry;
    private final JsonParser parser;

    public JsonXContentParser(NamedXContentRegistry registry, JsonParser parser) {
        this.registry = registry == null ? NamedXContentRegistry.EMPTY : registry;
        this.parser = parser;
    }

    private static Token convert(JsonToken t) {
        if (t == null) return null;
        return switch (t) {
            case START_OBJECT -> Token.START_OBJECT;
            case END_OBJECT -> Token.END_OBJECT;
            case START_ARRAY -> Token.START_ARRAY;
            case END_ARRAY -> Token.END_ARRAY;
            case FIELD_NAME -> Token.FIELD_NAME;
            case VALUE_STRING -> Token.VALUE_STRING;
            case VALUE_NUMBER_INT, VALUE_NUMBER_FLOAT -> Token.VALUE_NUMBER;
            case VALUE_TRUE, VALUE_FALSE -> Token.VALUE_BOOLEAN;
            case VALUE_NULL -> Token.VALUE_NULL;
            default -> Token.VALUE_EMBEDDED_OBJECT;
        };
    }

    @Override
    public Token nextToken() throws IOException {
        return convert(parser.nextToken());
    }

    @Override
    public Token currentToken() {
        return convert(parser.currentToken());
    }

    @Override
    public String currentName() throws IOException {
        return parser.currentName();
    }

    @Override
    public String text() throws IOException {
        return parser.getText();
    }

    @Override
    public int intValue() throws IOException {
        return parser.currentToken() == JsonToken.VALUE_STRING ? Integer.parseInt(parser.getText()) : parser.getIntValue();
    }

    @Override
    public long longValue() throws IOException {
        return parser.currentToken() == JsonToken.VALUE_STRING ? Long.parseLong(parser.getText()) : parser.getLongValue();
    }

    @Override
    public float floatValue() throws IOException {
        return parser.currentToken() == JsonToken.VALUE_STRING ? Float.parseFloat(parser.getText()) : parser.getFloatValue();
    }

    @Override
    public double doubleValue() throws IOException {
        return parser.currentToken() == JsonToken.VALUE_STRING ? Double.parseDouble(parser.getText()) : parser.getDoubleValue();
    }

    @Override
    public boolean booleanValue() throws IOException {
        return parser.currentToken() == JsonToken.VALUE_STRING ? Boolean.parseBoolean(parser.getText()) : parser.getBooleanValue();
    }

    @Override
    public Map<String, Object> map() throws IOException {
        return mapOrdered();
    }

    @Override
    public Map<String, Object> mapOrdered() throws IOException {
        JsonToken t = parser.currentToken();
        if (t == null) t = parser.nextToken();
        if (t == JsonToken.FIELD_NAME) t = parser.nextToken();
        if (t != JsonToken.START_OBJECT) {
            throw new IllegalArgumentException("expected an object but found [" + t + "]");
        }
        return readObject();
    }

    private Map<String, Object> readObject() throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        JsonToken t;
        while ((t = parser.nextToken()) != JsonToken.END_OBJECT) {
            if (t == null) throw new IOException("unexpected end of content");
            String name = parser.currentName();
            parser.nextToken();
            out.put(name, readValue());
        }
        return out;
    }

    private List<Object> readArray() throws IOException {
        List<Object> out = new ArrayList<>();
        JsonToken t;
        while ((t = parser.nextToken()) != JsonToken.END_ARRAY) {
            if (t == null) throw new IOException("unexpected end of content");
            out.add(readValue());
        }
        return out;
    }

    private Object readValue() throws IOException {
        return switch (parser.currentToken()) {
            case START_OBJECT -> readObject();
            case START_ARRAY -> readArray();
            case VALUE_STRING -> parser.getText();
            case VALUE_NUMBER_INT, VALUE_NUMBER_FLOAT -> parser.getNumberValue();
            case VALUE_TRUE -> Boolean.TRUE;
            case VALUE_FALSE -> Boolean.FALSE;
            case VALUE_NULL -> null;
            default -> parser.getEmbeddedObject();
        };
    }

    @Override
    public NamedXContentRegistry getXContentRegistry() {
        return registry;
    }

    @Override
    public void close() throws IOException {
        parser.close();
    }
}
