package state;

import login.LoginHelper;

/**
 * Follows the login page: once a login has finished, the page no longer shows.
 */
public class LoginStateManager {
    public static final LoginStateManager instance = new LoginStateManager();

    public static LoginStateManager getInstance() {
        return instance;
    }

    public void onLoginFinished() {
        LoginHelper.setLoginVisible(false);
    }
}
