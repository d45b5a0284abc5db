/*
 * MediaTools offers two operations over media that Android's codec classes can read. trim copies
 * compressed video and audio samples in a time range from a MediaExtractor straight into a
 * MediaMuxer, shifting timestamps so the output starts near zero. wav takes the audio track from
 * AudioReader, decodes it with MediaCodec, averages channels to mono into a Samples buffer,
 * resamples to 16 kHz and writes a 16-bit WAV. Both write to a randomly named file in the cache
 * directory and return its file URI; trim also reports the last written timestamp as durationMs.
 */
package expo.modules.mediatools

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import androidx.media3.common.util.MediaFormatUtil
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

object MediaTools {

  private const val SPEECH_RATE = 16000
  /**
   * Each dequeue call waits up to 10 ms for a codec buffer.
   */
  private const val TIMEOUT_US = 10_000L
  /**
   * Once end of stream is queued, 300 empty output polls in a row (roughly 3 s) end decoding even
   * if no end-of-stream buffer appears.
   */
  private const val MAX_IDLE_POLLS = 300

  /**
   * A random name keeps concurrent calls from overwriting each other's output.
   */
  private fun tempFile(context: Context, ext: String): File =
    File(context.cacheDir, "${UUID.randomUUID()}.$ext")

  private fun extractor(context: Context, uri: String): MediaExtractor {
    val extractor = MediaExtractor()
    val parsed = Uri.parse(uri)
    try {
      // Strings with no scheme, such as "/sdcard/a.mp4", or with a file scheme are opened as
      // paths; other schemes go through the context's resolver.
      if (parsed.scheme == null || parsed.scheme == "file") {
        extractor.setDataSource(parsed.path ?: uri)
      } else {
        extractor.setDataSource(context, parsed, null)
      }
    } catch (error: Exception) {
      // An unreadable or unsupported input releases the extractor before the error goes on.
      extractor.release()
      throw error
    }
    return extractor
  }

