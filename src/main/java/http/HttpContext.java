package http;

/**
 * The settings that the video cache's requests share; they take the defaults of HttpRequest.
 */
public class HttpContext {
}
