package expo.modules.mediatools

import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * The device's demuxer for the trim tests (MediaExtractor is native): a file is a set of tracks,
 * each a list of samples with their time and key-frame flag, read in time order.
 */
@Implements(MediaExtractor::class)
class FakeExtractor {
  class Sample(val track: Int, val timeUs: Long, val key: Boolean, val bytes: ByteArray)

  class Movie(val formats: List<MediaFormat>, val samples: List<Sample>)

  private var movie = Movie(emptyList(), emptyList())
  private val selected = HashSet<Int>()
  private var position = 0

  private val readable get() = movie.samples.filter { it.track in selected }.sortedBy { it.timeUs }

  private val current get() = readable.getOrNull(position)

  @Implementation
  fun setDataSource(path: String) {
    movie = requireNotNull(movies[path]) { "No such file: $path" }
  }

  @Implementation fun getTrackCount() = movie.formats.size

  @Implementation fun getTrackFormat(index: Int) = movie.formats[index]

  @Implementation
  fun selectTrack(index: Int) {
    selected += index
  }

  @Implementation
  fun seekTo(timeUs: Long, mode: Int) {
    // The first track leads, as video does: the seek lands on its key frame.
    val key = readable.lastOrNull { it.track == 0 && it.key && it.timeUs <= timeUs }?.timeUs ?: 0
    position = readable.indexOfFirst { it.timeUs >= key }.let { if (it < 0) readable.size else it }
  }

  @Implementation fun getSampleTrackIndex() = current?.track ?: -1

  @Implementation fun getSampleTime() = current?.timeUs ?: -1

  @Implementation fun getSampleFlags() = if (current?.key == true) MediaExtractor.SAMPLE_FLAG_SYNC else 0

  @Implementation
  fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
    val sample = current ?: return -1
    buffer.clear()
    buffer.position(offset)
    buffer.put(sample.bytes)
    buffer.flip()
    return sample.bytes.size
  }

  @Implementation fun advance() = (++position < readable.size)

  @Implementation fun release() = Unit

  companion object {
    val movies = HashMap<String, Movie>()

    @Resetter @JvmStatic fun reset() = movies.clear()
  }
}
