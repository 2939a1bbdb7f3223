package com.torbedor.iReader.Plug.Tts;

/** Which way listening asks for more sentences. */
public enum LoadDirction {
    next, pre
}
