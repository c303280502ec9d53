/*
 * Reads the unmerged semantics root, so each node keeps its own semantics apart from its
 * descendants'.
 */
package tree

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner

/** A Compose view's semantics tree. */
class NodeTree(private val owner: SemanticsOwner) {
    fun rootNode(): SemanticsNode = owner.unmergedRootSemanticsNode
}
