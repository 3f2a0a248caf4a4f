// Stand-in for the Realm database library's accessor interface of ThreadSummary (see README.md).
package io.realm;

public interface x {
    void a(int messageCount);

    void a(String address);

    void b(int failedCount);

    void b(long date);

    void b(String snippet);

    void b(boolean allRead);

    void c(boolean isGroup);

    void d(boolean hasDraft);

    long k();

    String l();

    long m();

    int n();

    String o();

    boolean p();

    boolean q();

    int r();

    boolean s();
}
