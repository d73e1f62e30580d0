/*
 * Renders one row of the pending reviews list as a composable that takes the lazy item scope and
 * an index. It reads the item at that index as a PendingReview and builds remembered approve and
 * reject callbacks. It then passes both callbacks, with the sizes, to ReviewItem. Each callback
 * launches a coroutine in the given scope and calls the admin. On success it filters the shared
 * pendingReviews state; in every case it shows a toast.
 */
package com.raltaro.radio

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Item content for the pending reviews list. Approving or rejecting a review removes it
 * from [pendingReviews] once the server confirms the action.
 */
class UserFixesItemContent(
    private val items: List<*>,
    private val scope: CoroutineScope,
    private val admin: StationNameAdmin,
    private val context: Context,
    private val sizes: AdaptedSizes,
    private val pendingReviews: MutableState<List<PendingReview>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The cast is unchecked against the list's element type, so a non-PendingReview item at
        // this index throws ClassCastException.
        val review = items[index] as PendingReview
        // Keyed on review, scope, admin and context, so recomposition reuses the same lambda while
        // these are unchanged. pendingReviews is not a key; its current value is read only when
        // the coroutine runs.
        val onApprove: () -> Unit = remember(review, scope, admin, context) {
            { ->
                scope.launch {
                    try {
                        val success = admin.approveReview(review.uuid)
                        if (success) {
                            // Drops every entry with this uuid, so duplicates vanish together, and
                            // the remaining rows keep their order.
                            pendingReviews.value = pendingReviews.value.filter { it.uuid != review.uuid }
                            Toast.makeText(context, "✅ Исправление одобрено: ${review.suggestedName}", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(context, "❌ Ошибка одобрения", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        // An exception thrown by the admin call is shown with its message instead
                        // of escaping the coroutine.
                        Toast.makeText(context, "❌ Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        // Mirrors onApprove, but calls rejectReview and uses its own toast texts.
        val onReject: () -> Unit = remember(review, scope, admin, context) {
            { ->
                scope.launch {
                    try {
                        val success = admin.rejectReview(review.uuid)
                        if (success) {
                            pendingReviews.value = pendingReviews.value.filter { it.uuid != review.uuid }
                            Toast.makeText(context, "❌ Исправление отклонено: ${review.suggestedName}", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(context, "❌ Ошибка отклонения", Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(context, "❌ Ошибка: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        ReviewItem(
            review = review,
            onApprove = onApprove,
            onReject = onReject,
            sizes = sizes
        )
    }
}
