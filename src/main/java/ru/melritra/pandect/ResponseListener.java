package ru.melritra.pandect;

/**
 * Both callbacks receive the ApiTask itself, not a separate result object.
 */
public interface ResponseListener {
    void onTaskStarted(ApiTask task);
    void onTaskFinished(ApiTask task);
}
