/*
 * Mutable set of player flags plus total, position and a status code, all reached through plain
 * getters and setters. setIdle, setPlaying and setFinished store 0, 1 and 2 in status, and
 * isPlaying and isFinished test for 1 and 2. The boolean flags are separate fields with no link to
 * status, so for example paused and isPlaying can both be true at once.
 */
package app.tws.audio;

public class PlayerState2 {

    public boolean ready;
    public boolean visible;
    public int total;
    public boolean locked;

    public boolean isEnded() {
        return ended;
    }

    public int getTotal() {
        return total;
    }

    public int getPosition() {
        return position;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * True only for status 2; idle (0) and playing (1) both give false.
     */
    public boolean isFinished() {
        return status == 2;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isPlaying() {
        return status == 1;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * The parameter is named status but only locked is written; the status field is untouched.
     */
    public void setLocked(boolean status) {
        this.locked = status;
    }

    public void setIdle() {
        status = 0;
    }

    public void setFinished() {
        status = 2;
    }

    public void setPlaying() {
        status = 1;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public void setEnded(boolean ended) {
        this.ended = ended;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public boolean ended;

    public int position;

    public boolean failed;

    public boolean loaded;
    // 是否已缓存完毕
    public boolean cached;
    // 是否处于暂停状态
    public boolean paused;

    public int status; // 播放状态 0 未开始  1 正在播放  2 已结束

    /**
     * Leaves every field at its default: status 0, not ready or visible, total 0.
     */
    public PlayerState2() {
    }

    /**
     * Gives a ready, visible state with the given total; status stays 0.
     */
    public PlayerState2(int total) {
        this.total = total;
        this.ready = true;
        this.visible = true;
    }

    /**
     * Sets only total and ended; ready and visible stay false, unlike the one-argument
     * constructor.
     */
    public PlayerState2(int total, boolean ended) {
        this.total = total;
        this.ended = ended;
    }
}
