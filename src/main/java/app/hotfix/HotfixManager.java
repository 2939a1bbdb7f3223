/*
 * Loads a downloaded patch package in place of the installed app code during startup, then hands
 * control to a delegate Application. loadHotfix reads the active patch version from a text file
 * and checks the patch's installed.meta against the manifest's HOTFIX_VERSION and version code. It
 * then copies the jar from external cache into private files and compares the jar's first
 * signature with the installed app's. When all checks pass, reflection points the context's
 * package-info object at the copy, its native libs and a new DexClassLoader, and a PackageManager
 * proxy is installed. In every case attachWrappedApplication swaps in the delegate.
 */
package app.hotfix;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.torbedor.iReader.tools.LOG;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 负责加载热修复的逻辑。
 */
public class HotfixManager {

	/**
	 * attachWrappedApplication tries these delegate class names in this order. If a class fails to
	 * load or instantiate, the next one is tried.
	 */
	public static final String WRAPPER_APP_CLASS = "com.secneo.apkwrapper.ApplicationWrapper";
	public static final String IREADER_APP_CLASS = "com.torbedor.iReader.app.IreaderApplication";

	/**
	 * Text file under files/hotfix/ that holds the active patch version, read by readPathInfo.
	 */
	public static final String PATHINFO_FILE_NAME = "pathinfo";
	public static final String JAR_FILE_NAME = "hotfix.jar";
	/**
	 * The main process writes newPathinfo, and other processes prefer it when reading the version.
	 * Other processes write oldPathinfo, and the main process reads it to spot a version change.
	 */
	public static final String NEW_PATHINFO_FILE_NAME = "newPathinfo";
	public static final String OLD_PATHINFO_FILE_NAME = "oldPathinfo";

	// AndroidManifest中用于控制补丁版本的meta-data key
	public static final String HOTFIX_VERSION_KEY = "HOTFIX_VERSION";

	/**
	 * Read once per process by loadHotfix and used by every current-version path helper, so it
	 * must be set before those helpers are called.
	 */
	public static String currentVersion;

