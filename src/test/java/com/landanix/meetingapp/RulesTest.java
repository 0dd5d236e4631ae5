/*
 * Robolectric tests that call ScreenCaptureService's private rules by reflection: quality
 * adaptation from encode times, capture size from the display, and script escaping. service()
 * launches the activity first so webView and its Page exist, then creates the service without
 * starting it.
 */
package com.landanix.meetingapp;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import phone.Page;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    ScreenCaptureService s;
    List<String> calls;

    void service() {
        Robolectric.buildActivity(MainActivity.class).setup();
        calls = ((Page) Shadow.extract(ScreenCaptureService.webView)).calls;
        s = Robolectric.buildService(ScreenCaptureService.class).create().get();
    }

    /**
     * Each call reports one encode time in ms, and the settle flushes any quality script to the
     * page.
     */
    void encodes(int times, long ms) { for (int i = 0; i < times; i++) ReflectionHelpers.callInstanceMethod(s, "adaptQuality", from(long.class, ms)); Page.settle(); }
    int field(String name) { return ReflectionHelpers.getField(s, name); }

    @Test public void slowEncodesDropTo720AndFastOnesRestoreHd() {
        service();
        // Two slow runs, then a 50 ms encode, then two more slow runs: the medium encode clears
        // the count, so three slow runs in a row are needed.
        encodes(2, 80); encodes(1, 50); encodes(2, 80);
        assertEquals("a medium encode resets the slow run", 0, field("outW"));
        encodes(1, 80);
        assertEquals(720, field("outW"));
        assertEquals("window.onStreamQuality&&window.onStreamQuality('smooth')", calls.get(calls.size() - 1));
        // At 720, 39 fast encodes keep it and the 40th restores HD. The page gets only two scripts
        // in total, smooth and then hd.
        encodes(39, 10);
        assertEquals(720, field("outW"));
        encodes(1, 10);
        assertEquals(0, field("outW"));
        assertEquals("window.onStreamQuality&&window.onStreamQuality('hd')", calls.get(calls.size() - 1));
        assertEquals(2, calls.size());
    }

    @Test public void verySlowEncodeStretchesTheInterval() {
        service();
        // 111 ms stretches the interval to 130, while 110 ms gives 85.
        encodes(1, 111); assertEquals(130, field("dynInterval"));
        encodes(1, 110); assertEquals(85, field("dynInterval"));
    }

    int[] captureSize(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers); service();
        ReflectionHelpers.callInstanceMethod(s, "initCaptureSize");
        return new int[]{field("W"), field("H")};
    }

    @Test public void captureSizeFollowsTheDisplay() {
        // The short side becomes 1080. 470/320 × 1080 is about 1586. The long side tops out at
        // 2400 in portrait and 1920 in landscape. For 469 dp, 1582.875 floors to 1582.
        assertArrayEquals(new int[]{1080, 1586}, captureSize("w320dp-h470dp"));
        assertArrayEquals(new int[]{1080, 2400}, captureSize("w320dp-h800dp"));
        assertArrayEquals(new int[]{1920, 1080}, captureSize("w800dp-h320dp"));
        assertArrayEquals("odd sides round down to even", new int[]{1080, 1582}, captureSize("w320dp-h469dp"));
        assertArrayEquals(new int[]{1582, 1080}, captureSize("w469dp-h320dp"));
    }

    @Test public void escapeKeepsMessagesInsideTheirQuotes() {
        // Quotes and backslashes are escaped, and the newline becomes a space. Null gives an empty
        // string.
        assertEquals("it\\'s C:\\\\tmp  ok", ReflectionHelpers.callStaticMethod(ScreenCaptureService.class, "esc", from(String.class, "it's C:\\tmp\n ok")));
        assertEquals("", ReflectionHelpers.callStaticMethod(ScreenCaptureService.class, "esc", from(String.class, null)));
    }
}
