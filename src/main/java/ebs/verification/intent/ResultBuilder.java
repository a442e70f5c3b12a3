/*
 * Produces the Result that stands for an answer received back.
 */
package ebs.verification.intent;

/**
 * Редактор результата, полученного от Госуслуг.
 */
public interface ResultBuilder {

	Result build();
}
