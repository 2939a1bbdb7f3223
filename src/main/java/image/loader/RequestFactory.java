/*
 * Creates a typed request task from a pending request.
 */
package image.loader;

import requests.PendingRequest;
import requests.RequestTask;

/**
 * 请求构建工厂类
 */
public interface RequestFactory<T> {

    RequestTask<T> create(PendingRequest request);
}
