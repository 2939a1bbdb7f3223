/*
 * Callback that passes a login type together with two string values.
 */
package callbacks;

import com.torbedor.iReader.account.LoginType;

public interface LoginCallback {
    void onResult(LoginType type, String key, String field);
}
