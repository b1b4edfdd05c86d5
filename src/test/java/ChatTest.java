import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChatTest {
    static String dialog() {
        // The first 4 bytes of a page are a header. Carriage returns are shown as spaces.
        return new String(CalendarScreen.pageBytes, 4, CalendarScreen.pageBytes.length - 4).replace('\r', ' ');
    }

    @Test
    public void postsALineAndShowsItBackThenSurvivesALostServer() throws Exception {
        Phone.menu();
        Process server = Phone.server();
        Phone.register("zed");
        // Another player posts first, so the list holds two authors, with the newest post on top.
        ApiClient.fetchLinesWith((short) 0x201, "hello all");
        Phone.register("me");
        Phone.quickGame(1);
        Phone.press(Phone.BACK);
        Phone.choose(43);
        assertEquals(43, GameFlow.currentState);
        Phone.until(() -> CalendarScreen.dialogState == 0 && CalendarScreen.pendingRequest == -1);
        assertEquals("zed: hello all", CalendarScreen.chatTexts[0]);

        // Keypad multi-tap: 2 gives 'a', 3 'd', '#' a space, 4 'g'.
        Phone.press('2', '3', '#', '4');
        assertEquals("ad g", new String(CalendarScreen.inputBuffer, 0, 4));
        Phone.press(Phone.SELECT);
        Phone.until(() -> CalendarScreen.dialogState == 0 && CalendarScreen.pendingRequest == -1);
        assertEquals("me: ad g", CalendarScreen.chatTexts[0]);
        assertEquals("zed: hello all", CalendarScreen.chatTexts[1]);

        server.destroy();
        server.waitFor();
        // a line that could not be posted stays in the entry
        Phone.press('2', Phone.SELECT);
        Phone.until(() -> CalendarScreen.pendingRequest == -1);
        assertEquals("network error. please try again later.", dialog().toLowerCase());
        assertEquals('a', CalendarScreen.inputBuffer[0]);
        Phone.press(Phone.FIRE);
        Phone.until(() -> CalendarScreen.dialogState == 0);
        // A second attempt, after '*', fails the same way.
        Phone.press('*');
        Phone.press(Phone.SELECT);
        Phone.until(() -> CalendarScreen.pendingRequest == -1);
        assertEquals("network error. please try again later.", dialog().toLowerCase());
        Phone.press(Phone.FIRE);
        Phone.until(() -> CalendarScreen.dialogState == 0);
        Phone.press(Phone.BACK);
        // BACK leaves the chat for the pause menu, then the game.
        assertEquals(2, GameFlow.currentState);
        Phone.press(Phone.BACK);
        assertEquals(6, GameScreen.state);
    }
}
