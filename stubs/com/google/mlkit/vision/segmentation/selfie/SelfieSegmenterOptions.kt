// Stand-in for ML Kit's selfie segmenter options (not served): the mode and the executor.
package com.google.mlkit.vision.segmentation.selfie

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class SelfieSegmenterOptions private constructor(val detectorMode: Int, val executor: Executor) {
  class Builder {
    private var mode = SINGLE_IMAGE_MODE
    private var executor: Executor? = null

    fun setDetectorMode(mode: Int) = apply { this.mode = mode }

    fun setExecutor(executor: Executor) = apply { this.executor = executor }

    fun build() = SelfieSegmenterOptions(mode, executor ?: Executors.newSingleThreadExecutor())
  }

  companion object {
    const val STREAM_MODE = 1
    const val SINGLE_IMAGE_MODE = 2
  }
}
