package com.nearme.instant.router.callback;

/**
 * Stand-in for the vendor quick-app SDK's router callback (no SDK is served): the router answers
 * a request with a Response, a code (1 for success) and a message.
 */
public abstract class Callback {
    public abstract void onResponse(Response response);

    public static class Response {
        private final int code;
        private final String msg;

        public Response(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        @Override
        public String toString() {
            return "Response{code=" + code + ", msg=" + msg + "}";
        }
    }
}
