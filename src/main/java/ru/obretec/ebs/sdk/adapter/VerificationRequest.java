package ru.obretec.ebs.sdk.adapter;

import ebs.verification.intent.GosuslugiIntents;
import ebs.verification.intent.Request;
import ebs.verification.intent.RequestBuilder;

/**
 * Параметры запроса верификации
 */
public final class VerificationRequest implements Request {
    public final String infoSystem;
    public final String adapterUri;
    public final String sid;
    public final String dboKoUri;
    public final String dboKoPublicUri;
    public final String title;

    /**
     * Параметры запроса верификации
     */
    public VerificationRequest(String infoSystem, String adapterUri, String sid, String dboKoUri, String dboKoPublicUri,
                                String title) {
        // Title is the only field not passed to checkNotNullString, so a request may carry a null
        // title. All checks run before any field is assigned.
        GosuslugiIntents.checkNotNullString("infoSystem", infoSystem);
        GosuslugiIntents.checkNotNullString("adapterUri", adapterUri);
        GosuslugiIntents.checkNotNullString("sid", sid);
        GosuslugiIntents.checkNotNullString("dboKoUri", dboKoUri);
        GosuslugiIntents.checkNotNullString("dboKoPublicUri", dboKoPublicUri);

        this.infoSystem = infoSystem;
        this.adapterUri = adapterUri;
        this.sid = sid;
        this.dboKoUri = dboKoUri;
        this.dboKoPublicUri = dboKoPublicUri;
        this.title = title;
    }


    public static Builder builder() {
        return new Builder();
    }

    public String getAdapterUri() {
        return adapterUri;
    }

    public String getDboKoPublicUri() {
        return dboKoPublicUri;
    }

    public String getDboKoUri() {
        return dboKoUri;
    }

    public String getInfoSystem() {
        return infoSystem;
    }

    public String getSid() {
        return sid;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Редактор параметров запроса верификации.
     */
    public static class Builder implements RequestBuilder {
        /**
         * Builder fields start as null. If a required setter is skipped, build() hands null to the
         * constructor checks instead of leaving the field unset.
         */
        public String infoSystem = null;

        public String adapterUri = null;

        public String sid = null;

        public String dboKoUri = null;

        public String dboKoPublicUri = null;

        public String title = null;

        /**
         * Устанавливает название информационной системы,
         * по поручению которой осуществляется верификация.
         *
         * @param infoSystem Название информационной системы
         * @return редактор параметров запроса верификации
         */
        @Override
        public Builder infoSystem(String infoSystem) {
            this.infoSystem = infoSystem;

            return this;
        }

        /**
         * Устанавливает URI адаптера.
         *
         * @param adapterUri URI адаптера.
         * @return редактор параметров запроса верификации
         */
        @Override
        public Builder adapterUri(String adapterUri) {
            this.adapterUri = adapterUri;

            return this;
        }

        /**
         * Устанавливает session id (SID) в ДБО КО.
         *
         * @param sid session id (SID)
         * @return редактор параметров запроса верификации
         */
        @Override
        public Builder sid(String sid) {
            this.sid = sid;

            return this;
        }

        /**
         * Устанавливает URI ДБО КО.
         *
         * @param dboKoUri URI ДБО КО.
         * @return редактор параметров запроса верификации
         */
        @Override
        public Builder dboKoUri(String dboKoUri) {
            this.dboKoUri = dboKoUri;

            return this;
        }

        /**
         * Устанавливает публичный URI ДБО КО.
         *
         * @param dboKoPublicUri Публичный URI ДБО КО.
         * @return редактор параметров запроса верификации
         */
        @Override
        public Builder dboKoPublicUri(String dboKoPublicUri) {
            this.dboKoPublicUri = dboKoPublicUri;

            return this;
        }

        /**
         * Устанавливает название приложения.
         *
         * @param title Название приложения.
         * @return редактор параметров запроса верификации
         */
        @Override
        public Builder title(String title) {
            this.title = title;

            return this;
        }

        @Override
        public VerificationRequest build() {
            // Each call makes a new request from the current field values. The builder is not
            // reset, so it can be changed and built again.
            return new VerificationRequest(infoSystem, adapterUri, sid, dboKoUri, dboKoPublicUri, title);
        }
    }
}
