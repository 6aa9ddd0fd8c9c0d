// Stand-in for the Aliyun player SDK (com.aliyun.player): a player info event; the stand-in player never reports one.
package com.aliyun.player.bean;

/**
 * Empty here; the SDK's carries a code and values.
 */
public class InfoBean {
}
