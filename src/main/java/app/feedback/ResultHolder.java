/*
 * Wraps a replaceable Bundle together with a finished flag; markFinished only ever sets it true,
 * and nothing here resets it.
 */
package app.feedback;

import android.os.Bundle;

/**
 * 携带 Bundle 数据的结构体
 */
public class ResultHolder {

    public boolean finished;
    public Bundle  bundle;

    public ResultHolder(Bundle bundle) {
        this.bundle = bundle;
    }


    public void markFinished() {
        this.finished = true;
    }


    public Bundle getBundle() {
        return bundle;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }
}
