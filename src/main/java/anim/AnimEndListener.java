package anim;

/** Told when an animation that plays once has shown its last frame. */
public interface AnimEndListener {
    void onAnimEnd();
}
