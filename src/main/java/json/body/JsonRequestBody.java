package json.body;

import com.google.api.client.http.AbstractHttpContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonGenerator;
import com.google.api.client.util.Preconditions;

import java.io.IOException;
import java.io.OutputStream;

public class JsonRequestBody extends AbstractHttpContent {
    private final JsonFactory encoder;
    private final Object payload;
    /**
     * Null means the payload is written bare; otherwise it is nested under this key in an
     * enclosing object.
     */
    private String wrapperKey;

    public JsonRequestBody(JsonFactory factory, Object data) {
        super("application/json; charset=UTF-8");
        this.encoder = Preconditions.checkNotNull(factory);
        this.payload = Preconditions.checkNotNull(data);
    }

    public JsonRequestBody withWrapperKey(String key) {
        this.wrapperKey = key;
        return this;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // Both the open and close checks read wrapperKey, so changing it during a write would
        // unbalance the output.
        JsonGenerator generator = this.encoder.createJsonGenerator(outputStream, getCharset());
        if (this.wrapperKey != null) {
            generator.writeStartObject();
            generator.writeFieldName(this.wrapperKey);
        }
        generator.serialize(this.payload);
        if (this.wrapperKey != null) {
            generator.writeEndObject();
        }
        // Flushes the generator so buffered output reaches the stream; the stream itself is not
        // closed here.
        generator.flush();
    }
}
