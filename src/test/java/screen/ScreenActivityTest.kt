/*
 * Robolectric tests drive MainActivity's screen stack and its container. The first screen is a
 * GameScreen that follows each activity lifecycle step; a pushed screen slides in while the
 * container swallows input, and back pops it or finishes the activity. Further tests check that
 * results reach the top screen, that recreation rebuilds the stack and that a new activity starts
 * cleanly after one destroyed mid-slide. The last tests step the raise and lower lifecycle helpers
 * between states directly.
 */
package screen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.pelvanor.moviewoodgame.MainActivity
import com.pelvanor.mylibrary.screenmanager.Screen
import com.pelvanor.mylibrary.screenmanager.Screen.State
import game.GameScreen
import game.RootScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** A caller's own screen */
open class PlainScreen : Screen<Unit>() {
    /**
     * Null until a result arrives, then the request code, result code and data in that order.
     */
    var result: List<Any?>? = null

    override fun createView(savedInstanceState: Bundle?, factory: ScreenActivity.ViewFactory): View =
        FrameLayout(container)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        result = listOf(requestCode, resultCode, data)
    }
}

/**
 * Marked as a root screen, so back leaves it in place.
 */
class PlainRootScreen : PlainScreen(), RootScreen

@RunWith(RobolectricTestRunner::class)
class ScreenActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so after recreate it reads the new activity instead of keeping the old one.
     */
    private val activity get() = controller.get()
    private val container get() = activity.screenContainerLayout

    @Before
    fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    /**
     * The top entry pairs the screen with its view.
     */
    private fun top() = activity.screenStack.peek()

    private fun push(screen: Screen<*>) {
        activity.pushScreen(screen)
        settle()
    }

    @Test
    fun firstScreenFollowsTheActivity() {
        val game = top().screen
        assertTrue(game is GameScreen)
        assertEquals(State.RESUMED, game.state)
        assertSame(container, top().view.parent)
        controller.pause()
        assertEquals(State.PAUSED, game.state)
        controller.stop()
        assertEquals(State.STOPPED, game.state)
        controller.destroy()
        assertEquals(State.DESTROYED, game.state)
    }

    @Test
    fun pushedScreenSlidesInAndBackRemovesIt() {
        val first = top()
        val second = PlainScreen()
        activity.pushScreen(second)
        // Input goes off as soon as the push starts, before the slide runs.
        assertFalse(container.inputEnabled)
        // One task starts the slide: the old screen is already stopped, the new one resumed, and
        // both views are in the container.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(State.STOPPED, first.screen.state)
        assertEquals(State.RESUMED, second.state)
        assertEquals(2, container.childCount)
        assertFalse(container.inputEnabled)

        // Once the slide ends the old view leaves the container and input comes back.
        settle()
        assertEquals(1, container.childCount)
        assertSame(second, top().screen)
        assertTrue(container.inputEnabled)

        // Back destroys the pushed screen, resumes the one below and reattaches its same view.
        activity.onBackPressed()
        settle()
        assertEquals(State.DESTROYED, second.state)
        assertEquals(State.RESUMED, first.screen.state)
        assertSame(first, top())
        assertSame(first.view, container.getChildAt(0))
        assertEquals(1, container.childCount)
        assertTrue(container.inputEnabled)

        // With one screen left, back finishes the activity.
        activity.onBackPressed()
        settle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backNeverRemovesARootScreen() {
        val root = PlainRootScreen()
        push(root)
        // Back on a root screen leaves it resumed on top and the activity running.
        activity.onBackPressed()
        settle()
        assertSame(root, top().screen)
        assertEquals(State.RESUMED, root.state)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun activityResultReachesTheTopScreen() {
        val screen = PlainScreen()
        push(screen)
        val data = Intent("picked")
        // The result reaches the top screen with code, result and data unchanged.
        activity.onActivityResult(7, Activity.RESULT_OK, data)
        assertEquals(listOf(7, Activity.RESULT_OK, data), screen.result)
    }

    @Test
    fun recreatingKeepsTheStack() {
        push(PlainScreen())
        // Recreating saves and restores the activity; the stack must come back in the same order
        // with the top screen resumed on the new activity and only its view attached.
        controller.recreate()
        settle()
        assertEquals(
            listOf(GameScreen::class.java, PlainScreen::class.java),
            activity.screenStack.map { it.screen.javaClass }
        )
        assertEquals(State.RESUMED, top().screen.state)
        assertSame(activity, top().screen.container)
        assertEquals(1, container.childCount)
        assertSame(top().view, container.getChildAt(0))
    }

    @Test
    fun aNewActivityStartsAfterOneDestroyedMidSlide() {
        activity.pushScreen(PlainScreen())
        shadowOf(Looper.getMainLooper()).runOneTask()
        // The activity is destroyed while the slide is still running.
        controller.pause().stop().destroy()
        // a destroyed activity's views are not drawn again, so their slides never end
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The new activity holds only the game screen and has input on, so nothing from the
        // unfinished slide carries over.
        assertEquals(listOf(GameScreen::class.java), next.screenStack.map { it.screen.javaClass })
        assertTrue(next.screenContainerLayout.inputEnabled)
    }

    @Test
    fun containerSwallowsInputWhileDisabled() {
        // Collects the touch actions and key codes that actually reach the child.
        val touched = mutableListOf<Int>()
        val child = View(activity).apply {
            isFocusable = true
            setOnTouchListener { _, event -> touched.add(event.action); true }
            setOnKeyListener { _, code, _ -> touched.add(code); true }
        }
        container.removeAllViews()
        container.addView(child, FrameLayout.LayoutParams(100, 100))
        // Measuring and laying out gives the child its 100×100 bounds so the touch at 10,10 lands
        // on it.
        container.measure(0, 0)
        container.layout(0, 0, 100, 100)
        // Focus routes key events to the child.
        child.requestFocus()
        val now = SystemClock.uptimeMillis()
        val touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        val key = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)

        container.setInputEnabled(false)
        // While disabled the container reports both events as handled, yet the child receives
        // neither.
        assertTrue(container.dispatchTouchEvent(touch))
        assertTrue(container.dispatchKeyEvent(key))
        assertEquals(emptyList<Int>(), touched)

        container.setInputEnabled(true)
        container.dispatchTouchEvent(touch)
        container.dispatchKeyEvent(key)
        // Once enabled, the same events reach the child in order.
        assertEquals(listOf(MotionEvent.ACTION_DOWN, KeyEvent.KEYCODE_A), touched)
    }

    @Test
    fun statesStepUpAndDown() {
        val screen = PlainScreen()
        // Sets the state directly, then runs one helper and compares the result.
        fun check(from: State, target: State, raise: Boolean, expected: State) {
            screen.state = from
            if (raise) raiseScreenState(screen, target) else lowerScreenState(screen, target)
            assertEquals("$from to $target", expected, screen.state)
        }
        // STOPPED sits at level 2, so raising starts the screen, then resumes it.
        check(State.STOPPED, State.RESUMED, true, State.RESUMED)
        // PAUSED shares level 3 with STARTED, so one step reaches RESUMED.
        check(State.PAUSED, State.RESUMED, true, State.RESUMED)
        // Raising toward a lower target changes nothing, and lowering toward a higher one
        // likewise.
        check(State.RESUMED, State.STOPPED, true, State.RESUMED)
        check(State.RESUMED, State.STOPPED, false, State.STOPPED)
        // Lowering from RESUMED walks through pause, stop, view destruction and destruction.
        check(State.RESUMED, State.DESTROYED, false, State.DESTROYED)
        check(State.STOPPED, State.RESUMED, false, State.STOPPED)
        // An activity that is only created keeps its top screen at VIEW_CREATED; other states pass
        // through unchanged.
        assertEquals(State.VIEW_CREATED, screenStateFor(State.CREATED))
        assertEquals(State.PAUSED, screenStateFor(State.PAUSED))
    }
}
