/*
 * Click callback that receives an option index; the constants give index values 0 and 1.
 */
package callbacks;

public interface IndexClickListener {

    static final int OPTION_FIRST = 0;
    static final int OPTION_SECOND = 1;
    void onClick(int which);

}
