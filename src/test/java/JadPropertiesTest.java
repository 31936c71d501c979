/*
 * Starts the MIDlet once with all five optional ms-* lines in its JAD and checks how each one
 * changes start-up and the main menu. The tests share this one run in name order. Test a answers
 * the language picker, b reads the soft-key mapping, c walks on to the main menu, and d acts on
 * the menu that c left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The optional ms-* JAD properties, all set at once: a language picker, swapped soft keys, the
 * upsell item with its picture, and demo mode.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JadPropertiesTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        // Each argument becomes its own JAD line after the standard attributes.
        MidletHarness.start("ms-multiLang: 1", "ms-skPos: 1", "ms-upSell: 1", "ms-upSellFlash: 1", "ms-demoMode: 1");
    }

    @Test
    public void a_multiLangShowsTheLanguagePickerFirst() throws Exception {
        // Waiting for activeMenu as well avoids reading a menu that has not been made yet; the
        // picker lists English first.
        assertTrue(MidletHarness.waitUntil(() -> Input.state == 10 && Input.activeMenu != null, 5000));
        assertEquals("English", Input.activeMenu.items[0]);
        // Keys pressed while the start-up loading screen is still up are dropped
        Thread.sleep(500);
        // Choosing English leads on to the usual sound question.
        MidletHarness.key(MidletHarness.FIRE);
        assertSame(Input.strings[30], Input.activeMenu.items[0]);
    }

    @Test
    public void b_skPosSwapsTheSoftKeys() throws Exception {
        assertTrue(Input.softKeysSwapped);
        // The swap shows in mapKeyToAction: the left soft key code maps to 128 and the right one
        // to 64.
        assertEquals(128, MidletHarness.canvas().mapKeyToAction(MidletHarness.SOFT_LEFT));
        assertEquals(64, MidletHarness.canvas().mapKeyToAction(MidletHarness.SOFT_RIGHT));
    }

    @Test
    public void c_demoModeRelabelsTheFirstItemAndAddsTheOptionalOne() throws Exception {
        // Declines sound, as FrontEndTest does.
        MidletHarness.key(MidletHarness.DOWN);
        MidletHarness.key(MidletHarness.FIRE);
        // With the soft keys swapped the right one skips the splash
        MidletHarness.waitUntil(() -> Input.state == 5, 2000);
        MidletHarness.key(MidletHarness.SOFT_RIGHT);
        assertTrue(MidletHarness.waitUntil(() -> Input.state == 2, 5000));
        MidletHarness.key(MidletHarness.FIRE);
        String[] items = Input.activeMenu.items;
        // Item 0 is text 227 built by getText, so it is compared with equals rather than by
        // identity; strings[4] has itself been set to the same object as strings[221], which sits
        // second.
        assertEquals(Input.getText(227), items[0]);
        assertSame(Input.strings[221], items[1]);
        assertSame(Input.strings[221], Input.strings[4]);
    }

    @Test
    public void d_upSellAddsItsItemWithItsDialogAndPicture() throws Exception {
        Menu main = Input.activeMenu;
        // Upsell adds string 222 as the third item and loads its picture into upSellImage;
        // choosing it opens a dialog whose text begins as text 223 does.
        assertSame(Input.strings[222], main.items[2]);
        assertNotNull("gman.png", Input.upSellImage);
        while (main.selectedIndex != 2) {
            MidletHarness.key(MidletHarness.DOWN);
        }
        MidletHarness.key(MidletHarness.FIRE);
        assertTrue(Input.activeMenu.items[0].startsWith(Input.getText(223).substring(0, 8)));
    }
}
