/*
 * Hosts a stack of Screen objects inside one Activity. pushScreen and removeScreen queue holders
 * and post processTransitions, which applies one queued change at a time to screenStack, attaches
 * or detaches views in screenContainerLayout, and moves screens between Screen.State levels.
 * Activity lifecycle callbacks record currentState and pass each change on to the top screen,
 * whose view is the only one left attached once transitions settle. Slide animations hold the
 * process-wide AnimationLocks, and their end listeners re-enter processTransitions, so queued work
 * drains one step per finished animation. The stack survives recreation: class names and
 * per-screen state are saved into the Bundle, and the screens are rebuilt by reflection.
 */
package screen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.pelvanor.hollywoodgame.R
import com.pelvanor.mylibrary.screenmanager.Screen
import com.pelvanor.mylibrary.screenmanager.ScreenContainerLayout
import game.RootScreen
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import java.util.LinkedList
import java.util.Queue
import java.util.Stack

abstract class ScreenActivity : Activity() {
    /**
     * Wraps one Screen; onCreate unwraps the screen from getInitialScreen and pushes it.
     */
    class ScreenRef<X>(val screen: Screen<X>)

    /**
     * Called by onCreate only when savedInstanceState is null; after recreation the stack comes
     * from the Bundle instead.
     */
    abstract fun getInitialScreen(): ScreenRef<*>

    /**
     * Supplies views for screens; the activity hands screenLayoutInflater to createScreenView and
     * restoreScreenView.
     */
    interface ViewFactory {
        fun inflateView(layoutRes: Int): View
    }

    class InflaterViewFactory(
            private val layoutInflater: LayoutInflater,
            private val parent: ViewGroup
    ) : ScreenActivity.ViewFactory {
        /**
         * Inflates against the container so the root view gets the container's layout params, but
         * with attachToRoot false, because processTransitions and onRestoreInstanceState add the
         * view themselves at the right moment.
         */
        override fun inflateView(layoutRes: Int): View {
            return layoutInflater.inflate(layoutRes, parent, false)
        }
    }

    /**
     * The same holder object sits in screenStack and in either queue, and the pop branch of
     * processTransitions compares holders by identity.
     */
    class ScreenHolder(val screen: Screen<*>) {
        /**
         * Set by removeScreen; processTransitions checks it after createScreen and again after
         * createScreenView, and abandons a push that was cancelled while the screen was being
         * built.
         */
        var removing = false
        /**
         * Assigned only when createScreenView or restoreScreenView returns, so a holder abandoned
         * during creation never gets a view.
         */
        lateinit var view: View
    }

    /**
     * Resource ids: RIGHT_IN with LEFT_OUT for a push, LEFT_IN with RIGHT_OUT for a pop.
     */
    class SlideAnimations {
        val RIGHT_IN: Int get() = R.anim.slide_from_right
        val LEFT_OUT: Int get() = R.anim.slide_to_left
        val LEFT_IN: Int get() = R.anim.slide_from_left
        val RIGHT_OUT: Int get() = R.anim.slide_to_right
    }

    /**
     * Both ids are 0, which processTransitions treats as no animation, so the first push and the
     * last pop change views at once.
     */
    class NoAnimations {
        val LEFT_IN: Int get() = 0
        val RIGHT_OUT: Int get() = 0
    }

    /**
     * Blocks further transitions while an enter or exit animation is running.
     */
    object AnimationLocks {
        /**
         * Each flag is false from the start of a slide until its onAnimationEnd; because they live
         * in an object, every ScreenActivity in the process shares them.
         */
        var enterReady = true
        var exitReady = true
    }

    val slideAnimations = SlideAnimations()
    val noAnimations = NoAnimations()

    lateinit var screenContainerLayout: ScreenContainerLayout
    lateinit var screenLayoutInflater: ScreenActivity.ViewFactory
    lateinit var currentState: Screen.State

    /**
     * The top is the visible screen. Stack iterates from bottom to top, which onSaveInstanceState
     * relies on.
     */
    val screenStack = Stack<ScreenHolder>()
    /**
     * Screens queued by pushScreen but not yet created; they are not in screenStack, so
     * removeScreen cannot find them until processTransitions takes them up.
     */
    val pendingScreens: Queue<ScreenHolder> = LinkedList()
    /**
     * Holders queued by removeScreen; they are handled in removal order, and only when
     * pendingScreens is empty.
     */
    val closingScreens: Queue<ScreenHolder> = LinkedList()

    /**
     * Built with no Looper argument, so it posts to the thread that created the activity; posting
     * runs processTransitions after the caller of pushScreen or removeScreen returns.
     */
    val handler = Handler()

