package expo.modules.mediatools

import androidx.media3.common.Format

/** A file's audio: the samples and the format describing them. */
class AudioSamples(
  val format: Format,
  val samples: List<Pair<Long, ByteArray>>,
)
