/* Stand-in for the host node API (no registry serves it): a pull parser over structured content. */
package io.skylite.core.xcontent;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

public interface XContentParser extends Closeable {

    enum Token {
        START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, FIELD_NAME, VALUE_STRING, VALUE_NUMBER, VALUE_BOOLEAN,
        VALUE_EMBEDDED_OBJECT, VALUE_NULL
    }

    Token nextToken() throws IOException;

    Token currentToken();

    String currentName() throws IOException;

    String text() throws IOException;

    int intValue() throws IOException;

    long longValue() throws IOException;

    float floatValue() throws IOException;

    double doubleValue() throws IOException;

    boolean booleanValue() throws IOException;

    /** Reads the object the parser is on (or the next one) into an ordered map. */
    Map<String, Object> map() throws IOException;

    Map<String, Object> mapOrdered() throws IOException;

    NamedXContentRegistry getXContentRegistry();
}
