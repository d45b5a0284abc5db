// Stand-in for ML Kit subject segmentation (not served; the real one runs a model that Play
// services installs on demand): the subject is what differs clearly from the corner colour, and
// the segmenter fails with UNAVAILABLE until its module is installed through ModuleInstall.
package com.google.mlkit.vision.segmentation.subject

import android.graphics.Bitmap
import android.graphics.Color
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Foreground
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class SubjectSegmentationResult(val foregroundBitmap: Bitmap?)

class SubjectSegmenterOptions private constructor(val foregroundBitmap: Boolean, val executor: Executor) {
  class Builder {
    private var foregroundBitmap = false

    fun enableForegroundBitmap() = apply { foregroundBitmap = true }

    fun build() = SubjectSegmenterOptions(foregroundBitmap, Executors.newSingleThreadExecutor())
  }
}

class SubjectSegmenter internal constructor(private val options: SubjectSegmenterOptions) : OptionalModuleApi {
  fun process(image: InputImage): Task<SubjectSegmentationResult> {
    if (!ModuleInstall.isInstalled(this)) {
      return Tasks.forException(MlKitException("The subject segmentation module is not installed", MlKitException.UNAVAILABLE))
    }
    return Tasks.call(options.executor) {
      val bitmap = requireNotNull(image.bitmapInternal) { "Only bitmaps are segmented" }
      SubjectSegmentationResult(if (options.foregroundBitmap) foreground(bitmap) else null)
    }
  }

  /** The subject's pixels as they are, everything else transparent. */
  private fun foreground(bitmap: Bitmap): Bitmap {
    val pixels = Foreground.pixels(bitmap)
    Foreground.of(pixels).forEachIndexed { index, kept -> if (!kept) pixels[index] = Color.TRANSPARENT }
    return Bitmap.createBitmap(pixels, bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
  }

  fun close() = Unit
}

object SubjectSegmentation {
  @JvmStatic
  fun getClient(options: SubjectSegmenterOptions): SubjectSegmenter = SubjectSegmenter(options)
}
