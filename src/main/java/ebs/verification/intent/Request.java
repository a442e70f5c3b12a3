package ebs.verification.intent;

/**
 * Запрос в Госуслуги.
 */
public interface Request {
}
