package sorting

import lanrevan.ScrollNode

/** Orders scroll-capture candidates by depth, then by each key in turn. */
class DepthComparator(private val keys: Array<(ScrollNode) -> Int>) : Comparator<ScrollNode> {
    override fun compare(a: ScrollNode, b: ScrollNode): Int {
        if (a.depth != b.depth) return a.depth.compareTo(b.depth)
        for (key in keys) {
            val order = key(a).compareTo(key(b))
            if (order != 0) return order
        }
        return 0
    }
}
