/*
 * Holds only string constants: action names that all share the com.zalnolio.cloudcc prefix, and
 * shorter extra key names. The class is final and has no other members, so its values are read as
 * CCHelperCommon.NAME.
 */
package com.zalnolio.cloudcc.utils;

public final class CCHelperCommon {

	/**
	 * EXTRA_NAME_SERVER_IP and EXTRA_SERVER_IP hold the same string "server_ip", and
	 * EXTRA_NAME_PROVIDER_IP and EXTRA_PROVIDER_IP both hold "provider_ip". A value stored under
	 * one name is therefore found under the other.
	 */
	public static final String EXTRA_NAME_SERVER_IP = "server_ip";
	public static final String EXTRA_NAME_BROKER_IP = "broker_ip";
	public static final String EXTRA_NAME_BROKER_PORT = "broker_port";
	public static final String EXTRA_NAME_PROVIDER_IP = "provider_ip";
	public static final String EXTRA_NAME_USER_ID = "user_id";

	/**
	 * These are compared by their text, so renaming a field is harmless, but editing a string
	 * changes which action it is.
	 */
	public static final String ACTION_LOGIN_RESPOND = "com.zalnolio.cloudcc.action_login_respond";
	public static final String ACTION_VIDEO_CONNECT_RESULT = "com.zalnolio.cloudcc.action_video_connect_result";
	public static final String ACTION_PROVIDER_UDP_DETECT = "com.zalnolio.cloudcc.action_provider_udp_detect";

	/**
	 * The four server UDP outcomes are each a separate action, not one action with a status extra.
	 */
	public static final String ACTION_SERVER_UDP_SUCCESS = "com.zalnolio.cloudcc.action_server_udp_success";
	public static final String ACTION_SERVER_UDP_RESPOND_TIMEOUT = "com.zalnolio.cloudcc.action_server_udp_respond_timeout";
	public static final String ACTION_SERVER_UDP_DISCONNECT = "com.zalnolio.cloudcc.action_server_udp_disconnect";
	public static final String ACTION_SERVER_UDP_CONNECT_FAILED = "com.zalnolio.cloudcc.action_server_udp_connect_failed";

	public static final String ACTION_PROVIDER_NAT_ADDRESS = "com.zalnolio.cloudcc.action_provider_nat_address";

	public static final String ACTION_START_CONNECT = "com.zalnolio.cloudcc.action_start_connect";
	public static final String ACTION_START_CONNECT_SERVER = "com.zalnolio.cloudcc.action_start_connect_server";
	public static final String ACTION_START_VIDEO = "com.zalnolio.cloudcc.action_start_video";
	public static final String ACTION_STOP_CONNECT = "com.zalnolio.cloudcc.action_stop_connect";
	public static final String ACTION_SWITCH_PROVIDER = "com.zalnolio.cloudcc.action_switch_provider";
	public static final String ACTION_PROVIDER_LEAVE = "com.zalnolio.cloudcc.action_provider_leave";
	public static final String ACTION_TCP_P2P_SUCCESS = "com.zalnolio.cloudcc.action_tcp_p2p_success";
	public static final String ACTION_TCP_P2P_FAILED = "com.zalnolio.cloudcc.action_tcp_p2p_failed";
	public static final String ACTION_AUDIO_TCP_P2P = "com.zalnolio.cloudcc.action_audio_tcp_p2p";
	public static final String ACTION_TCP_P2P_DISCONNECTED = "com.zalnolio.cloudcc.action_tcp_p2p_disconnected";
	public static final String ACTION_BROKER_FAILED = "com.zalnolio.cloudcc.action_broker_failed";
	public static final String ACTION_SERVER_FAILED = "com.zalnolio.cloudcc.action_server_failed";
	public static final String ACTION_VIDEO_DISCONNECT = "com.zalnolio.cloudcc.action_video_disconnect";
	public static final String ACTION_AUDIO_UDP_DETECT = "com.zalnolio.cloudcc.action_audio_udp_detect";
	/**
	 * ACTION_AUDIO_PLAY and ACTION_PLAY_AUDIO differ only in word order and are distinct strings,
	 * so one cannot stand in for the other.
	 */
	public static final String ACTION_AUDIO_PLAY = "com.zalnolio.cloudcc.action_audio_play";
	public static final String ACTION_PLAY_AUDIO = "com.zalnolio.cloudcc.action_play_audio";

	public static final String ACTION_AUDIO_MODE_DETECT = "com.zalnolio.cloudcc.action_audio_mode_detect";

	public static final String ACTION_SERVER_IP = "com.zalnolio.cloudcc.action_server_ip";

	public static final String ACTION_COMMAND_REQUEST = "com.zalnolio.cloudcc.action_command_request";

	/**
	 * Success and failure of the audio UDP detect arrive as two actions separate from
	 * ACTION_AUDIO_UDP_DETECT.
	 */
	public static final String ACTION_AUDIO_UDP_DETECT_SUCCESS = "com.zalnolio.cloudcc.action_audio_udp_detect_success";
	public static final String ACTION_AUDIO_UDP_DETECT_FAILED = "com.zalnolio.cloudcc.action_audio_udp_detect_failed";

	public static final String ACTION_STOP_SERVICE = "com.zalnolio.cloudcc.action_stop_service";

	/**
	 * Extra keys are plain names without the package prefix; only the action strings carry it.
	 */
	public static final String EXTRA_LOGIN_RESPOND = "login_respond";
	public static final String EXTRA_PROVIDER_UDP_DETECT_RESULT = "provider_udp_detect_result";

	public static final String EXTRA_BROKER_FAILED_NAME = "broker_failed";
	public static final String EXTRA_SERVER_FAILED_NAME = "server_failed";

	public static final String EXTRA_VIDEO_CONNECT_RESULT = "video_connect_result";
	public static final String EXTRA_PROVIDER_IP = "provider_ip";
	public static final String EXTRA_PROVIDER_PORT = "provider_port";

	public static final String EXTRA_SERVER_IP = "server_ip";
	public static final String EXTRA_VIDEO_MAX_SIZE = "video_max_size";
	public static final String EXTRA_VIDEO_SCALE = "video_scale";
	/**
	 * EXTRA_AUDIO_PLAY is just "audio_play", unlike ACTION_AUDIO_PLAY, which has the full prefix.
	 */
	public static final String EXTRA_AUDIO_PLAY = "audio_play";
}
