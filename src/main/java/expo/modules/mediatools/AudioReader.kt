/*
 * Opens the URI with a DefaultDataSource, tries each default Media3 extractor's sniff in turn and
 * keeps the first that accepts the stream. That extractor sends each track to a CollectingTrack,
 * keyed by track id. A read loop drives it until end of input, reopening the source at the
 * requested offset whenever it asks to seek. A collected track with an "audio/" MIME type and at
 * least one sample is then returned. The source is closed and all extractors released on every
 * exit.
 */
package expo.modules.mediatools

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import java.io.EOFException
import java.io.IOException

/**
 * Demuxes a file with the Media3 extractors and collects the raw samples of its
 * first audio track that has any, together with that track's format.
 */
object AudioReader {

  // Upper bound on how often the extractor may ask to seek before giving up.
  private const val MAX_SEEKS = 1000

  /** Reads the file's audio samples and audio format. */
  @Throws(IOException::class)
  fun read(context: Context, uri: Uri): AudioSamples {
    val extractors = DefaultExtractorsFactory().createExtractors()
    val dataSource = DefaultDataSource(context, false)
    try {
      val contentLength = dataSource.open(DataSpec(uri))

      var input: ExtractorInput = DefaultExtractorInput(dataSource, 0, contentLength)
      val extractor = extractors.firstOrNull {
        try {
          it.sniff(input)
        } catch (e: EOFException) {
          false
        } finally {
          // Sniffing only peeks, so resetting lets the next extractor sniff from the stream's
          // start.
          input.resetPeekPosition()
        }
      } ?: throw IllegalArgumentException("This recording's format is not known")

      val collected = HashMap<Int, CollectingTrack>()
      extractor.init(object : ExtractorOutput {
        override fun endTracks() = Unit
        override fun seekMap(seekMap: SeekMap) = Unit
        override fun track(id: Int, type: Int): TrackOutput =
          collected.getOrPut(id) { CollectingTrack() }
      })

      val positionHolder = PositionHolder()
      var seeks = 0
      while (true) {
        // RESULT_CONTINUE matches no branch, so the loop simply reads again.
        when (extractor.read(input, positionHolder)) {
          Extractor.RESULT_END_OF_INPUT -> break
          Extractor.RESULT_SEEK -> {
            // Counting seeks bounds an extractor that keeps asking to seek without finishing.
            seeks++
            if (seeks > MAX_SEEKS) {
              throw IllegalArgumentException("This recording could not be read")
            }
            // Reopen the source at the position the extractor asked for.
            dataSource.close()
            val position = positionHolder.position
            val remaining = dataSource.open(
              DataSpec.Builder().setUri(uri).setPosition(position).build(),
            )
            // The new open reports bytes remaining from position, so the absolute length adds them
            // back: position 1000 with 4000 remaining gives 5000. An unknown length stays unset.
            val absoluteLength = if (remaining == C.LENGTH_UNSET.toLong()) {
              C.LENGTH_UNSET.toLong()
            } else {
              position + remaining
            }
            input = DefaultExtractorInput(dataSource, position, absoluteLength)
          }
        }
      }

      val audio = collected.values.firstOrNull {
        it.format?.sampleMimeType?.startsWith("audio/") == true && it.samples.isNotEmpty()
      } ?: throw IllegalArgumentException("This file has no sound")

      // The filter above already required a non-null format, so the assertion cannot fail here.
      return AudioSamples(audio.format!!, audio.samples)
    } finally {
      // Cleanup errors are swallowed so they cannot replace an exception already thrown from the
      // try block.
      runCatching { dataSource.close() }
      extractors.forEach { runCatching { it.release() } }
    }
  }
}
