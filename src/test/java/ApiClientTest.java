import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// ApiClient's request escaping and reply parsing, against the stand-in
public class ApiClientTest {
    @Test
    public void escapesRequestsAndParsesReplies() throws Exception {
        Phone.boot();
        Process server = Phone.server();
        // The space and '!' in the name exercise the escaping on the name field too.
        Phone.register("a b!");
        // "_2" after a decoded character is text, not another escape
        String text = "caf\u00e9 at 9:30, ok? a_2b";
        assertArrayEquals(new String[]{"ACK"}, ApiClient.fetchLinesWith((short) 0x201, text));
        // The status reads 512 after a reply and 256 once the server is gone, when fetchLines
        // returns null.
        assertEquals(512, ApiClient.status);
        String[] reply = ApiClient.fetchLinesWith((short) 0x202, "10");
        assertEquals(2, reply.length);
        String[] fields = ApiClient.splitTabs(reply[1]);
        assertEquals(4, fields.length);
        assertEquals("a b!", fields[1]);
        assertEquals(text, fields[3]);
        // Leading, trailing and doubled tabs give no empty fields.
        assertArrayEquals(new String[]{"a", "b"}, ApiClient.splitTabs("\ta\t\tb\t"));

        server.destroy();
        // Waits for the process to end, so the next request meets no server.
        server.waitFor();
        assertNull(ApiClient.fetchLines((short) 0x202));
        assertEquals(256, ApiClient.status);
    }
}
