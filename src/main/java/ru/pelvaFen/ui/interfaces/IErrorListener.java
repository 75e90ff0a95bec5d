/*
 * Receives an error message as text.
 */
package ru.pelvaFen.ui.interfaces;

public interface IErrorListener {
    void onError(String msg);
}
