/*
 * Handles a finished vote request. It first updates the pressed vote button. On success it records
 * the segment's uuid as voted, shows an adjusted count and a success toast. On failure it
 * re-enables both vote buttons and shows an error toast.
 */
package app.qualedor

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

/** 投票请求的完成回调。 */
class VoteCallback(
    val controller: SnippetHelper,
    val voteButton: ImageView,
    val darkTheme: Boolean,
    val upVote: Boolean,
    val item: Segment,
    val countView: TextView,
    val mode: Int,
    val activity: Activity,
    val upButton: ImageView,
    val downButton: ImageView,
) : (ApiResponse) -> Unit {
    override fun invoke(result: ApiResponse) {
        controller.updateVoteButton(voteButton, false, darkTheme, upVote)
        if (result.success) {
            controller.votedUuids += item.uuid
            // mode 为 1 时票数 +1，否则 -1，就地刷新票数。
            val newVotes = item.votes + if (mode != 1) -1 else 1
            countView.text = "票数 $newVotes"
            SnippetHelper.showToast(activity, "投票成功", Toast.LENGTH_SHORT)
        } else {
            // 失败时恢复两个投票按钮可点
            upButton.isEnabled = true; downButton.isEnabled = true
            upButton.alpha = 1f; downButton.alpha = 1f
            SnippetHelper.showToast(activity, errorMessage("投票失败", result), Toast.LENGTH_SHORT)
        }
    }
}
