/*
 * Round-trip tests for the tape audio paths. Blocks are put on a bench's cassette, written as WAV
 * or FLAC or played, then read back through a loader or a capture and compared block by block. The
 * static helpers build BASIC programs and number arrays, add blocks, and compare blocks by name,
 * address and encoded bytes; FileJobsTest and MigrationTest import them too. Each test builds its
 * own Bench, and audio files go into the JUnit temporary directory, while capture.raw and
 * playback.raw are written in the working directory.
 */
package controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import controller.loaders.AudioFileLoader;
import controller.loaders.CaptureLoader;
import controller.savers.AudioFileSaver;
import controller.savers.PlaybackSaver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComboBox;

import model.PArray;
import model.PBasicProgram;
import model.PData;
import model.PString;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AudioJobsTest {

	@TempDir
	Path dir;

	static PBasicProgram basic(String name, String text) {
		PBasicProgram p = new PBasicProgram();
		p.setName(name);
		p.setProgramString(text);
		return p;
	}

	/**
	 * Each value goes in through PArray.fromFloat, in the order given, so the array is numeric and
	 * flat.
	 */
	static PArray numbers(String name, double... values) {
		PArray a = new PArray();
		a.setName(name);
		a.setNumber(true);
		for (double v : values) a.getArray().add(PArray.fromFloat(v));
		return a;
	}

	static void add(Bench b, PData... blocks) {
		// The second argument of addBlock is true for every block, and the flush then waits until
		// the event thread has handled what the adds queued, so tabs and editors can be checked
		// right away.
		for (PData d : blocks) b.cassette.addBlock(d, true);
		Bench.flush();
	}

	/** Checks that the blocks came back in order with their names, addresses and encoded data. */
	static void assertSameBlocks(List<PData> expected, List<PData> actual) {
		// The size is checked first, so a missing block fails here and not as an index error in
		// the loop.
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++) {
			assertEquals(expected.get(i).getName(), actual.get(i).getName());
			assertEquals(expected.get(i).getAddress(), actual.get(i).getAddress());
			assertArrayEquals(expected.get(i).encode(), actual.get(i).encode());
		}
	}

	static Bench importAudio(File f, int demodulator) {
		Bench b = new Bench();
		// The demodulator is picked by index in the first combo box of the options panel; index 1
		// is the one whose name waveParserDecodesTheWholeBlock checks.
		Bench.onEdt(() -> Bench.find(b.panel.getOptions(), JComboBox.class).get(0).setSelectedIndex(demodulator));
		b.run(new AudioFileLoader(true, false), f);
		return b;
	}

	@Test
	void exportedAudioFileImportsBlockForBlock() {
		Bench out = new Bench();
		PString s = new PString();
		s.setName("TEXT");
		s.setString("HELLO, TAPE");
		// Three kinds of block, a program, a string and a numeric array, so each has its own
		// encoding tested.
		add(out, basic("PROG", "10 PRINT \"HELLO\"\n20 GOTO 10\n"), s, numbers("NUM", 1.5, -2.25, 3));
		File wav = dir.resolve("all.wav").toFile();
		out.run(new AudioFileSaver(false), wav);

		assertSameBlocks(out.cassette, importAudio(wav, 0).cassette);
	}

	@Test
	void selectedTabExportAndFlacFile() throws Exception {
		Bench out = new Bench();
		add(out, basic("ONE", "10 END\n"), basic("TWO", "10 PRINT 2\n"));
		// With tab 0 selected, the saver built with true writes only that block, which is why the
		// import is compared with the sublist of one.
		Bench.onEdt(() -> out.tabs().setSelectedIndex(0));
		File wav = dir.resolve("one.wav").toFile();
		out.run(new AudioFileSaver(true), wav);
		assertSameBlocks(out.cassette.subList(0, 1), importAudio(wav, 0).cassette);

		File flac = dir.resolve("all.flac").toFile();
		out.run(new AudioFileSaver(false), flac);
		// A FLAC stream starts with the four ASCII bytes fLaC, so this shows the extension chose
		// the format.
		assertEquals("fLaC", new String(Files.readAllBytes(flac.toPath()), 0, 4, "ASCII"));
		assertSameBlocks(out.cassette, importAudio(flac, 0).cassette);
	}

	@Test
	void waveParserDecodesTheWholeBlock() {
		Bench out = new Bench();
		add(out, basic("PROG", "10 PRINT \"HELLO\"\n20 GOTO 10\n"), numbers("NUM", 1, 2, 3, 4, 5, 6, 7));
		File wav = dir.resolve("prog.wav").toFile();
		out.run(new AudioFileSaver(false), wav);

		Bench in = importAudio(wav, 1);
		assertEquals("WaveParser (based on Jordan's work)", in.panel.getOptions().getDemodulator().getName());
		// The program comes back with line numbers padded to five digits and with no trailing
		// newline.
		assertEquals("00010 PRINT \"HELLO\"\n00020 GOTO 10", ((PBasicProgram) in.cassette.get(0)).getProgramString());
		assertSameBlocks(out.cassette, in.cassette);
	}

	@Test
	void playbackCapturedAgainDecodesToTheSameBlock() throws Exception {
		Bench b = new Bench();
		add(b, basic("PLAY", "10 PRINT \"PLAYED\"\n"));
		// the stand-in offers its capture device only if capture.raw exists when sound is first used
		Files.write(Path.of("capture.raw"), new byte[0]);
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		// The bytes the encoder writes for the selected tab serve as the expected content of
		// playback.raw.
		new WaveEncoder(b.cassette, false).encodeSelectedTab(encoded);
		// played twice by the same action, as Execute does; each playback is drained and closed
		PlaybackSaver playback = new PlaybackSaver(true);
		for (int i = 0; i < 2; i++) {
			b.run(playback);
			assertArrayEquals(encoded.toByteArray(), Files.readAllBytes(Path.of("playback.raw")));
		}

		// the stand-in played little-endian samples into playback.raw; capture reads big-endian
		byte[] played = Files.readAllBytes(Path.of("playback.raw"));
		// Swaps each pair of bytes, so 0x34 0x12 becomes 0x12 0x34; with an odd length, the last
		// byte stays as it is.
		for (int i = 0; i + 1 < played.length; i += 2) {
			byte t = played[i];
			played[i] = played[i + 1];
			played[i + 1] = t;
		}
		Files.write(Path.of("capture.raw"), played);

		CaptureLoader capture = new CaptureLoader(false);
		capture.setController(b.cassette, () -> {});
		// The capture runs on its own thread, and the test polls every 100 ms until a second block
		// appears or 60 seconds pass.
		Thread t = new Thread(capture::start);
		t.start();
		long end = System.currentTimeMillis() + 60000;
		while (b.cassette.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(100);
		capture.stop();
		t.join(10000);
		// The first block is the one played, the second is the one captured back.
		assertSameBlocks(b.cassette.subList(0, 1), b.cassette.subList(1, 2));
	}
}