    /**
     * Only the top screen receives results; with an empty stack the result is dropped.
     */
    public override fun onActivityResult(requestCode:Int,resultCode:Int,data:Intent?) {
        super.onActivityResult(requestCode,resultCode,data)
        if (!screenStack.isEmpty()) {
            val screen = screenStack.peek().screen
            dispatchActivityResult(
                    screen,
                    requestCode,
                    resultCode,
                    data
            )
        }
    }

    override fun onBackPressed() {
        // Input is off from the moment a push or removal is queued until processTransitions
        // empties both queues, so back presses during a transition are ignored.
        if (screenContainerLayout.inputEnabled) {
            val screen = screenStack.peek().screen
            // The root screen is never removed by the back button
            if (screen !is RootScreen) {
                removeScreen(screen)
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // processTransitions reads currentState when it runs, after posting, so the first screen
        // is raised to whatever state the activity has reached by then.
        currentState = Screen.State.CREATED
        // Goes through super because this class's own setContentView overrides throw.
        super.setContentView(R.layout.activity_screen)
        screenContainerLayout = findViewById(R.id.screenContainerLayout)
        screenLayoutInflater = InflaterViewFactory(
                layoutInflater,
                screenContainerLayout
        )

        if (savedInstanceState == null) {
            pushScreen(
                    getInitialScreen()
                            .screen
            )
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
        currentState = Screen.State.DESTROYED
        // A destroyed activity draws no more, so its running slides never end
        AnimationLocks.enterReady = true
        AnimationLocks.exitReady = true
        // Walks from top to bottom, so upper screens reach DESTROYED before the screens beneath
        // them.
        for(screenHolder in screenStack.asReversed()) {
            lowerScreenState(
                    screenHolder.screen,
                    Screen.State.DESTROYED
            )
        }
    }

    public override fun onPause() {
        super.onPause()
        currentState = Screen.State.PAUSED
        // Only the top screen follows onPause; the screens beneath were lowered to STOPPED when
        // they were covered.
        if (!screenStack.isEmpty()) {
            pauseScreen(
                    screenStack.peek().screen
            )
        }
    }

    /**
     * Android calls this after onStart, when the stack was still empty, so here the top screen is
     * started and its view attached explicitly.
     */
    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // Class names, bottom first, as written by onSaveInstanceState.
        val classNames = savedInstanceState.getStringArray(
                STACK_SAVE_KEY
        )
        if(classNames != null) {
            for(className in classNames) {
                try {
                    // Each screen class needs a public no-argument constructor; a class that
                    // cannot be found or built is skipped silently, which leaves the rebuilt stack
                    // shorter.
                    val screen = Class.forName(className)
                            .getConstructor()
                            .newInstance() as Screen<*>
                    screen.setContainerRef(this)
                    val holder = ScreenHolder(screen)
                    // Screen state comes first, then the view, then the finishing step, all read
                    // from the same Bundle; the view is kept in the holder, not attached.
                    restoreScreenState(
                            screen,
                            savedInstanceState
                    )
                    holder.view = restoreScreenView(
                            screen,
                            savedInstanceState,
                            this.screenLayoutInflater
                    )
                    finishScreenRestore(
                            screen,
                            savedInstanceState
                    )
                    screenStack.push(holder)
                } catch (e: IllegalAccessException) {
                } catch (e: InstantiationException) {
                } catch (e: InvocationTargetException) {
                } catch (e: NoSuchMethodException) {
                } catch (e: ClassNotFoundException) {
                }
            }
        }
        // Only the top view is attached; lower views wait in their holders until a pop in
        // processTransitions reveals them.
        val holder = screenStack.peek()
        startScreen(
                holder.screen
        )
        screenContainerLayout.addView(
                holder.view
        )
    }

    public override fun onResume() {
        super.onResume()
        currentState = Screen.State.RESUMED
        // The top screen follows the activity to RESUMED; covered screens stay STOPPED.
        if (!screenStack.isEmpty()) {
            resumeScreen(
                    screenStack.peek().screen
            )
        }
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The array initializer runs for indices 0 upward and draws from a bottom-to-top iterator,
        // so index 0 holds the bottom screen, and each screen writes its state into outState
        // before its name is recorded. A stack [Root, A, B] saves as [Root, A, B], and pushing in
        // that order on restore puts B on top again.
        val iterator = screenStack.iterator()
        val classNames = Array<String>(
                screenStack.count()
        ) {
            val screen = iterator.next().screen
            saveScreenState(screen, outState)
            screen.javaClass.name
        }

        outState.putStringArray(
                STACK_SAVE_KEY,
                classNames
        )
    }

    public override fun onStart() {
        super.onStart()
        currentState = Screen.State.STARTED
        // As in onPause, only the top screen is forwarded; the others stay STOPPED.
        if (!screenStack.isEmpty()) {
            startScreen(
                    screenStack.peek().screen
            )
        }
    }

    public override fun onStop() {
        super.onStop()
        currentState = Screen.State.STOPPED
        if (!screenStack.isEmpty()) {
            stopScreen(
                    screenStack.peek().screen
            )
        }
    }

    /**
     * Applies at most one queued change per call, pushes before removals, and only while no slide
     * is running. After each change it calls itself again. If a slide started, the held lock makes
     * that call return at once, and the animation's end listener resumes the loop. With no
     * animation it moves straight to the next item. Once both queues are empty it re-enables
     * input.
     */
    fun processTransitions() {
        if (AnimationLocks.enterReady && AnimationLocks.exitReady) {
            if (pendingScreens.isNotEmpty()) {
                val holder = pendingScreens.remove()
                // The screen being covered; null for the first push.
                val current: ScreenHolder? = if (screenStack.empty()) {
                    null
                } else {
                    screenStack.peek()
                }
                // Pushed before createScreen so that removeScreen, if called while the screen is
                // being created, can find the holder and mark it removing.
                screenStack.add(holder)

                val screen = holder.screen
                createScreen(screen)
                // removing can turn true inside createScreen; the screen is then dropped without
                // ever getting a view.
                if (!holder.removing) {
                    val screenView = createScreenView(
                            screen,
                            screenLayoutInflater
                    )
                    // Checked again because a removal can also happen during createScreenView.
                    if (!holder.removing) {
                        holder.view = screenView
                        screenContainerLayout.addView(screenView)
                        // The new screen is raised to match the activity, for example RESUMED
                        // while in the foreground, and the covered one then drops to STOPPED.
                        raiseScreenState(
                                screen,
                                screenStateFor(currentState)
                        )

                        if (current != null) {
                            lowerScreenState(
                                    current.screen,
                                    Screen.State.STOPPED
                            )
                        }

                        val enterAnim: Int
                        val exitAnim: Int
                        // A covered screen means a slide, with the new view coming from the right
                        // and the old one leaving to the left; the first screen gets the zero ids
                        // and appears without animation.
                        if (current != null) {
                            enterAnim = slideAnimations.RIGHT_IN
                            exitAnim = slideAnimations.LEFT_OUT
                        } else {
                            enterAnim = noAnimations.LEFT_IN
                            exitAnim = noAnimations.RIGHT_OUT
                        }
                        // The lock is taken before the slide starts; the listener releases it and
                        // calls processTransitions to resume the queue.
                        if (enterAnim != 0) {
                            val animation = AnimationUtils.loadAnimation(this, enterAnim)
                            AnimationLocks.enterReady = false
                            animation.setAnimationListener(
                                    object : Animation.AnimationListener {
                                        override fun onAnimationStart(anim: Animation?) {}

                                        override fun onAnimationRepeat(anim: Animation?) {}

                                        override fun onAnimationEnd(anim: Animation?) {
                                            AnimationLocks.enterReady = true
                                            processTransitions()
                                        }
                                    }
                            )
                            screenView.startAnimation(animation)
                        }

                        if (current != null) {
                            // The old view stays in the container until its slide-out ends, so it
                            // remains visible during the animation.
                            val oldView = current.view
                            if (exitAnim != 0) {
                                val animation = AnimationUtils.loadAnimation(this, exitAnim)
                                AnimationLocks.exitReady = false
                                animation.setAnimationListener(
                                        object : Animation.AnimationListener {
                                            override fun onAnimationStart(anim: Animation?) {}

                                            override fun onAnimationRepeat(anim: Animation?) {}

                                            override fun onAnimationEnd(anim: Animation?) {
                                                screenContainerLayout.removeView(oldView)
                                                AnimationLocks.exitReady = true
                                                processTransitions()
                                            }
                                        }
                                )
                                oldView.startAnimation(animation)
                            } else {
                                screenContainerLayout.removeView(oldView)
                            }
                        }
                    } else {
                        // Cancelled after its view was built: view and screen are torn down and
                        // the holder leaves the stack, while the covered screen was never lowered.
                        destroyScreenView(screen)
                        destroyScreen(screen)
                        screenStack.remove(holder)
                    }
                } else {
                    destroyScreen(screen)
                    screenStack.remove(holder)
                }
            } else if (closingScreens.isNotEmpty()) {
                val holder = closingScreens.remove()
                // Only the top holder gets an animated pop; a holder deeper in the stack is
                // removed quietly in the else branch.
                if (holder === screenStack.peek()) {
                    val old = screenStack.pop()
                    val next: ScreenHolder? = if (screenStack.empty()) {
                        null
                    } else {
                        screenStack.peek()
                    }

                    // The popped screen goes straight to DESTROYED, and the revealed one is raised
                    // back to the activity's current state.
                    lowerScreenState(
                            old.screen,
                            Screen.State.DESTROYED
                    )
                    if (next != null) {
                        raiseScreenState(
                                next.screen,
                                screenStateFor(currentState)
                        )
                    }

                    val enterAnim: Int
                    val exitAnim: Int
                    if (next != null) {
                        enterAnim = slideAnimations.LEFT_IN
                        exitAnim = slideAnimations.RIGHT_OUT
                    } else {
                        enterAnim = noAnimations.LEFT_IN
                        exitAnim = noAnimations.RIGHT_OUT
                    }

                    if (next != null) {
                        // The revealed view was detached when it was covered, or never attached
                        // after a restore, so it is added again before it slides in from the left.
                        val newView = next.view
                        screenContainerLayout.addView(newView)
                        if (enterAnim != 0) {
                            val animation = AnimationUtils.loadAnimation(this, enterAnim)
                            AnimationLocks.enterReady = false
                            animation.setAnimationListener(
                                    object : Animation.AnimationListener {
                                        override fun onAnimationStart(anim: Animation?) {}

                                        override fun onAnimationRepeat(anim: Animation?) {}

                                        override fun onAnimationEnd(anim: Animation?) {
                                            AnimationLocks.enterReady = true
                                            processTransitions()
                                        }
                                    }
                            )
                            newView.startAnimation(animation)
                        }
                    }
                    val oldView = old.view
                    if (exitAnim != 0) {
                        val animation = AnimationUtils.loadAnimation(this, exitAnim)
                        AnimationLocks.exitReady = false
                        animation.setAnimationListener(
                                object : Animation.AnimationListener {
                                    override fun onAnimationStart(anim: Animation?) {}

                                    override fun onAnimationRepeat(anim: Animation?) {}

                                    override fun onAnimationEnd(anim: Animation?) {
                                        screenContainerLayout.removeView(oldView)
                                        if (next == null) {
                                            finish()
                                        }
                                        AnimationLocks.exitReady = true
                                        processTransitions()
                                    }
                                }
                        )
                        oldView.startAnimation(animation)
                    } else if (next == null) {
                        finish()
                    } else {
                        screenContainerLayout.removeView(oldView)
                    }
                } else {
                    // A holder below the top has no view in the container, so it only needs
                    // lowering and removal. If it was already dropped as a cancelled push, remove
                    // finds nothing.
                    val screen = holder.screen
                    lowerScreenState(
                            screen,
                            Screen.State.DESTROYED
                    )
                    screenStack.remove(holder)
                }
            } else {
                // Both queues are empty, so input comes back and the loop stops here.
                setInputEnabled(true)
                return
            }
            // If a slide just started, this call returns immediately because a lock is held.
            processTransitions()
        }
    }

    final override fun setContentView(layoutResID: Int) {
        // The content is fixed to activity_screen in onCreate; screens supply their views through
        // the stack instead.
        throw UnsupportedOperationException("Do not call this function directly")
    }

    final override fun setContentView(view: View) {
        throw UnsupportedOperationException("Do not call this function directly")
    }

    final override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        throw UnsupportedOperationException("Do not call this function directly")
    }

    fun removeScreen(screen: Screen<*>) {
        // Looks the screen up by identity; a screen not in the stack, including one still waiting
        // in pendingScreens, is ignored, and input is left as it was.
        val iterator = screenStack.iterator()
        var screenHolder: ScreenHolder? = null
        while (iterator.hasNext()) {
            val sh = iterator.next()
            if (sh.screen === screen) {
                screenHolder = sh
                break
            }
        }
        if (screenHolder != null) {
            setInputEnabled(false)
            // Marking the holder lets a push that is still being created notice the cancellation.
            screenHolder.removing = true
            closingScreens.add(screenHolder)
            handler.post { processTransitions() }
        }
    }

    fun pushScreen(screen: Screen<*>) {
        // The screen gets a weak reference to this activity before it is queued; the push itself
        // happens on the handler's next run, and input stays off until every queue drains.
        screen.containerRef = WeakReference(this)
        setInputEnabled(false)
        pendingScreens.add(
                ScreenHolder(
                        screen
                )
        )
        handler.post { processTransitions() }
    }

    fun setInputEnabled(enabled: Boolean) {
        // Delegates to the container; processTransitions calls it with true once both queues are
        // empty.
        screenContainerLayout.setInputEnabled(enabled)
    }

    companion object {
        const val DEFAULT = 0

        /**
         * Bundle key for the array of screen class names.
         */
        private const val STACK_SAVE_KEY = "StackSaveKey"
    }
}
