import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// the calendar's day codes and stored day scores
public class CalendarRulesTest {
    /**
     * Saves, then rewrites the saved month (byte 11 is the month within the year, byte 12 the
     * years after 2009), so loading sees a save made monthsAgo months back. A negative value gives
     * a later month. For example, year 2025 with monthIndex 3 and monthsAgo 1 gives 24302, stored
     * as 2 and 16.
     */
    static int[] saveAndReloadWithSavedMonth(int monthsAgo) {
        CalendarScreen.saveSettings();
        byte[] data = GameUtil.loadData(1);
        int month = CalendarScreen.year * 12 + CalendarScreen.monthIndex - monthsAgo;
        data[11] = (byte) (month % 12);
        data[12] = (byte) (month / 12 - 2009);
        GameUtil.saveData(1, data);
        CalendarScreen.loadSettings();
        return CalendarScreen.dayStatus;
    }

    @Test
    public void dayCodesAndDayScores() throws Exception {
        Phone.menu();
        AppInfo.demoEnabled = false;
        Phone.choose(7);
        int[] codes = CalendarScreen.dayCodes.clone();
        boolean[] seen = new boolean[13];
        // February gets a 29th day only when the view year is divisible by 4.
        int days = CalendarScreen.daysPerMonth[CalendarScreen.viewMonth]
                + (CalendarScreen.viewMonth == 1 && (CalendarScreen.viewYear & 3) == 0 ? 1 : 0);
        for (int day = 0; day < days; day++) {
            // The day's game type is the code's top byte. Every type from 1 to 12 must appear in
            // the month.
            seen[codes[day] >> 24] = true;
        }
        for (int type = 1; type <= 12; type++) {
            assertTrue("type " + type, seen[type]);
        }
        Phone.press(Phone.BACK);
        Phone.choose(7);
        // Reopening the same month gives the same codes.
        assertArrayEquals(codes, CalendarScreen.dayCodes);
        for (int i = 0; i < 7 && CalendarScreen.viewMonth == CalendarScreen.monthIndex; i++) {
            Phone.press(Phone.UP);
        }
        assertFalse(java.util.Arrays.equals(codes, CalendarScreen.dayCodes));

        // a day keeps its first score; the total counts scored days only
        CalendarScreen.selectedIndex = 2;
        assertTrue(CalendarScreen.setDayScore(300));
        assertFalse(CalendarScreen.setDayScore(500));
        CalendarScreen.selectedIndex = 5;
        assertTrue(CalendarScreen.setDayScore(20));
        assertEquals(300, CalendarScreen.dayStatus[2]);
        assertEquals(320, CalendarScreen.totalScore);

        // at the first start of a new month this month's days become last month's
        int[] status = saveAndReloadWithSavedMonth(1);
        // Last month's scores sit 31 slots on. This month's slots hold the same value that reset
        // data leaves.
        assertEquals(300, status[31 + 2]);
        assertEquals(0x4321, status[2]);
        assertEquals(0, CalendarScreen.totalScore);
        // With a gap of two months, last month's slots do not keep the old scores.
        status = saveAndReloadWithSavedMonth(2);
        assertEquals(0x4321, status[31 + 2]);
        status = saveAndReloadWithSavedMonth(-1);
        assertEquals(0x4322, status[0]);
    }
}
