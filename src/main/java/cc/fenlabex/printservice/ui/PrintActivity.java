/*
 * Forwards the intent that started this activity to SNService, changing only its target class,
 * then logs the intent's data and closes at once without showing any screen.
 */
package cc.fenlabex.printservice.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cc.fenlabex.printservice.service.SNService;

/**
 * 接受打印的界面Activity
 */
public class PrintActivity extends Activity {

	private final static String TAG = "PrintActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//打开服务
		Intent intent = getIntent();
		intent.setClass(PrintActivity.this, SNService.class);
		startService(intent);

		Log.i(TAG, "接受到数据 - "+getIntent().getData());
		// Finishing inside onCreate keeps the activity from staying on screen once the service has
		// been started.
		finish();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
