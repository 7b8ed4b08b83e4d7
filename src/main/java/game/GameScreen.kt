/*
 * Runs a movie-title guessing game: a random title is shown as hidden letter tiles, and the player
 * reveals them with an on-screen keyboard of digits and letters. createView builds the keyboard,
 * the nine HOLLYWOOD tiles and the two result panels, stores them in viewsHolder, then calls
 * setupNewMovie. keyClickListener handles each key press against the title tiles and the HOLLYWOOD
 * tiles, which act as the miss counter. Scoring is shared through the round and score fields,
 * which also control how many release years setupNewMovie draws from.
 */
package game

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import com.google.android.flexbox.FlexboxLayout
import com.pelvanor.hollywoodgame.R
import com.pelvanor.moviewoodgame.customviews.DiagonalStrikeView
import com.pelvanor.mylibrary.screenmanager.Screen
import args.GameArgs
import data.MovieStore
import screen.ScreenActivity
import java.util.Locale
import kotlin.math.min

class GameScreen : Screen<GameArgs>() {

    /**
     * Holds the views that keyClickListener and setupNewMovie reach through viewsHolder after
     * createView has assigned it.
     */
    class GameViews(
        val lettersContainer: LinearLayout,
        val releaseYearView: TextView,
        val movieLettersLayout: FlexboxLayout,
        val finishedPanel: FinishedPanel,
        val gameOverPanel: GameOverPanel,
    )

