/*
 * Holds app-wide mutable state as public static fields: the activity draft with flags for its
 * filled-in parts, three switches for sound, vibration and light on new messages, and the ids of
 * messages already notified.
 */
package com.pelvivo.tool;

import com.pelvivo.entity.Action;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 全局共享的状态：正在创建的活动草稿、新消息提醒方式、未读消息。
 */
public class CommonHelper {
	// 正在创建的活动
	public static Action action = null;
	public static boolean hasActAddr = false;
	public static boolean hasActDate = false;
	public static boolean hasActDetail = false;
	// 新消息提醒：声音、振动、指示灯
	public static boolean isVoiceNotify = true;
	public static boolean isShakeNotify = true;
	public static boolean isLightNotify = true;
	// 已提醒而未处理的消息ID
	public static Set<String> unReadMsgIds = new CopyOnWriteArraySet<String>();
}
