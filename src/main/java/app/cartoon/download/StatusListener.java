/*
 * Callback that receives head download steps, numbered 1 to 3: parse, success and error.
 */
package app.cartoon.download;

import cartoon.CartoonDownloadModel;

public interface StatusListener {
    int STEP_PARSE = 1;
    int STEP_SUCCESS = 2;
    int STEP_ERROR = 3;
    void onStep(int step, CartoonDownloadModel.HeadRequest request);
}
