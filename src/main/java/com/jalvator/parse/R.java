package com.jalvator.parse;

public final class R {
    public static final class attr {
    }
    public static final class color {
    	public static int led_argb = 0x7f030000;
    }
    public static final class integer {
    	public static int led_off_ms = 0x7f040001;
    	public static int led_on_ms = 0x7f040000;
    }    
    public static final class string {
    	public static int parse_app_id = 0x7f020000;
    	public static int parse_client_id = 0x7f020001;
    	public static int push_update_tag = 0x7f020002;
    	
    	public static int PUSH_MESSAGE_TYPE_GIFT_RECEIVED = 0x7f020003;
    	public static int PUSH_MESSAGE_TYPE_PVP_BATTLE_REQUEST = 0x7f020004;
    	public static int PUSH_MESSAGE_TYPE_NOT_ENTERED_TOGAME = 0x7f020005;
    	public static int PUSH_MESSAGE_TYPE_NEW_VERSION_AVALIABLE = 0x7f020006;
      	public static int PUSH_MESSAGE_TYPE_GM_MESSAGE = 0x7f020007;
    	public static int PUSH_MESSAGE_TYPE_HELP_IN_DUNGEONS = 0x7f020008;
    	public static int PUSH_MESSAGE_TYPE_PATROL_COMPLETED = 0x7f020009;
    	public static int PUSH_MESSAGE_TYPE_RAID = 0x7f02000a;
    	public static int PUSH_MESSAGE_TYPE_CHALLENGE_AWARD = 0x7f02000b;
    }
}
