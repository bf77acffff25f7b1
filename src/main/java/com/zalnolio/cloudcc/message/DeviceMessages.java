package com.zalnolio.cloudcc.message;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.graphics.Point;

import com.zalnolio.cloudcc.CCHelperLogger;
import com.zalnolio.cloudcc.utils.CamerasInfo;
import com.zalnolio.cloudcc.utils.CpuInfo;
import com.zalnolio.cloudcc.utils.DeviceInfo;
import com.zalnolio.cloudcc.utils.InfoUtil;
import com.zalnolio.cloudcc.utils.MemInfo;
import com.zalnolio.cloudcc.utils.NetWorkInfo;
import com.zalnolio.cloudcc.utils.StorageInfo;

/**
 * Builds and holds the client's device-info message as one fixed 338-byte buffer. The constants
 * below are the byte widths of its text fields.
 */
@SuppressLint({ "NewApi" })
public class DeviceMessages {
	// Each width must match the offsets hard-coded in readDeviceInfo. Changing one without
	// shifting the later offsets and the total length misplaces every following field.
	public static final int DEVICE_MSG_CPU_LEN = 48;
	public static final int DEVICE_MSG_MOBILE_NUM_LEN = 16;
	public static final int DEVICE_MSG_OPERATOR_LEN = 16;

	public static final int DEVICE_MSG_DEVICE_ID_LEN = 16;
	public static final int DEVICE_MSG_ANDROID_VERSION_LEN = 16;
	public static final int DEVICE_MSG_MODEL_LEN = 32;
	public static final int DEVICE_MSG_MANUFACTURER_LEN = 32;
	public static final int DEVICE_MSG_SYSTEM_VERSION_LEN = 48;

	private static DeviceMessages instance = null;
	private CCHelperLogger logger = CCHelperLogger.getInstance();
	byte deviceInfo[];

	private DeviceMessages() {

	}

	// Every call takes the class lock, so the first caller creates the only instance.
	public static DeviceMessages getInstance() {
		synchronized (DeviceMessages.class) {
			if (null == instance) {
				instance = new DeviceMessages();
			}
			return instance;
		}
	}

