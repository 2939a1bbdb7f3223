package vip;

import com.torbedor.iReader.app.URL;

/** The VIP and SVIP pages, on the app's host. */
public class VipUrls {
    public static final String VIP = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Vip.Index";
    public static final String SVIP = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Vip.Svip";
}
