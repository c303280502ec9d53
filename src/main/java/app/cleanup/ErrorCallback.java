package app.cleanup;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.DisposableHandle;

public final class ErrorCallback implements Function1 {

  public final DisposableHandle scope;

  public ErrorCallback(DisposableHandle scope) {
    this.scope = scope;
  }

  /**
   * The argument must be a Throwable or the cast throws; then scope.dispose() runs.
   */
  @Override
  public final Object invoke(Object t) {
    Throwable throwable = (Throwable) t;
    scope.dispose();
    return Unit.INSTANCE;
  }

}