	// Each call replaces the buffer with a new one. A null context returns early and keeps
	// whatever buffer an earlier call left, or null if there was none.
	public void readDeviceInfo(Context context) {
		if (context == null) {
			logger.e("Context is null");
			return;
		}
		// message type (2) + data length (4) + device data (332)
		final int deviceInfoLen = 338;
		deviceInfo = new byte[deviceInfoLen];
		// Header comes first: 2-byte type, then a 4-byte length that counts only the data after
		// the header.
		System.arraycopy(InfoUtil.shortToBytes(MessageType.TYPE_CLIENT_SEND_DEVICE_INFO), 0,
				deviceInfo, 0, 2);

		// 338 - 6 = 332 data bytes.
		final int dataLen = deviceInfoLen - 6;
		System.arraycopy(InfoUtil.intToBytes(dataLen), 0, deviceInfo, 2, 4);

		// manufacturer
		System.arraycopy(
				InfoUtil.stringToBytes(DeviceInfo.getManufacturer(),
						DEVICE_MSG_MANUFACTURER_LEN), 0, deviceInfo, 6,
				DEVICE_MSG_MANUFACTURER_LEN);
		// model
		System.arraycopy(
				InfoUtil.stringToBytes(DeviceInfo.getModel(),
						DEVICE_MSG_MODEL_LEN), 0, deviceInfo, 38,
				DEVICE_MSG_MODEL_LEN);
		// Android version
		System.arraycopy(
				InfoUtil.stringToBytes(DeviceInfo.getAndroidVersion(),
						DEVICE_MSG_ANDROID_VERSION_LEN), 0, deviceInfo, 70,
				DEVICE_MSG_ANDROID_VERSION_LEN);

		// screen width
		Point point = DeviceInfo.getDisplaySize(context);
		// Offsets run without gaps: text fields end at 86 (6+32+32+16). Width, height and the
		// 8-byte screen size then end at 102.
		System.arraycopy(InfoUtil.intToBytes(point.x), 0, deviceInfo, 86, 4);
		// screen height
		System.arraycopy(InfoUtil.intToBytes(point.y), 0, deviceInfo, 90, 4);
		// screen size
		System.arraycopy(
				InfoUtil.doubleToBytes(DeviceInfo.getScreenSize(context)),
				0, deviceInfo, 94, 8);

		// device id
		System.arraycopy(
				InfoUtil.stringToBytes(NetWorkInfo.getDeviceId(context),
						DEVICE_MSG_DEVICE_ID_LEN), 0, deviceInfo, 102,
				DEVICE_MSG_DEVICE_ID_LEN);
		// CPU hardware
		final String cpu = CpuInfo.getCpuHardware();
		// System.arraycopy reads exactly the field width, so stringToBytes must return at least
		// that many bytes.
		System.arraycopy(
				InfoUtil.stringToBytes(cpu, DEVICE_MSG_CPU_LEN), 0,
				deviceInfo, 118, DEVICE_MSG_CPU_LEN);

		// number of cores
		int numCores = CpuInfo.getNumCores();
		// Only the low 16 bits of the core count are kept.
		System.arraycopy(InfoUtil.shortToBytes((short) numCores), 0, deviceInfo, 166, 2);
		// minimum CPU frequency
		int cpuFreq = CpuInfo.getMinCpuFreq();
		System.arraycopy(InfoUtil.intToBytes(cpuFreq), 0, deviceInfo, 168, 4);
		// maximum CPU frequency
		cpuFreq = CpuInfo.getMaxCpuFreq();
		System.arraycopy(InfoUtil.intToBytes(cpuFreq), 0, deviceInfo, 172, 4);
		// total memory
		long memory = MemInfo.getTotalMemoryLong(context);
		System.arraycopy(InfoUtil.longToBytes(memory), 0, deviceInfo, 176, 8);
		// available memory
		memory = MemInfo.getAvailMemoryLong(context);
		System.arraycopy(InfoUtil.longToBytes(memory), 0, deviceInfo, 184, 8);
		// internal storage total size
		memory = StorageInfo.getInternalTotalSizeLong(context);
		System.arraycopy(InfoUtil.longToBytes(memory), 0, deviceInfo, 192, 8);
		// internal storage available size
		memory = StorageInfo.getInternalAvailableSizeLong(context);
		System.arraycopy(InfoUtil.longToBytes(memory), 0, deviceInfo, 200, 8);
		// External storage
		long[] externalStorageValues = StorageInfo
				.getExternalStorageValues(context);
		// Four 8-byte external storage slots, 208 to 239. An array with one pair fills the first
		// two slots and zeroes the last two. A null or empty array zeroes all four.
		if (null != externalStorageValues && externalStorageValues.length > 0) {
			int count = externalStorageValues.length / 2;
			if (count == 1) {
				System.arraycopy(
						InfoUtil.longToBytes(externalStorageValues[0]), 0,
						deviceInfo, 208, 8);
				System.arraycopy(
						InfoUtil.longToBytes(externalStorageValues[1]), 0,
						deviceInfo, 216, 8);
				System.arraycopy(InfoUtil.longToBytes(0), 0, deviceInfo,
						224, 8);
				System.arraycopy(InfoUtil.longToBytes(0), 0, deviceInfo,
						232, 8);
			} else {
				// Any other length reads indices 0 to 3 directly.
				System.arraycopy(
						InfoUtil.longToBytes(externalStorageValues[0]), 0,
						deviceInfo, 208, 8);
				System.arraycopy(
						InfoUtil.longToBytes(externalStorageValues[1]), 0,
						deviceInfo, 216, 8);
				System.arraycopy(
						InfoUtil.longToBytes(externalStorageValues[2]), 0,
						deviceInfo, 224, 8);
				System.arraycopy(
						InfoUtil.longToBytes(externalStorageValues[3]), 0,
						deviceInfo, 232, 8);
			}
		} else {
			System.arraycopy(InfoUtil.longToBytes(0), 0, deviceInfo, 208, 8);
			System.arraycopy(InfoUtil.longToBytes(0), 0, deviceInfo, 216, 8);
			System.arraycopy(InfoUtil.longToBytes(0), 0, deviceInfo, 224, 8);
			System.arraycopy(InfoUtil.longToBytes(0), 0, deviceInfo, 232, 8);
		}
		int videoQuality[];

		DevicePolicyManager devicePolicyManager = ((DevicePolicyManager) context
				.getSystemService(Context.DEVICE_POLICY_SERVICE));
		// A null admin asks whether any active admin has disabled the camera. In that case zeros
		// are sent and the cameras are never queried.
		boolean isDisableCamera = devicePolicyManager.getCameraDisabled(null);
		// front camera maximum resolution
		if (isDisableCamera) {
			videoQuality = new int[] { 0, 0 };
		} else {
			videoQuality = CamerasInfo.getMaxResolutionOfFrontCamera();
		}
		System.arraycopy(InfoUtil.intToBytes(videoQuality[0]), 0, deviceInfo,
				240, 4);
		System.arraycopy(InfoUtil.intToBytes(videoQuality[1]), 0, deviceInfo,
				244, 4);
		// back camera maximum resolution
		if (isDisableCamera) {
			videoQuality = new int[] { 0, 0 };
		} else {
			videoQuality = CamerasInfo.getMaxResolutionOfBackCamera();
		}

		System.arraycopy(InfoUtil.intToBytes(videoQuality[0]), 0, deviceInfo,
				248, 4);
		System.arraycopy(InfoUtil.intToBytes(videoQuality[1]), 0, deviceInfo,
				252, 4);
		logger.d("back-camera " + videoQuality[0] + "" + videoQuality[1]);
		// phone type
		final byte[] netType = new byte[1];
		// Only the low 8 bits of each network value are kept.
		netType[0] = (byte) NetWorkInfo.getMobilePhoneType(context);
		System.arraycopy(netType, 0, deviceInfo, 256, 1);
		// network connection state
		netType[0] = (byte) NetWorkInfo.getNetworkConnectionState(context);
		System.arraycopy(netType, 0, deviceInfo, 257, 1);

		// Operator
		byte[] operator;
		// Any exception while reading the operator leaves 16 zero bytes in its field, so the
		// layout stays intact.
		try {
			operator = InfoUtil.stringToBytes(NetWorkInfo.getOperatorName(context),
					DEVICE_MSG_OPERATOR_LEN);
		} catch (Exception e) {
			operator = new byte[DEVICE_MSG_OPERATOR_LEN];
		}
		System.arraycopy(operator, 0, deviceInfo, 258, DEVICE_MSG_OPERATOR_LEN);
		// phone number
		byte[] phoneNumber;
		// Same fallback as the operator: 16 zero bytes on any exception.
		try {
			phoneNumber = InfoUtil.stringToBytes(NetWorkInfo.getPhoneNumber(context),
					DEVICE_MSG_MOBILE_NUM_LEN);
		} catch (Exception e) {
			phoneNumber = new byte[DEVICE_MSG_MOBILE_NUM_LEN];
		}
		// Phone number fills 274 to 289. The 48-byte system version then ends exactly at 338.
		System.arraycopy(phoneNumber, 0, deviceInfo, 274, DEVICE_MSG_MOBILE_NUM_LEN);
		// system version
		System.arraycopy(InfoUtil.stringToBytes(DeviceInfo.getDeviceVersion(),
				 DEVICE_MSG_SYSTEM_VERSION_LEN),
				0, deviceInfo, 290,
				 DEVICE_MSG_SYSTEM_VERSION_LEN);

		logger.v(new StringBuilder("read dev info done:").append(
				deviceInfo.length).toString());
	}

	// Returns the buffer itself, not a copy. It is null until readDeviceInfo has run with a
	// non-null context.
	public byte[] getDeviceInfoBytes() {
		return deviceInfo;
	}
}
