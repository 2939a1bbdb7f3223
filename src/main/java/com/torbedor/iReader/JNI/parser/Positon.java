package com.torbedor.iReader.JNI.parser;

/**
 * A read position that the layout core parsed from a stored one; a CHM book parses none.
 */
public class Positon {
}
