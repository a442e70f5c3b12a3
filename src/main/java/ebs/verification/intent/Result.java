package ebs.verification.intent;

/**
 * Результат, полученный от Госуслуг.
 */
public interface Result {

	/** Успешность результата. */
	boolean isValid();
}
