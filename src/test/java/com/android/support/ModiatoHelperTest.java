package com.android.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Unity's static calls to the helper. */
@RunWith(RobolectricTestRunner.class)
public class ModiatoHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void applyBrandingSetsTheTextsAndTheIconComesFromTheMenu() {
        TextView title = new TextView(context);
        TextView subtitle = new TextView(context);
        ModiatoHelper.applyBranding(title, subtitle);
        assertEquals("WWW.SAMPLEMODS.EXAMPLE", title.getText().toString());
        assertEquals("Modded by Alex - SAMPLEMODS.EXAMPLE", subtitle.getText().toString());
        assertTrue(subtitle.isSelected());

        assertEquals("menu_icon.png", ModiatoHelper.getCustomIcon(new Menu("menu_icon.png")));
        assertEquals("", ModiatoHelper.getCustomIcon(null));
    }

    @Test
    public void textsNamingTheSourceModAreHidden() {
        assertTrue(ModiatoHelper.shouldHideView("Join platinMODS today"));
        assertFalse(ModiatoHelper.shouldHideView("Join us today"));
        assertFalse(ModiatoHelper.shouldHideView(null));

        ModiatoHelper.showToast(context, "Made by PlatinMods", Toast.LENGTH_SHORT);
        ModiatoHelper.showToast(context, "", Toast.LENGTH_SHORT);
        ModiatoHelper.showToast(context, "  \n", Toast.LENGTH_SHORT);
        ModiatoHelper.showToast(context, "Level up!", Toast.LENGTH_LONG);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Level up!", ShadowToast.getTextOfLatestToast());
    }
}
