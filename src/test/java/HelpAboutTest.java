import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class HelpAboutTest {
    /**
     * Joins every line, lowercased, each followed by a space. That is why expected texts end in a
     * space.
     */
    static String text() {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < GameFlow.lines.size(); i++) {
            all.append(Phone.line(i)).append(' ');
        }
        return all.toString().toLowerCase();
    }

    @Test
    public void rulesHelpPagesAndAbout() throws Exception {
        Phone.menu();
        Phone.choose(5);
        assertEquals("rules how to play main menu get full game ", text());
        Phone.choose(12);
        assertEquals(12, GameFlow.lines.size());
        assertEquals("spider", Phone.line(2));
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(49, GameFlow.currentState);
        assertEquals("spider", Phone.title());
        String rules = text();
        assertTrue(rules, rules.startsWith("- aim - build eight runs"));
        assertTrue(rules, rules.contains("- foundations -") && rules.contains("- tableau -") && rules.contains("- stock -"));
        // The first BACK leaves the rules page, the second the game list.
        Phone.press(Phone.BACK, Phone.BACK);
        assertEquals(5, GameFlow.currentState);

        Phone.choose(17);
        assertEquals("how to play", Phone.title());
        Phone.press(Phone.BACK);
        Phone.choose(18);
        assertTrue(text().contains("- get full game: get the full game without the time limit."));
        Phone.press(Phone.BACK);
        Phone.choose(19);
        assertEquals("full game", Phone.title());
        Phone.press(Phone.BACK, Phone.BACK);

        Phone.choose(6);
        assertEquals("about", Phone.title());
        assertTrue(text(), text().startsWith("solitaire 365 demo v1.0.0  solitaire 365: twelve classic"));

        // a line break in a line of text draws nothing; a wrapped paragraph gives the caller its clip back
        Graphics g = Image.createImage(240, 320).getGraphics();
        SpriteLoader.layers[3].drawWithOffsets(g, SpriteLoader.layers[3].encodeText("how\nto play"), 0, 0, 0, null, 0, 0);
        SpriteLoader.layers[3].drawWrappedText(g, GameUtil.getWord(12), 120, 160, 180, 1);
        assertEquals(240, g.getClipWidth());
        assertEquals(320, g.getClipHeight());
    }
}
