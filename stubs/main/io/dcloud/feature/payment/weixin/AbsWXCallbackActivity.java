// Stand-in for the uni-app runtime's WeChat login/share callback: no WeChat SDK is here, so the
// activity closes at once and reports nothing as done.
package io.dcloud.feature.payment.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
