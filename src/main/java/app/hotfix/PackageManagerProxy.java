package app.hotfix;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stands between the app and the system package manager once a patch is loaded: getPackageInfo
 * for the app itself answers with the patch's version; every other call goes on unchanged.
 */
public class PackageManagerProxy implements InvocationHandler {
    public final Object target;
    public final String packageName;
    public final int versionCode;
    public final String versionName;
    public final int appChannel;

    public PackageManagerProxy(Object target, Context context, int versionCode, String versionName, int appChannel) {
        this.target = target;
        this.packageName = context.getPackageName();
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.appChannel = appChannel;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
        if ("getPackageInfo".equals(method.getName()) && result instanceof PackageInfo
                && packageName.equals(((PackageInfo) result).packageName)) {
            PackageInfo info = (PackageInfo) result;
            info.versionCode = versionCode;
            info.versionName = versionName;
        }
        return result;
    }
}
