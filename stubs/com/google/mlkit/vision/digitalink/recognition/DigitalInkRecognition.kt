// Stand-in for ML Kit digital ink recognition (com.google.mlkit:digital-ink-recognition), which is not served
// from Maven Central. The recognizer reads lowercase Latin letters from the ink it is given: strokes whose
// x-ranges overlap form one letter, each letter is compared as a point cloud with letter shapes drawn on a grid,
// and the candidates are the best reading and then, by rising distance, readings with one letter swapped for a
// close one. A model names a language (all read the same letters) and is downloaded through RemoteModelManager.
// The recognition context (text before the cursor, writing area) is taken but not used.
package com.google.mlkit.vision.digitalink.recognition

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModel
import java.io.Closeable
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

class Ink private constructor(val strokes: List<Stroke>) {
    class Point private constructor(val x: Float, val y: Float) {
        /**
         * The timestamp is dropped here, whereas ML Kit's Ink.Point keeps it and returns it from
         * getTimestamp.
         */
        companion object { @JvmStatic fun create(x: Float, y: Float, timestamp: Long) = Point(x, y) }
    }

    class Stroke private constructor(val points: List<Point>) {
        class Builder {
            private val points = ArrayList<Point>()
            fun addPoint(point: Point) = apply { points += point }
            fun build() = Stroke(points.toList())
        }
        companion object { @JvmStatic fun builder() = Builder() }
    }

    class Builder {
        private val strokes = ArrayList<Stroke>()
        fun addStroke(stroke: Stroke) = apply { strokes += stroke }
        fun build() = Ink(strokes.toList())
    }
    companion object { @JvmStatic fun builder() = Builder() }
}

class WritingArea(val width: Float, val height: Float)

class RecognitionContext private constructor() {
    class Builder {
        fun setPreContext(preContext: String) = this
        fun setWritingArea(writingArea: WritingArea) = this
        fun build() = RecognitionContext()
    }
    companion object { @JvmStatic fun builder() = Builder() }
}

class DigitalInkRecognitionModelIdentifier private constructor(val languageTag: String) {
    companion object { @JvmStatic fun fromLanguageTag(languageTag: String) = DigitalInkRecognitionModelIdentifier(languageTag) }
}

class DigitalInkRecognitionModel private constructor(identifier: DigitalInkRecognitionModelIdentifier) :
    RemoteModel(identifier.languageTag) {
    class Builder(private val identifier: DigitalInkRecognitionModelIdentifier) {
        fun build() = DigitalInkRecognitionModel(identifier)
    }
    companion object { @JvmStatic fun builder(identifier: DigitalInkRecognitionModelIdentifier) = Builder(identifier) }
}

class DigitalInkRecognizerOptions private constructor(val maxResultCount: Int) {
    class Builder {
        private var maxResultCount = 10
        fun setMaxResultCount(count: Int) = apply { maxResultCount = count }
        fun build() = DigitalInkRecognizerOptions(maxResultCount)
    }
    /**
     * The model is ignored here and getClient never checks that it was downloaded; in ML Kit,
     * recognizing with a model not yet downloaded fails.
     */
    companion object { @JvmStatic fun builder(model: DigitalInkRecognitionModel) = Builder() }
}

/**
 * Candidates carry only text here, whereas ML Kit's RecognitionCandidate also has a score, which
 * may be null.
 */
class RecognitionCandidate(val text: String)

class RecognitionResult(val candidates: List<RecognitionCandidate>)

object DigitalInkRecognition {
    @JvmStatic fun getClient(options: DigitalInkRecognizerOptions) = DigitalInkRecognizer(options.maxResultCount)
}

class DigitalInkRecognizer internal constructor(private val maxResultCount: Int) : Closeable {
    /**
     * The task returned here is already complete, whereas ML Kit recognizes in the background and
     * completes the task later.
     */
    fun recognize(ink: Ink, context: RecognitionContext): Task<RecognitionResult> =
        Tasks.forResult(RecognitionResult(read(ink).take(maxResultCount).map { RecognitionCandidate(it) }))

    /**
     * close does nothing here, whereas ML Kit's recognizer releases its resources on close.
     */
    override fun close() {}