	/**
	 * 加载补丁。
	 * 
	 * @param context
	 *            App的context
	 * 
	 * @return 替换后的新{@link Application}，创建失败时返回null
	 */
	public static Application loadHotfix(Application application, Context context) {
		FileHelper.ensureDir(getHotfixBaseDir(context));
		FileHelper.ensureDir(getExternalHotfixDir(context));
		final Context _context = context;

		// Compares the package name with this process's name. Any other name, or null when the pid
		// is not listed, counts as not the main process.
		final boolean inMainProcess = context.getPackageName().equals(getCurrentProcessName(context));
		if (currentVersion == null) {
			currentVersion = readPathInfo(context, inMainProcess);
		}
		// The patch is skipped when the version is not a usable path, when the external jar path
		// equals the app's own resource path, or when no jar exists there.
		boolean isPathError = !FileHelper.isValidPath(currentVersion) || context.getPackageResourcePath().equals(getHotfixJarPath(context))
				|| !FileHelper.exists(getHotfixJarPath(context));
		if (!isPathError) {
			final PatchInfo installedInfo = readInstalledPatchInfo(context, currentVersion);
			final PatchInfo manifestInfo = readManifestPatchInfo(context);

			// The patch is rejected when either info is missing, when the installed patch has a
			// version or versionCode below 1, when its version differs from HOTFIX_VERSION, or
			// when the app's versionCode exceeds the one recorded with the patch. Example: a patch
			// with version 3 and code 120 loads on an app with HOTFIX_VERSION 3 and code 120 or
			// lower, but not on code 121.
			if (installedInfo == null || manifestInfo == null || installedInfo.getVersion() < 1 || installedInfo.getVersionCode() < 1
					|| installedInfo.getVersion() != manifestInfo.getVersion() || manifestInfo.getVersionCode() > installedInfo.getVersionCode()) {
				// manifest中配置的版本号变小等，有问题，不加载这个插件
				if (inMainProcess) {
					// Only the main process deletes the files, on a background thread, removing
					// both the external and the private hotfix directories. Startup continues
					// without the patch.
					new Thread(new Runnable() {
						@Override
						public void run() {
							// 清除插件
							FileHelper.deleteDir(getRootDir(context));
							FileHelper.deleteDir(getFilesHotfixDir(context));
						}
					}).start();
				}
			} else if (isPatchSignatureValid(context)) {
				// 补丁签名与已安装包的签名一致时加载插件
				ApplicationInfo appInfo = context.getApplicationInfo();
				// The package-info object is read by reflection. Its class loader and its code,
				// resource and library paths are pointed at the private jar copy that the
				// signature check made.
				Object packageInfo = FileHelper.getField(context, "mPackageInfo");
				try {
					// The new loader's parent is the current loader's parent, so app classes come
					// from the patch jar and not from the installed package. Optimized dex goes
					// into the version directory.
					ClassLoader classLoader = new DexClassLoader(getPrivateJarPath(context), getCurrentVersionDir(context), getNativeLibDir(context),
							context.getClassLoader().getParent());
					FileHelper.setField(packageInfo, "mClassLoader", classLoader);
					FileHelper.setField(packageInfo, "mResDir", getPrivateJarPath(context));
					FileHelper.setField(packageInfo, "mAppDir", getPrivateJarPath(context));
					FileHelper.setField(packageInfo, "mLibDir", getNativeLibDir(context));
					// Cleared so that the getResources call below builds resources again from the
					// new mResDir.
					FileHelper.setField(packageInfo, "mResources", null);
					// ApplicationInfo is updated as well, so code that reads sourceDir or
					// nativeLibraryDir sees the patch paths.
					appInfo.sourceDir = getPrivateJarPath(context);
					appInfo.publicSourceDir = getPrivateJarPath(context);
					appInfo.nativeLibraryDir = getNativeLibDir(context);
				} catch (Throwable e) {
					// A failure here is only logged. Loading continues with whatever fields were
					// already set.
					LOG.E("log", e.getMessage());
				}
				Object activityThread = FileHelper.getField(packageInfo, "mActivityThread");
				Class<? extends Object> mPackageInfo = packageInfo.getClass();
				Class<?>[] argsClass = { activityThread.getClass() };
				try {
					// getResources is called on the package-info object with its activity thread,
					// so resources are created from the patch path. Any failure is ignored.
					Method method = mPackageInfo.getDeclaredMethod("getResources", argsClass);
					Object[] params = { activityThread };
					method.invoke(packageInfo, params);
				} catch (Exception e) {
				}
				// The version name, version code and channel from installed.meta are passed to the
				// PackageManager proxy.
				final String channel = installedInfo.getVersionName();
				final int versionCode = installedInfo.getVersionCode();

				try {
					// The static getPackageManager is invoked with a null receiver. The proxy
					// implements all of that object's interfaces and replaces both sPackageManager
					// and the application's mPM, so later lookups go through PackageManagerProxy.
					Method getIPackageManagerMethod = activityThread.getClass().getMethod("getPackageManager");
					Object element = getIPackageManagerMethod.invoke(null);
					Object proxy = Proxy.newProxyInstance(application.getClass().getClassLoader(), element.getClass().getInterfaces(),
							new PackageManagerProxy(element, context, versionCode, channel, installedInfo.getAppChannel()));
					FileHelper.setField(activityThread, "sPackageManager", proxy);
					FileHelper.setField(application.getPackageManager(), "mPM", proxy);
				} catch (Exception e) {
					e.printStackTrace();
				}

				new Thread(new Runnable() {
					@Override
					public void run() {
						// This bookkeeping runs at the lowest priority, off the startup path.
						Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
						if (inMainProcess) {
							// The main process records the version it loaded. It deletes the old
							// version only when another process recorded a different valid
							// version, and then clears other versions.
							FileHelper.writeText(getVersionDir(_context, NEW_PATHINFO_FILE_NAME), HotfixManager.getCurrentVersion());
							try {
								if (FileHelper.exists(getVersionDir(_context, OLD_PATHINFO_FILE_NAME))) {
									String oldVer = FileHelper.readText(getVersionDir(_context, OLD_PATHINFO_FILE_NAME));
									if (FileHelper.isValidPath(oldVer) && !getCurrentVersion().equals(oldVer)) {
										FileHelper.deleteOldVersion(_context);
									}
								}
							} catch (IOException e) {
								LOG.E("log", e.getMessage());
							}
							cleanup(_context);
						} else {
							// Other processes only record the version they loaded, in oldPathinfo.
							FileHelper.writeText(getVersionDir(_context, OLD_PATHINFO_FILE_NAME), HotfixManager.getCurrentVersion());
						}
					}
				}).start();
				// Returns as soon as the patch is wired in. The bookkeeping thread may still be
				// running.
				return attachWrappedApplication(application, context);
			}
		}
		// Reached when the patch was rejected or its signature did not match, so the delegate
		// comes from the unpatched code.
		return attachWrappedApplication(application, context);
	}

