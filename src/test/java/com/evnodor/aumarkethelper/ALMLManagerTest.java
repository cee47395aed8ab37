/*
 * Checks ALMLManager's lookups: the item ID table for indexes 0 to 13, the text for listed and
 * unlisted result codes, and that bind() succeeds only when the client's bind answer is 0.
 */
package com.evnodor.aumarkethelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ALMLManagerTest {
    private final ALMLManager manager = ALMLManager.getInstance();

    @Test
    public void itemIdsAreZeroBasedFrom0To13() {
        assertEquals("I458560000019", manager.getItemID(0));
        assertEquals("I458560000026", manager.getItemID(13));
        // Indexes outside 0 to 13 yield an empty string rather than throwing.
        assertEquals("", manager.getItemID(14));
        assertEquals("", manager.getItemID(-1));
    }

    @Test
    public void resultMessagesNameListedAndUnlistedCodes() {
        assertEquals("ALML_ITEM_NOT_REGISTERED(-24)", manager.getResultMsg(-24));
        assertEquals("unknown result(7)", manager.getResultMsg(7));
    }

    @Test
    public void bindIsTrueOnlyForResultZero() {
        manager.setContext(RuntimeEnvironment.getApplication());
        assertTrue(manager.bind());
        // Makes the client answer -1 to bind; the finally puts back the default answers so later
        // tests see an unpaid user again.
        manager.getALMLClient().answer(-1, -24, -20, null, null);
        try {
            assertFalse(manager.bind());
        } finally {
            manager.getALMLClient().answer(0, -24, -20, null, null);
        }
        manager.unbind();
    }
}