  /** Copies the video and audio samples between startUs and endUs into a new MP4 without re-encoding. */
  fun trim(context: Context, uri: String, startUs: Long, endUs: Long): Map<String, Any> {
    require(endUs > startUs) { "Nothing to keep" }

    val extractor = extractor(context, uri)
    val out = tempFile(context, "mp4")
    val muxer = MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    var started = false
    var maxTime = 0L

    try {
      val tracks = HashMap<Int, Int>() // source track -> muxer track
      // Starts at 1 MiB and grows to the largest KEY_MAX_INPUT_SIZE so readSampleData can hold any
      // sample.
      var bufferSize = 1 shl 20

      for (t in 0 until extractor.trackCount) {
        val format = extractor.getTrackFormat(t)
        val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
        // Unselected tracks are never returned by the extractor, so only these reach the muxer.
        if (!mime.startsWith("video/") && !mime.startsWith("audio/")) continue
        extractor.selectTrack(t)
        tracks[t] = muxer.addTrack(format)
        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
          bufferSize = max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
        }
        // Carries the source rotation over; with several video tracks the last one's rotation
        // wins.
        if (mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_ROTATION)) {
          muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION))
        }
      }
      require(tracks.isNotEmpty()) { "No video in this file" }
      muxer.start()
      // Tells the finally block whether the muxer still needs stopping.
      started = true

      // Hop to the keyframe before the cut, then shift time so output starts near 0
      extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
      val buffer = ByteBuffer.allocate(bufferSize)
      val info = MediaCodec.BufferInfo()
      // Time of the first kept sample. With startUs 5 s and the previous keyframe at 4.2 s, 4.2 s
      // becomes 0 and a 6 s sample is written at 1.8 s, so up to one keyframe interval before the
      // cut is kept.
      var zeroUs = -1L
      var written = 0
      val finished = HashSet<Int>()

      // Ends when every selected track has passed endUs or the extractor runs dry.
      while (finished.size < tracks.size) {
        val track = extractor.sampleTrackIndex
        if (track < 0) break
        val size = extractor.readSampleData(buffer, 0)
        if (size < 0) break

        val time = extractor.sampleTime
        val dest = tracks[track]
        when {
          dest == null || time > endUs -> finished.add(track)
          else -> {
            if (zeroUs < 0) zeroUs = time
            // Interleaved samples from another track earlier than zeroUs are dropped, since their
            // shifted time would be negative.
            if (time >= zeroUs) {
              val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
              info.set(0, size, time - zeroUs, flags)
              // The largest shifted time becomes durationMs, e.g. 1_800_000 µs gives 1800.0.
              maxTime = max(maxTime, info.presentationTimeUs)
              muxer.writeSampleData(dest, buffer, info)
              written++
            }
          }
        }
        extractor.advance()
      }

      // If nothing fell in range, the catch below deletes the empty file.
      require(written > 0) { "Nothing to keep" }

      muxer.stop()
      // Cleared so finally does not stop the muxer a second time.
      started = false
      return mapOf("uri" to Uri.fromFile(out).toString(), "durationMs" to maxTime / 1000.0)
    } catch (error: Exception) {
      // Any failure removes the partial output before rethrowing.
      out.delete()
      throw error
    } finally {
      // Wrapped so an error from stopping cannot replace the one already thrown.
      if (started) runCatching { muxer.stop() }
      muxer.release()
      extractor.release()
    }
  }

  /** Speech file: mono, 16-bit, 16 kHz */
  fun wav(context: Context, uri: String): String {
    // Bare paths are turned into file URIs for AudioReader.
    val parsed = Uri.parse(uri).let { if (it.scheme == null) Uri.fromFile(File(uri)) else it }
    val track = AudioReader.read(context, parsed)
    val mime = track.format.sampleMimeType ?: throw IllegalArgumentException("This file has no sound")

    val pcm = Samples()
    var rate = track.format.sampleRate
    // At least 1 so the channel average never divides by zero.
    var channels = max(1, track.format.channelCount)

    val codec = MediaCodec.createDecoderByType(mime)
    try {
      codec.configure(MediaFormatUtil.createMediaFormatFromFormat(track.format), null, null, 0)
      codec.start()
      val info = MediaCodec.BufferInfo()
      var next = 0
      var fed = false
      var finished = false
      var idle = 0

      while (!finished) {
        if (!fed) {
          val slot = codec.dequeueInputBuffer(TIMEOUT_US)
          if (slot >= 0) {
            val sample = track.samples.getOrNull(next++)
            if (sample == null) {
              codec.queueInputBuffer(slot, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
              fed = true
            } else {
              val (time, bytes) = sample
              val buffer = codec.getInputBuffer(slot)!!
              buffer.clear()
              // A sample larger than the input buffer is queued with size 0, so it is skipped.
              val size = if (bytes.size <= buffer.remaining()) bytes.size else 0
              if (size > 0) buffer.put(bytes)
              codec.queueInputBuffer(slot, 0, size, time, 0)
            }
          }
        }

        val slot = codec.dequeueOutputBuffer(info, TIMEOUT_US)
        // Idle polls are counted only after all input is fed; any output buffer resets the count.
        if (slot == MediaCodec.INFO_TRY_AGAIN_LATER && fed) {
          if (++idle > MAX_IDLE_POLLS) break
        }

        when {
          slot == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            // The decoder's reported rate and channel count replace the container values used
            // until now.
            rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            channels = max(1, codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
          }
          slot >= 0 -> {
            val buffer = codec.getOutputBuffer(slot)!!
            buffer.position(info.offset)
            buffer.limit(info.offset + info.size)
            // Output is read as native-order 16-bit PCM; each frame is averaged, so stereo (1000,
            // -200) becomes 400.
            val shorts = buffer.order(ByteOrder.nativeOrder()).asShortBuffer()
            val frames = shorts.remaining() / max(1, channels)
            for (f in 0 until frames) {
              var sum = 0
              for (c in 0 until channels) sum += shorts.get(f * channels + c)
              pcm.add((sum / channels).toShort())
            }
            codec.releaseOutputBuffer(slot, false)
            idle = 0
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) finished = true
          }
        }
      }

      val mono16k = resample(pcm, rate)
      val out = tempFile(context, "wav")
      FileOutputStream(out).use { stream ->
        stream.write(waveHeader(mono16k.size * 2, SPEECH_RATE))
        // WAV sample data is little-endian regardless of device order.
        val body = ByteBuffer.allocate(mono16k.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        body.asShortBuffer().put(mono16k)
        stream.write(body.array())
      }
      return Uri.fromFile(out).toString()
    } finally {
      runCatching { codec.stop() }
      codec.release()
    }
  }

  private fun resample(input: Samples, rate: Int): ShortArray {
    // Nothing to convert when the rate already matches or no audio was decoded.
    if (rate == SPEECH_RATE || input.size == 0) return input.toArray()
    // At 44100 Hz, 44100 samples give 16000 outputs with step 2.75.
    val count = (input.size.toLong() * SPEECH_RATE / rate).toInt()
    val out = ShortArray(count)
    val step = rate.toDouble() / SPEECH_RATE
    for (i in 0 until count) {
      val at = i * step
      // Downsampling averages the window from at to at + step; at i = 1, at = 2.75 averages
      // indices 2, 3 and 4.
      if (step > 1) {
        val from = at.toInt()
        val to = min(input.size, max(from + 1, (at + step).toInt()))
        var sum = 0L
        for (j in from until to) sum += input.get(j)
        out[i] = (sum / (to - from)).toShort()
      } else {
        // Upsampling interpolates linearly; at 8000 Hz, step 0.5, i = 3 lands halfway between
        // samples 1 and 2, and the last index pairs with itself.
        val from = min(input.size - 1, at.toInt())
        val toIndex = min(input.size - 1, from + 1)
        val frac = at - from
        out[i] = (input.get(from) * (1 - frac) + input.get(toIndex) * frac).toInt().toShort()
      }
    }
    return out
  }

  /**
   * Canonical 44-byte header: 36 + dataBytes is the RIFF size after its first 8 bytes, byte rate
   * is rate × 2 and block align 2 for mono 16-bit.
   */
  private fun waveHeader(dataBytes: Int, sampleRate: Int): ByteArray {
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    header.put("RIFF".toByteArray(Charsets.US_ASCII))
    header.putInt(36 + dataBytes)
    header.put("WAVE".toByteArray(Charsets.US_ASCII))
    header.put("fmt ".toByteArray(Charsets.US_ASCII))
    header.putInt(16)
    header.putShort(1) // PCM
    header.putShort(1) // mono
    header.putInt(sampleRate)
    header.putInt(sampleRate * 2)
    header.putShort(2)
    header.putShort(16)
    header.put("data".toByteArray(Charsets.US_ASCII))
    header.putInt(dataBytes)
    return header.array()
  }

  /**
   * Growable short buffer that starts at 65536 entries and doubles when full, so adding stays
   * cheap for long recordings.
   */
  private class Samples {
    private var data = ShortArray(1 shl 16)
    var size = 0
      private set

    fun add(value: Short) {
      if (size == data.size) data = data.copyOf(size * 2)
      data[size++] = value
    }

    operator fun get(index: Int): Int = data[index].toInt()

    /**
     * Copies only the filled part, dropping unused capacity.
     */
    fun toArray(): ShortArray = data.copyOf(size)
  }
}
