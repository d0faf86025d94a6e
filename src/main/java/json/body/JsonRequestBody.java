package json.body;

import j4.c_2;
import j4.d_2;

import java.io.OutputStream;

import l4.w_2;

public class JsonRequestBody extends f4.a_2 {
    private final c_2 encoder;
    private final Object payload;
    /**
     * Null means the payload is written bare; otherwise it is nested under this key in an
     * enclosing object.
     */
    private String wrapperKey;

    public JsonRequestBody(c_2 factory, Object data) {
        super("application/json; charset=UTF-8");
        this.encoder = w_2.d(factory);
        this.payload = w_2.d(data);
    }

    public JsonRequestBody withWrapperKey(String key) {
        this.wrapperKey = key;
        return this;
    }

    @Override
    public void writeTo(OutputStream outputStream) {
        // Both the open and close checks read wrapperKey, so changing it during a write would
        // unbalance the output.
        d_2 generator = this.encoder.a(outputStream, f());
        if (this.wrapperKey != null) {
            generator.U();
            generator.x(this.wrapperKey);
        }
        generator.e(this.payload);
        if (this.wrapperKey != null) {
            generator.u();
        }
        // Flushes the generator so buffered output reaches the stream; the stream itself is not
        // closed here.
        generator.flush();
    }
}
