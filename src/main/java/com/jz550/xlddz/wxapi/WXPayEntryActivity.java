/*
 * Subclasses com.teldenix.game.wxapi.WXPayEntryActivity unchanged, giving it a class under this
 * app's package.
 */
package com.jz550.xlddz.wxapi;

public class WXPayEntryActivity extends com.teldenix.game.wxapi.WXPayEntryActivity{
}
