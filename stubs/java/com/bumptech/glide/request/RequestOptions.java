// Stand-in for Glide's RequestOptions: the options CheckinActivity applies (a(), a static factory under its short
// name: which of RequestOptions' factories it is cannot be told); they change nothing here.
package com.bumptech.glide.request;

public class RequestOptions {

    public static RequestOptions a() {
        return new RequestOptions();
    }
}
