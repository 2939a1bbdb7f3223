package request;

/**
 * Builds the address that the book's web view loads for a page of the local web server; its pages
 * take no request parameters, so the page's address is loaded as it is.
 */
public class IdeaRequest {
    private static final IdeaRequest sInstance = new IdeaRequest();

    public static IdeaRequest getInstance() {
        return sInstance;
    }

    public String buildUrl(String url) {
        return url;
    }
}
