package com.torbedor.iReader.reject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** The app version a class was written for. */
@Retention(RetentionPolicy.CLASS)
public @interface VersionCode {
    int value();
}
