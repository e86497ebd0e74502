/*
 * Test helpers that read and press Compose UI without a Compose test rule. semanticsNodes collects
 * the whole unmerged semantics tree under the activity's content view. screenTexts gathers the
 * text of every node. clickText clicks the nearest clickable ancestor of the first node showing
 * the given text.
 */
package plus.H5F5B11F0

import android.app.Activity
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

// Reads the Compose screen of an activity through its semantics tree.
private fun Activity.semanticsNodes(): List<SemanticsNode> {
    // Assumes the content view's first child is the view added by setContent, and that its first
    // child is the Compose root.
    val composeView = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    val root = composeView.getChildAt(0) as RootForTest
    val nodes = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) {
        nodes += node
        node.children.forEach(::walk)
    }
    walk(root.semanticsOwner.unmergedRootSemanticsNode)
    return nodes
}

private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

fun Activity.screenTexts(): List<String> = semanticsNodes().flatMap { it.texts() }

fun Activity.clickText(text: String) {
    var node: SemanticsNode? = semanticsNodes().first { text in it.texts() }
    // In the unmerged tree, a text inside a Button has no OnClick, so the loop climbs up to the
    // button. If no node shows the text, or no clickable ancestor exists, the helper throws.
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
}