	private static boolean isPatchSignatureValid(Context context) {
		try {
			// The external jar is copied first, and signatures are read from that copy, which is
			// the same file the class loader opens. A failed copy counts as invalid.
			Signature[] patchSigs = copyPatchJar(context) ? getSignaturesFromPath(getPrivateJarPath(context), context) : null;
			Signature[] appSigs = getInstalledSignatures(context.getPackageName(), context);
			// Only the first signature on each side is compared. A null or empty array on either
			// side fails the check.
			return patchSigs != null && appSigs != null && patchSigs.length > 0 && appSigs.length > 0
					&& patchSigs[0] != null && patchSigs[0].equals(appSigs[0]);
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
			return false;
		}
	}

	private static String getPrivateJarPath(Context context) {
		// For version v7 this is hotfix/v7/hotfix.jar under the app's files directory.
		return getCurrentVersionDir(context) + JAR_FILE_NAME;
	}

	private static boolean copyPatchJar(Context context) {
		InputStream in = null;
		OutputStream out = null;
		// Written beside the private jar and renamed over it, so another process of the app that
		// has the last copy loaded keeps reading that one.
		File copy = new File(getPrivateJarPath(context) + "." + Process.myPid());
		try {
			in = new FileInputStream(getHotfixJarPath(context));
			out = new FileOutputStream(copy);
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Closed before the rename so every byte is written out. The result of renameTo
			// decides success, and the later close in finally does no harm.
			out.close();
			return copy.renameTo(new File(getPrivateJarPath(context)));
		} catch (IOException e) {
			LOG.E("log", e.getMessage());
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	

	/**
	 * 获取当前进程名
	 * 
	 * @return 进程名
	 */
	public static String getCurrentProcessName(Context context) {
		int pid = android.os.Process.myPid();
		String processName = null;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Returns the first process whose pid matches, or null when none does.
		for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
			if (process.pid == pid) {
				processName = process.processName;
				return processName;
			}
		}
		return processName;
	}

	/**
	 * 获取当前版本的dex存放目录
	 * 
	 * @param context
	 *            Context
	 * @return 当前版本的dex存放目录
	 */
	public static String getCurrentVersionDir(Context context) {
		return getVersionDirPath(context, currentVersion);
	}

	/**
	 * 获取NativeLib存放在磁盘上的路径
	 */
	public static String getNativeLibDir(Context context) {
		// For version v7 this gives files/hotfix/v7/ followed by /lib/armeabi/.
		return getCurrentVersionDir(context) + "/lib/armeabi/";
	}

	/**
	 * 获取某个版本对应的{@link PatchInfo}
	 * 
	 * @param context
	 *            App的context
	 * @param version
	 *            补丁版本
	 * @return 对应的{@link PatchInfo}，如果不存在，则返回null
	 */
	public static PatchInfo readInstalledPatchInfo(Context context, String version) {
		// Returns null when installed.meta is missing, cannot be read, or is not JSON.
		if (!FileHelper.exists(getInstalledMetaPath(context, version))) {
			return null;
		}

		String metaText = null;
		PatchInfo installedInfo = null;
		try {
			metaText = FileHelper.readText(getInstalledMetaPath(context, version));
			installedInfo = parsePatchInfo(metaText);
		} catch (IOException e) {
			LOG.E("log", e.getMessage());
		}

		return installedInfo;
	}

	public static PatchInfo parsePatchInfo(String metaText) {
		try {
			JSONObject obj = new JSONObject(metaText);
			// A missing version or versionCode defaults to -1, so loadHotfix rejects the patch.
			// versionName defaults to an empty string.
			int version = obj.optInt("version", -1);
			int versionCode = obj.optInt("versionCode", -1);
			int appChannel = obj.optInt("appChannel", 108044);
			String versionName = obj.optString("versionName", "");
			PatchInfo target = new PatchInfo();
			target.setVersion(version);
			target.setVersionCode(versionCode);
			target.setVersionName(versionName);
			target.setAppChannel(appChannel);
			return target;
		} catch (JSONException e) {
			LOG.E("log", e.getMessage());
		}
		return null;
	}

	public static Application replaceApplication(Application application, Context context, String className) {
		Application delegate = null;
		try {
			// The class is instantiated with its no-argument constructor through the context's
			// class loader. Any failure returns null so the caller can try the next class.
			delegate = (Application) context.getClassLoader().loadClass(className).newInstance();
		} catch (Exception e) {
			return null;
		}

		Object packageInfo = FileHelper.getField(context, "mPackageInfo");
		Object activityThread = FileHelper.getField(packageInfo, "mActivityThread");
		// The delegate replaces the original Application as the context's outer context, as the
		// package-info object's application, and as the activity thread's initial application.
		FileHelper.setField(context, "mOuterContext", delegate);
		FileHelper.setField(packageInfo, "mApplication", delegate);
		FileHelper.setField(activityThread, "mInitialApplication", delegate);

		@SuppressWarnings("unchecked")
		ArrayList<Application> allApplications = ((ArrayList<Application>) FileHelper.getField(activityThread, "mAllApplications"));
		if (allApplications != null) {
			// Every slot in mAllApplications that holds the original instance is replaced, matched
			// by identity.
			for (int i = 0; i < allApplications.size(); i++) {
				if (allApplications.get(i) == application) {
					allApplications.set(i, delegate);
				}
			}
		}

		try {
			// attach is not public in Application, so it is made accessible and called with the
			// same base context. Failures are logged, and the delegate is still returned.
			Method attach = Application.class.getDeclaredMethod("attach", Context.class);
			attach.setAccessible(true);
			attach.invoke(delegate, context);
		} catch (NoSuchMethodException e) {
			LOG.E("log", e.getMessage());
		} catch (IllegalAccessException e) {
			LOG.E("log", e.getMessage());
		} catch (InvocationTargetException e) {
			LOG.E("log", e.getMessage());
		}
		return delegate;
	}

	public static Application attachWrappedApplication(Application application, Context context) {
		Application newApplication = null;
		// Returns null only when neither delegate class can be created.
		newApplication = replaceApplication(application, context, WRAPPER_APP_CLASS);
		if (newApplication == null) {
			newApplication = replaceApplication(application, context, IREADER_APP_CLASS);
		}
		return newApplication;
	}

	public static Signature[] readApkSignatures(String path, Context context) throws Exception {

		PackageManager pm = context.getPackageManager();
		// getPackageArchiveInfo is tried first. Only when it yields no signatures does the code
		// fall back to the framework's PackageParser through reflection.
		PackageInfo packageInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
		if (packageInfo != null && packageInfo.signatures != null) {
			return packageInfo.signatures;
		}

		Class<?> packageParserClz = Class.forName("android.content.pm.PackageParser");
		Method parsePackageMethod = null;
		Object packageParser = null;
		Object pkg = null;
		try {
			// The four-argument parsePackage with a String constructor is tried first. Any
			// throwable switches to the two-argument form with the no-argument constructor.
			parsePackageMethod = packageParserClz.getMethod("parsePackage", new Class<?>[] { File.class, String.class, DisplayMetrics.class, int.class });
			packageParser = packageParserClz.getConstructor(new Class<?>[] { String.class }).newInstance(new Object[] { "" });
			DisplayMetrics metrics = new DisplayMetrics();
			metrics.setToDefaults();
			pkg = parsePackageMethod.invoke(packageParser, new Object[] { new File(path), null, metrics, PackageManager.GET_SIGNATURES });
		} catch (Throwable e) {
			parsePackageMethod = packageParserClz.getMethod("parsePackage", new Class<?>[] { File.class, int.class });
			packageParser = packageParserClz.newInstance();
			pkg = parsePackageMethod.invoke(packageParser, new Object[] { new File(path), PackageManager.GET_SIGNATURES });
		}

		Class<?> packageClz = Class.forName("android.content.pm.PackageParser$Package");
		Method collectCertificatesMethod = packageParserClz.getMethod("collectCertificates", new Class<?>[] { packageClz, int.class });
		// collectCertificates fills mSignatures on the parsed package, which the next lines read.
		collectCertificatesMethod.invoke(packageParser, new Object[] { pkg, PackageManager.GET_SIGNATURES });

		Field mSignaturesField = pkg.getClass().getField("mSignatures");
		return (Signature[]) mSignaturesField.get(pkg);
	}

	public static Signature[] getPackageSignatures(String pkgName, Context context) throws Exception {
		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
		if (packageInfo != null && packageInfo.signatures != null) {
			return packageInfo.signatures;
		}
		// When the installed package info has no signatures, they are read from the app's own code
		// path.
		return readApkSignatures(context.getPackageCodePath(), context);
	}

	@SuppressLint("SdCardPath")
	public static String getExternalHotfixDir(Context context) {
		try {
			// getExternalCacheDir can return null when storage is unavailable. The resulting
			// exception selects the fixed /sdcard path.
			return context.getExternalCacheDir().getAbsolutePath() + File.separator + "hotfix/";
		} catch (Throwable e) {
			return "/sdcard/Android/data/" + context.getPackageName() + "/cache/hotfix/";
		}
	}

	/**
	 * This getter and getFilesHotfixDir are aliases for the external and private base directories.
	 */
	public static String getRootDir(Context context) {
		return getExternalHotfixDir(context);
	}

	public static String getBaseDirFor(Context context, String version) {
		return getFilesHotfixDir(context) + version;
	}

	public static String getPathInfoFile(Context context) {
		return getFilesHotfixDir(context) + PATHINFO_FILE_NAME;
	}

	public static String getFilesHotfixDir(Context context) {
		return getHotfixBaseDir(context);
	}

	/**
	 * 获取某个版本的热修复路径
	 * 
	 * @return 版本目录的路径
	 */
	public static String getVersionDirPath(Context context, String version) {
		return getHotfixBaseDir(context) + version + File.separator;
	}

	public static String getHotfixBaseDir(Context context) {
		return context.getFilesDir() + "/hotfix/";
	}

	public static String getExternalVersionDir(Context context, String version) {
		return getExternalHotfixDir(context) + version + "/";
	}

	public static String readPathInfo(Context context, boolean inMainProcess) {
		String pathInfoFile = getPathInfoFile(context);

		if (!inMainProcess) {
			// Other processes prefer files/hotfix/newPathinfo, where the main process records the
			// version it loaded, so both end up on the same version.
			if (FileHelper.exists(getBaseDirFor(context, NEW_PATHINFO_FILE_NAME))) {
				pathInfoFile = getBaseDirFor(context, NEW_PATHINFO_FILE_NAME);
			}
		}
		// A missing file gives null, and so does a read failure; loadHotfix then treats the path
		// as unusable.
		if (!FileHelper.exists(pathInfoFile)) {
			return null;
		}
		String version = null;
		try {
			version = FileHelper.readText(pathInfoFile);
		} catch (IOException e) {
			LOG.E("log", e.getMessage());
		}
		return version;
	}

	public static String getHotfixJarPath(Context context) {
		// This is the source jar in external cache, for example hotfix/v7/hotfix.jar there. It is
		// copied into the private version directory before use.
		return getExternalVersionDir(context, currentVersion) + JAR_FILE_NAME;
	}

	public static PatchInfo readManifestPatchInfo(Context context) {
		PatchInfo patchInfo = null;
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (info != null && info.applicationInfo != null && info.applicationInfo.metaData != null) {
				patchInfo = new PatchInfo();
				// HOTFIX_VERSION defaults to 0 when absent, and 0 can never match an installed
				// version that passes the check of at least 1.
				patchInfo.setVersion(info.applicationInfo.metaData.getInt(HOTFIX_VERSION_KEY, 0));
				patchInfo.setVersionCode(info.versionCode);
				patchInfo.setVersionName(info.versionName);
			}
		} catch (PackageManager.NameNotFoundException e) {
			LOG.E("log", e.getMessage());
		}

		return patchInfo;
	}

