package json.body;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.api.client.json.gson.GsonFactory;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class JsonRequestBodyTest {

  @Test
  public void writeTo_writesPayloadUnderWrapperKeyAndLeavesStreamOpen() throws Exception {
    Map<String, Object> lesson = new LinkedHashMap<>();
    lesson.put("name", "Math");
    lesson.put("room", 12);
    boolean[] closed = {false};
    ByteArrayOutputStream out =
        new ByteArrayOutputStream() {
          @Override
          public void close() {
            closed[0] = true;
          }
        };

    new JsonRequestBody(GsonFactory.getDefaultInstance(), lesson)
        .withWrapperKey("data")
        .writeTo(out);

    assertEquals(
        "{\"data\":{\"name\":\"Math\",\"room\":12}}", out.toString(StandardCharsets.UTF_8.name()));
    assertFalse(closed[0]);
  }
}
