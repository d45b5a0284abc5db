/*
 * Runs MediaToolsModule's trimVideo and toWav through the test host and checks the files they
 * write. Trim tests put movies into FakeExtractor's shared map under a path, and the shadowed
 * MediaExtractor reads the movie given that path. WAV tests write a PCM file to the cache
 * directory and register a pass-through raw audio decoder first. Each promise is settled and then
 * read for its value or its error code.
 */
package expo.modules.mediatools

import android.media.MediaFormat
import android.net.Uri
import expo.modules.app
import expo.modules.host
import expo.modules.kotlin.PromiseResult
import expo.modules.settled
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaCodec

/** Trimming a video and converting a recording to WAV. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FakeExtractor::class])
class MediaToolsModuleTest {
  private val module = host(MediaToolsModule())

  /**
   * The cast means every function called through here must answer with a promise; a plain
   * function's result would fail it.
   */
  private fun js(function: String, vararg args: Any?) = (module.call(function, *args) as PromiseResult).settled()

  /** Five seconds of video at 10 frames/s with a key frame each second, and audio at 20 packets/s. */
  private fun movie(path: String) {
    val video = MediaFormat.createVideoFormat("video/avc", 320, 240)
    val audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1)
    // Frame n lies at n × 100 ms and every tenth is a key frame, so key frames sit at 0, 1, 2, 3
    // and 4 s.
    val frames = (0 until 50).map { FakeExtractor.Sample(0, it * 100_000L, it % 10 == 0, ByteArray(100)) }
    val packets = (0 until 100).map { FakeExtractor.Sample(1, it * 50_000L, true, ByteArray(10)) }
    FakeExtractor.movies[path] = FakeExtractor.Movie(listOf(video, audio), frames + packets)
  }

  @Test
  fun trimVideoKeepsFromTheKeyFrameBeforeTheStartThroughTheEnd() {
    movie("/sdcard/call.mp4")
    // FakeExtractor's seek to 1.5 s falls back to the video key frame at 1.0 s, so frames 10 to 30
    // and packets 20 to 60 fall within 1.0 to 3.0 s.
    val cut = js("trimVideo", "/sdcard/call.mp4", 1.5, 3.0).value as Map<*, *>
    // From the key frame at 1 s through 3 s: 21 frames and 41 packets, shifted to start at 0.
    assertEquals(2000.0, cut["durationMs"])
    // The expected size counts only the kept samples' bytes: 21 × 100 + 41 × 10 = 2510.
    assertEquals(21 * 100L + 41 * 10L, File(Uri.parse(cut["uri"] as String).path!!).length())
  }

  @Test
  fun trimVideoRejectsWhatKeepsNothing() {
    movie("/sdcard/call.mp4")
    FakeExtractor.movies["/sdcard/empty.mp4"] = FakeExtractor.Movie(emptyList(), emptyList())
    // An equal start and end, a file with no tracks, and a video track with no samples all give
    // ERR_TRIM.
    assertEquals("ERR_TRIM", js("trimVideo", "/sdcard/call.mp4", 3.0, 3.0).code)
    assertEquals("ERR_TRIM", js("trimVideo", "/sdcard/empty.mp4", 0.0, 1.0).code)
    FakeExtractor.movies["/sdcard/silent.mp4"] = FakeExtractor.Movie(listOf(MediaFormat.createVideoFormat("video/avc", 320, 240)), emptyList())
    assertEquals("ERR_TRIM", js("trimVideo", "/sdcard/silent.mp4", 0.0, 1.0).code)
  }

  /** A 16-bit PCM WAV file of [frames] frames, each channel holding its own constant value. */
  private fun wav(rate: Int, channels: List<Short>, frames: Int): String {
    val data = ByteBuffer.allocate(frames * channels.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    repeat(frames) { channels.forEach { data.putShort(it) } }
    // The standard 44-byte header: the RIFF size is 36 plus the data, then a 16-byte fmt chunk of
    // format 1 (PCM), a byte rate of rate × channels × 2, a block align of channels × 2, and 16
    // bits per sample.
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
      .put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVEfmt ".toByteArray())
      .putInt(16).putShort(1).putShort(channels.size.toShort()).putInt(rate).putInt(rate * channels.size * 2)
      .putShort((channels.size * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(data.capacity())
    return File(app.cacheDir, "recording.wav").apply { writeBytes(header.array() + data.array()) }.path
  }

  /** The device's raw audio decoder passes PCM through. */
  private fun rawDecoder() =
    ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { input, output -> output.put(input) })

  @Test
  fun toWavWritesSixteenKilohertzMono() {
    rawDecoder()
    // 22050 stereo frames at 44.1 kHz make half a second. At 16 kHz mono that is 8000 frames, or
    // 16000 data bytes. The test expects each frame of 1000 and −3000 to come out as −1000, and
    // checks frame 4000, just past the 44-byte header.
    val uri = js("toWav", wav(44100, listOf(1000, -3000), 22050)).value as String
    val out = ByteBuffer.wrap(File(Uri.parse(uri).path!!).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
    assertEquals("RIFF", String(out.array(), 0, 4))
    assertEquals(16000, out.getInt(24))
    assertEquals(1.toShort(), out.getShort(22))
    assertEquals(16.toShort(), out.getShort(34))
    assertEquals(8000 * 2, out.getInt(40))
    assertEquals(-1000, out.getShort(44 + 2 * 4000).toInt())
  }

  @Test
  fun toWavRejectsAFileWithoutSound() {
    rawDecoder()
    // Zero frames leave a header with no samples, and the text file is not audio at all.
    assertEquals("ERR_WAV", js("toWav", wav(48000, listOf(0, 0), 0)).code)
    assertEquals("ERR_WAV", js("toWav", File(app.cacheDir, "note.txt").apply { writeText("no sound") }.path).code)
  }
}