	public static String getInstalledMetaPath(Context context, String version) {
		return getVersionDirPath(context, version) + "installed.meta";
	}

	/**
	 * 获取当前版本的补丁版本信息
	 * 
	 * @return 当前版本的补丁版本信息
	 */
	public static String getCurrentVersion() {
		return currentVersion;
	}

	/**
	 * 获取某个补丁版本的对应的存放目录
	 * 
	 * @param context
	 *            Context
	 * @param version
	 *            补丁版本
	 * @return 对应目录的路径
	 */
	public static String getVersionDir(Context context, String version) {
		return HotfixManager.getBaseDirFor(context, version);
	}

	public static Signature[] getSignaturesFromPath(String path, Context context) throws Exception {
		return readApkSignatures(path, context);
	}

	/**
	 * 清除旧版本的热修复文件
	 */
	public static void cleanup(Context context) {
		cleanOldVersions(context);
	}

	public static void cleanOldVersions(Context context) {
		// With no current version nothing is deleted, since every entry would otherwise count as
		// old.
		if (TextUtils.isEmpty(currentVersion)) {
			return;
		}

		File rootDir = new File(getExternalHotfixDir(context));
		if (!rootDir.exists() || !rootDir.isDirectory()) {
			return;
		}
		File[] versionFiles = rootDir.listFiles();
		if (versionFiles == null) {
			return;
		}
		for (File versionFile : versionFiles) {
			String version = versionFile.getName();

			// Names are compared ignoring case. For each other version, the external directory and
			// the matching private directory are removed. Example: with current v7, entries v5 and
			// v6 are removed while v7 and V7 stay.
			if (!version.equalsIgnoreCase(currentVersion)) {
				FileHelper.deleteRecursive(versionFile);
				File versionPatchFile = new File(HotfixManager.getVersionDirPath(context, version));
				if (versionPatchFile.exists()) {
					FileHelper.deleteRecursive(versionPatchFile);
				}
			}
		}
	}

	public static Signature[] getInstalledSignatures(String pkgName, Context context) throws Exception {
		return getPackageSignatures(pkgName, context);
	}

	/**
	 * Plain holder for patch metadata, filled either from installed.meta or from the manifest.
	 */
	public static class PatchInfo
	{
		public int version;
		public int versionCode;
		public String versionName;
		public int appChannel;

		public int getAppChannel() {
			return appChannel;
		}
		
		public int getVersion() {
			return version;
		}

		public int getVersionCode() {
			return versionCode;
		}

		public String getVersionName() {
			return versionName;
		}

		public void setVersion(int version) {
			this.version = version;
		}
		
		public void setAppChannel(int appChannel) {
			this.appChannel = appChannel;
		}

		public void setVersionCode(int versionCode) {
			this.versionCode = versionCode;
		}

		public void setVersionName(String versionName) {
			this.versionName = versionName;
		}
	}
}
