/*
 * Runs logcat as a child process to fetch its most recent lines at a chosen priority, draining
 * stdout and stderr on two collector threads into one shared list. A separate killer thread
 * destroys the process after a timeout, and the caller also waits up to that timeout before
 * destroying it itself. The collector threads are not joined, so lines may still be arriving when
 * the list is returned.
 */
package app.monitor.core;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.monitor.common.Utils.IoUtil;

/**
 * 读取 logcat 末尾若干行。
 *
 * <p>子进程最多等待 3 秒，超时后由 {@link ProcessKiller} 强制 destroy。
 * 返回 {@link CopyOnWriteArrayList}：{@link StreamCollector} 会从子线程写入。</p>
 */
public class LogcatReader {

    /**
     * Maps priority 0 to 5 to a logcat filter spec; any out-of-range value, such as -1 or 6, falls
     * back to the verbose filter.
     */
    public static String getLogLevelFilter(int i) {
        String[] strArr = {"*:V", "*:D", "*:I", "*:W", "*:E", "*:F"};
        return (i < 0 || i >= 6) ? "*:V" : strArr[i];
    }

    /**
     * 收集 logcat 最后 lines 行
     * @param lines logcat 行数
     * @param priority logcat 过滤优先级
     *                 0:V 1:D 2:I 3:W 4:E 5:F
     *
     * @return logcat 日志行列表
     */
    public static List<String> readLogcat(int lines, int priority) {
        List<String> arrayList = new CopyOnWriteArrayList<>();
        String[] strArr = {"logcat", "-t", String.valueOf(lines), getLogLevelFilter(priority)};
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(strArr);
            new StreamCollector(process.getInputStream(), arrayList).start();
            new StreamCollector(process.getErrorStream(), arrayList).start();
            new ProcessKiller(process, 3000L).start();
            // The timed waitFor exists only from API 26; on older devices the untimed wait returns
            // once ProcessKiller destroys the process after 3 seconds, if it has not exited
            // earlier.
            if (Build.VERSION.SDK_INT >= 26) {
                process.waitFor(3000L, TimeUnit.MILLISECONDS);
            } else {
                process.waitFor();
            }
        } catch (Throwable th) {
            // A failure in exec or waiting is only printed, so the caller gets whatever lines were
            // collected, possibly none.
            th.printStackTrace();
        } finally {
            if (process != null) {
                // Destroying here ends the child even when the timed wait ran out or an exception
                // was thrown.
                process.destroy();
            }
        }
        
        return arrayList;
    }

    /**
     * Sleeps for the timeout and then destroys the process whether or not it has already exited;
     * an interrupt only cuts the sleep short, so the destroy happens at once.
     */
    public static class ProcessKiller extends Thread {

        public Process process;

        public long timeoutMillis;

        public ProcessKiller(Process process, long j) {
            this.process = process;
            this.timeoutMillis = j;
        }

        @Override
        public void run() {
            try {
                sleep(this.timeoutMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Process process = this.process;
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Copies lines from one stream into the shared list; readLogcat starts one instance per
     * stream, so both write to the same list concurrently.
     */
    public static class StreamCollector extends Thread {

        public InputStream stream;

        public List<String> output;

        public StreamCollector(InputStream stream, List<String> output) {
            this.stream = stream;
            this.output = output;
        }

        /** 逐行读取，跳过 "---------" 分隔行，累计超过 32KB 即停止 */
        @Override
        public void run() {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(this.stream));
            int maxBufferBytes = 32768;
            try {
                String readLine;
                while ((readLine = bufferedReader.readLine()) != null) {
                    if (readLine.startsWith("---------")) {
                        continue;
                    }
                    // The budget counts the UTF-8 bytes of kept lines, and the line that takes it
                    // below zero is dropped and reading stops; for example, with 100 bytes left, a
                    // 150-byte line ends collection.
                    maxBufferBytes -= readLine.getBytes("UTF-8").length;
                    if (maxBufferBytes < 0) {
                        return;
                    }
                    this.output.add(readLine);
                }
            } catch (IOException e) {
                // process stream close
            } finally {
                IoUtil.closeQuietly(bufferedReader);
            }
        }
    }
}
