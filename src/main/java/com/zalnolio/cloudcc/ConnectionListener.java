package com.zalnolio.cloudcc;

/**
 * Codes are grouped per callback and overlap. 0 and 4 each carry two meanings, and 1 to 3 repeat
 * across groups, so a value only means something together with the callback that reports it.
 */
public interface ConnectionListener {

	/** -1:Unknown error */
	public static final int UNKNOWN = -1;

	/** Connect failed stuff */
	public static final int CONNECT_FAILED = 0;
	/** User name or password error */
	public static final int USER_PWD_ERROR = 0;
	/** Connection disconnected */
	public static final int DISCONNECTED = 2;
	/** Ip address is invalid */
	public static final int IP_ADDRESS_INVALID = 3;
	/** Ip port is not valid */
	public static final int IP_PORT_INVALID = 4;
	/** Have already started connection */
	public static final int ALREADY_STARTED = 4;

	/** Receive server ip failed */
	public static final int RECEIVE_SERVER_IP_FAILED = 1;
	/** Current operator is busy */
	public static final int PROVIDER_BUSY = 1;
	/** Current operator has not paid payment */
	public static final int NOT_PAY = 2;
	/** Login server success */
	public static final int LOGIN_SUCCESS = 3;
	/** Cannot get broker address */
	public static final int CANNOT_GET_BROKER_ADDRESS = 5;

	public void onBrokerFailed(int status);

	public void onServerFailed(int status);

	public void onLoginRespond(int status);
}
