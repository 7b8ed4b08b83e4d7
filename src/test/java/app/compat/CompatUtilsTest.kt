/*
 * Robolectric tests pin down what CompatUtils returns for permission checks, hint lookup, identity
 * strings and argument checks. The permission test grants permissions and sets an app op mode
 * through shadows, then reads the result after each change. The hint test puts an editor two
 * levels below a hint-giving layout and checks which EditorInfo hints get filled. The last test
 * feeds the check helpers good and bad input, expecting the given value back or a specific
 * exception carrying the message.
 */
package app.compat

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.os.Process
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import appops.AppOpsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import widget.HintProvider

/** A caller's parent view that gives a hint */
class HintLayout(context: Context) : FrameLayout(context), HintProvider {
    /**
     * Fixed hint that an editor nested anywhere below this layout should receive.
     */
    override fun getHint(): CharSequence = "Film title"
}

@RunWith(RobolectricTestRunner::class)
class CompatUtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun checkSelfPermissionLooksAtThePermissionAndItsAppOp() {
        val location = Manifest.permission.ACCESS_FINE_LOCATION
        // permissionToOp gives null for a permission with no app op; fine location has one, so the
        // non-null assertion holds.
        val op = AppOpsManager.permissionToOp(location)!!
        // Before any grant the result is -1; after it, 0.
        assertEquals(-1, CompatUtils.checkSelfPermission(app, location))
        shadowOf(app).grantPermissions(location, Manifest.permission.INTERNET)
        assertEquals(0, CompatUtils.checkSelfPermission(app, location))
        // INTERNET has no app op, so the grant alone decides the result.
        assertEquals(0, CompatUtils.checkSelfPermission(app, Manifest.permission.INTERNET))

        val appOps = app.getSystemService(AppOpsManager::class.java)
        // Sets the op to ignored for this process's uid and package while the permission stays
        // granted.
        shadowOf(appOps).setMode(op, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        // A granted permission whose op is ignored yields -2, so the op is consulted as well as
        // the grant.
        assertEquals(-2, CompatUtils.checkSelfPermission(app, location))
        assertEquals(AppOpsManager.MODE_IGNORED, AppOpsCompat.checkOpNoThrow(app, op, app.packageName))
    }

    @Test
    fun hintComesFromTheNearestProvidingParent() {
        val editor = EditText(app)
        // A plain FrameLayout sits between the editor and the provider, so the lookup must walk
        // past a parent that gives no hint.
        HintLayout(app).addView(FrameLayout(app).apply { addView(editor) })
        val connection = BaseInputConnection(editor, false)

        val attrs = EditorInfo()
        // The very connection passed in comes back, and the empty hint is filled from the
        // provider.
        assertSame(connection, CompatUtils.setHintFromParent(connection, attrs, editor))
        assertEquals("Film title", attrs.hintText)

        val ownHint = EditorInfo().apply { hintText = "own" }
        // An EditorInfo that already carries a hint keeps it.
        CompatUtils.setHintFromParent(connection, ownHint, editor)
        assertEquals("own", ownHint.hintText)

        val noConnection = EditorInfo()
        // A null connection gives null and leaves the hint unset.
        assertNull(CompatUtils.setHintFromParent(null, noConnection, editor))
        assertNull(noConnection.hintText)

        val orphan = EditorInfo()
        // An editor with no parent has no provider, so the hint stays null.
        CompatUtils.setHintFromParent(connection, orphan, EditText(app))
        assertNull(orphan.hintText)
    }

    @Test
    fun identityAndChecks() {
        val builder = StringBuilder()
        CompatUtils.appendIdentity(null, builder)
        val plain = Any()
        CompatUtils.appendIdentity(plain, builder)
        val anonymous = object {}
        CompatUtils.appendIdentity(anonymous, builder)
        // Expected text runs the three appends together: "null", then the name after the last dot
        // plus "{" and the hex identity hash, with no closing brace or separator; the anonymous
        // class still yields a non-empty name this way.
        assertEquals(
            "nullObject{" + Integer.toHexString(System.identityHashCode(plain)) +
                anonymous.javaClass.name.substringAfterLast('.') + "{" +
                Integer.toHexString(System.identityHashCode(anonymous)),
            builder.toString()
        )

        assertEquals("bad", assertThrows(IllegalArgumentException::class.java) {
            CompatUtils.checkArgument(false, "bad")
        }.message)
        // A true condition returns without throwing.
        CompatUtils.checkArgument(true, "bad")
        // A non-negative value comes back unchanged.
        assertEquals(3, CompatUtils.checkNotNegative(3))
        assertThrows(IllegalArgumentException::class.java) { CompatUtils.checkNotNegative(-1) }
        assertEquals("neg", assertThrows(IllegalArgumentException::class.java) {
            CompatUtils.checkNotNegative(-1, "neg")
        }.message)
        assertEquals("x", CompatUtils.checkNotNull("x", "null"))
        assertEquals("missing", assertThrows(NullPointerException::class.java) {
            CompatUtils.checkNotNull(null, "missing")
        }.message)
        assertThrows(IllegalStateException::class.java) { CompatUtils.checkState(false, "state") }
    }
}