    class FinishedPanel(
        val view: View
    ) {
        val scoreValue: TextView = view.findViewById(R.id.textView_score_value)
        val scoreMax: TextView = view.findViewById(R.id.textView_score_max)

        val totalScoreValue: TextView = view.findViewById(R.id.textView_total_score_value)
        val totalScoreMax: TextView = view.findViewById(R.id.textView_total_score_max)

        /**
         * With animate set, the panel is made INVISIBLE at once and becomes GONE only when the
         * fade-out ends; without it, the panel goes straight to GONE.
         */
        fun hide(animate: Boolean) {
            if (animate) {
                view.visibility = View.INVISIBLE
                val animation =
                    AnimationUtils.loadAnimation(view.context, android.R.anim.fade_out).apply {
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation) = Unit
                            override fun onAnimationEnd(animation: Animation) {
                                this@FinishedPanel.view.visibility = View.GONE
                            }

                            override fun onAnimationRepeat(animation: Animation) = Unit
                        })
                    }
                this.view.startAnimation(animation)
            } else {
                view.visibility = View.GONE
            }
        }
    }

    class GameOverPanel(
        val view: View
    ) {
        val movieNameView: TextView = view.findViewById(R.id.textView_movie_name)

        val totalScoreValue: TextView = view.findViewById(R.id.textView_total_score_value)
        val totalScoreMax: TextView = view.findViewById(R.id.textView_total_score_max)

        /**
         * Hides the panel in the same way as FinishedPanel.hide: INVISIBLE at once and GONE after
         * the fade, or GONE at once.
         */
        fun hide(animate: Boolean) {
            if (animate) {
                view.visibility = View.INVISIBLE
                val animation =
                    AnimationUtils.loadAnimation(view.context, android.R.anim.fade_out).apply {
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation) = Unit
                            override fun onAnimationEnd(animation: Animation) {
                                this@GameOverPanel.view.visibility = View.GONE
                            }

                            override fun onAnimationRepeat(animation: Animation) = Unit
                        })
                    }
                this.view.startAnimation(animation)
            } else {
                view.visibility = View.GONE
            }
        }
    }

    private lateinit var movieStore: MovieStore

    override fun onCreate(savedInstanceState: Bundle?) {
        // setupNewMovie reads movieStore, so this must run before createView.
        movieStore = MovieStore(container!!)
    }

    private lateinit var viewsHolder: GameViews
    /**
     * Zero-based count of rounds already won; it is reset only by the restart button.
     */
    private var round = 0
    /**
     * Running total over all rounds; setupNewMovie uses it to widen the range of years it picks
     * from.
     */
    private var score = 0

    override fun createView(
        savedInstanceState: Bundle?,
        viewFactory: ScreenActivity.ViewFactory
    ): View {
        val view = viewFactory.inflateView(R.layout.screen_game)
        val activity = container!!
        val inflater = activity.layoutInflater

        val keyboardContainer =
            view.findViewById<LinearLayout>(R.id.linearLayout_keyboard_layouts_container)
        view.findViewById<ImageButton>(R.id.imageButton_back).setOnClickListener {
            onBackPressed()
        }

        fun addKeyButton(container: LinearLayout, text: Char) {
            val button = inflater.inflate(
                R.layout.item_button_keyboard, container, false
            ) as Button
            button.text = text.toString()
            button.setOnClickListener(keyClickListener)
            container.addView(button)
        }

        fun addKeyRow(): LinearLayout {
            val layout = inflater.inflate(
                R.layout.item_linear_layout_keyboard_button_container,
                keyboardContainer, false
            ) as LinearLayout
            keyboardContainer.addView(layout)
            return layout
        }

        // Builds six rows of six keys: 1–6; 7, 8, 9, 0, A, B; C–H; I–N; O–T; U–Z.
        var container = addKeyRow()
        for (c in '1'..'6') {
            addKeyButton(container, c)
        }
        container = addKeyRow()
        for (c in '7'..'9') {
            addKeyButton(container, c)
        }
        addKeyButton(container, '0')
        for (c in 'A'..'B') {
            addKeyButton(container, c)
        }
        container = addKeyRow()
        for (c in 'C'..'H') {
            addKeyButton(container, c)
        }
        container = addKeyRow()
        for (c in 'I'..'N') {
            addKeyButton(container, c)
        }
        container = addKeyRow()
        for (c in 'O'..'T') {
            addKeyButton(container, c)
        }
        container = addKeyRow()
        for (c in 'U'..'Z') {
            addKeyButton(container, c)
        }

        val lettersContainer =
            view.findViewById<LinearLayout>(R.id.linearLayout_bollywood_container)
        // One tile per letter of HOLLYWOOD, nine in all; each miss strikes the next tile, and the
        // tiles left unstruck are the round score.
        for (letter in "HOLLYWOOD") {
            val itemView = inflater.inflate(
                R.layout.item_in_game_moviewood_letter, lettersContainer, false
            )
            itemView.findViewById<TextView>(R.id.textView_letter).text = letter.toString()
            itemView.findViewById<DiagonalStrikeView>(R.id.diagonalStrikeView).visibility =
                View.INVISIBLE
            itemView.findViewById<TextView>(R.id.textView_used_letter).visibility = View.INVISIBLE
            lettersContainer.addView(itemView)
        }

        val finishedLayout = view.findViewById<LinearLayout>(R.id.view_game_finished)
        val gameOverLayout = view.findViewById<LinearLayout>(R.id.view_game_over)

        val releaseYearView = view.findViewById<TextView>(R.id.textView_release_year)
        val movieLettersLayout = view.findViewById<FlexboxLayout>(R.id.flexboxLayout_movie_letters)

        // Both panels start hidden without animation so the first movie is shown with nothing over
        // it.
        val finishedPanel = FinishedPanel(finishedLayout).apply { hide(animate = false) }
        val gameOverPanel = GameOverPanel(gameOverLayout).apply { hide(animate = false) }

        viewsHolder = GameViews(
            lettersContainer,
            releaseYearView, movieLettersLayout,
            finishedPanel,
            gameOverPanel
        )

        // Must come after viewsHolder is assigned, because setupNewMovie reads it.
        setupNewMovie()

        finishedLayout.findViewById<Button>(R.id.button_next).setOnClickListener {
            // Incrementing round raises the maximum shown by later rounds by nine.
            round++
            finishedPanel.hide(animate = true)
            setupNewMovie()
        }
        gameOverLayout.findViewById<Button>(R.id.button_restart).setOnClickListener {
            // Resetting score also sends the year range in setupNewMovie back to its smallest
            // size.
            round = 0
            score = 0
            finishedPanel.hide(animate = true)
            gameOverPanel.hide(animate = true)
            setupNewMovie()
        }
        gameOverLayout.findViewById<Button>(R.id.button_exit).setOnClickListener {
            onBackPressed()
        }
        return view
    }

    /**
     * A press counts as a hit only if some tile still shows an underline and holds the pressed
     * character. A character that is already shown does not match, so pressing it counts as a
     * miss.
     */
    private val keyClickListener = View.OnClickListener { view ->
        view as Button
        val text = view.text.toString()[0]

        // Letter views sit either directly in the layout or inside word holders
        val letterViews = viewsHolder.movieLettersLayout.children.flatMap {
            // Short words are wrapped in a tagged LinearLayout by setupNewMovie, so they are
            // flattened here to reach every tile.
            if (it.tag == "WordHolderViewGroup") (it as ViewGroup).children else sequenceOf(it)
        }.filter {
            it.tag == "LetterView"
        }.toList()

        val correct = letterViews.filter {
            it.findViewById<View>(R.id.view_underline).visibility == View.VISIBLE &&
                it.findViewById<TextView>(R.id.textView_movie_letter).text.toString() == text.toString()
        }.onEach {
            it.findViewById<View>(R.id.view_underline).visibility = View.INVISIBLE
            it.findViewById<TextView>(R.id.textView_movie_letter).visibility = View.VISIBLE
        }.isNotEmpty()

        if (correct) {
            // The round is won when no underline is left visible.
            if (letterViews.all {
                    it.findViewById<View>(R.id.view_underline).visibility != View.VISIBLE
                }) {
                // A point for each letter of HOLLYWOOD still standing
                val roundScore = viewsHolder.lettersContainer.children.count {
                    it.findViewById<View>(R.id.diagonalStrikeView).visibility != View.VISIBLE
                }
                score += roundScore
                viewsHolder.finishedPanel.apply {
                    scoreValue.text = roundScore.toString()
                    scoreMax.text = viewsHolder.lettersContainer.childCount.toString()
                    totalScoreValue.text = score.toString()
                    // The maximum is nine points per round played, for example 27 while round is
                    // 2.
                    totalScoreMax.text = ((round + 1) * viewsHolder.lettersContainer.childCount).toString()
                }
                viewsHolder.finishedPanel.view.visibility = View.VISIBLE
            }
        } else {
            // Misses strike the HOLLYWOOD tiles left to right. If all nine are already struck, the
            // press is ignored.
            val used = viewsHolder.lettersContainer.children.firstOrNull {
                it.findViewById<DiagonalStrikeView>(R.id.diagonalStrikeView).visibility != View.VISIBLE
            } ?: return@OnClickListener

            used.findViewById<DiagonalStrikeView>(R.id.diagonalStrikeView).visibility = View.VISIBLE
            used.findViewById<TextView>(R.id.textView_used_letter).apply {
                setText(text.toString())
                visibility = View.VISIBLE
            }

            // The ninth miss ends the game and shows the title that was being guessed.
            if (viewsHolder.lettersContainer.children.all {
                    it.findViewById<View>(R.id.diagonalStrikeView).visibility == View.VISIBLE
                }) {
                viewsHolder.gameOverPanel.movieNameView.text = currentMovie
                viewsHolder.gameOverPanel.totalScoreValue.text = score.toString()
                viewsHolder.gameOverPanel.totalScoreMax.text =
                    ((round + 1) * viewsHolder.lettersContainer.childCount).toString()
                viewsHolder.gameOverPanel.view.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Set by setupNewMovie to the uppercased title and shown by the game-over panel.
     */
    private var currentMovie: String? = null

    /**
     * Clears the HOLLYWOOD strikes, picks a movie and rebuilds the title tiles, fading them in one
     * after another.
     */
    private fun setupNewMovie() {
        viewsHolder.lettersContainer.children.forEach {
            it.findViewById<TextView>(R.id.textView_used_letter).visibility = View.INVISIBLE
            it.findViewById<DiagonalStrikeView>(R.id.diagonalStrikeView).visibility =
                View.INVISIBLE
        }

        // Each 100 points adds one more year, up to levelCount. For example, a score of 250 gives
        // 2 + 5 = 7 years.
        val yearCount = min(movieStore.levelCount, score / 100 + 5)
        // The index is drawn uniformly over all titles in the first yearCount years, using the
        // running totals in cumulativeCounts, so years with more titles are picked more often.
        val idx = (0 until movieStore.cumulativeCounts[yearCount - 1]).random()
        // The first year whose running total exceeds idx holds the title. For example, with totals
        // [3, 7, …] and idx 5, i is 1, nameIdx is 5 − 3 = 2, and the year is latestYear − 1.
        val result = movieStore.cumulativeCounts.asSequence().mapIndexedNotNull { i, cumCount ->
            if (idx < cumCount) {
                val nameIdx = idx - (if (i > 0) movieStore.cumulativeCounts[i - 1] else 0)
                val year = movieStore.latestYear - i
                // When the context reference is no longer available, defaultMovie is used in place
                // of a title from the resources.
                movieStore.context.get()?.run {
                    val moviesArray = resources.getStringArray(movieStore.moviesArrayRes[i])
                    moviesArray[nameIdx] to year
                } ?: movieStore.defaultMovie
            } else {
                null
            }
        }.firstOrNull() ?: throw IndexOutOfBoundsException()

        val movie = result.first
        // An English locale keeps the uppercasing fixed, so the tiles compare equally with the
        // uppercase keyboard labels.
        val movieName = movie.uppercase(Locale.ENGLISH)
        viewsHolder.releaseYearView.text = result.second.toString()

        val movieLettersLayout = viewsHolder.movieLettersLayout
        container?.apply {
            currentMovie = movieName
            val inflater = layoutInflater
            movieLettersLayout.removeAllViews()

            var delay = 0L

            fun addLetterView(char: Char, container: ViewGroup) {
                val itemView = inflater.inflate(R.layout.item_movie_name_letter, container, false)

                val letterView = itemView.findViewById<TextView>(R.id.textView_movie_letter)
                letterView.text = char.toString()

                val underlineView = itemView.findViewById<TextView>(R.id.view_underline)
                // Digits and consonants start hidden behind an underline. Vowels, spaces and any
                // other characters start shown and cannot be guessed.
                if (char in '0'..'9' || char in 'B'..'D' || char in 'F'..'H' || char in 'J'..'N' || char in 'P'..'T' || char in 'V'..'Z') {
                    letterView.visibility = View.INVISIBLE
                    underlineView.visibility = View.VISIBLE
                } else {
                    letterView.visibility = View.VISIBLE
                    underlineView.visibility = View.INVISIBLE
                }

                // keyClickListener finds tiles by this tag.
                itemView.tag = "LetterView"

                val animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in)
                animation.startOffset = delay
                itemView.startAnimation(animation)
                // Each tile's fade-in starts 50 ms after the previous one.
                delay += 50

                container.addView(itemView)
            }

            movieName.split(' ').forEachIndexed { index, word ->
                if (index > 0) {
                    // A space tile is placed between words, and it is always shown.
                    addLetterView(' ', movieLettersLayout)
                }
                // Words longer than 10 characters go into the flexbox letter by letter, so they
                // can wrap across lines. Shorter words are grouped in one row, so they are kept
                // whole.
                if (word.length > 10) {
                    for (c in word) {
                        addLetterView(c, movieLettersLayout)
                    }
                } else {
                    val wordHolderViewGroup = LinearLayout(this)
                    for (c in word) {
                        addLetterView(c, wordHolderViewGroup)
                    }
                    wordHolderViewGroup.tag = "WordHolderViewGroup"
                    movieLettersLayout.addView(wordHolderViewGroup)
                }
            }
        }
    }
}
