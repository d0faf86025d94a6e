/*
 * Pins the serialized form of SyncMessage and its nested builders against hand-written protobuf
 * wire bytes. It also checks that a built message keeps its own entry list after the builder that
 * made it is reused. The expected bytes follow field tag order, not the order in which the setters
 * were called, so reordering the builder calls must not change the output.
 */
package app.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class SyncMessageTest {

  @Test
  public void toByteArray_writesFieldsByTagInProtobufWireFormat() {
    SyncMessage message =
        SyncMessage.newBuilder()
            .setToken("t")
            .setMeta(
                Settings.newBuilder()
                    .setOptions(Range.newBuilder().setMinimum(0).setMaximum(1).build())
                    .build())
            .addEntries(
                Batch.newBuilder()
                    .setName("ab")
                    .setEvents(
                        Arrays.asList(
                            DropRecord.newBuilder()
                                .setTimestamp(1)
                                .setReason(DropRecord.DropReason.CACHE_FULL)
                                .build(),
                            DropRecord.newBuilder().build()))
                    .build())
            .setHeader(Interval.newBuilder().setStart(5).setEnd(300).build())
            .build();

    // Each group is one top-level field holding its nested fields. A default value such as minimum
    // 0 produces no bytes, while an event built with nothing set still appears as a zero-length
    // entry.
    byte[] expected = {
      // 1: header {1: 5, 2: 300}
      0x0A, 0x05, 0x08, 0x05, 0x10, (byte) 0xAC, 0x02,
      // 2: entries {1: "ab", 2: {1: 1, 3: CACHE_FULL=2}, 2: {}}
      0x12, 0x0C, 0x0A, 0x02, 'a', 'b', 0x12, 0x04, 0x08, 0x01, 0x18, 0x02, 0x12, 0x00,
      // 3: meta {1: options {2: 1}} (minimum 0 left out)
      0x1A, 0x04, 0x0A, 0x02, 0x10, 0x01,
      // 4: token "t"
      0x22, 0x01, 't',
    };
    assertArrayEquals(expected, message.toByteArray());
    // Unset fields write nothing, so a message with nothing set serializes to zero bytes; the next
    // check shows that a nested message which was set is kept even when empty.
    assertEquals(0, SyncMessage.newBuilder().build().toByteArray().length);
    // A nested message that is set is written even when empty: 3: meta {}
    assertArrayEquals(
        new byte[] {0x1A, 0x00},
        SyncMessage.newBuilder().setMeta(Settings.newBuilder().build()).build().toByteArray());
  }

  @Test
  public void build_keepsTheEntriesItHadWhenTheBuilderIsReused() {
    SyncMessage.SyncMessageBuilder builder =
        SyncMessage.newBuilder().addEntries(Batch.newBuilder().setName("a").build());
    // build must copy the entries rather than share the builder's list, otherwise the later
    // addEntries would also grow first.
    SyncMessage first = builder.build();
    builder.addEntries(Batch.newBuilder().setName("b").build());
    assertEquals(1, first.getEntries().size());
    assertEquals(2, builder.build().getEntries().size());
  }
}
