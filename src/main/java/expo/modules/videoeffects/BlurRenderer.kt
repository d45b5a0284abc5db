package expo.modules.videoeffects

import android.graphics.Matrix
import android.opengl.EGL14
import android.opengl.GLES20
import android.os.Handler
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import livekit.org.webrtc.GlRectDrawer
import livekit.org.webrtc.GlShader
import livekit.org.webrtc.GlTextureFrameBuffer
import livekit.org.webrtc.GlUtil
import livekit.org.webrtc.TextureBufferImpl
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoFrameDrawer
import livekit.org.webrtc.YuvConverter

// Blurs the background behind the person and composites the sharp person
// back on top, entirely on the GPU. All of this runs on the WebRTC capture
// thread, inside its EGL context.
internal class BlurRenderer(private val handler: Handler) {
  private val frameDrawer = VideoFrameDrawer()
  private val rectDrawer = GlRectDrawer()
  private val yuvConverter = YuvConverter()

  private val copy = GlShader(VERTEX, PRECISION + COPY)
  private val turn = GlShader(VERTEX, PRECISION + DOWNSCALE)
  private val weigh = GlShader(MASK_VERTEX, PRECISION + WEIGH)
  private val gauss = GlShader(VERTEX, PRECISION + GAUSS)
  private val composite = GlShader(MASK_VERTEX, PRECISION + COMPOSITE)

  // [sharp] holds the camera frame as it is; [upright] the turned and
  // downscaled copy that is read back for the model.
  private val sharp = GlTextureFrameBuffer(GLES20.GL_RGBA)
  private val upright = GlTextureFrameBuffer(GLES20.GL_RGBA)

  // A resolution pyramid, see [BLUR_WIDTH].
  private val levels = mutableListOf<GlTextureFrameBuffer>()
  private val scratch = GlTextureFrameBuffer(GLES20.GL_RGBA)

