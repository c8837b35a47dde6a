/*
 * Drives the force-update, region-ban, consent and DMA-consent dialogs through the bridge and
 * checks what they show, whether they close and what they send to Unity. Helpers act on the most
 * recently shown dialog via ShadowDialog, so each step inspects whatever the last show call put
 * up. Clicks idle the main looper so work the dialog posts runs before the next assertion.
 * received drops the first recorded message and leaves the callbacks from the test's own actions.
 */
package com.obsalia.library.alert;

import static com.obsalia.library.NativeLibraryBridgeTest.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.TextView;

import com.obsalia.library.DreamUnityPlayerActivity;
import com.obsalia.library.NativeLibrary;
import com.obsalia.library.NativeLibraryBridge;
import com.obsalia.library.NativeLibraryBridgeTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The force, region-ban, consent and DMA dialogs, shown and hidden as Unity asks. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {

    private DreamUnityPlayerActivity activity;
    private NativeLibraryBridge bridge;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(DreamUnityPlayerActivity.class).setup().get();
        // A fresh activity and Play-store bridge are made for each test, so dialog state does not
        // carry over.
        bridge = NativeLibraryBridgeTest.start(activity, NativeLibrary.PLAY_STORE);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // Running posted main-thread work here lets dismissals and callbacks finish before the
        // test asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sends a press, then a release only if the dialog is still up, as a real back key would.
     */
    private static void back() {
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A dialog that closed on the press gets no release.
        if (dialog().isShowing()) dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Taps the link that starts at text in the dialog's message. */
    private static void tap(String text) {
        TextView message = dialog().findViewById(android.R.id.message);
        Spanned spanned = (Spanned) message.getText();
        // The text must appear in the message and start a ClickableSpan; otherwise the span array
        // is empty and indexing it throws.
        int at = spanned.toString().indexOf(text);
        spanned.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(message);
    }

    private static List<String> received() {
        List<String> all = unity();
        return all.subList(1, all.size());
    }

    @Test
    public void forceAlertOpensTheStoreAndShowsOnce() {
        // The first show builds a dialog; a second show while it is up must return that same
        // dialog rather than stack a new one.
        bridge.showForceAlert(true, "Update", "A new version", "Update now");
        AlertDialog first = dialog();
        bridge.showForceAlert(true, "Update", "A new version", "Update now");
        assertSame(first, dialog());
        assertFalse(ShadowDialog.getShownDialogs().size() > 1);

        // The positive button opens the store page for this package and closes the dialog.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(first.isShowing());

        // Once closed, a new show builds a new dialog, and showing with false hides it.
        bridge.showForceAlert(true, "Update", "A new version", "Update now");
        assertNotSame(first, dialog());
        bridge.showForceAlert(false, null, null, null);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void regionBanReportsItsButtonAndBackWithoutClosing() {
        bridge.showRegionBanAlert(true, "Not available here", "Close");
        // Back reports "back_pressed" but leaves this dialog open; only the button closes it,
        // reporting its own label.
        back();
        assertTrue(dialog().isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Obj.NativeCallbackForRegionBan(back_pressed)",
                "Obj.NativeCallbackForRegionBan(Close)"), received());
        bridge.showRegionBanAlert(false, null, null);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void consentReportsLinksAcceptAndBack() {
        bridge.showConsentAlert("Consent", "Read the Privacy Policy and the Terms.", "Accept",
                "Privacy Policy", "https://example.com/privacy", "Terms", "https://example.com/terms");
        // Each link tap reports its URL, in tap order, before Accept reports its label and closes
        // the dialog.
        tap("Terms");
        tap("Privacy Policy");
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());

        // A message without the link labels still shows, and back reports "back_pressed" and
        // closes it.
        bridge.showConsentAlert("Consent", "No links here.", "Accept", "Privacy Policy", "p", "Terms", "t");
        back();
        assertFalse(dialog().isShowing());
        // A null privacy label shows nothing and reports "notshown".
        bridge.showConsentAlert("Consent", "Text", "Accept", null, "p", "Terms", "t");
        assertEquals(List.of("Obj.NativeCallBackForConsent(https://example.com/terms)",
                "Obj.NativeCallBackForConsent(https://example.com/privacy)",
                "Obj.NativeCallBackForConsent(Accept)",
                "Obj.NativeCallBackForConsent(back_pressed)",
                "Obj.NativeCallBackForConsent(notshown)"), received());

        bridge.showConsentAlert("Consent", "Text", "Accept", "a", "p", "b", "t");
        bridge.hideConsentAlert();
        assertFalse(dialog().isShowing());
    }

    @Test
    public void dmaConsentExpandsAcceptsAndRejects() {
        bridge.showDmaConsentAlert("We ask your consent.\nThe details follow.", "Yes", "No", "More");
        TextView message = dialog().findViewById(android.R.id.message);
        // Only the text before the first newline is shown, with the "More" label added after it;
        // tapping that label reports the click and reveals the full message.
        assertEquals("We ask your consent.\nMore", message.getText().toString());
        tap("More");
        assertEquals("We ask your consent.\nThe details follow.", message.getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog().isShowing());

        bridge.showDmaConsentAlert("abcdef", "Yes", "No", "More");
        // A message with no newline, "abcdef", is cut to "abc" before the "More" label.
        assertEquals("abc\nMore", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // Reject reports 0, and back on the next dialog also reports 0 and closes it.
        click(DialogInterface.BUTTON_NEGATIVE);
        bridge.showDmaConsentAlert("Short", "Yes", "No", "More");
        back();
        assertFalse(dialog().isShowing());
        // A null message makes the show fail, and the error text goes to Unity as the fifth
        // callback.
        bridge.showDmaConsentAlert(null, "Yes", "No", "More");
        assertEquals(List.of("Obj.NativeCallBackForDmaConsentMoreClicked()",
                "Obj.NativeCallBackForDmaConsent(1)", "Obj.NativeCallBackForDmaConsent(0)",
                "Obj.NativeCallBackForDmaConsent(0)"), received().subList(0, 4));
        assertTrue(received().get(4).startsWith("Obj.NativeCallBackForDmaConsent(Showing dma consent alert threw"));

        bridge.showDmaConsentAlert("Short", "Yes", "No", "More");
        bridge.hideDmaConsentAlert();
        assertFalse(dialog().isShowing());
    }
}
