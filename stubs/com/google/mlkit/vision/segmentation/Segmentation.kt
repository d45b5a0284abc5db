// Stand-in for ML Kit selfie segmentation (not served; the real one runs a model): a pixel counts
// as person where its colour differs clearly from the image's corner colour. Tasks are Play
// services tasks run on the executor that the options give.
package com.google.mlkit.vision.segmentation

import android.graphics.Bitmap
import android.graphics.Color
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/** Which pixels stand out from the corner colour, row by row. */
internal object Foreground {
  private const val DIFFERENCE = 48

  fun pixels(bitmap: Bitmap): IntArray =
    IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }

  fun of(pixels: IntArray): BooleanArray = BooleanArray(pixels.size) { differs(pixels[it], pixels[0]) }

  private fun differs(a: Int, b: Int) =
    abs(Color.red(a) - Color.red(b)) + abs(Color.green(a) - Color.green(b)) +
      abs(Color.blue(a) - Color.blue(b)) + abs(Color.alpha(a) - Color.alpha(b)) > DIFFERENCE
}

/** Per-pixel person confidences, as floats from 0 to 1. */
class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)

class Segmenter internal constructor(private val options: SelfieSegmenterOptions) {
  fun process(image: InputImage): Task<SegmentationMask> = Tasks.call(options.executor) {
    val bitmap = requireNotNull(image.bitmapInternal) { "Only bitmaps are segmented" }
    val person = Foreground.of(Foreground.pixels(bitmap))
    val buffer = ByteBuffer.allocateDirect(person.size * 4).order(ByteOrder.nativeOrder())
    person.forEach { buffer.putFloat(if (it) 1f else 0f) }
    SegmentationMask(buffer.also { it.rewind() }, bitmap.width, bitmap.height)
  }

  fun close() = Unit
}

object Segmentation {
  @JvmStatic
  fun getClient(options: SelfieSegmenterOptions): Segmenter = Segmenter(options)
}
