/*
 * Holds which of five customer-service tabs (appeal, report, advise, bot, chat) are shown, as
 * static booleans, so every instance and the static methods read and write the same state. That
 * state comes either from a saved integer bitmask, through loadFlags and then fromFlags, or from
 * the Builder. toFlagString turns the state back into that bitmask as a decimal string.
 */
package com.lanveria.customer.service.main;

import android.content.Context;
import android.util.Log;

import com.lanveria.customer.service.utils.LocalStore;

import org.json.JSONObject;

/*
 * 配置是否显示投诉建议/公告查看/申诉/机器人/直连客服
 */
public class DynamicTabConfig {

	/**
	 * Bit masks for each tab; fromFlags hard-codes the same values 1, 2, 4, 8 and 16.
	 */
	private final int flagNone = 0; // 无权限
	private final int flagAppeal = 1; // 申诉
	private final int flagReport = 2; // 建议or投诉
	private final int flagAdvise = 1 << 2; // 公告
	private final int flagBot = 1 << 3; // 机器人
	private final int flagChat = 1 << 4;// 直连客服
	private static int tabFlags = 0;

	private static boolean appeal = false; // 是否显示申诉tab
	private static boolean report = false; // 是否显示投诉建议tab
	private static boolean advise = false; // 是否显示公告tab
	private static boolean chat = false; // 是否显示直连客服tab
	private static boolean bot = false; // 是否显示机器人tab

	/**
	 * Writes the builder's values into the static fields, overwriting whatever an earlier instance
	 * or fromFlags set.
	 */
	private DynamicTabConfig(Builder builder) {
		report = builder.report;
		advise = builder.advise;
		appeal = builder.appeal;
		bot = builder.bot;
		chat = builder.chat;
	}
	
	private DynamicTabConfig(boolean appeal,boolean report,boolean advise,boolean bot,boolean chat){
		DynamicTabConfig.appeal = appeal;
		DynamicTabConfig.report = report;
		DynamicTabConfig.advise = advise;
		DynamicTabConfig.bot = bot;
		DynamicTabConfig.chat = chat;
	}

	/**
	 * Decodes tabFlags, which loadFlags must set first or it stays 0 and every tab is off; for
	 * example, 9 turns on appeal and bot. With createConfig true it returns a new instance holding
	 * the decoded values; otherwise it writes them straight into the static fields and returns
	 * null.
	 */
	public static DynamicTabConfig fromFlags(boolean createConfig) {
		boolean isAppear = ((tabFlags & 1) == 1);
		boolean isInform = ((tabFlags & 2) == 2);
		boolean isAdvise = ((tabFlags & 4) == 4);
		boolean isBot = ((tabFlags & 8) == 8);
		boolean isChat = ((tabFlags & 16) == 16);
		Log.d("DynamicInfoConfig", "setDynamicTabsShow: " + "tabValues: "
				+ tabFlags + ",isAppear: " + isAppear + ",isInform: "
				+ isInform + ",isAdvise: " + isAdvise + ",isBot: " + isBot
				+ ",isChat: " + isChat);
		if (createConfig) {
			return new DynamicTabConfig(isAppear, isInform, isAdvise, isBot, isChat);
		}else {
			appeal = isAppear;
			report = isInform;
			advise = isAdvise;
			bot = isBot;
			chat = isChat;
		}
		return null;
	}

	public static boolean loadFlags(Context context) {
		String flags = LocalStore.getTabFlags(context);
		if (!"".equals(flags)) {
			// A stored value that is not a decimal integer makes Integer.valueOf throw
			// NumberFormatException.
			tabFlags = Integer.valueOf(flags);
			return true;
		} else {
			return false;
		}
	}

	private int appealBit() {
		return (isAppeal() ? flagAppeal : 0);
	}

	
	private int reportBit() {
		return (isReport() ? flagReport : 0);
	}

	
	private int adviseBit() {
		return (isAdvise() ? flagAdvise : 0);
	}

	
	private int botBit() {
		return (isBot() ? flagBot : 0);
	}

	private int chatBit() {
		return (isChat() ? flagChat : 0);
	}

	private int combinedFlags() {
		// The masks are distinct single bits, so adding them equals OR-ing them; appeal plus bot
		// gives 1 + 8 = 9.
		return appealBit() + reportBit() + adviseBit() + botBit() + chatBit();
	}

	public boolean isAppeal() {
		return appeal;
	}

	public boolean isReport() {
		return report;
	}

	public boolean isAdvise() {
		return advise;
	}

	public boolean isChat() {
		return chat;
	}

	public boolean isBot() {
		return bot;
	}


	public String toFlagString() {
		return String.valueOf(combinedFlags());
	}

	public String toString() {
		JSONObject json=null;
		try {
			 json = new JSONObject();
			json.put("appeal", isAppeal());
			json.put("report", isReport());
			json.put("advise", isAdvise());
			json.put("bot", isBot());
			json.put("chat", isChat());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	

	/**
	 * Every tab defaults to shown; each setter keeps it on only for the value 1, so 0, 2 or -1 all
	 * hide it.
	 */
	public static class Builder {
		private final int initialFlag = 1;
		private boolean appeal = true;
		private boolean report = true;
		private boolean advise = true;
		private boolean chat = true;
		private boolean bot = true;

		public Builder setReport(int report) {
			this.report = (report == initialFlag);
			return this;
		}

		public Builder setAdvise(int advise) {
			this.advise = (advise == initialFlag);
			return this;
		}

		public Builder setAppeal(int appeal) {
			this.appeal = (appeal == initialFlag);
			return this;
		}

		public Builder setBot(int bot) {
			this.bot = (bot == initialFlag);
			return this;
		}

		public Builder setChat(int chat) {
			this.chat = (chat == initialFlag);
			return this;
		}

		public DynamicTabConfig build() {
			return new DynamicTabConfig(this);
		}

	}

}
