/*
 * Request modes that requestVerification accepts; CUSTOM is the only one.
 */
package ru.obretec.ebs.sdk.adapter;

/**
 * Режим запроса верификации.
 */
public enum VerificationRequestMode {
    CUSTOM
}
