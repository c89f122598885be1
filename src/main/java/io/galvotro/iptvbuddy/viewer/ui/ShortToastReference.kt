package io.galvotro.iptvbuddy.viewer.ui

/** Adapter showing a short toast. */
internal class ShortToastReference(private val receiver: MainActivity) : (Int) -> Unit {
    /**
     * Forwards the string resource id unchanged to the activity.
     */
    override fun invoke(textRes: Int): Unit = receiver.showShortToast(textRes)
}
