/*
 * Checks the readers of boxal.inf groups and of the language file, and the helpers that pick
 * fields out of configTable lines. For each config text to be tested, BoxALMidlet is loaded again
 * from a classpath that starts with a temporary directory, so its statics are fresh and separate
 * from the copy the other tests use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

// the boxal.inf and text-file readers
public class ReadersTest {
    // BoxALMidlet in a class loader of its own that finds this text as /boxal.inf
    static Class<?> midletWithConfig(String text) throws Exception {
        Path dir = Files.createTempDirectory("config");
        Files.writeString(dir.resolve("boxal.inf"), text);
        // The temporary directory comes first so its boxal.inf is found before any copy in
        // target/classes; the location of MIDlet is added so the midlet's superclass can load.
        URL[] path = {dir.toUri().toURL(), new File("target/classes").toURI().toURL(), MIDlet.class.getProtectionDomain().getCodeSource().getLocation()};
        // With the platform loader as parent, the application classpath is not consulted, so
        // BoxALMidlet is defined again from these URLs rather than shared with the test's own
        // copy.
        return new URLClassLoader(path, ClassLoader.getPlatformClassLoader()).loadClass("BoxALMidlet");
    }

    @Test
    public void featureGroupsFromBoxalInf() throws Exception {
        // a blank line holds no group, and the groups after it are read
        Class<?> midlet = midletWithConfig("115,\n61,\n\n63,\n");
        Method read = midlet.getDeclaredMethod("readConfigData");
        read.setAccessible(true);
        assertTrue((Boolean) read.invoke(null));
        // Reflection is needed because this class is not the BoxALMidlet the test compiles
        // against; featureSixtyThree being set shows that reading went on past the blank line.
        Field group = midlet.getDeclaredField("featureSixtyThree");
        group.setAccessible(true);
        assertTrue(group.getBoolean(null));

        // Here the usual class reads the boxal.inf on the test classpath: groups 115, 61, 63 and
        // 111 end up set, 23 and 65 do not, and configTable is null afterwards.
        assertTrue(BoxALMidlet.readConfigData());
        assertTrue(BoxALMidlet.featureOneFifteen);
        assertTrue(BoxALMidlet.featureSixtyOne);
        assertTrue(BoxALMidlet.featureSixtyThree);
        assertTrue(BoxALMidlet.featureOneEleven);
        assertFalse(BoxALMidlet.featureTwentyThree);
        assertFalse(BoxALMidlet.featureSixtyFive);
        assertNull(BoxALMidlet.configTable);
    }

    @Test
    public void fieldsAndValues() {
        // Fields are split on the separator and trimmed, so field 1 of "3, x ,5" is "x"; an index
        // past the last field gives null.
        assertEquals("x", BoxALMidlet.getField("3, x ,5", 1, ','));
        assertEquals("5", BoxALMidlet.getField("3, x ,5", 2, ','));
        assertNull(BoxALMidlet.getField("3, x ,5", 3, ','));
        // Keys are Integer group numbers and fields count from 0, so field 1 of "1,5" is 5.
        BoxALMidlet.configTable = new Hashtable();
        BoxALMidlet.configTable.put(new Integer(1), "1,5");
        BoxALMidlet.configTable.put(new Integer(2), "2,,7");
        assertEquals(5, BoxALMidlet.getIntValue(1, 1));
        // An empty field, as field 1 of "2,,7", gives -999, as does a group missing from the
        // table.
        assertEquals(-999, BoxALMidlet.getIntValue(2, 1));
        assertEquals(7, BoxALMidlet.getIntValue(2, 2));
        assertEquals(5, BoxALMidlet.getIntValue(1, 1));
        assertEquals(-999, BoxALMidlet.getIntValue(4, 1));
        assertTrue(BoxALMidlet.isFlagSet(2, 0));
        assertFalse(BoxALMidlet.isFlagSet(2, 1));
        // Group 3 is not in the table and gives false, while group 111 gives true with no entry in
        // the table.
        assertFalse(BoxALMidlet.isFlagSet(3, 0));
        assertTrue(BoxALMidlet.isFlagSet(111, 0));
        // Reset to null so later tests see configTable as readConfigData leaves it.
        BoxALMidlet.configTable = null;
    }

    @Test
    public void wordsFromTheTextFile() {
        // Words are looked up by their number in /language, loaded at index 0.
        GameUtil.loadLanguage("/language", 0);
        assertEquals("ENGLISH", GameUtil.getWord(0));
        assertEquals("Exit", GameUtil.getWord(2));
        assertEquals("Back", GameUtil.getWord(3));
        assertEquals("December", GameUtil.getWord(107));
        assertTrue(GameUtil.getWord(243).startsWith("Select the stock"));
    }
}
