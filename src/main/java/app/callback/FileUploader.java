package app.callback;

import com.ss.android.socialbase.downloader.exception.BaseException;

import java.io.File;

import org.json.JSONObject;

/**
 * 文件上传接口
 */
public interface FileUploader {
    /**
     * 上传文件
     * @param url 上传 URL
     * @param fieldName 字段名
     * @param file 文件
     * @param params 附加参数
     * @throws BaseException 上传失败
     */
    void upload(String url, String fieldName, File file, JSONObject params) throws BaseException;
}
