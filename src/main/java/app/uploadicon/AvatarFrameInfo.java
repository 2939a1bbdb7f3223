/*
 * Holds one avatar frame record; it counts as available when free or while deadline, in epoch
 * milliseconds, lies ahead, and reset blanks every field.
 */
package app.uploadicon;

public class AvatarFrameInfo {
    public long deadline;
    public String avatarId;
    public boolean free;
    public String avatarIcon;


    public boolean isAvailable() {
        return free || deadline > System.currentTimeMillis();
    }


    public void reset() {
        this.avatarId = null;
        this.avatarIcon = "";
        this.deadline = 0;
        this.free = false;
    }
}
