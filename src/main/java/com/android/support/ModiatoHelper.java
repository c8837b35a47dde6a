package com.android.support;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

public class ModiatoHelper {

    // اسم المود الأصلي الذي يتم تصفيته
    private static final String SOURCE_MOD = "PlatinMods";

    /**
     * يقوم بتطبيق الهوية البصرية الجديدة (نصوص وعلامات تجارية)
     */
    public static void applyBranding(TextView tvTitle, TextView tvSubtitle) {
        // تحديث العنوان الرئيسي
        if (tvTitle != null) {
            // The two-argument Html.fromHtml overload needs API level 24 or higher.
            tvTitle.setText(Html.fromHtml("<b>WWW.SAMPLEMODS.EXAMPLE</b>", Html.FROM_HTML_MODE_LEGACY));
        }

        // تحديث النص الفرعي أو وصف المنيو
        if (tvSubtitle != null) {
            tvSubtitle.setText(Html.fromHtml("<b><font color=\"#00FF00\">Modded by Alex - SAMPLEMODS.EXAMPLE</font></b>", Html.FROM_HTML_MODE_LEGACY));
            tvSubtitle.setSelected(true); // تفعيل خاصية التمرير (Marquee)
        }
    }

    /**
     * يعيد أيقونة المنيو، أو نصاً فارغاً إذا لم يوجد منيو
     */
    public static String getCustomIcon(Menu menu) {
        if (menu != null) {
            return menu.Icon();
        }
        // An empty string rather than null is returned, so callers can use the result without a
        // null check.
        return "";
    }

    /**
     * يحدد ما إذا كان يجب إخفاء العنصر لأنه يحتوي على الكلمة الأصلية
     */
    public static boolean shouldHideView(String content) {
        // The match is case-insensitive and can occur anywhere in the text; null content is never
        // hidden.
        if (content != null && content.toLowerCase().contains(SOURCE_MOD.toLowerCase())) {
            return true;
        }
        return false;
    }
    
    /**
     * وظيفة مساعدة لإظهار رسائل التنبيه مع تجاهل الرسائل التي تحتوي على الاسم الأصلي
     */
    public static void showToast(Context context, CharSequence text, int duration) {
        if (context == null || text == null) return;
        
        String content = text.toString();
        // Whitespace-only text is dropped as well, so no blank toast is ever shown.
        if (content.toLowerCase().contains(SOURCE_MOD.toLowerCase()) || content.trim().isEmpty()) {
            return; // لا تظهر الرسالة إذا كانت تحتوي على الاسم الأصلي أو كانت فارغة
        }
        
        Toast.makeText(context, content, duration).show();
    }
}
