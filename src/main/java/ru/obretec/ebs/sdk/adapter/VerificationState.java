/*
 * The four outcomes a verification can end in.
 */
package ru.obretec.ebs.sdk.adapter;

/**
 * Состояние верификации.
 */
public enum VerificationState {
    SUCCESS,
    FAILURE,
    CANCEL,
    REPEAT
}
