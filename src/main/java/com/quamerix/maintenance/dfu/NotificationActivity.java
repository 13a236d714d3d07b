/*
 * An Activity that closes itself as soon as it is created, showing nothing.
 */
package com.quamerix.maintenance.dfu;

import android.app.Activity;
import android.os.Bundle;

public class NotificationActivity extends Activity {
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		finish();
	}
}
