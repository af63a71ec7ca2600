// Stand-in for the base SDK's api descriptor: names an api a client is built for; O is its options type.
package com.huawei.hms.api;

public class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
