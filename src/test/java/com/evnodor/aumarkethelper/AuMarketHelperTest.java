/*
 * Drives AuMarketHelper's purchase flow against the client's scripted answers and checks the
 * messages it sends to the game through the log. Each test starts with a fresh activity and a
 * helper named "Shop". The client's answers are reset after each test because the same client
 * object, taken from ALMLManager, serves every test.
 */
package com.evnodor.aumarkethelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.util.Base64;

import com.kddi.market.alml.lib.ALMLClient;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuMarketHelperTest {
    private final ALMLClient client = ALMLManager.getInstance().getALMLClient();
    private AuMarketHelper helper;

    @Before
    public void startGame() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        helper = new AuMarketHelper();
        helper.Init("Shop");
    }

    @After
    public void answerAsUnpaidAgain() {
        client.answer(0, -24, -20, null, null);
    }

    private static List<String> sentToUnity() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void buyingAsUnpaidUserSendsCancel() {
        // No answer() call here, so the client's defaults apply: -24 on confirm and -20 on issue.
        helper.BuyItem(3);
        assertEquals(Arrays.asList("Shop.CallFromAuMarketHelper: CANCEL"), sentToUnity());
    }

    @Test
    public void confirmErrorSendsError1AndFailingBindSendsNothing() {
        client.answer(0, -2, -20, null, null);
        helper.BuyItem(0);
        // A bind result of -1 makes the second purchase send nothing, so the list holds only the
        // first purchase's ERROR1.
        client.answer(-1, -24, -20, null, null);
        helper.BuyItem(0);
        assertEquals(Arrays.asList("Shop.CallFromAuMarketHelper: ERROR1"), sentToUnity());
    }

    @Test
    public void forgedReceiptSignatureIsRejected() {
        // Confirm succeeds with a receipt and a signature that does not match it; the purchase
        // must throw, send nothing and leave no progress dialog behind.
        client.answer(0, 0, -20, "receipt", Base64.encodeToString(new byte[256], Base64.NO_WRAP));
        assertThrows(RuntimeException.class, () -> helper.BuyItem(0));
        assertTrue(sentToUnity().isEmpty());
        assertNull(AuMarketHelper.mProgressDlg);
    }

    @Test
    public void destroyDismissesTheProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(UnityPlayer.currentActivity);
        dialog.show();
        // mProgressDlg is static, so Destroy() is tested on a dialog placed there by hand.
        AuMarketHelper.mProgressDlg = dialog;
        helper.Destroy();
        assertFalse(dialog.isShowing());
        assertNull(AuMarketHelper.mProgressDlg);
    }
}
