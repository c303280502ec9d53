/*
 * Owns one StateBuffer, created together with the holder and never replaced.
 */
package graphics.vectorcache;

import buffers.StateBuffer;

public final class StateHolder {

  public final StateBuffer store = new StateBuffer();
}
