package io.galvotro.iptvbuddy.viewer.ui

import android.widget.TextView
import io.galvotro.iptvbuddy.viewer.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun starts() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Version 1.0.0", activity.findViewById<TextView>(R.id.version_text).text.toString())
    }
}
