/*
 * Checks which voice path the SDK picks after login and the audio carried on it. ShadowAudioRecord
 * feeds a fixed tone buffer as the microphone, and ShadowAudioTrack reports every played buffer
 * into played. connect logs in and checks the transfer mode. voiceBothWays then compares the
 * frames that leave the client and the PCM it plays against what NativeAudioProxy yields for the
 * same input. The three mode tests differ only in which remote paths are unreachable and where
 * outgoing audio is collected and incoming audio injected.
 */
package com.zalnolio.cloudcc;

import static com.zalnolio.cloudcc.SdkConnectTest.floatingView;
import static com.zalnolio.cloudcc.SdkConnectTest.loggedIn;
import static host.SdkExample.callbacks;
import static host.SdkExample.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Process;
import android.view.View;

import com.zalnolio.cloudcc.audio.AudioManager;
import com.zalnolio.cloudcc.audio.NativeAudioProxy;
import com.zalnolio.cloudcc.thread.AudioPlayThread;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.SdkExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.RemoteStandIn;
import standin.UdpChannel;

/** The voice path chosen after login, voice both ways on it, speak/listen and mute. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	/**
	 * The 2560 bytes hold 1280 little-endian 16-bit samples of a 300 Hz tone at amplitude 6000,
	 * computed for 8000 samples a second, so one cycle spans about 26.7 samples.
	 */
	private static final byte[] PCM = new byte[2560];
	/**
	 * The list is copy-on-write so the listener can append while a test reads or indexes it.
	 */
	private final List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> played.add(data);
	private Application app;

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
		app = SdkExample.init();
	}

	@After
	public void tearDown() throws Exception {
		SdkExample.end();
		ShadowAudioTrack.removeAudioDataListener(track);
		ShadowAudioRecord.clearSource();
		UdpChannel.stop();
		RemoteStandIn.stop();
	}

	@Test
	public void providerReachableCarriesVoiceOverProviderTcp() throws Exception {
		// In mode 0, audio leaves as type-128 frames to the provider and comes back as type-128
		// length-prefixed blocks from it.
		connect(0);
		voiceBothWays(() -> providerAudio(RemoteStandIn.providerFrames()),
				block -> RemoteStandIn.sendFromProvider(128, RemoteStandIn.lengthPrefixed(block)));
	}

	@Test
	public void providerUnreachableCarriesVoiceOverServerUdp() throws Exception {
		// In mode 1 the provider is unreachable, so at least one UDP hello must have been sent and
		// audio goes both ways through UdpChannel.
		RemoteStandIn.setProviderReachable(false);
		connect(1);
		assertTrue(UdpChannel.hellos.size() > 0);
		voiceBothWays(() -> UdpChannel.providerAudio, UdpChannel::sendVoice);
	}

	@Test
	public void udpFailingFallsBackToServerTcp() throws Exception {
		RemoteStandIn.setProviderReachable(false);
		// In mode 2, with UDP also failing, both directions use type-128 traffic with the server.
		UdpChannel.providerReachable = false;
		connect(2);
		voiceBothWays(() -> serverAudio(),
				block -> RemoteStandIn.sendToClient(128, RemoteStandIn.lengthPrefixed(block)));
	}

	@Test
	public void floatingVoiceButtonMutesSending() throws Exception {
		connect(0);
		View voice = floatingView(app).findViewById(R.id.cc_voiceBtn);
		// The 300 ms settle lets frames already in flight be counted before the 600 ms window that
		// must add none.
		voice.performClick();
		waitFor(() -> false, 300);
		int sent = RemoteStandIn.providerFrames().size();
		waitFor(() -> false, 600);
		assertEquals(sent, RemoteStandIn.providerFrames().size());
		// Across the switch only type-128 bodies are counted, so other frames sent while
		// reconnecting do not disturb the check.
		int audio = providerAudio(RemoteStandIn.providerFrames()).size();
		RemoteStandIn.sendToClient(44, new byte[0]); // after a provider switch the voice starts again muted
		assertTrue(loggedIn(2));
		waitFor(() -> false, 600);
		assertEquals(audio, providerAudio(RemoteStandIn.providerFrames()).size());
		voice.performClick();
		// A second click unmutes, and frames must flow again.
		assertTrue(waitFor(() -> RemoteStandIn.providerFrames().size() > sent, 5000));
	}

	private void connect(int transferMode) throws Exception {
		// Requires exactly one onLoginRespond, the given transfer mode and a floating view before
		// the thread priorities are checked.
		CCHelperManager.getInstance().startConnect("127.0.0.1", 9610, "user-1");
		assertTrue(loggedIn(1));
		assertEquals(1, callbacks.stream().filter(c -> c.startsWith("onLoginRespond")).count());
		assertEquals(transferMode, AudioManager.getInstance().getAudioTransferMode());
		assertNotNull(floatingView(app));
		// the send thread raised its own priority, not its creator's
		assertEquals(0, Process.getThreadPriority(Process.myTid()));
		// The send thread is found by the name AudioSendThread, and get() fails the test if no
		// such thread exists.
		Thread send = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> "AudioSendThread".equals(t.getName())).findFirst().get();
		assertEquals(Process.THREAD_PRIORITY_URGENT_AUDIO, Process.getThreadPriority((int) send.getId()));
	}

	@Test
	public void threadHaltedWhilePausedEnds() throws Exception {
		// The thread is paused before it starts, so halt must end it even though it never leaves
		// the paused state; join waits up to 2 s.
		AudioPlayThread thread = new AudioPlayThread();
		thread.pauseWork();
		thread.start();
		Thread.sleep(200);
		thread.halt();
		thread.join(2000);
		assertFalse(thread.isAlive());
	}

	/**
	 * Unlike Consumer, send may throw the checked exceptions of the RemoteStandIn and UdpChannel
	 * calls.
	 */
	interface Speaker {
		void send(byte[] block) throws Exception;
	}

	/** Sending: the microphone's frames arrive encoded; listen (69): the provider's block is decoded and played;
	 * speak (70): sending again. */
	private void voiceBothWays(java.util.function.Supplier<List<byte[]>> arrived, Speaker provider) throws Exception {
		// This is the reference encoding: one 2560-byte PCM frame encodes into 256 bytes, which
		// must equal the first frame to arrive.
		byte[] encoded = new byte[256];
		new NativeAudioProxy().Audio_encode_NB(PCM, PCM.length, encoded, 256);
		assertTrue(waitFor(() -> arrived.get().size() > 0, 5000));
		assertArrayEquals(encoded, arrived.get().get(0));

		RemoteStandIn.sendToClient(69, new byte[0]);
		waitFor(() -> false, 300);
		// Bytes 32 to 63, 32 in all, decode into 320 bytes of PCM, the same 10:1 ratio as the full
		// frame, and the first buffer played must match that PCM.
		byte[] block = Arrays.copyOfRange(encoded, 32, 64);
		byte[] pcm = new byte[320];
		new NativeAudioProxy().Audio_decode_NB(block, 32, pcm, 320);
		int sent = arrived.get().size();
		provider.send(block);
		assertTrue(waitFor(() -> played.size() > 0, 5000));
		assertArrayEquals(pcm, played.get(0));
		// Sending stops while listening, so no new frame may have arrived by the time the
		// provider's block is played.
		assertEquals(sent, arrived.get().size());

		RemoteStandIn.sendToClient(70, new byte[0]);
		assertTrue(waitFor(() -> arrived.get().size() > sent, 5000));
	}

	private static List<byte[]> providerAudio(List<RemoteStandIn.Frame> frames) {
		// A fresh list is built on each call, so a Supplier that calls this sees frames received
		// since the last call.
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
			// ByteBuffer reads big-endian by default, so the first two body bytes must be 0x00
			// 0x80. The audio starts at offset 6, after those two bytes and a 4-byte length.
			if (f.type == 0x30 && ByteBuffer.wrap(f.body).getShort() == 0x80) {
				audio.add(Arrays.copyOfRange(f.body, 6, f.body.length));
			}
		}
		return audio;
	}
}
