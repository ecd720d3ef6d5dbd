/*
 * Adds nothing; all behaviour comes from the inherited AbsWXPayCallbackActivity.
 */
package com.bravefen.video.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity { }
