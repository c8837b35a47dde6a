// Stand-in for the Samsung IAP SDK, which no registry here serves: a store that sells nothing and owns nothing.
package com.samsung.android.sdk.iap.lib.activity;

import android.app.Activity;

public class AccountActivity extends Activity {
}
