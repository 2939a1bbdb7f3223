package com.torbedor.iReader.online.ui.booklist;

import android.app.Activity;

/**
 * The book-list channel page; its content comes with the book-list job.
 */
public class ActivityBookListChannel extends Activity {
}
