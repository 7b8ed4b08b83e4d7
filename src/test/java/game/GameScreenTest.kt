/*
 * Robolectric tests play the game on MainActivity through its views alone: they read the film
 * title from the letter slots, press keyboard buttons, count struck HOLLYWOOD letters and read the
 * finish and game-over panels. Each test starts from a freshly set-up activity whose main looper
 * has run two seconds. Slots are flattened from word groups into one list in title order, and a
 * slot counts as hidden while its underline shows, so solving means pressing each hidden character
 * once.
 */
package game

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.children
import com.pelvanor.hollywoodgame.R
import com.pelvanor.moviewoodgame.MainActivity
import data.MovieStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
    }

    /**
     * Advances two seconds of virtual time so posted and delayed work, such as showing a new film,
     * finishes before the next assertion.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun <T : View> find(id: Int) = activity.findViewById<T>(id)

    private fun visible(view: View, id: Int) = view.findViewById<View>(id).visibility == View.VISIBLE

    private fun char(slot: View) = slot.findViewById<TextView>(R.id.textView_movie_letter).text.toString()

    /**
     * Letters sit either directly in the flexbox or inside a group tagged "WordHolderViewGroup";
     * flattening both kinds gives every slot in title order.
     */
    private fun slots() = find<ViewGroup>(R.id.flexboxLayout_movie_letters).children.flatMap {
        if (it.tag == "WordHolderViewGroup") (it as ViewGroup).children else sequenceOf(it)
    }.toList()

    private fun title() = slots().joinToString("") { char(it) }

    /**
     * A set, so a letter that appears several times is pressed only once.
     */
    private fun hiddenChars() = slots().filter { visible(it, R.id.view_underline) }.map { char(it) }.toSet()

    private fun keys() = find<ViewGroup>(R.id.linearLayout_keyboard_layouts_container).children
        .flatMap { (it as ViewGroup).children }.map { it as Button }.toList()

    /**
     * single fails if no key, or more than one, shows this text.
     */
    private fun press(key: String) = keys().single { it.text == key }.performClick()

    private fun hollywood() = find<ViewGroup>(R.id.linearLayout_bollywood_container).children.toList()

    /**
     * A HOLLYWOOD letter counts as lost once its diagonal strike shows.
     */
    private fun struck() = hollywood().count { visible(it, R.id.diagonalStrikeView) }

    /**
     * mapNotNull because the game-over panel has no total fields: it yields two values where the
     * finish panel yields four.
     */
    private fun scores(panel: View) = listOf(
        R.id.textView_score_value, R.id.textView_score_max,
        R.id.textView_total_score_value, R.id.textView_total_score_max
    ).mapNotNull { panel.findViewById<TextView>(it)?.text?.toString() }

    private fun solve() {
        // One press reveals every slot holding that letter, so pressing each hidden character
        // solves the film.
        hiddenChars().forEach { press(it) }
    }

    @Test
    fun newFilmFillsTheScreen() {
        assertEquals("HOLLYWOOD", hollywood().joinToString("") {
            it.findViewById<TextView>(R.id.textView_letter).text
        })
        assertEquals(0, struck())
        // The keyboard shows exactly the digits and A to Z, and the size check rules out duplicate
        // keys.
        assertEquals((('0'..'9') + ('A'..'Z')).map { it.toString() }.toSet(), keys().map { it.text.toString() }.toSet())
        assertEquals(36, keys().size)
        assertTrue(find<TextView>(R.id.textView_release_year).text.matches(Regex("\\d{4}")))
        assertTrue(slots().isNotEmpty())
        for (slot in slots()) {
            // Vowels, space and the listed punctuation start shown, everything else starts as an
            // underline; in JOKER, J, K and R are hidden while O and E show.
            val hidden = char(slot)[0] !in "AEIOU .,:!?'-&"
            assertEquals(char(slot), hidden, visible(slot, R.id.view_underline))
            assertEquals(char(slot), !hidden, visible(slot, R.id.textView_movie_letter))
        }
    }

    @Test
    fun rightGuessesRevealAndFinish() {
        val guess = hiddenChars().first()
        press(guess)
        for (slot in slots().filter { char(it) == guess }) {
            assertTrue(visible(slot, R.id.textView_movie_letter))
            assertTrue(!visible(slot, R.id.view_underline))
        }
        assertEquals(0, struck())
        // A key whose character is not hidden counts as a miss and strikes one HOLLYWOOD letter.
        press(keys().map { it.text.toString() }.first { it !in hiddenChars() })
        solve()
        val finished = find<View>(R.id.view_game_finished)
        assertEquals(View.VISIBLE, finished.visibility)
        // One miss out of nine letters: 9 − 1 = 8 points of 9, and the running total is the same.
        assertEquals(listOf("8", "9", "8", "9"), scores(finished))

        finished.findViewById<Button>(R.id.button_next).performClick()
        settle()
        assertNotEquals(View.VISIBLE, finished.visibility)
        assertTrue(hiddenChars().isNotEmpty())
        solve()
        // A second film with no misses scores 9 of 9, raising the total to 8 + 9 = 17 of 9 + 9 =
        // 18.
        assertEquals(listOf("9", "9", "17", "18"), scores(finished))
    }

    @Test
    fun wrongGuessesEndTheGame() {
        val wrong = keys().map { it.text.toString() }.filter { it !in hiddenChars() }
        // A counts as a miss even when it appears in the title, since shown vowels are not hidden.
        press("A")
        assertEquals(1, struck())
        assertEquals("A", hollywood()[0].findViewById<TextView>(R.id.textView_used_letter).text)
        assertTrue(visible(hollywood()[0], R.id.textView_used_letter))

        val gameOver = find<View>(R.id.view_game_over)
        // Seven more misses make eight in all, leaving one HOLLYWOOD letter standing, so the game
        // is not over yet.
        wrong.filter { it != "A" }.take(7).forEach { press(it) }
        assertNotEquals(View.VISIBLE, gameOver.visibility)
        // The ninth miss strikes every letter and ends the game.
        press(wrong.last())
        assertEquals(9, struck())
        assertEquals(View.VISIBLE, gameOver.visibility)
        // The panel names the film, matching the title read from the slots.
        assertEquals(title(), gameOver.findViewById<TextView>(R.id.textView_movie_name).text)
        // A lost film scores zero of its nine points.
        assertEquals(listOf("0", "9"), scores(gameOver))

        // Restart brings a fresh film with every strike cleared.
        gameOver.findViewById<Button>(R.id.button_restart).performClick()
        settle()
        assertNotEquals(View.VISIBLE, gameOver.visibility)
        assertEquals(0, struck())
        assertTrue(hiddenChars().isNotEmpty())

        gameOver.findViewById<Button>(R.id.button_exit).performClick()
        settle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backButtonLeaves() {
        // With the game screen alone on the stack, back finishes the activity.
        find<View>(R.id.imageButton_back).performClick()
        settle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun filmsComeFromOlderYearsAsTheScoreGrowsAndLongWordsLieLetterByLetter() {
        val store = MovieStore(activity)
        var longWords = 0
        var films = 0
        var oldest = 2019
        // Loops until a title with a word longer than ten letters has appeared, thirty films have
        // been played and a 2014 film has shown up; the check below stops a run that never gets
        // there.
        while (longWords == 0 || films < 30 || oldest > 2014) {
            val year = find<TextView>(R.id.textView_release_year).text.toString().toInt()
            // nine points a solved film: the sixth year joins at 100 points, from the 13th film
            assertTrue("$year", year in (if (films < 12) 2015 else 2014)..2019)
            oldest = minOf(oldest, year)
            // Years map to list indexes newest first, so 2016 reads list 2019 − 2016 = 3.
            val list = activity.resources.getStringArray(store.moviesArrayRes[2019 - year])
            // Titles are stored in mixed case, so the comparison uppercases them.
            assertTrue(title(), title() in list.map { it.uppercase() })

            val words = title().split(' ')
            // A word of ten letters or fewer lies in a bracketed group and a longer word lies
            // loose letter by letter; BIG FISH must read "[BIG] [FISH]", the space being a loose
            // slot of its own.
            val expected = words.joinToString(" ") { if (it.length > 10) it else "[$it]" }
            val laidOut = find<ViewGroup>(R.id.flexboxLayout_movie_letters).children.joinToString("") {
                if (it.tag == "WordHolderViewGroup") "[" + (it as ViewGroup).children.joinToString("") { char(it) } + "]"
                else char(it)
            }
            assertEquals(expected, laidOut)
            if (words.any { it.length > 10 }) longWords++
            films++

            solve()
            find<View>(R.id.button_next).performClick()
            settle()
            assertTrue(films < 500)
        }
    }
}