  private val maskTexture = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D)
  /**
   * Matches the placeholder mask until a real one arrives.
   */
  private var maskTransform = maskMatrix(0)

  // Output textures that are still referenced downstream cannot be reused,
  // or their contents would change under the consumer. They are handed off
  // and returned once released.
  private var outputCount = 0
  private val freeOutputs = mutableListOf<GlTextureFrameBuffer>()
  private val returnedOutputs = ConcurrentLinkedQueue<GlTextureFrameBuffer>()
  private val outstanding = AtomicInteger()

  private val turnTransform = turn.getUniformLocation("tc_mat")
  private val turnTexel = turn.getUniformLocation("texel")
  private val weighMask = weigh.getUniformLocation("mask_mat")
  private val gaussDirection = gauss.getUniformLocation("direction")
  private val compositeMask = composite.getUniformLocation("mask_mat")

  init {
    copy.useProgram()
    // The sampler units are fixed once here: tex on 0, blurred on 1, mask on 2. Every bind() call
    // must match them.
    GLES20.glUniform1i(copy.getUniformLocation("tex"), 0)
    GLES20.glUniformMatrix3fv(copy.getUniformLocation("tc_mat"), 1, false, IDENTITY, 0)

    turn.useProgram()
    GLES20.glUniform1i(turn.getUniformLocation("tex"), 0)

    weigh.useProgram()
    GLES20.glUniform1i(weigh.getUniformLocation("tex"), 0)
    GLES20.glUniform1i(weigh.getUniformLocation("mask"), 2)

    gauss.useProgram()
    GLES20.glUniform1i(gauss.getUniformLocation("tex"), 0)
    GLES20.glUniformMatrix3fv(gauss.getUniformLocation("tc_mat"), 1, false, IDENTITY, 0)

    composite.useProgram()
    GLES20.glUniform1i(composite.getUniformLocation("tex"), 0)
    GLES20.glUniform1i(composite.getUniformLocation("blurred"), 1)
    GLES20.glUniform1i(composite.getUniformLocation("mask"), 2)

    // The mask has a 1x1 empty placeholder until the first one arrives.
    uploadMask(ByteBuffer.allocateDirect(1), 1, 1)
    // Counting down leaves unit 0 as the active unit, with nothing bound on units 0 to 2.
    for (unit in 2 downTo 0) {
      bind(unit, 0)
    }
    GlUtil.checkNoGLES2Error("Blur setup")
  }

  /**
   * Blurs the background of [frame], returning the result or null if the
   * frame has to be dropped. Must be called on the capture thread, with an
   * EGL context current.
   */
  fun render(frame: VideoFrame, segmenter: PersonSegmenter): VideoFrame? {
    val context = EGL14.eglGetCurrentContext()
    check(context != EGL14.EGL_NO_CONTEXT) { "No EGL context on the capture thread" }

    // Drain pending errors so that the check below only reflects our work.
    for (attempt in 0 until 8) {
      if (GLES20.glGetError() == GLES20.GL_NO_ERROR) break
    }

    val source = frame.buffer
    val width = source.width
    val height = source.height
    resize(width, height)

    // Draw the frame, unrotated, into the sharp framebuffer.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, sharp.frameBufferId)
    // Drawn with rotation 0. The rotation is carried over to the returned frame instead.
    frameDrawer.drawFrame(
      VideoFrame(source, 0, frame.timestampNs),
      rectDrawer,
      null,
      0,
      0,
      width,
      height
    )
    // Collect whatever mask has become available in the meantime.
    segmenter.takeMask { buffer, maskWidth, maskHeight, rotation ->
      uploadMask(buffer, maskWidth, maskHeight)
      maskTransform = maskMatrix(rotation)
    }
    // This must follow the draw into [sharp], which it samples.
    feed(segmenter, frame.rotation, width, height)

    blurBackground()

    // Null once MAX_OUTPUTS are in use. The frame is then dropped, but the state below is still
    // reset.
    val output = obtainOutput(width, height)
    if (output != null) {
      composite.useProgram()
      GLES20.glUniformMatrix3fv(compositeMask, 1, false, maskTransform, 0)
      bind(0, sharp.textureId)
      bind(1, levels.last().textureId)
      bind(2, maskTexture)
      draw(composite, output)
    }

    // Leaves the default framebuffer and empty texture units for the next user of the context.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    for (unit in 2 downTo 0) {
      bind(unit, 0)
    }
    // The output is sampled by the consumer on another thread, make sure
    // the work is done before handing it over.
    GLES20.glFinish()
    GlUtil.checkNoGLES2Error("Blur")
    if (output == null) {
      return null
    }

    // This is counted before handing off, so release() refuses while any output is still held.
    outstanding.incrementAndGet()
    val buffer =
      TextureBufferImpl(
        width,
        height,
        VideoFrame.TextureBuffer.Type.RGB,
        output.textureId,
        Matrix(),
        handler,
        yuvConverter
      ) {
        // This may run on another thread. The output only goes into the concurrent queue, and GL
        // work on it happens later in obtainOutput on the capture thread.
        returnedOutputs.add(output)
        outstanding.decrementAndGet()
      }
    // The identity matrix is used because rotation is carried by the frame, not the texture
    // transform.
    return VideoFrame(buffer, frame.rotation, frame.timestampNs)
  }

  /**
   * Deletes all GPU resources, or returns false, without touching them, if
   * some frames are still being processed downstream.
   */
  fun release(): Boolean {
    // Returns false without releasing anything. The caller has to try again once the outstanding
    // count reaches zero.
    if (outstanding.get() > 0) {
      return false
    }
    for (shader in listOf(copy, turn, weigh, gauss, composite)) {
      shader.release()
    }
    for (framebuffer in levels + freeOutputs + listOf(sharp, upright, scratch)) {
      framebuffer.release()
    }
    // Outputs returned after the last obtainOutput are released here too.
    generateSequence { returnedOutputs.poll() }.forEach { it.release() }
    levels.clear()
    freeOutputs.clear()
    GLES20.glDeleteTextures(1, intArrayOf(maskTexture), 0)
    frameDrawer.release()
    rectDrawer.release()
    yuvConverter.release()
    return true
  }

  private fun resize(width: Int, height: Int) {
    // When the size is unchanged, the pyramid and the free outputs are kept.
    if (width == sharp.width && height == sharp.height) {
      return
    }
    sharp.setSize(width, height)

    for (level in levels) {
      level.release()
    }
    levels.clear()
    var levelWidth = width
    var levelHeight = height
    do {
      // Each level is half the previous one, rounded up, and the loop always makes at least one. A
      // 1280x720 frame gives 640x360, 320x180, 160x90 and 80x45, and stops there because 80 is at
      // most BLUR_WIDTH.
      levelWidth = maxOf(1, (levelWidth + 1) / 2)
      levelHeight = maxOf(1, (levelHeight + 1) / 2)
      val level = GlTextureFrameBuffer(GLES20.GL_RGBA)
      level.setSize(levelWidth, levelHeight)
      levels.add(level)
    } while (levelWidth > BLUR_WIDTH)
    // Matches the smallest level, for the blur's intermediate pass.
    scratch.setSize(levelWidth, levelHeight)

    for (buffer in freeOutputs) {
      buffer.release()
    }
    // Outputs still held downstream keep counting against MAX_OUTPUTS. They are released and
    // uncounted when they come back with the old size.
    outputCount -= freeOutputs.size
    freeOutputs.clear()
  }

  private fun feed(segmenter: PersonSegmenter, rotation: Int, width: Int, height: Int) {
    // At 90 or 270 the width and height swap.
    val rotated = rotation % 180 != 0
    val rotatedWidth = if (rotated) height else width
    val rotatedHeight = if (rotated) width else height
    // Shrinks only, never enlarges. A 1280x720 frame at rotation 90 is 720x1280 upright, scale is
    // 256 / 1280 = 0.2, and the input is 144x256.
    val scale = minOf(1f, SEGMENT_SIZE.toFloat() / maxOf(rotatedWidth, rotatedHeight))
    val inputWidth = maxOf(1, (rotatedWidth * scale).roundToInt())
    val inputHeight = maxOf(1, (rotatedHeight * scale).roundToInt())

    // With no input buffer this frame is not fed to the model, and the last mask keeps being used.
    val buffer = segmenter.nextInput(inputWidth, inputHeight) ?: return
    upright.setSize(inputWidth, inputHeight)

    turn.useProgram()
    GLES20.glUniformMatrix3fv(turnTransform, 1, false, uprightMatrix(rotation), 0)
    // One texel of [sharp]. The four diagonal samples average a neighbourhood before the
    // downscale.
    GLES20.glUniform2f(turnTexel, 1f / width, 1f / height)
    bind(0, sharp.textureId)
    draw(turn, upright)

    // Reads from [upright], which is still bound by the draw above, as RGBA bytes: inputWidth *
    // inputHeight * 4.
    GLES20.glReadPixels(
      0,
      0,
      inputWidth,
      inputHeight,
      GLES20.GL_RGBA,
      GLES20.GL_UNSIGNED_BYTE,
      buffer
    )
    segmenter.submit(rotation)
  }

  private fun blurBackground() {
    weigh.useProgram()
    GLES20.glUniformMatrix3fv(weighMask, 1, false, maskTransform, 0)
    bind(0, sharp.textureId)
    bind(2, maskTexture)
    // The colour is premultiplied by the background weight, and the weight rides along in alpha
    // through the pyramid, so COMPOSITE can divide it back out.
    draw(weigh, levels[0])

    copy.useProgram()
    for (index in 1 until levels.size) {
      bind(0, levels[index - 1].textureId)
      draw(copy, levels[index])
    }

    // The separable blur alternates horizontal and vertical passes through [scratch], so each
    // round ends back in the last level, which is what the composite samples.
    val smallest = levels.last()
    gauss.useProgram()
    repeat(BLUR_ROUNDS) {
      // One texel of the smallest level. The GAUSS weights sum to 1 (0.227 + 2 * 0.316 + 2 *
      // 0.070), so brightness is kept.
      GLES20.glUniform2f(gaussDirection, 1f / smallest.width, 0f)
      bind(0, smallest.textureId)
      draw(gauss, scratch)
      GLES20.glUniform2f(gaussDirection, 0f, 1f / smallest.height)
      bind(0, scratch.textureId)
      draw(gauss, smallest)
    }
  }

  private fun obtainOutput(width: Int, height: Int): GlTextureFrameBuffer? {
    while (true) {
      // Returned outputs of another size are released and uncounted.
      val returned = returnedOutputs.poll() ?: break
      if (returned.width == width && returned.height == height) {
        freeOutputs.add(returned)
      } else {
        returned.release()
        --outputCount
      }
    }
    freeOutputs.removeLastOrNull()?.let {
      return it
    }
    if (outputCount >= MAX_OUTPUTS) {
      return null
    }
    outputCount += 1
    val buffer = GlTextureFrameBuffer(GLES20.GL_RGBA)
    buffer.setSize(width, height)
    return buffer
  }

  private fun uploadMask(buffer: ByteBuffer, width: Int, height: Int) {
    bind(2, maskTexture)
    // Luminance rows are one byte per pixel, so widths that are not a multiple of 4 need byte
    // alignment. It is set back to 4 afterwards.
    GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
    GLES20.glTexImage2D(
      GLES20.GL_TEXTURE_2D,
      0,
      GLES20.GL_LUMINANCE,
      width,
      height,
      0,
      GLES20.GL_LUMINANCE,
      GLES20.GL_UNSIGNED_BYTE,
      buffer
    )
    GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4)
  }

  private fun bind(unit: Int, texture: Int) {
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
  }

  // Draws into [target], whose size it also sets as the viewport.
  private fun draw(shader: GlShader, target: GlTextureFrameBuffer) {
    // The caller must already have called useProgram and bound the textures.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target.frameBufferId)
    GLES20.glViewport(0, 0, target.width, target.height)
    shader.setVertexAttribArray("in_pos", 2, QUAD)
    shader.setVertexAttribArray("in_tc", 2, QUAD_TC)
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
  }

  private companion object {
    const val VERTEX =
      """
attribute vec2 in_pos;
attribute vec2 in_tc;
uniform mat3 tc_mat;
varying vec2 tc;
void main() {
  gl_Position = vec4(in_pos, 0.0, 1.0);
  tc = (tc_mat * vec3(in_tc, 1.0)).xy;
}
"""

    // Like [VERTEX], but passes tc through untransformed and adds mask_tc
    // for sampling the mask.
    const val MASK_VERTEX =
      """
attribute vec2 in_pos;
attribute vec2 in_tc;
uniform mat3 mask_mat;
varying vec2 tc;
varying vec2 mask_tc;
void main() {
  gl_Position = vec4(in_pos, 0.0, 1.0);
  tc = in_tc;
  mask_tc = (mask_mat * vec3(in_tc, 1.0)).xy;
}
"""

    const val PRECISION =
      """
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
"""

    const val COPY =
      """
varying vec2 tc;
uniform sampler2D tex;
void main() {
  gl_FragColor = texture2D(tex, tc);
}
"""

    // Averages four diagonal samples around each output texel. Together
    // with the upright matrix it produces the turned, downscaled input
    // for the model.
    const val DOWNSCALE =
      """
varying vec2 tc;
uniform sampler2D tex;
uniform vec2 texel;
void main() {
  gl_FragColor = 0.25 * (texture2D(tex, tc - texel) + texture2D(tex, tc + texel)
      + texture2D(tex, tc + vec2(texel.x, -texel.y)) + texture2D(tex, tc + vec2(-texel.x, texel.y)));
}
"""

    const val GAUSS =
      """
varying vec2 tc;
uniform sampler2D tex;
uniform vec2 direction;
void main() {
  gl_FragColor = texture2D(tex, tc) * 0.2270270270
      + (texture2D(tex, tc + direction * 1.3846153846) + texture2D(tex, tc - direction * 1.3846153846)) * 0.3162162162
      + (texture2D(tex, tc + direction * 3.2307692308) + texture2D(tex, tc - direction * 3.2307692308)) * 0.0702702703;
}
"""

    const val WEIGH =
      """
varying vec2 tc;
varying vec2 mask_tc;
uniform sampler2D tex;
uniform sampler2D mask;
void main() {
  float background = 1.0 - smoothstep(0.2, 0.5, texture2D(mask, mask_tc).r);
  gl_FragColor = vec4(texture2D(tex, tc).rgb * background, background);
}
"""

    // Blends the sharp frame over the blurred background by the mask. The
    // blurred layer is weighted by the background, so the weight is divided
    // back out where there is any.
    const val COMPOSITE =
      """
varying vec2 tc;
varying vec2 mask_tc;
uniform sampler2D tex;
uniform sampler2D blurred;
uniform sampler2D mask;
void main() {
  vec4 sharp = texture2D(tex, tc);
  vec4 back = texture2D(blurred, tc);
  float person = smoothstep(0.3, 0.7, texture2D(mask, mask_tc).r);
  vec3 background = back.a > 0.01 ? back.rgb / back.a : sharp.rgb;
  gl_FragColor = vec4(mix(background, sharp.rgb, person), 1.0);
}
"""

    // The pyramid is halved until its smallest level is at most this wide.
    const val BLUR_WIDTH = 96

    // The number of Gaussian rounds over the smallest level.
    const val BLUR_ROUNDS = 2

    // The number of output framebuffers that may exist at once.
    const val MAX_OUTPUTS = 6

    // The longest side of the model input.
    const val SEGMENT_SIZE = 256

    /**
     * Corners in triangle strip order, matching QUAD_TC.
     */
    val QUAD =
      GlUtil.createFloatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))

    val QUAD_TC =
      GlUtil.createFloatBuffer(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f))

    /**
     * Used for the tc_mat of COPY and GAUSS, which sample without a transform.
     */
    val IDENTITY =
      floatArrayOf(1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f)

    // Maps display space, as sampled by frame.rotation, onto the buffer's
    // native orientation, with V inverted for the graphics API.
    fun uprightMatrix(rotation: Int) =
      Matrix().apply {
        // Flips V first, then rotates about the centre.
        setScale(1f, -1f, 0.5f, 0.5f)
        postRotate(rotation.toFloat(), 0.5f, 0.5f)
      }.glMatrix()

    // Maps buffer space onto mask space, undoing the rotation and inverting V.
    fun maskMatrix(rotation: Int) =
      Matrix().apply {
        // Undoes the rotation first, then flips V.
        setRotate(-rotation.toFloat(), 0.5f, 0.5f)
        postScale(1f, -1f, 0.5f, 0.5f)
      }.glMatrix()

    fun Matrix.glMatrix(): FloatArray {
      val values = FloatArray(9)
      getValues(values)
      // Android's matrices are row-major, OpenGL's are column-major.
      return floatArrayOf(
        values[Matrix.MSCALE_X],
        values[Matrix.MSKEW_Y],
        values[Matrix.MPERSP_0],
        values[Matrix.MSKEW_X],
        values[Matrix.MSCALE_Y],
        values[Matrix.MPERSP_1],
        values[Matrix.MTRANS_X],
        values[Matrix.MTRANS_Y],
        values[Matrix.MPERSP_2]
      )
    }
  }
}
