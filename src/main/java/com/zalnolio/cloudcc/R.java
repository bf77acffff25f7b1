package com.zalnolio.cloudcc;

public final class R {
	public static final class array {
		public static int cc_shell_cmd_list = 0x7f060000;
	}

	public static final class attr {
	}

	public static final class drawable {
		public static int cc_button_blue_pause = 0x7f020000;

		public static int cc_button_blue_play = 0x7f020001;

		public static int cc_button_blue_stop = 0x7f020002;

		public static int cc_button_grey_pause = 0x7f020003;

		public static int cc_button_grey_play = 0x7f020004;

		public static int cc_button_grey_stop = 0x7f020005;

		public static int cc_disconnect_button_bg = 0x7f020006;

		public static int cc_ic_launcher = 0x7f020007;

		public static int cc_smile = 0x7f020008;

		public static int cc_video_toggle_button_pause_bg = 0x7f020009;

		public static int cc_video_toggle_button_play_bg = 0x7f02000a;

		public static int cc_voip_off = 0x7f02000b;

		public static int cc_voip_on = 0x7f02000c;
	}

	public static final class id {
		public static int cc_desktopSharingTip = 0x7f070000;

		public static int cc_floatBtn = 0x7f070001;

		public static int cc_floatBtn1 = 0x7f070002;

		public static int cc_imageView = 0x7f070003;

		public static int cc_providerTv = 0x7f070004;

		public static int cc_ratingBar = 0x7f070005;

		public static int cc_score_label = 0x7f070006;

		public static int cc_voiceBtn = 0x7f070007;

		public static int cc_voiceTip = 0x7f070008;
	}

	public static final class layout {
		public static int cc_connect_success_tip_view = 0x7f030000;

		public static int cc_desktop_sharing_tip_view = 0x7f030001;

		public static int cc_float_view = 0x7f030002;

		public static int cc_ratingbar_dialog = 0x7f030003;
	}

	public static final class plurals {
		public static int cc_rating_scores = 0x7f050000;
	}

	public static final class string {

		public static int cc_app_name = 0x7f040000;

		public static int cc_connect_finish = 0x7f04000f;

		public static int cc_connect_server_query = 0x7f040006;

		public static int cc_connect_success = 0x7f04000b;

		public static int cc_connect_success_voice_tip = 0x7f04000a;

		public static int cc_connecting_provider = 0x7f040007;

		public static int cc_connection_disconnected = 0x7f04000c;

		public static int cc_default_score = 0x7f04000e;

		public static int cc_desktop_shared = 0x7f040010;

		public static int cc_desktop_shared_tip = 0x7f040011;

		public static int cc_error_login_not_pay = 0x7f040002;

		public static int cc_error_login_pwd_user = 0x7f040001;

		public static int cc_float_view_text = 0x7f040008;

		public static int cc_login_success_tip = 0x7f040009;

		public static int cc_not_wait = 0x7f040005;

		public static int cc_provider_busy = 0x7f040003;

		public static int cc_satisfaction_for_service = 0x7f04000d;

		public static int cc_stop_service = 0x7f040015;

		public static int cc_switch_provider_dialog_msg = 0x7f040016;

		public static int cc_video_connect_exception = 0x7f040013;

		public static int cc_video_connect_failed = 0x7f040012;

		public static int cc_video_login_failed = 0x7f040014;

		public static int cc_wait = 0x7f040004;
	}
}
