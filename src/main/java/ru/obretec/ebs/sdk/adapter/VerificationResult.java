package ru.obretec.ebs.sdk.adapter;

import ebs.verification.intent.Result;
import ebs.verification.intent.ResultBuilder;

import java.util.Arrays;

/**
 * Результат (или статус) верификации пользователя (или абонента) сервисом верификации.
 */
public final class VerificationResult implements Result {

    public final VerificationState state;

    public final String secret;

    public final String[] errors;

    /**
     * Результат (или статус) верификации пользователя (или абонента) сервисом верификации.
     *
     * @param state  состояние верификации
     * @param secret доверительный токен
     * @param errors ошибки
     */
    public VerificationResult(VerificationState state, String secret, String[] errors) {
        // The state is stored as given and may be null. In that case isValid() returns false and
        // toString() prints null.
        this.state = state;
        this.secret = secret;
        // The array reference is kept as is, so later writes to the caller's array show in errors
        // and getErrors().
        this.errors = errors;
    }

    /**
     * Возвращает редактор результата верификации.
     *
     * @return редактор результата верификации
     */
    public static Builder builder() {
        return new Builder();
    }

    public String[] getErrors() {
        return errors;
    }

    public String getSecret() {
        return secret;
    }

    /**
     * Состояние верификации.
     */
    public VerificationState getState() {
        return state;
    }

    /**
     * Успешность верификации.
     *
     * @return Успешность верификации.
     */
    @Override
    public boolean isValid() {
        // Valid means SUCCESS plus a non-empty secret. A SUCCESS result with a null or "" secret
        // is still not valid.
        return state == VerificationState.SUCCESS && secret != null && !secret.isEmpty();
    }

    @Override
    public String toString() {
        // A null secret prints as an empty string, and so do null or zero-length errors. A
        // non-null secret is written out in full.
        return "{"
                + "\"state\": \"" + state + "\","
                + "\"secret\": \"" + (secret == null ? "" : secret) + "\","
                + "\"errors\": \"" + (errors == null || errors.length <= 0 ? "" : Arrays.toString(errors)) + "\""
                + "}";
    }

    /**
     * Редактор результата верификации.
     */
    public static class Builder implements ResultBuilder {

        /**
         * State defaults to FAILURE and secret to null, so a result built without setters is never
         * valid.
         */
        public VerificationState state = VerificationState.FAILURE;

        public String secret = null;

        public String[] errors = null;

        /**
         * Устанавливает состояние верификации.
         *
         * @param state состояние верификации
         * @return редактор результата верификации
         */
        public Builder state(VerificationState state) {
            this.state = state;

            return this;
        }

        /**
         * Устанавливает доверительный токен.
         *
         * @param secret доверительный токен
         * @return редактор результата верификации
         */
        public Builder secret(String secret) {
            this.secret = secret;

            return this;
        }

        /**
         * Устанавливает список ошибок.
         *
         * @param errors список ошибок
         * @return редактор результата верификации
         */
        public Builder errors(String[] errors) {
            this.errors = errors;

            return this;
        }

        /**
         * Возвращает результат верификации, сформированный на основе заданных параметров.
         *
         * @return результат верификации
         */
        @Override
        public VerificationResult build() {
            return new VerificationResult(
                    state,
                    secret,
                    errors
            );
        }
    }
}
