/*
 * Walks through registration, from the total-cell entry through typing a nickname on number keys
 * and picking a birth date to the board that lists the new player. Midway,
 * ApiClient.communityServer is pointed at a local HTTP server that grants a user id but refuses
 * every later command. This checks that a refused registration keeps the chosen day and month. The
 * previous address is then put back and registration is run again to completion.
 */
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.junit.Test;

public class RegistrationTest {
    // a server on this machine that gives out a user id (u01) and refuses every other command
    static String refusingServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only a query starting with command=u01 gets ACK and a 32-character id ("id" 16
            // times); every other query gets NACK, still with HTTP status 200.
            byte[] body = (exchange.getRequestURI().getQuery().startsWith("command=u01") ? "ACK\n" + "id".repeat(16) : "NACK").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/community";
    }

    @Test
    public void totalCellRegistersThePlayerAndShowsTheBoard() throws Exception {
        Phone.menu();
        Phone.server();
        Phone.totalCell();
        Phone.press(Phone.FIRE);
        assertEquals(30, GameFlow.currentState);
        Phone.press(Phone.SELECT);
        assertEquals(44, GameFlow.currentState);

        // Each key pressed once gives its first character: 2, 3, 4 and 0 give "adg0".
        Phone.press('2', '3', '4', '0');
        assertEquals("adg0", new String(CalendarScreen.inputChars, 0, 4));
        Phone.press(Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.SELECT);
        assertEquals(45, GameFlow.currentState);
        // After DOWN, the two LEFT presses leave birthYear two below the current year.
        assertEquals(CalendarScreen.year - 2, CalendarScreen.birthYear);
        Phone.press(Phone.RIGHT);

        // refused after the user id came: the picked day and month stay as they were for the next try
        int day = CalendarScreen.selectedIndex, month = CalendarScreen.viewMonth;
        String standIn = ApiClient.communityServer;
        ApiClient.communityServer = refusingServer();
        Phone.press(Phone.FIRE);
        // The request has ended once pendingRequest is -1; the next FIRE dismisses the dialog,
        // which is waited on through dialogState 0.
        Phone.until(() -> CalendarScreen.pendingRequest == -1);
        Phone.press(Phone.FIRE);
        Phone.until(() -> CalendarScreen.dialogState == 0);
        assertEquals(45, GameFlow.currentState);
        assertEquals(day, CalendarScreen.selectedIndex);
        assertEquals(month, CalendarScreen.viewMonth);
        ApiClient.communityServer = standIn;
        Phone.press(Phone.FIRE);
        Phone.until(() -> GameFlow.currentState == 31 && CalendarScreen.dialogState == 0);
        // The id is 32 characters long and is also stored in record slot 0 from byte 5.
        assertEquals(32, ApiClient.userId.length());
        assertEquals("adg0", CalendarScreen.entryTitles[0]);
        assertEquals(1, CalendarScreen.serverCount);
        assertEquals(CalendarScreen.totalScore, CalendarScreen.entryNumbers[0]);
        assertEquals(ApiClient.userId, new String(GameUtil.loadData(0), 5, 32));
    }
}
