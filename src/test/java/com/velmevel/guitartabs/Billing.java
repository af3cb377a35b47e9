package com.velmevel.guitartabs;

import android.content.Context;

/** Test-only: marks the app as paid through its own stored billing preference. */
final class Billing {

	private Billing() {
	}

	static void setPaid(Context context) {
		context.getSharedPreferences(BillingActivity.BILING_PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(BillingActivity.KEY_PRO, true).commit();
	}
}
