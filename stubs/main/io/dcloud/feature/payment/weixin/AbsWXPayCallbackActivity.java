// Stand-in for the uni-app runtime's WeChat Pay callback: no WeChat SDK is here, so the activity
// closes at once and no payment is reported as made.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXPayCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
