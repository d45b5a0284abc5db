package expo.modules.mediatools

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.TrackOutput
import java.io.ByteArrayOutputStream
import java.io.EOFException

/**
 * Collects what the extractor writes to a track: its format and its samples,
 * each as a pair of timestamp in microseconds and sample bytes.
 */
internal class CollectingTrack : TrackOutput {
  var format: Format? = null
  val samples = ArrayList<Pair<Long, ByteArray>>()
  private val pending = ByteArrayOutputStream()
  /**
   * Reader data is copied at most 16 KiB per call. A shorter return makes the extractor call again
   * for the rest.
   */
  private val chunk = ByteArray(16 * 1024)

  override fun format(format: Format) {
    this.format = format
  }

  override fun sampleData(
    input: DataReader,
    length: Int,
    allowEndOfInput: Boolean,
    sampleDataPart: Int,
  ): Int {
    val read = input.read(chunk, 0, minOf(length, chunk.size))
    if (read == C.RESULT_END_OF_INPUT) {
      // Running out is allowed only where the extractor permits it. Elsewhere it means a truncated
      // sample.
      if (allowEndOfInput) return C.RESULT_END_OF_INPUT
      throw EOFException()
    }
    pending.write(chunk, 0, read)
    return read
  }

  override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
    val buffer = ByteArray(length)
    data.readBytes(buffer, 0, length)
    pending.write(buffer, 0, length)
  }

  override fun sampleMetadata(
    timeUs: Long,
    flags: Int,
    size: Int,
    offset: Int,
    cryptoData: TrackOutput.CryptoData?,
  ) {
    val buffer = pending.toByteArray()
    // With 100 pending bytes, size 60 and offset 10, the sample is bytes 30 to 90.
    val end = buffer.size - offset
    val start = end - size
    // The sample ends `offset` bytes before the end of the pending data; bytes after it are kept.
    if (size > 0 && start >= 0 && end <= buffer.size) {
      samples.add(timeUs to buffer.copyOfRange(start, end))
    }
    pending.reset()
    if (offset > 0 && end >= 0 && end <= buffer.size) {
      pending.write(buffer, end, offset)
    }
  }
}
