/*
 * Places the shared WeChat response activity under this app's package without changes.
 */
package com.jz550.xlddz.wxapi;

public class WXEntryActivity extends com.teldenix.game.wxapi.WXEntryActivity{}