    private fun read(ink: Ink): List<String> {
        val strokes = ink.strokes.filter { it.points.isNotEmpty() }.map { s -> s.points.map { floatArrayOf(it.x, it.y) } }
            .sortedBy { s -> s.minOf { it[0] } }
        if (strokes.isEmpty()) return emptyList()
        // a stroke starting right of the letter so far (by a tenth of the ink's height) starts the next letter
        val gap = 0.1f * (strokes.maxOf { s -> s.maxOf { it[1] } } - strokes.minOf { s -> s.minOf { it[1] } })
        val letters = ArrayList<MutableList<List<FloatArray>>>()
        var right = Float.NEGATIVE_INFINITY
        for (s in strokes) {
            if (letters.isEmpty() || s.minOf { it[0] } > right + gap) letters += mutableListOf<List<FloatArray>>()
            letters.last() += s
            right = max(right, s.maxOf { it[0] })
        }
        val ranked = letters.map { letter ->
            val points = cloud(letter)
            shapes.map { (c, shape) -> c to distance(points, shape) }.sortedBy { it.second }
        }
        val best = ranked.joinToString("") { it[0].first.toString() }
        val swaps = ranked.flatMapIndexed { i, r ->
            r.drop(1).map { (c, d) -> d - r[0].second to best.replaceRange(i, i + 1, c.toString()) }
        }
        return listOf(best) + swaps.sortedBy { it.first }.map { it.second }
    }

    private companion object {
        const val POINTS = 32
        // Each letter drawn on a grid (x 0..8; y 0..9, the x-height from 3 to 7): two digits a point, strokes
        // split by spaces.
        val shapes by lazy {
            ("a543314163756 5357/b1017 143354563716/c543314163756/d543314163756 5057/e1555543314163756/" +
                "f5140302127 0343/g543314163756 5358492918/h1017 15335457/i1317 1111/j33382918 3131/k1017 431547/" +
                "l1017/m1317 1423334447 4453637477/n1317 14335457/o33545637161433/p1319 143354563716/" +
                "q543314163756 5359/r1317 153353/s5433142545563716/t21263747 0343/u13163756 5357/v133753/" +
                "w1327456783/x1357 5317/y1336 5329/z13531757").split('/').map { letter ->
                letter[0] to cloud(letter.substring(1).split(' ').map { s ->
                    s.chunked(2).map { floatArrayOf((it[0] - '0').toFloat(), (it[1] - '0').toFloat()) }
                })
            }
        }

        fun dist(a: FloatArray, b: FloatArray) = hypot(b[0] - a[0], b[1] - a[1])

        fun length(s: List<FloatArray>) = s.zipWithNext { a, b -> dist(a, b) }.sum()

        /** The strokes as about [POINTS] points spread by length, centred and scaled to a unit box (aspect kept). */
        fun cloud(strokes: List<List<FloatArray>>): List<FloatArray> {
            val all = strokes.flatten()
            val minX = all.minOf { it[0] }; val maxX = all.maxOf { it[0] }
            val minY = all.minOf { it[1] }; val maxY = all.maxOf { it[1] }
            val size = max(max(maxX - minX, maxY - minY), 1e-3f)
            val total = max(strokes.sumOf { length(it).toDouble() }.toFloat(), 1e-3f)
            return strokes.flatMap { resample(it, max(1, (POINTS * length(it) / total).roundToInt())) }
                .map { floatArrayOf((it[0] - (minX + maxX) / 2) / size, (it[1] - (minY + maxY) / 2) / size) }
        }

        /** [n] points evenly spaced along the stroke [s]. */
        fun resample(s: List<FloatArray>, n: Int): List<FloatArray> {
            val length = length(s)
            if (n == 1 || length == 0f) return listOf(s[0])
            var segment = 0
            var walked = 0f
            return (0 until n).map { k ->
                val target = length * k / (n - 1)
                while (segment < s.size - 2 && walked + dist(s[segment], s[segment + 1]) < target) {
                    walked += dist(s[segment], s[segment + 1])
                    segment++
                }
                val a = s[segment]; val b = s[segment + 1]
                val d = dist(a, b)
                val t = if (d == 0f) 0f else ((target - walked) / d).coerceIn(0f, 1f)
                floatArrayOf(a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1]))
            }
        }

        /** Mean distance from each point to the nearest of the other cloud, both ways. */
        fun distance(a: List<FloatArray>, b: List<FloatArray>) =
            a.sumOf { p -> b.minOf { dist(p, it) }.toDouble() } / a.size + b.sumOf { p -> a.minOf { dist(p, it) }.toDouble() } / b.size
    }
}
