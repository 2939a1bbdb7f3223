package com.torbedor.iReader.task;

/** A timed reading session: it starts, pauses, and reports its duration as an event. */
public interface IDuration {
    void init();

    void start();

    void pause();

    void event(boolean isCrash);
}
