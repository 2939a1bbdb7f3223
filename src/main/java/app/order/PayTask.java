package app.order;

import org.json.JSONObject;

/**
 * A payment that the web page's "pay" command hands to a wallet: filled from the command's Data,
 * then run.
 */
public abstract class PayTask {
    public abstract boolean initFormJson(JSONObject object);

    public abstract void exec();
}
