package com.zalnolio.cloudcc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zalnolio.cloudcc.audio.AudioManager;
import com.zalnolio.cloudcc.audio.NativeAudioProxy;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import standin.RemoteStandIn;
import standin.UdpChannel;

/** Jobs S4/S5: the voice path chosen after login, voice both ways on it, speak/listen and mute. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	private static final byte[] PCM = new byte[2560];
	private final List<Integer> logins = new CopyOnWriteArrayList<Integer>();
	private final List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> played.add(data);
	private Application app;
	private ServiceController<CCHelperService> service;

	static {
		for (int i = 0; i < PCM.length / 2; i++) {
			ByteBuffer.wrap(PCM).order(java.nio.ByteOrder.LITTLE_ENDIAN)
					.putShort(2 * i, (short) (6000 * Math.sin(i * 2 * Math.PI * 300 / 8000)));
		}
	}

	@Before
	public void setUp() throws Exception {
		RemoteStandIn.start(9610);
		UdpChannel.start();
		// the microphone gives the same 2560 bytes each read, at about real-time pace
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					return 0;
				}
				System.arraycopy(PCM, 0, b, offset, size);
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener(track);
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(CCHelperService.class).create();
		CCHelper.getInstance().init(app);
		CCHelperManager.getInstance().setConnectionListener(new ConnectionListener() {
			public void onBrokerFailed(int status) {
			}

			public void onServerFailed(int status) {
			}

			public void onLoginRespond(int status) {
				logins.add(status);
			}
		});
	}

	@After
	public void tearDown() {
		service.destroy();
		CCHelper.getInstance().release();
		ShadowAudioTrack.removeAudioDataListener(track);
		ShadowAudioRecord.clearSource();
		UdpChannel.stop();
		RemoteStandIn.stop();
	}

	@Test
	public void providerReachableCarriesVoiceOverProviderTcp() throws Exception {
		connect(0);
		voiceBothWays(() -> providerAudio(RemoteStandIn.providerFrames()),
				block -> RemoteStandIn.sendFromProvider(128, RemoteStandIn.lengthPrefixed(block)));
	}

	@Test
	public void providerUnreachableCarriesVoiceOverServerUdp() throws Exception {
		RemoteStandIn.setProviderReachable(false);
		connect(1);
		assertTrue(UdpChannel.hellos.size() > 0);
		voiceBothWays(() -> UdpChannel.providerAudio, UdpChannel::sendVoice);
	}

	@Test
	public void udpFailingFallsBackToServerTcp() throws Exception {
		RemoteStandIn.setProviderReachable(false);
		UdpChannel.providerReachable = false;
		connect(2);
		voiceBothWays(() -> serverAudio(),
				block -> RemoteStandIn.sendToClient(128, RemoteStandIn.lengthPrefixed(block)));
	}

	@Test
	public void floatingVoiceButtonMutesSending() throws Exception {
		connect(0);
		View voice = floatingView().findViewById(R.id.cc_voiceBtn);
		voice.performClick();
		pump(300);
		int sent = RemoteStandIn.providerFrames().size();
		pump(600);
		assertEquals(sent, RemoteStandIn.providerFrames().size());
		voice.performClick();
		awaitTrue(() -> RemoteStandIn.providerFrames().size() > sent);
	}

	private void connect(int transferMode) throws Exception {
		CCHelperManager.getInstance().startConnect("127.0.0.1", 9610, "user-1");
		awaitTrue(() -> logins.contains(ConnectionListener.LOGIN_SUCCESS));
		assertEquals(Arrays.asList(3), logins);
		assertEquals(transferMode, AudioManager.getInstance().getAudioTransferMode());
		assertTrue(floatingView() != null);
	}

	interface Speaker {
		void send(byte[] block) throws Exception;
	}

	/** Sending: the microphone's frames arrive encoded; listen (69): the provider's block is decoded and played;
	 * speak (70): sending again. */
	private void voiceBothWays(java.util.function.Supplier<List<byte[]>> arrived, Speaker provider) throws Exception {
		byte[] encoded = new byte[256];
		assertEquals(256, new NativeAudioProxy().Audio_encode_NB(PCM, PCM.length, encoded, 256));
		awaitTrue(() -> arrived.get().size() > 0);
		assertArrayEquals(encoded, arrived.get().get(0));

		RemoteStandIn.sendToClient(69, new byte[0]);
		pump(300);
		byte[] block = Arrays.copyOfRange(encoded, 32, 64);
		byte[] pcm = new byte[320];
		new NativeAudioProxy().Audio_decode_NB(block, 32, pcm, 320);
		int sent = arrived.get().size();
		provider.send(block);
		awaitTrue(() -> played.size() > 0);
		assertArrayEquals(pcm, played.get(0));
		assertEquals(sent, arrived.get().size());

		RemoteStandIn.sendToClient(70, new byte[0]);
		awaitTrue(() -> arrived.get().size() > sent);
	}

	private static List<byte[]> providerAudio(List<RemoteStandIn.Frame> frames) {
		List<byte[]> audio = new CopyOnWriteArrayList<byte[]>();
		for (RemoteStandIn.Frame f : frames) {
			if (f.type == 128) {
				audio.add(f.body);
			}
		}
		return audio;
	}

	/** Voice over the server: type 0x30 frames whose body is 0x0080, a length and the audio. */
	private static List<byte[]> serverAudio() {
		List<byte[]> audio = new CopyOnWriteArrayList<byte[]>();
		for (RemoteStandIn.Frame f : RemoteStandIn.serverFrames()) {
			if (f.type == 0x30 && ByteBuffer.wrap(f.body).getShort() == 0x80) {
				audio.add(Arrays.copyOfRange(f.body, 6, f.body.length));
			}
		}
		return audio;
	}

	private View floatingView() {
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE)))
				.getViews();
		return views.isEmpty() ? null : views.get(0);
	}

	/** Runs the main looper and hands the intents the SDK starts its service with to the service. */
	private void pump(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
				service.withIntent(i).startCommand(0, 0);
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	private void awaitTrue(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			pump(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
