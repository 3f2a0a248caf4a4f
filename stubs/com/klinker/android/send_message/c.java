// Stand-in for the MMS sending library's send settings (see README.md).
package com.klinker.android.send_message;

public class c {
    private String mmsc;
    private String proxy;
    private String port;
    private String userAgent;
    private boolean group;

    public void a(String mmsc) {
        this.mmsc = mmsc;
    }

    public void b(String proxy) {
        this.proxy = proxy;
    }

    public void c(String port) {
        this.port = port;
    }

    public void d(String userAgent) {
        this.userAgent = userAgent;
    }

    public void g(boolean group) {
        this.group = group;
    }
}
