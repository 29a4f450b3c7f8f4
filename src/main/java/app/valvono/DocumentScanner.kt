/*
 * Finds the four corners of a document in a BGR OpenCV image by trying several ONNX models in turn
 * and returning the first result that passes its checks. detectCorners first runs a two-stage
 * segmentation pass: an encoder produces image embeddings, and a decoder is prompted with the
 * image centre. The resulting mask goes to QuadDetector.detectQuad. If that gives nothing, it
 * calls this class's detectQuad with the main session, then with a lazily created fallback
 * session, then with the fallback on grids of crops and their inverted copies. The main session
 * lives for the object's lifetime and the fallback from first use; close releases both, while the
 * segmentation sessions are opened and closed inside each call.
 */
package app.valvono

import util.QuadValidator
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.imgproc.Imgproc
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Document corner detection using ONNX Runtime.
 */
class DocumentScanner(
    modelBytes: ByteArray,
    private val modelProvider: ModelAssetLoader,
    private val modelAssets: QuadDetector,
) : AutoCloseable {

    /**
     * The main session is built eagerly with two intra-op threads, and use closes the options
     * object once the session exists.
     */
    private val ortEnv = OrtEnvironment.getEnvironment()
    private val session = OrtSession.SessionOptions().use { options ->
        options.setIntraOpNumThreads(2)
        ortEnv.createSession(modelBytes, options)
    }
    /**
     * Stays null until detectCorners reaches its fallback stage, and is then reused for every
     * later call and crop.
     */
    private var fallbackSession: OrtSession? = null

    fun detectCorners(bgrMat: Mat): Array<Point>? {
        // Try segmentation-based quad detection first
        val samIn = 1024
        // Scales so the longer side becomes 1024; a 4000x3000 image gives scale 0.256, so samW is
        // 1024 and samH is 768.
        val samScale = samIn / max(bgrMat.cols(), bgrMat.rows()).toDouble()
        val samW = (bgrMat.cols() * samScale).roundToInt()
        val samH = (bgrMat.rows() * samScale).roundToInt()
        val samResized = Mat()
        val samInput = FloatArray(3 * samIn * samIn)
        try {
            org.opencv.imgproc.Imgproc.resize(bgrMat, samResized, org.opencv.core.Size(samW.toDouble(), samH.toDouble()))
            // Holds one row of three-byte pixels, so the input is read as 8-bit, 3-channel data.
            val row = ByteArray(samW * 3)
            val mean = floatArrayOf(123.675f, 116.28f, 103.53f)
            val std = floatArrayOf(58.395f, 57.12f, 57.375f)
            for (y in 0 until samH) {
                samResized.get(y, 0, row)
                for (x in 0 until samW) {
                    for (c in 0 until 3) {
                        // Planar layout with row stride samIn rather than samW, so the image fills
                        // the top-left of each 1024x1024 plane and any uncovered cells stay 0.
                        val idx = y * samIn + x + c * samIn * samIn
                        // Reading byte 2-c reverses BGR into RGB, so channel 0 is red and pairs
                        // with mean[0]; the 0xFF mask turns the signed byte into 0..255.
                        samInput[idx] = ((row[x * 3 + (2 - c)].toInt() and 0xFF) - mean[c]) / std[c]
                    }
                }
            }
        } finally {
            // Frees the native Mat even if resizing or reading fails.
            samResized.release()
        }
        OrtSession.SessionOptions().use { samOptions ->
            samOptions.setIntraOpNumThreads(2)
            // These options are shared by both the encoder and decoder sessions created below.
            samOptions.setMemoryPatternOptimization(false)
            samOptions.setCPUArenaAllocator(false)
            ortEnv.createSession(modelAssets.encoderLoader.loadModel(), samOptions).use { sam1 ->
                QuadDetector.createTensor(ortEnv, samInput, longArrayOf(1, 3, samIn.toLong(), samIn.toLong())).use { samIn1 ->
                    sam1.run(mapOf("images" to samIn1)).use { samOut1 ->
                        ortEnv.createSession(modelAssets.decoderLoader.loadModel(), samOptions).use { sam2 ->
                            val samTensors = mutableListOf<OnnxTensor>()
                            // The prompt is one foreground point at the centre of the resized
                            // image (label 1) plus a point at the origin labelled -1. It also
                            // carries an all-zero 256x256 mask flagged unused by has_mask_input 0,
                            // and the original size as rows then columns.
                            val sam2Inputs = mutableMapOf<String, OnnxTensor>(
                                "point_coords" to QuadDetector.createTensor(ortEnv, floatArrayOf(samW / 2f, samH / 2f, 0f, 0f), longArrayOf(1, 2, 2)),
                                "point_labels" to QuadDetector.createTensor(ortEnv, floatArrayOf(1f, -1f), longArrayOf(1, 2)),
                                "mask_input" to QuadDetector.createTensor(ortEnv, FloatArray(256 * 256), longArrayOf(1, 1, 256, 256)),
                                "has_mask_input" to QuadDetector.createTensor(ortEnv, floatArrayOf(0f), longArrayOf(1)),
                                "orig_im_size" to QuadDetector.createTensor(ortEnv, floatArrayOf(bgrMat.rows().toFloat(), bgrMat.cols().toFloat()), longArrayOf(2)),
                            )
                            // Collected so every decoder input is closed in the finally block,
                            // even if the decoder run throws.
                            samTensors.addAll(sam2Inputs.values)
                            try {
                                // The embeddings tensor belongs to samOut1 and is closed by its
                                // use block, so it is not added to samTensors.
                                val embInput = samOut1.get(0) as OnnxTensor
                                val feed2 = sam2Inputs.toMutableMap()
                                feed2["image_embeddings"] = embInput
                                sam2.run(feed2).use { samOut2 ->
                                    @Suppress("UNCHECKED_CAST")
                                    val masks = samOut2.get(0).value as Array<Array<Array<FloatArray>>>
                                    // Takes batch 0, mask 0 as a 2D float grid.
                                    val maskData = masks[0][0]
                                    val corners = QuadDetector.detectQuad(bgrMat, maskData)
                                    // use is inline with try/finally, so this early return still
                                    // closes every result, tensor and session opened above.
                                    if (corners != null) return corners
                                }
                            } finally {
                                samTensors.forEach { it.close() }
                            }
                        }
                    }
                }
            }
        }

        // Use the main corner model
        val result = detectQuad(bgrMat, session, 0.3f)
        // The main model needs a per-corner peak of at least 0.3; the fallback model below needs
        // 0.5.
        if (result != null) return result.corners

        // Try fallback model
        if (fallbackSession == null) {
            // Created only once; the null check keeps later calls from building it again.
            fallbackSession = OrtSession.SessionOptions().use { options ->
                options.setIntraOpNumThreads(2)
                ortEnv.createSession(modelProvider.loadModel(), options)
            }
        }
        val fbResult = detectQuad(bgrMat, fallbackSession!!, 0.5f)
        if (fbResult != null) return fbResult.corners

        // Multi-crop retry: detect on smaller crops at different offsets
        data class CropConfig(val scale: Double, val grid: Int)
        // Larger crops are tried first: 0.75 and 0.5 on 3x3 grids, then 0.35 on a 5x5 grid. The
        // first scale with any accepted candidate ends the search.
        val scaleConfigs = listOf(CropConfig(0.75, 3), CropConfig(0.5, 3), CropConfig(0.35, 5))

        for ((scale, n) in scaleConfigs) {
            val cropW = (bgrMat.cols() * scale).toInt()
            val cropH = (bgrMat.rows() * scale).toInt()
            var bestScore = -1.0
            var bestCorners: Prediction? = null

            for (r in 0 until n) {
                for (c in 0 until n) {
                    // Spreads offsets evenly from 0 to cols-cropW; with 1000 columns and scale
                    // 0.5, cropW is 500 and x takes the values 0, 250 and 500.
                    val x = ((bgrMat.cols() - cropW) * c) / (n - 1)
                    val y = ((bgrMat.rows() - cropH) * r) / (n - 1)
                    // submat shares pixels with bgrMat, so releasing roi frees only its header.
                    val roi = bgrMat.submat(Rect(x, y, cropW, cropH))
                    val roiInv = Mat()

                    try {
                        for (inv in listOf(false, true)) {
                            // Each crop is tried as-is and as a colour-inverted copy written into
                            // roiInv.
                            val mat = if (inv) roiInv.also { Core.bitwise_not(roi, it) } else roi
                            // A failed prediction skips to the next inversion, not the next crop.
                            val pred = detectQuad(mat, fallbackSession!!, 0.5f) ?: continue

                            // Check points aren't near edges
                            var valid = true
                            for (p in pred.corners) {
                                // Rejects any corner within 1.5% of the crop border; for a
                                // 500-pixel-wide crop, x below 7.5 or above 492.5 fails.
                                if (p.x < cropW * 0.015 || p.y < cropH * 0.015 || p.x > cropW * 0.985 || p.y > cropH * 0.985) { valid = false; break }
                            }
                            if (!valid) continue

                            // Compute score
                            val areaMat = MatOfPoint(*pred.corners)
                            val area = try {
                                Imgproc.contourArea(areaMat)
                            } finally {
                                areaMat.release()
                            }
                            val total = (bgrMat.total()).toDouble()
                            // The area is divided by the full image size, not the crop size. A
                            // 50000-pixel quad in a 1,000,000-pixel image with confidence 0.8
                            // scores 0.025 + 0.8 = 0.825.
                            val score = area * 0.5 / total + pred.confidence

                            if (score > bestScore) {
                                bestScore = score
                                // Shifts crop-local corners back into full-image coordinates.
                                val adjusted = Array(4) { i -> Point(pred.corners[i].x + x, pred.corners[i].y + y) }
                                bestCorners = Prediction(adjusted, pred.confidence)
                            }
                        }
                    } finally {
                        roi.release()
                        roiInv.release()
                    }
                }
            }
            if (bestCorners != null) return bestCorners.corners
        }

        return null
    }

    /**
     * Resizes to 256x256 without keeping the aspect ratio, runs the model on input "img", and
     * expects four heatmaps. Each heatmap is turned into one centroid in bgrMat's pixel
     * coordinates. The returned confidence is the smallest of the four heatmap peaks.
     */
    fun detectQuad(bgrMat: Mat, session: OrtSession, minRawThr: Float): Prediction? {
        val inputSize = 256
        val resized = Mat()
        val pixels = ByteArray(inputSize * inputSize * 3)
        try {
            Imgproc.resize(bgrMat, resized, org.opencv.core.Size(inputSize.toDouble(), inputSize.toDouble()), 0.0, 0.0, Imgproc.INTER_LINEAR)
            resized.get(0, 0, pixels)
        } finally {
            resized.release()
        }

        val floatPixels = FloatArray(3 * inputSize * inputSize)
        val area = inputSize * inputSize

        for (i in 0 until area) {
            // Bytes are taken in stored order, so channel 0 gets the first byte of each pixel
            // (blue for a BGR Mat), scaled to 0..1.
            val r = (pixels[i * 3 + 0].toInt() and 0xFF) / 255.0f
            val g = (pixels[i * 3 + 1].toInt() and 0xFF) / 255.0f
            val b = (pixels[i * 3 + 2].toInt() and 0xFF) / 255.0f
            floatPixels[0 * area + i] = r
            floatPixels[1 * area + i] = g
            floatPixels[2 * area + i] = b
        }

        val inputTensor = FloatBuffer.wrap(floatPixels)
        val tensor = OnnxTensor.createTensor(ortEnv, inputTensor, longArrayOf(1, 3, inputSize.toLong(), inputSize.toLong()))
        tensor.use { inp ->
            session.run(mapOf("img" to inp)).use { result ->
                val outputValue = result.get(0).value
                @Suppress("UNCHECKED_CAST")
                val prediction = (outputValue as Array<Array<Array<FloatArray>>>)[0]

                // Exactly four heatmaps are required, one per corner.
                if (prediction.size != 4) return null

                var minConf = 1f
                val points = ArrayList<Point>(4)

                for (heatmap in prediction) {
                    var flat = ArrayList<Float>()
                    for (row in heatmap) {
                        for (v in row) {
                            flat.add(v)
                        }
                    }
                    val values = FloatArray(flat.size) { flat[it] }

                    // Check for non-finite values
                    for (v in values) {
                        // A NaN fails the comparison and an infinity exceeds MAX_VALUE, so any
                        // non-finite value rejects the whole prediction.
                        if (!(abs(v) <= Float.MAX_VALUE)) return null
                    }

                    // This is a running minimum, checked after every heatmap so that one weak
                    // corner ends the work early.
                    minConf = min(minConf, values.maxOrNull()!!)
                    if (minConf < minRawThr) return null

                    val mat = Mat(heatmap.size, heatmap[0].size, CvType.CV_32F)
                    val resizedMat = Mat()
                    val binaryMat = Mat()
                    val hierarchy = Mat()
                    val contours = ArrayList<MatOfPoint>()

                    try {
                        mat.put(0, 0, values)
                        // Upscaling to the input image size puts the centroid directly in input
                        // pixel coordinates.
                        Imgproc.resize(mat, resizedMat, bgrMat.size(), 0.0, 0.0, Imgproc.INTER_LINEAR)
                        // Threshold at 0.3
                        Imgproc.threshold(resizedMat, resizedMat, 0.3, 1.0, Imgproc.THRESH_TOZERO)

                        // Convert to binary
                        resizedMat.convertTo(binaryMat, CvType.CV_8U, 255.0)
                        // convertTo maps 0..1 to 0..255. Otsu then picks its own cut, so the 0.0
                        // threshold passed here is ignored.
                        Imgproc.threshold(binaryMat, binaryMat, 0.0, 255.0, Imgproc.THRESH_OTSU)
                        // Only outer contours are kept, so holes inside a blob do not add
                        // contours.
                        Imgproc.findContours(binaryMat, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)

                        // Find largest contour; every heatmap must yield a corner
                        val largest = contours.maxByOrNull { Imgproc.contourArea(it) } ?: return null
                        val moments = Imgproc.moments(largest)
                        val area = moments.m00
                        val pixelArea = (bgrMat.total()).toDouble()
                        // Rejects degenerate blobs and any blob above 8% of the image; for a
                        // 1000x1000 image the limit is 80000 pixels.
                        if (area < 1.0 || area > pixelArea * 0.08) return null
                        // The centroid is taken from spatial moments divided by the contour area.
                        val cx = moments.m10 / area
                        val cy = moments.m01 / area
                        points.add(Point(cx, cy))
                    } finally {
                        mat.release()
                        resizedMat.release()
                        binaryMat.release()
                        hierarchy.release()
                        contours.forEach { it.release() }
                    }
                }

                // Points are in heatmap order, and QuadValidator receives them with the image
                // width and height.
                if (!QuadValidator.isValidQuad(points.toTypedArray(), bgrMat.cols(), bgrMat.rows())) return null
                return Prediction(points.toTypedArray(), minConf)
            }
        }
    }

    /**
     * Only the persistent sessions are closed here, because the segmentation sessions never
     * outlive a detectCorners call.
     */
    override fun close() {
        fallbackSession?.close()
        session.close()
    }
}
