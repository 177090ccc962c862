package financial.atomic.muppet

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewPropertyAnimator
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the waiting show or hide when the animation ends (a cancelled animation ends too).
 */
internal class AnimationEndListener(
    private val animation: ViewPropertyAnimator,
    private val continuation: Continuation<Unit>
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animator: Animator) {
        animation.setListener(null)
        continuation.resume(Unit)
    }
}
