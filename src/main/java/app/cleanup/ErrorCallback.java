package app.cleanup;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ErrorCallback implements Function1 {

  public final d2.i scope;

  public ErrorCallback(d2.i scope) {
    this.scope = scope;
  }

  /**
   * The argument must be a Throwable or the cast throws; then scope.e() runs.
   */
  @Override
  public final Object invoke(Object t) {
    Throwable throwable = (Throwable) t;
    scope.e();
    return Unit.INSTANCE;
  }

}
