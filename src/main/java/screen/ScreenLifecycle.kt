package screen

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.pelvanor.mylibrary.screenmanager.Screen
import com.pelvanor.mylibrary.screenmanager.Screen.State

// The steps of a screen's lifecycle, which ScreenActivity runs on the screens of its stack

fun createScreen(screen: Screen<*>) = restoreScreenState(screen, null)

/**
 * Passes no saved state, as for a screen made fresh.
 */
fun createScreenView(screen: Screen<*>, factory: ScreenActivity.ViewFactory) =
        restoreScreenView(screen, null, factory)

fun restoreScreenState(screen: Screen<*>, savedInstanceState: Bundle?) {
    // Set before onCreate so the screen already reads CREATED there.
    screen.state = State.CREATED
    screen.onCreate(savedInstanceState)
}

fun restoreScreenView(
        screen: Screen<*>,
        savedInstanceState: Bundle?,
        factory: ScreenActivity.ViewFactory
): View {
    val view = screen.createView(savedInstanceState, factory)
    // Set only after createView returns; a throwing createView leaves the state CREATED.
    screen.state = State.VIEW_CREATED
    return view
}

fun finishScreenRestore(screen: Screen<*>, savedInstanceState: Bundle) = screen.onRestore(savedInstanceState)

fun saveScreenState(screen: Screen<*>, outState: Bundle) = screen.onSave(outState)

fun startScreen(screen: Screen<*>) { screen.state = State.STARTED }

fun resumeScreen(screen: Screen<*>) { screen.state = State.RESUMED }

fun pauseScreen(screen: Screen<*>) { screen.state = State.PAUSED }

fun stopScreen(screen: Screen<*>) { screen.state = State.STOPPED }

fun destroyScreenView(screen: Screen<*>) { screen.state = State.VIEW_DESTROYED }

fun destroyScreen(screen: Screen<*>) { screen.state = State.DESTROYED }

/**
 * How far a state is on the way up: PAUSED stands with STARTED and STOPPED with
 * VIEW_CREATED, the states that a screen steps down through on its way out.
 */
private fun level(state: State) = when (state) {
    State.DESTROYED -> 0
    // VIEW_DESTROYED shares level 1, so lowering to CREATED stops once the view is destroyed.
    State.CREATED, State.VIEW_DESTROYED -> 1
    State.VIEW_CREATED, State.STOPPED -> 2
    State.STARTED, State.PAUSED -> 3
    State.RESUMED -> 4
}

fun raiseScreenState(screen: Screen<*>, target: State) {
    // STOPPED or VIEW_CREATED first start, then resume; at or above the target's level nothing
    // changes.
    while (level(screen.state) < level(target)) {
        if (level(screen.state) == 2) startScreen(screen) else resumeScreen(screen)
    }
}

fun lowerScreenState(screen: Screen<*>, target: State) {
    // RESUMED lowered to STOPPED steps through PAUSED and stops at STOPPED; a higher target
    // changes nothing.
    while (level(screen.state) > level(target)) {
        when (level(screen.state)) {
            4 -> pauseScreen(screen)
            3 -> stopScreen(screen)
            2 -> destroyScreenView(screen)
            else -> destroyScreen(screen)
        }
    }
}

/** The state that the top screen has while the activity is in activityState */
fun screenStateFor(activityState: State): State =
        if (activityState == State.CREATED) State.VIEW_CREATED else activityState

fun dispatchActivityResult(screen: Screen<*>, requestCode: Int, resultCode: Int, data: Intent?) {
    screen.onActivityResult(requestCode, resultCode, data)
}
