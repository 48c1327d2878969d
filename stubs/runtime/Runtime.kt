// Stand-in for the composition runtime: a slot list with groups, restart scopes and a node stack.
// It handles only passes with the same group structure as the first; a changed structure is an error.
package runtime

import glance.Element
import glance.ElementContainer

interface Composer {
    val inserting: Boolean
    val skipping: Boolean
    val currentNode: Any?

    fun startRestartGroup(key: Int)

    fun endRestartGroup(): RestartScope?

    fun startReplaceableGroup(key: Int)

    fun startNode()

    fun end(isNode: Boolean)

    fun skipToGroupEnd()

    fun nextSlot(): Any?

    fun updateValue(value: Any?)

    fun rememberedValue(): Any?

    fun updateRememberedValue(value: Any?)

    fun changed(value: Any?): Boolean

    fun changedInstance(value: Any?): Boolean

    fun createNode(factory: () -> Any?)

    fun useNode()
}

object Slots {
    /** The mark of a slot never written. */
    val empty = Any()
}

object Updater {
    /** Remembers value and applies block to the current node when inserting or when value changed. */
    fun set(composer: Composer, value: Any?, block: (Any?, Any?) -> Unit) {
        // The block runs at once on the current node, where Compose's Updater.set hands it to the
        // composer to apply later.
        if (composer.inserting || composer.rememberedValue() != value) {
            composer.updateRememberedValue(value)
            block(composer.currentNode, value)
        }
    }
}

class Group(val key: Int, val start: Int) {
    var end = start
    var scope: RestartScope? = null
}

/** A restart group's scope: block reruns the group under node, the node that held it. */
class RestartScope(val group: Group, val node: Any?) {
    var block: ((Composer, Int) -> Unit)? = null
}

class ComposerImpl(private val root: ElementContainer) : Composer {
    private val slots = ArrayList<Any?>()
    private val groups = ArrayList<Group>()
    private val nodes = ArrayList<Any?>()
    private var cursor = 0
    private var recomposing: RestartScope? = null
    val scopes = ArrayList<RestartScope>()

    override var inserting = true
        private set

    override val skipping: Boolean
        get() = !inserting && (recomposing == null || groups.lastOrNull()?.scope !== recomposing)

    override val currentNode: Any?
        get() = nodes.last()

    /** Runs a pass of content: the first inserts, later ones go over the same slots. */
    fun compose(content: (Composer, Int) -> Unit) {
        begin(slots.isEmpty(), 0, root)
        content(this, 0)
    }

    fun recompose(scope: RestartScope) {
        val block = checkNotNull(scope.block) { "The scope was never closed" }
        begin(false, scope.group.start, scope.node)
        recomposing = scope
        try {
            block(this, 1)
        } finally {
            recomposing = null
        }
    }

    private fun begin(insert: Boolean, position: Int, node: Any?) {
        inserting = insert
        cursor = position
        groups.clear()
        nodes.clear()
        nodes.add(node)
    }

    private fun startGroup(key: Int): Group {
        val group =
            if (inserting) {
                Group(key, slots.size).also { slots.add(it) }
            } else {
                val stored = slots[cursor++] as Group
                check(stored.key == key) { "Group $key found where group ${stored.key} was composed" }
                stored
            }
        groups.add(group)
        return group
    }

    override fun startRestartGroup(key: Int) {
        val group = startGroup(key)
        if (group.scope == null) {
            group.scope = RestartScope(group, currentNode).also { scopes.add(it) }
        }
    }

    override fun endRestartGroup(): RestartScope? {
        val scope = groups.last().scope
        end(false)
        return scope
    }

    override fun startReplaceableGroup(key: Int) {
        startGroup(key)
    }

    override fun startNode() {
        startGroup(NODE_KEY)
    }

    override fun end(isNode: Boolean) {
        val group = groups.removeAt(groups.size - 1)
        if (inserting) {
            group.end = slots.size
        } else {
            check(cursor == group.end) { "Group ${group.key} ended at another slot than when composed" }
        }
        if (isNode) {
            nodes.removeAt(nodes.size - 1)
        }
    }

    override fun skipToGroupEnd() {
        cursor = groups.last().end
    }

    override fun nextSlot(): Any? = if (inserting) Slots.empty else slots[cursor++]

    override fun updateValue(value: Any?) {
        if (inserting) slots.add(value) else slots[cursor - 1] = value
    }

    override fun rememberedValue(): Any? = nextSlot()

    override fun updateRememberedValue(value: Any?) = updateValue(value)

    override fun changed(value: Any?): Boolean = (nextSlot() != value).also { if (it) updateValue(value) }

    override fun changedInstance(value: Any?): Boolean = (nextSlot() !== value).also { if (it) updateValue(value) }

    /**
     * The new node is appended to the parent's children at once, where Compose defers creating and
     * inserting nodes to its applier.
     */
    override fun createNode(factory: () -> Any?) {
        val node = factory()
        (currentNode as ElementContainer).children.add(node as Element)
        updateValue(node)
        nodes.add(node)
    }

    override fun useNode() {
        nodes.add(nextSlot())
    }

    private companion object {
        const val NODE_KEY = 125
    }
}
