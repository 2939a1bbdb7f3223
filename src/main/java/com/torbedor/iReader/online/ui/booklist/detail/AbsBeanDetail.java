package com.torbedor.iReader.online.ui.booklist.detail;

/**
 * One row of a book list's detail page.
 */
public abstract class AbsBeanDetail {
}
