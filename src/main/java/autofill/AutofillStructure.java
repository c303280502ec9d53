/*
 * Holds one Android ViewStructure in a public final field and adds no behaviour of its own.
 */
package autofill;

import android.view.ViewStructure;

/** Wrapper for {@link ViewStructure}. */
public final class AutofillStructure {

  public final ViewStructure structure;

  public AutofillStructure(ViewStructure structure) {
    this.structure = structure;
  }

}
