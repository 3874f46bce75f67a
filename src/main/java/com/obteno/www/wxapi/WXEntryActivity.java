package com.obteno.www.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

/**
 * 分享、登录的回调
 */
public class WXEntryActivity extends AbsWXCallbackActivity {
  }
