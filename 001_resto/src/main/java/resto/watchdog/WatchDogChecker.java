package resto.watchdog;

import org.jetbrains.annotations.NotNull;

/**
 * Results and ids must be non-null. Checkers with the same class need distinct ids.
 */
public interface WatchDogChecker {
  /**
   * Проверка.
   */
  @NotNull
  CheckResult performCheck();

  /**
   * Идентификатор проверки. Если имеется несколько проверок одного класса - они должны иметь различные идентификаторы.
   */
  @NotNull
  String getId();

  /**
   * Если значение 'true', то данная проверка может выполняться во время запуска системы.
   */
  boolean canRunWhileStarting();
 
}
