package nodes;

import androidx.compose.runtime.ComposablesKt;
import androidx.compose.ui.node.ComposeUiNode;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * What the Layout composable does to its node, for lowered code that emits nodes itself: Compose's
 * node factory and setters, typed loosely because the node type is internal to Compose UI.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class NodeOps {
    public static final Function0<Object> CONSTRUCTOR = (Function0) ComposeUiNode.Companion.getConstructor();
    public static final Function2<Object, Object, Unit> SET_MEASURE_POLICY = (Function2) ComposeUiNode.Companion.getSetMeasurePolicy();
    public static final Function2<Object, Object, Unit> SET_LOCAL_MAP = (Function2) ComposeUiNode.Companion.getSetResolvedCompositionLocals();
    public static final Function2<Object, Object, Unit> SET_KEY_HASH = (Function2) ComposeUiNode.Companion.getSetCompositeKeyHash();
    public static final Function2<Object, Object, Unit> SET_MODIFIER = (Function2) ComposeUiNode.Companion.getSetModifier();

    private NodeOps() {
    }

    /** Fails the composition: nodes can only be emitted under a UI applier. */
    public static void invalidApplier() {
        ComposablesKt.invalidApplier();
    }
}
