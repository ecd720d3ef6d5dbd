/*
 * Adds nothing; all behaviour comes from the inherited AbsWXCallbackActivity.
 */
package com.bravefen.video.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity { }
